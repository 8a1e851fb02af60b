// Stand-in for the RxPaparazzo library (com.miguelbcr.ui.rx_paparazzo2): the headless Fragment that
// starts the picker or camera intent, receives onActivityResult (and, for the camera, the CAMERA
// permission answer), copies the image into cacheDir/rx_paparazzo and hands it to the waiting
// emitter. The copy is done on the main thread, when the result arrives.
package com.miguelbcr.ui.rx_paparazzo2

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.miguelbcr.ui.rx_paparazzo2.entities.FileData
import io.reactivex.ObservableEmitter
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.lang.ref.WeakReference
import java.util.WeakHashMap
import java.util.concurrent.ConcurrentHashMap

class PaparazzoFragment : Fragment() {

    enum class Source { GALLERY, CAMERA }

    private class Request(val code: Int, val source: Source, val emitter: ObservableEmitter<FileData>) {
        var started = false
        var cameraFile: File? = null
    }

    private val pending = ConcurrentHashMap<Int, Request>()
    private var nextCode = 1

    /** Starts [source] for [emitter] now, or once this fragment is attached. */
    fun start(source: Source, emitter: ObservableEmitter<FileData>) {
        val code = nextCode
        nextCode = if (nextCode >= 0xFFFF) 1 else nextCode + 1
        val request = Request(code, source, emitter)
        pending[code] = request
        emitter.setCancellable { pending.remove(code) }
        if (isAdded) launch(request)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pending.values.filterNot { it.started }.forEach { launch(it) }
    }

    private fun launch(request: Request) {
        request.started = true
        try {
            when (request.source) {
                Source.GALLERY -> startActivityForResult(
                    Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE),
                    request.code)
                Source.CAMERA ->
                    if (needsCameraPermission(requireContext())) requestPermissions(arrayOf(Manifest.permission.CAMERA), request.code)
                    else startCamera(request)
            }
        } catch (e: ActivityNotFoundException) {
            fail(request, e)
        } catch (e: IOException) {
            fail(request, e)
        }
    }

    /** A manifest that declares CAMERA makes ACTION_IMAGE_CAPTURE need it granted. */
    private fun needsCameraPermission(context: Context): Boolean {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) return false
        val declared = try {
            context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }
        return declared?.contains(Manifest.permission.CAMERA) == true
    }

    private fun startCamera(request: Request) {
        val file = newCacheFile(requireContext(), "jpg")
        request.cameraFile = file
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With PaparazzoFileProvider declared the camera writes the full photo into the file;
        // without it the camera only returns a thumbnail (the "data" extra), which is saved there.
        PaparazzoFileProvider.contentUriFor(requireContext(), file)?.let { output ->
            intent.putExtra(MediaStore.EXTRA_OUTPUT, output)
                .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        startActivityForResult(intent, request.code)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        val request = pending[requestCode] ?: return
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            try {
                startCamera(request)
            } catch (e: ActivityNotFoundException) {
                fail(request, e)
            } catch (e: IOException) {
                fail(request, e)
            }
        } else {
            // Refused like a cancelled pick: nothing is emitted.
            pending.remove(requestCode)
            request.emitter.onComplete()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val request = pending.remove(requestCode) ?: return
        if (resultCode != Activity.RESULT_OK) {
            request.cameraFile?.delete()
            request.emitter.onComplete()
            return
        }
        try {
            val result = when (request.source) {
                Source.GALLERY -> copyPicked(requireContext(), data?.data ?: throw IOException("The picker returned no image"))
                Source.CAMERA -> takenPhoto(request.cameraFile!!, data)
            }
            request.emitter.onNext(result)
            request.emitter.onComplete()
        } catch (e: IOException) {
            request.cameraFile?.delete()
            request.emitter.tryOnError(e)
        }
    }

    private fun fail(request: Request, error: Throwable) {
        pending.remove(request.code)
        request.cameraFile?.delete()
        request.emitter.tryOnError(error)
    }

    /** Copies the picked content into a new cache file. */
    private fun copyPicked(context: Context, uri: Uri): FileData {
        val resolver = context.contentResolver
        val mimeType = resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()))
            ?: "image/jpeg"
        val extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType) ?: "jpg"
        val file = newCacheFile(context, extension)
        val input = resolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
        input.use { source -> FileOutputStream(file).use { source.copyTo(it) } }
        if (file.length() == 0L) {
            file.delete()
            throw IOException("The picked image $uri is empty")
        }
        val title = displayName(context, uri) ?: file.name
        return FileData(file, title, mimeType, title)
    }

    /** The camera wrote into [file]; some cameras only return a thumbnail in the "data" extra. */
    private fun takenPhoto(file: File, data: Intent?): FileData {
        if (!file.exists() || file.length() == 0L) {
            @Suppress("DEPRECATION")
            val thumbnail = data?.extras?.get("data") as? Bitmap ?: throw IOException("The camera returned no image")
            FileOutputStream(file).use { thumbnail.compress(Bitmap.CompressFormat.JPEG, 95, it) }
        }
        return FileData(file, file.name, "image/jpeg", file.name)
    }

    private fun displayName(context: Context, uri: Uri): String? = try {
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst() && !cursor.isNull(0)) cursor.getString(0) else null
        }
    } catch (e: RuntimeException) {
        null
    }

    companion object {
        private const val TAG = "com.miguelbcr.ui.rx_paparazzo2.PaparazzoFragment"
        private val queued = WeakHashMap<FragmentActivity, WeakReference<PaparazzoFragment>>()

        /** The directory the images are copied into, cacheDir/rx_paparazzo. */
        @JvmStatic
        fun imagesDir(context: Context): File = File(context.cacheDir, "rx_paparazzo")

        internal fun newCacheFile(context: Context, extension: String): File {
            val dir = imagesDir(context)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("Cannot create $dir")
            return File.createTempFile("IMG-" + System.currentTimeMillis() + "-", ".$extension", dir)
        }

        /** The activity's headless fragment, added (synchronously when possible) on first use. */
        internal fun of(activity: FragmentActivity): PaparazzoFragment {
            val manager = activity.supportFragmentManager
            (manager.findFragmentByTag(TAG) as? PaparazzoFragment)?.let { return it }
            // A fragment whose add is still queued is not found by tag yet.
            queued[activity]?.get()?.let { if (!it.isRemoving && !it.isDetached) return it }
            val fragment = PaparazzoFragment()
            queued[activity] = WeakReference(fragment)
            try {
                manager.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss()
            } catch (busy: IllegalStateException) {
                // The fragment manager is executing transactions: queue the add; onCreate starts
                // the request.
                manager.beginTransaction().add(fragment, TAG).commitAllowingStateLoss()
            }
            return fragment
        }
    }
}
