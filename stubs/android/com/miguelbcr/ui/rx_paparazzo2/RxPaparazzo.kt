// Stand-in for the RxPaparazzo library (com.miguelbcr.ui.rx_paparazzo2), which no registry serves.
// It gets one image through Android itself: the system picker (ACTION_GET_CONTENT, image/*) for
// usingGallery(), or a camera app (MediaStore.ACTION_IMAGE_CAPTURE writing into a file of the
// app's cache directory) for usingCamera(). The intent is started from a headless Fragment
// (PaparazzoFragment) that receives onActivityResult, copies the result into a file under
// cacheDir/rx_paparazzo and emits it as Response<T, FileData>; a cancelled pick emits nothing and
// completes. Cropping is a no-op here: crop(options) only keeps the options, the image is emitted
// as picked. Only the members the app calls are here.
package com.miguelbcr.ui.rx_paparazzo2

import android.app.Activity
import android.os.Looper
import androidx.fragment.app.Fragment
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import com.miguelbcr.ui.rx_paparazzo2.entities.Options
import com.miguelbcr.ui.rx_paparazzo2.entities.Response
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers

object RxPaparazzo {

    /** One image for [fragment], which must be attached to its activity when subscribed. */
    @JvmStatic
    fun <T : Fragment> single(fragment: T): SingleSelectionBuilder<T> = SingleSelectionBuilder(fragment)

    class SingleSelectionBuilder<T : Fragment> internal constructor(private val fragment: T) {

        /** The crop options, kept but not applied: the stand-in does not crop. */
        var options: Options? = null
            private set

        fun crop(options: Options): SingleSelectionBuilder<T> {
            this.options = options
            return this
        }

        /** Lets the user pick an image (ACTION_GET_CONTENT of any image type). */
        fun usingGallery(): Observable<Response<T, FileData>> = pick(PaparazzoFragment.Source.GALLERY)

        /** Lets the user take a photo (ACTION_IMAGE_CAPTURE); asks for CAMERA first when needed. */
        fun usingCamera(): Observable<Response<T, FileData>> = pick(PaparazzoFragment.Source.CAMERA)

        private fun pick(source: PaparazzoFragment.Source): Observable<Response<T, FileData>> {
            val onMain = Observable.create<FileData> { emitter ->
                PaparazzoFragment.of(fragment.requireActivity()).start(source, emitter)
            }.map { Response(fragment, it, Activity.RESULT_OK) }
            return Observable.defer {
                if (Looper.myLooper() == Looper.getMainLooper()) onMain
                else onMain.subscribeOn(AndroidSchedulers.mainThread())
            }
        }
    }
}
