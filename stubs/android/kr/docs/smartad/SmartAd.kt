// Stand-in for the SmartAd ads library (kr.docs.smartad), which no registry serves. No ad network
// is contacted and nothing is fetched: SmartAd only records the test devices it is given, so a test
// can read them back.
package kr.docs.smartad

object SmartAd {

    private val devices = ArrayList<Pair<Int, String>>()

    /** Records [deviceId] as a test device of the given ad network type. */
    @JvmStatic
    fun addTestDevice(adType: Int, deviceId: String) {
        synchronized(devices) { devices.add(adType to deviceId) }
    }

    /** The test devices recorded for [adType], in the order given. */
    @JvmStatic
    fun getTestDevices(adType: Int): List<String> =
        synchronized(devices) { devices.filter { it.first == adType }.map { it.second } }

    /** Forgets the recorded test devices. */
    @JvmStatic
    fun clearTestDevices() {
        synchronized(devices) { devices.clear() }
    }
}
