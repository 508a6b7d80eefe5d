// Stands in for Android starting the app: it starts the back-end stand-in and points the app at
// it, puts the phone's camera in and brings it online, then creates StoreApplication and
// StoreActivity through Robolectric, grants what a user grants (unless -Dlaunch.grant=false), and
// lets the app run. Each screen it reaches is saved as a PNG under target/screens and its texts are
// printed. With -Dlaunch.label=<image file> the camera sees that picture; with
// -Dlaunch.taps=<text>,<text>... the user taps those texts, in turn, once they show.
package stubs

import android.Manifest
import com.ralvovex.valigate.app.StoreActivity
import java.io.File
import javax.imageio.ImageIO
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    companion object {
        private val server = BackendServer()

        @JvmStatic
        @BeforeClass
        fun startServer() = pointAppAt(server)

        /** Starts [server] and points the app's configuration and error reports at it. */
        fun pointAppAt(server: BackendServer) {
            System.setProperty("valigate.configUrl", server.start() + "/valigate/v1/api/config")
            System.setProperty("valigate.sentryDsn", server.sentryDsn)
        }
    }

    @Test
    fun start() {
        val context = RuntimeEnvironment.getApplication()
        Phone.setUp(context)
        System.getProperty("launch.label")?.let { CameraStandIn.show(ImageIO.read(File(it))) }
        if (System.getProperty("launch.grant") != "false") {
            Phone.grant(context, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        }
        File("target/screens").deleteRecursively()
        val taps = System.getProperty("launch.taps")?.split(",").orEmpty().toMutableList()
        Robolectric.buildActivity(StoreActivity::class.java).setup()
        var shown = emptyList<String>()
        var screens = 0
        var quiet = 0
        while (quiet < 30 && screens < 20) {
            Phone.pass(1_000)
            val texts = Phone.texts()
            if (texts == shown) {
                quiet++
            } else {
                shown = texts
                quiet = 0
                screens++
                val file = Phone.screenshot(File("target/screens/screen-$screens.png"))
                println("== $file\n" + texts.joinToString("\n"))
            }
            if (taps.isNotEmpty() && taps.first() in texts) {
                println("-- tap ${taps.first()}")
                Phone.tap(taps.removeAt(0))
                // The screen a tap leads to is saved, even when it shows the same texts again.
                shown = emptyList()
            }
        }
        server.stop()
    }
}
