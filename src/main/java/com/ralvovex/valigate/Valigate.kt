/*
 * Holds SDK-wide state in a singleton. initialize stores the Settings and prepares logging, HTTP
 * clients and the camera, and it must run first because settings is lateinit. The host and
 * delegate are kept through weak references, so the embedding app must keep them alive itself;
 * requireHost and requireDelegate throw once they are unset or collected. scan records an optional
 * product number and asks the host to show a new scanner fragment, while report adds a report
 * fragment on top. loadConfig turns the configuration response into a small error type, where null
 * means the config is usable.
 */
package com.ralvovex.valigate

import android.content.Context
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.mikepenz.aboutlibraries.Libs
import com.mikepenz.aboutlibraries.util.withJson
import com.ralvovex.valigate.model.Html
import com.ralvovex.valigate.model.Licences
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.api.ConfigurationApiClient
import com.ralvovex.valigate.model.api.HttpClients
import com.ralvovex.valigate.model.camera.CameraRepository
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.model.network.Networks
import com.ralvovex.valigate.ui.ValigateFragment
import com.ralvovex.valigate.ui.report.ReportSdkFragment
import java.io.File
import java.lang.ref.WeakReference
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

object Valigate {

    /**
     * Reading this before initialize throws UninitializedPropertyAccessException, and only
     * initialize can assign it.
     */
    internal lateinit var settings: Settings
        private set
    private var host: WeakReference<ValigateHost>? = null
    /**
     * Weak so the singleton does not keep the last scanner fragment alive; returnToScanner
     * silently does nothing once it has been collected.
     */
    private var latestFragment: WeakReference<ValigateFragment>? = null
    private var delegate: WeakReference<ValigateDelegate>? = null
    /**
     * reportKey compares its argument with this reference's id.
     */
    internal var latestScanReference: ScanReference? = null
    /**
     * Set by scan, including to null when no number is given, and cleared by
     * removeInitialProductNumber.
     */
    internal var initialProductNumber: Int? = null

    data class ScanReference(
        val reportKey: String
    ) {
        /**
         * Declared in the body rather than the constructor, so it is left out of equals, hashCode
         * and toString: two references with the same reportKey compare equal but have different
         * ids, and copy creates a fresh id.
         */
        val id = UUID.randomUUID().toString()
    }

    fun version(): String = "3.8.8"

    private fun requireHost(): ValigateHost {
        return host?.get() ?: throw IllegalStateException("valigate needs a host to run")
    }

    internal fun requireDelegate(): ValigateDelegate {
        return delegate?.get() ?: throw IllegalStateException("valigate is in sdk mode, please call setDelegate to set a delegate")
    }

    sealed class InitialConfigLoadingError {
        data object NoInternet: InitialConfigLoadingError()
        data object ClientTooOld: InitialConfigLoadingError()
        data object DeviceUnsupported: InitialConfigLoadingError()
        data class LoadingError(
            val error: ApiError,
        ): InitialConfigLoadingError()
    }

    /**
     * Checks connectivity first, so no request is attempted without an active network. It reads
     * settings, so initialize must have run.
     */
    suspend fun loadConfig(context: Context): InitialConfigLoadingError? {
        return if (!Networks.isActiveNetworkAvailable(context)) {
            InitialConfigLoadingError.NoInternet
        } else {
            val result = ConfigurationRepository.loadConfig(context, settings.valigateAppId)
            when(result) {
                is ConfigurationApiClient.ConfigurationResponse.AppUpdateRequired -> InitialConfigLoadingError.ClientTooOld
                is ConfigurationApiClient.ConfigurationResponse.UnsupportedDevice -> InitialConfigLoadingError.DeviceUnsupported
                is ConfigurationApiClient.ConfigurationResponse.ConfigurationHasNotChanged,
                is ConfigurationApiClient.ConfigurationResponse.Success -> null
                is ConfigurationApiClient.ConfigurationResponse.Error -> InitialConfigLoadingError.LoadingError(
                    error = result.error
                )
            }
        }
    }

    /**
     * Provides an optional Exception handler, use this to handle exceptions in the SDK
     */
    data class Settings(
        val valigateAppId: String,
        val appVersion: String = "unspecified",
        val appType: String = "Android SDK",
        val toolBarTitle: String = "",
        val useToolbarLogo: Boolean = false,
        val isSdk: Boolean = true,
        val isExternalFileAccessEnabled: Boolean = false,
        val isCustomCustomerReactionEnabled: Boolean = false,
        val exceptionHandler: (Throwable) -> Unit = {}
    )

    fun initialize(context: Context, valigateAppId: String, appVersion: String = "unspecified", toolBarTitle: String = "") {
        initialize(
            context,
            Settings(
                valigateAppId = valigateAppId,
                appVersion = appVersion,
                toolBarTitle = toolBarTitle,
            )
        )
    }

    /**
     * Each call replaces the settings and plants one more tree, because Timber keeps every planted
     * tree.
     */
    fun initialize(context: Context, settings: Settings) {
        this.settings = settings

        // no-op tree: log calls are accepted but discarded
        Timber.plant(object : Timber.Tree() {
            override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            }
        })
        HttpClients.initialize(context, false)
        CameraRepository.initialize(context)
    }

    fun returnToScanner() {
        // Settings defaults isSdk to true, so unless the app turns it off, this returns without
        // doing anything.
        if (settings.isSdk) return
        Timber.v("return to scanner")
        latestFragment?.get()?.returnToScanner()
    }


    fun setHost(host: ValigateHost) {
        this.host = WeakReference(host)
    }

    fun setDelegate(delegate: ValigateDelegate) {
        this.delegate = WeakReference(delegate)
    }

    fun privacyPolicyUrl(context: Context) = context.getString(R.string.info_legal_url_privacy_policy)

    /**
     * Runs on the IO dispatcher because building the library list reads and parses the bundled
     * JSON resource.
     */
    suspend fun licensesText(context: Context): String = withContext(Dispatchers.IO) {
        Html.html {
            val lib = Libs.Builder()
                .withJson(context, R.raw.aboutlibraries)
                .build()
            lib.libraries.forEach {
                with(Licences) { printLibrary(it) }
            }
        }
    }

    internal fun removeInitialProductNumber(){
        initialProductNumber = null
    }

    /**
     * Stored on the singleton before the fragment is created, so a later scan overwrites any
     * earlier number.
     */
    fun scan(initialProductNumber: Int? = null){
        Valigate.initialProductNumber = initialProductNumber
        show()
    }

    /**
     * When given, after runs once at the fragment's first resume. The observer removes itself
     * before calling it, so later resumes do not run it again.
     */
    private fun show(
        after: ((ValigateFragment)->Unit)? = null
    ){
        val fragment = ValigateFragment()
        requireHost().show(fragment,  ValigateHost.ViewMode.REPLACE)
        latestFragment = WeakReference(fragment)
        after?.let {
            fragment.lifecycle.addObserver(object: DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    super.onResume(owner)
                    fragment.lifecycle.removeObserver(this)
                    it(fragment)
                }
            })
        }
    }

    fun report(reason: String?, inputs: File) {
        // Uses ADD rather than the REPLACE used by show, so the report is placed over the current
        // screen.
        requireHost().show(ReportSdkFragment.newInstance(reason, inputs),  ValigateHost.ViewMode.ADD)
    }

    internal fun reportKey(scanReference: String?): String? {
        // Returns the key only when the id matches the latest scan. For example, if the latest
        // reference has id "a" and key "k", then "a" gives "k", while null or an older id gives
        // null.
        latestScanReference?.let { if (scanReference == it.id) return it.reportKey }
        return null
    }

}
