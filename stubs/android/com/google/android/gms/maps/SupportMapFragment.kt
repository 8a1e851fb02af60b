// Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which only draws
// through Google Play services. It is a plain androidx Fragment (a layout can declare it with
// <fragment android:name="com.google.android.gms.maps.SupportMapFragment"> or a
// FragmentContainerView) whose view is a TextView on a plain background that prints the camera
// target/zoom and each marker's title and coordinates; no map tiles are drawn or fetched.
// getMapAsync hands over the GoogleMap on the main thread (posted), once the view exists.
package com.google.android.gms.maps

import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import java.util.Locale

open class SupportMapFragment : Fragment() {

    private val map = GoogleMap()
    private val waiting = ArrayList<OnMapReadyCallback>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private var textView: TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = TextView(inflater.context)
        view.setBackgroundColor(BACKGROUND)
        view.setTextColor(Color.DKGRAY)
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
        view.gravity = Gravity.CENTER
        val padding = (8 * inflater.context.resources.displayMetrics.density).toInt()
        view.setPadding(padding, padding, padding, padding)
        textView = view
        map.onChange = { render() }
        render()
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val callbacks = ArrayList(waiting)
        waiting.clear()
        callbacks.forEach { deliver(it) }
    }

    override fun onDestroyView() {
        map.onChange = null
        textView = null
        super.onDestroyView()
    }

    /** Calls [callback] with the map on the main thread, after this fragment's view is made. */
    fun getMapAsync(callback: OnMapReadyCallback) {
        // This stub never checks the calling thread, unlike the real fragment, whose getMapAsync
        // throws when called off the main thread.
        if (view != null) deliver(callback) else waiting.add(callback)
    }

    private fun deliver(callback: OnMapReadyCallback) {
        mainHandler.post {
            if (view != null) callback.onMapReady(map) else waiting.add(callback)
        }
    }

    private fun render() {
        val view = textView ?: return
        val camera = map.cameraPosition
        val text = StringBuilder("Map")
        text.append(String.format(Locale.US, "\n%.5f, %.5f (zoom %.1f)", camera.target.latitude, camera.target.longitude, camera.zoom))
        for (marker in map.markers) {
            text.append(String.format(Locale.US, "\n%s: %.5f, %.5f", marker.title ?: "Marker", marker.position.latitude, marker.position.longitude))
        }
        view.text = text
    }

    companion object {
        private val BACKGROUND = Color.rgb(0xE8, 0xE4, 0xDC)

        @JvmStatic
        fun newInstance(): SupportMapFragment = SupportMapFragment()
    }
}
