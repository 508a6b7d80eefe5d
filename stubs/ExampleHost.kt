// Stands in for an app that uses this library, which this project doesn't hold: an activity that
// starts the library in SDK mode, shows the screens it hands over, and prints each outcome the
// library reports, keeping them in results.
package stubs

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.ValigateDelegate
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.ValigateHost

class ExampleHost : AppCompatActivity(), ValigateHost, ValigateDelegate {
    /** The outcomes received, oldest first. */
    val results = mutableListOf<Pair<ValigateExitCode, Map<String, Any?>?>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Valigate.initialize(this, Valigate.Settings(valigateAppId = "<VALIGATE_APP_ID>", appVersion = "4.5.8", isSdk = true))
        Valigate.setHost(this)
        Valigate.setDelegate(this)
    }

    override fun show(fragment: Fragment, mode: ValigateHost.ViewMode) {
        val transaction = supportFragmentManager.beginTransaction()
        when (mode) {
            ValigateHost.ViewMode.ADD -> transaction.add(android.R.id.content, fragment)
            ValigateHost.ViewMode.REPLACE -> transaction.replace(android.R.id.content, fragment)
        }
        transaction.commit()
    }

    override fun onResultReceived(code: ValigateExitCode, parameters: Map<String, Any?>?) {
        println("[host] $code ${parameters.orEmpty()}")
        results += code to parameters
    }
}
