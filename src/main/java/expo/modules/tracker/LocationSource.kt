package expo.modules.tracker

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper

/** GPS fixes every [UploadPolicy.FIX_INTERVAL_MS], delivered to [onFix] on the looper given to start. */
class LocationSource(
    context: Context,
    private val onFix: (Location) -> Unit
) : LocationListener {
    private val manager = context.getSystemService(LocationManager::class.java)

    // The app asks for the location permission before it arms or starts tracking.
    @SuppressLint("MissingPermission")
    fun start(looper: Looper) {
        manager.requestLocationUpdates(
            LocationManager.GPS_PROVIDER, UploadPolicy.FIX_INTERVAL_MS, 0f, this, looper
        )
    }

    fun stop() {
        manager.removeUpdates(this)
    }

    override fun onLocationChanged(location: Location) = onFix(location)
}
