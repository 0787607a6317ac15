package expo.modules.tracker

import expo.modules.kotlin.exception.CodedException
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The example: the module started as the app starts it, with this machine playing the hosts.
 * Not run by the plain test command; see the README.
 *   mvn -q test -Dtest=TrackerExample [-Dmode=start] [-Dtrack=FILE]
 * A track file has one `lat,lng,accuracy_m` fix a line, each 3 s after the last.
 */
@RunWith(RobolectricTestRunner::class)
class TrackerExample {
  @Test fun run() {
    val mode = System.getProperty("mode", "arm")
    val track = File(System.getProperty("track", "src/test/java/expo/modules/tracker/sample-track.csv"))
    TrackerHost { println("onStatus $it") }.use { host ->
      println("race backend stand-in at ${host.backend.url}")
      host.module.startObserving()
      if (!call(host, if (mode == "start") "startTracking" else "arm", host.config())) return
      host.deliver()
      if (mode != "start") {
        println("the organizer fires the gun")
        host.backend.fireGun()
        host.advance(15_000)
      }
      var at = System.currentTimeMillis()
      for (line in track.readLines().filter { it.isNotBlank() }) {
        val (lat, lng, accuracy) = line.split(',').map { it.trim().toDouble() }
        host.fix(lat, lng, accuracy.toFloat(), at)
        at += 3_000
        host.advance(3_000)
      }
      host.advance(5_000)
      println("getStatus ${host.status()}")
      println("the backend holds ${host.backend.pings.size} pings:")
      host.backend.pings.forEach { println("  $it") }
      call(host, "stopTracking", "stopped")
      host.deliver()
      println("final getStatus ${host.status()}")
    }
  }

  private fun call(host: TrackerHost, function: String, arg: Any?): Boolean = try {
    println("$function -> ${host.module.call(function, arg)}")
    true
  } catch (e: CodedException) {
    println("$function rejected: ${e.message}")
    false
  }
}
