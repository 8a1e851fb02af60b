// Stand-in for Google Maps' model classes (com.google.android.gms.maps.model): a marker the
// stand-in GoogleMap keeps (no drawing beyond the map fragment's text); remove() takes it off the
// map.
package com.google.android.gms.maps.model

class Marker private constructor(
    val id: String,
    position: LatLng,
    title: String?,
    private val owner: Owner
) {
    /** What a marker tells its map about. */
    internal interface Owner {
        fun onMarkerChanged(marker: Marker)
        fun onMarkerRemoved(marker: Marker)
    }

    var position: LatLng = position
        set(value) {
            field = value
            owner.onMarkerChanged(this)
        }

    var title: String? = title
        set(value) {
            field = value
            owner.onMarkerChanged(this)
        }

    fun remove() = owner.onMarkerRemoved(this)

    override fun toString(): String = "Marker{id=$id, position=$position, title=$title}"

    internal companion object {
        fun create(id: String, options: MarkerOptions, owner: Owner): Marker =
            Marker(id, options.getPosition() ?: throw IllegalArgumentException("no position in marker options"),
                options.getTitle(), owner)
    }
}
