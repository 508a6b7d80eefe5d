/*
 * Drives the scan result screen through one StateFlow that starts at Loading and moves to
 * ResponseLoaded, ReportOnly or Exit. initialize must run first: it takes the report controller
 * from its holder, parses the scan result in a coroutine, publishes the page and then fetches
 * promo buttons only when no report is required. The report and photo methods act only on
 * Reportable states and replace the state with copies. openPromoButton records when the user left
 * for a link, and onLeave and checkReturnToScanner use that time to decide whether coming back
 * should exit the page.
 */
package com.ralvovex.valigate.app.ui.scanresult

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color.parseColor
import android.net.Uri

import androidx.compose.runtime.Stable
import androidx.compose.ui.graphics.Color
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.ralvovex.valigate.app.model.PromoButtonApiClient
import com.ralvovex.valigate.app.model.ScanResultPageController
import com.ralvovex.valigate.model.ReportExtras
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.ui.scan.ScanResultController
import com.ralvovex.valigate.ui.scan.ScanResultControllerHolder

import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.protocol.Message

import java.io.InterruptedIOException

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

import timber.log.Timber

class ScanResultViewModel(application: Application) : AndroidViewModel(application) {

    companion object {
        /**
         * Used by checkReturnToScanner: with a link opened at time t, a return at t+60s keeps the
         * page, while a return at t+120s exits unless the page is ReportOnly.
         */
        private val MAX_DURATION_TO_STAY_IN_RESULT_PAGE = 90.seconds
    }

    /**
     * Kept so sendReport can ignore repeated taps while a send runs and dismissReportPopup can
     * cancel it.
     */
    private var reportingJob: Job? = null

    private var parameters: ScanResultPageController.Parameters? = null
    /**
     * Assigned in initialize; sendReport reaches it only through a Reportable state, and only
     * initialize leaves Loading.
     */
    private lateinit var scanResultController: ScanResultController
    /**
     * Taken from the parsed page; loadPromoButtons returns early while it is null.
     */
    private var examinationReference: String? = null
    /**
     * Set by onLeave; until then checkReturnToScanner does nothing, so the first start of the
     * screen never exits.
     */
    private var hasLeft: Boolean = false

    /**
     * Wall-clock milliseconds of the last successful promo link launch; -1 means unset, and
     * checkReturnToScanner treats any value not above zero as unset.
     */
    private var dateOfExitToPromoButton: Long = -1L

    /**
     * All changes write a new value built from the current one, so readers of state see whole
     * snapshots.
     */
    private val _state: MutableStateFlow<State> = MutableStateFlow(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    fun initialize(parameters: ScanResultPageController.Parameters?) {
        this.parameters = parameters

        scanResultController = ScanResultControllerHolder.controller

        // Without parameters there is nothing to parse, so the screen becomes a report form at
        // once and no coroutine is started.
        val parametersNow: ScanResultPageController.Parameters = parameters ?: run {
            _state.value = State.ReportOnly()
            return
        }

        viewModelScope.launch {
            // A parse failure ends the page with Exit and leaves examinationReference unset.
            val scanResultPage = try {
                ScanResultPageController.parse(parametersNow.scanResult)
            } catch (e: Exception) {
                Timber.e(e, "error trying to parse scan result")
                _state.value = State.Exit
                return@launch
            }

            examinationReference = scanResultPage.examinationReference

            // isValid is an extension declared inside ScanResultPageController, so it needs that
            // object as receiver.
            val isValid = with(ScanResultPageController) { scanResultPage.validity.isValid() }
            val color = Color(parseColor(scanResultPage.validity.color))

            val message = scanResultPage.validity.descriptionTranslated
            val instruction = scanResultPage.validity.textTranslated

            val imageUrls = scanResultPage.imageUrls

            val shouldOpenInformationSection = parametersNow.shouldOpenInfoSection

            val productInformation: List<Pair<String, String>> =
                scanResultPage.productInformation.map { (key, value) -> key to value }

            val isReportable = scanResultPage.validity.reportRequired

            val isOfflineResult = scanResultPage.isOfflineResult

            val isPromoButtonsHeaderVisible = parametersNow.isPromoButtonsHeaderVisible

            // Replaces Loading with the parsed page; report, photo and promo fields start at their
            // defaults.
            _state.value = State.ResponseLoaded(
                isValid = isValid,
                validityColor = color,
                validityMessage = message,
                validityInstruction = instruction,
                productImageUrls = imageUrls,
                productInformation = productInformation,
                isProductInformationExpanded = shouldOpenInformationSection,
                isOfflineResult = isOfflineResult,
                isReportEnabled = isReportable,
                isPromoButtonsHeaderVisible = isPromoButtonsHeaderVisible,
            )

            // Pages that need a report get no promo buttons; retryLoadingPromoButtons checks the
            // same flag.
            if (!scanResultPage.validity.reportRequired) {
                loadPromoButtons()
            }
        }
    }

    fun retryLoadingPromoButtons() {
        viewModelScope.launch {
            // Guards match the automatic load: nothing happens before the page is loaded or when
            // reporting is enabled.
            val currentState = state.value
            if (currentState !is State.ResponseLoaded) return@launch

            if (currentState.isReportEnabled) {
                return@launch
            }

            loadPromoButtons()
        }
    }

    /**
     * Needs a loaded page, a reference and parameters, otherwise returns silently. It shows
     * Loading first, then swaps in the buttons or an Error.
     */
    private suspend fun loadPromoButtons() {
        val currentState = state.value
        if (currentState !is State.ResponseLoaded) return

        val reference = this.examinationReference ?: return
        val validParameters = this.parameters ?: return

        _state.value = currentState.copy(
            promoButtonsState = State.ResponseLoaded.PromoButtonsState.Loading
        )

        // Errors map to reasons: ServerException gives SERVER, an InterruptedIOException whose
        // localized message is exactly "timeout" gives CONNECTION, and anything else gives CLIENT.
        // The specific catch clauses must stay above the general Exception one.
        val promoButtonsState = try {
            val promoButtons = ScanResultPageController.getPromoButtons(
                context = getApplication(),
                examinationReference = reference,
                parameters = validParameters
            )
            State.ResponseLoaded.PromoButtonsState.Loaded(promoButtons)
        } catch (e: PromoButtonApiClient.ServerException) {
            promoError(
                ApiError.Reason.SERVER,
                e.message ?: "A server exception occurred"
            )
        } catch (e: InterruptedIOException) {
            // Only the localized message is compared; the stored text falls back to the default
            // when message is null.
            if (e.localizedMessage == "timeout") {
                promoError(
                    ApiError.Reason.CONNECTION,
                    e.message ?: "A connection exception occurred"
                )
            } else {
                promoError(
                    ApiError.Reason.CLIENT,
                    e.message ?: "Something went wrong"
                )
            }
        } catch (e: Exception) {
            Timber.e(e, "error trying to get promo buttons")
            promoError(
                ApiError.Reason.CLIENT,
                e.message ?: "Something went wrong"
            )
        }

        // The state is read again, so what the user changed while the request ran is kept.
        (state.value as? State.ResponseLoaded)?.let { _state.value = it.copy(promoButtonsState = promoButtonsState) }
    }

    /**
     * Wraps a reason and text as the Error variant shown in place of the buttons.
     */
    private fun promoError(type: ApiError.Reason, message: String): State.ResponseLoaded.PromoButtonsState.Error =
        State.ResponseLoaded.PromoButtonsState.Error(
            ApiError(
                type,
                message
            )
        )

    /**
     * Ignored in Loading and Exit, so typing before the page loads is dropped.
     */
    fun changeReportInput(reportInput: ReportInput) {
        val currentState: State = state.value

        if (currentState is State.Reportable) {
            _state.value = currentState.updateInput(reportInput)
        }
    }

    fun sendReport(fragment: Fragment) {
        val currentState: State = state.value

        if (currentState !is State.Reportable) return

        // isActive turns false once the job completes or is cancelled, so a new send is allowed
        // after either.
        val isAlreadySending = reportingJob?.isActive == true

        // ignore the request while a previous report is still being sent
        if (isAlreadySending) {
            return
        }

        // Sending is set before the coroutine starts so the popup shows progress at once.
        _state.value = currentState.updateState(ReportState.Sending)

        reportingJob = viewModelScope.launch {
            // The input is captured at call time; edits made while sending are not part of this
            // report.
            val reportInput = currentState.reportInput
            // In ReportOnly, parameters is null, so reportKey is passed as null.
            val reportResult = scanResultController.report(
                fragment = fragment,
                reportKey = parameters?.reportKey,
                extras = ReportExtras(
                    pointOfSale = reportInput.location,
                    comment = reportInput.problem,
                    contact = reportInput.contact
                ),
                photo = reportInput.photo,
            )

            val reportState: ReportState = when (reportResult) {
                ScanResultController.ReportResult.Success -> ReportState.Success
                is ScanResultController.ReportResult.Error -> ReportState.Error(reportResult.error)
            }

            // The state is read again, so what changed while the report was sent is kept.
            (state.value as? State.Reportable)?.let { _state.value = it.updateState(reportState) }
        }
    }

    /**
     * Cancels any running send, hides the popup by clearing reportState, and ends the page after a
     * successful report.
     */
    fun dismissReportPopup() {
        val currentState = state.value

        if (currentState is State.Reportable) {
            reportingJob?.cancel()

            _state.value = currentState.updateState(null)

            // Checks the state captured before clearing, because the new value no longer holds
            // Success.
            if (currentState.reportState == ReportState.Success) {
                _state.value = State.Exit
            }
        }
    }

    fun toggleProductInformationExpand() {
        val currentState = state.value

        if (currentState is State.ResponseLoaded) {
            _state.value = currentState.copy(
                isProductInformationExpanded = !currentState.isProductInformationExpanded
            )
        }
    }

    /**
     * Tracking is launched before the activity starts, so feedback is sent even when no app can
     * open the link. The leave time is recorded only after startActivity succeeds.
     */
    fun openPromoButton(context: Context, button: ScanResultPageController.PromoButton) {
        try {
            trackPromoButtonFeedback(
                examinationReference = button.examinationReference,
                promoId = button.id,
                promoVersion = button.versionId,
            )

            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(button.link))
            context.startActivity(intent)

            dateOfExitToPromoButton = System.currentTimeMillis()

        } catch (e: ActivityNotFoundException) {
            Timber.e(e, "could not find appropriate activity")
        }
    }

    /**
     * takePhoto raises the camera flag, savePhoto stores the bitmap and lowers it, and closePhoto
     * lowers it without storing anything.
     */
    fun takePhoto() {
        val currentState = state.value

        if (currentState !is State.Reportable) return

        _state.value = currentState.setIsTakenPhoto(true)
    }

    fun savePhoto(photo: Bitmap) {
        val currentState = state.value

        if (currentState !is State.Reportable) return

        // The photo joins the other input fields, then the flag is cleared on the resulting copy.
        _state.value =
            currentState.updateInput(currentState.reportInput.copy(photo = photo)).setIsTakenPhoto(false)
    }

    fun closePhoto() {
        val currentState = state.value

        if (currentState !is State.Reportable) return

        _state.value = currentState.setIsTakenPhoto(false)
    }

    /**
     * Runs without blocking the caller; any failure, including missing parameters, is logged and
     * sent to Sentry at INFO level with the request details as extras.
     */
    private fun trackPromoButtonFeedback(
        examinationReference: String,
        promoId: Int,
        promoVersion: Int?
    ) {
        viewModelScope.launch {
            try {
                // error throws IllegalStateException, which the catch below turns into the Sentry
                // event.
                val parameters =
                    parameters ?: error("parameters are not set, this should never happen")

                ScanResultPageController.trackPromoButtonFeedback(
                    parameters = parameters,
                    examinationReference = examinationReference,
                    id = promoId,
                    versionId = promoVersion,
                )
            } catch (e: Exception) {
                Timber.e(e, "error sending promo button feedback")

                Sentry.captureEvent(
                    SentryEvent(e).apply {
                        message = Message().apply {
                            message = "error sending promo button feedback"
                        }
                        level = SentryLevel.INFO
                    }
                ) { scope ->
                    scope.setExtra("url", parameters?.promoFeedbackApiUrl ?: "")
                    scope.setExtra("examinationReference", examinationReference)
                    scope.setExtra("promoId", promoId.toString())
                    // A null version is recorded as the text "null".
                    scope.setExtra("promoVersion", promoVersion.toString())
                }
            }
        }
    }

    /**
     * Called when the user comes back. After a link visit within 90 seconds the page stays and the
     * timestamp is cleared, so the next return exits unless the user opens a link again. A later
     * return, or one with no recorded link visit, sets Exit unless the page is ReportOnly.
     */
    fun checkReturnToScanner() {
        if (!hasLeft) {
            Timber.d("has never left the app before, it is the initial start")
            return
        }

        dateOfExitToPromoButton.takeIf { it > 0 }?.let {
            val now = System.currentTimeMillis()
            val diffInMillis: Duration = (now - it).toDuration(DurationUnit.MILLISECONDS)
            Timber.d("duration: $diffInMillis")

            // Equal to 90 seconds still counts as a quick visit.
            if (diffInMillis <= MAX_DURATION_TO_STAY_IN_RESULT_PAGE) {
                // not exit scanner, we just quick visit promo button, but can already come back
                dateOfExitToPromoButton = -1L
            } else {
                // A report-only page never exits on return, so a report form in progress stays
                // open.
                if (state.value !is State.ReportOnly) {
                    _state.value = State.Exit
                }
            }
        } ?: run {
            // Reached when the user left the app some other way than a promo link.
            Timber.d("dateOfExitToPromoButton is not set")
            if (state.value !is State.ReportOnly) {
                Timber.d("it is not report only, exit")
                _state.value = State.Exit
            }
        }
    }

    /**
     * Must be called when the user leaves so the next checkReturnToScanner acts.
     */
    fun onLeave() {
        hasLeft = true
    }

    sealed interface State {

        /**
         * Loaded page data together with report fields; isReportEnabled is true when the page
         * requires a report.
         */
        data class ResponseLoaded(
            val isValid: Boolean,
            val validityColor: Color,
            val validityMessage: String,
            val validityInstruction: String,
            val productImageUrls: List<String> = listOf(),
            val productInformation: List<Pair<String, String>>,
            val isProductInformationExpanded: Boolean,
            val isOfflineResult: Boolean,
            override val isReportEnabled: Boolean,
            override val reportInput: ReportInput = ReportInput(),
            override val reportState: ReportState? = null,
            override val isTakingPhoto: Boolean = false,
            val promoButtonsState: PromoButtonsState? = null,
            val isPromoButtonsHeaderVisible: Boolean,
        ) : State, Reportable {

            /**
             * A null PromoButtonsState means no load has started, for example on pages that need a
             * report.
             */
            sealed interface PromoButtonsState {
                data object Loading : PromoButtonsState

                data class Error(val error: ApiError) : PromoButtonsState

                data class Loaded(val promoButtons: List<ScanResultPageController.PromoButton>) : PromoButtonsState
            }

            override fun updateState(state: ReportState?): ResponseLoaded {
                return copy(reportState = state)
            }

            override fun updateInput(newInput: ReportInput): ResponseLoaded {
                return copy(reportInput = newInput)
            }

            override fun setIsTakenPhoto(isTaken: Boolean): ResponseLoaded {
                return copy(isTakingPhoto = isTaken)
            }
        }

        /**
         * Initial value until initialize publishes a page or ReportOnly.
         */
        data object Loading : State

        /**
         * Terminal value that tells the screen to close.
         */
        data object Exit : State

        /**
         * Used when initialize receives no parameters, so it carries report fields only.
         */
        data class ReportOnly(
            override val reportInput: ReportInput = ReportInput(),
            override val reportState: ReportState? = null,
            override val isTakingPhoto: Boolean = false,
        ) : State, Reportable {

            /**
             * A report-only page can always be reported.
             */
            override val isReportEnabled: Boolean = true

            override fun updateState(state: ReportState?): ReportOnly {
                return copy(reportState = state)
            }

            override fun updateInput(newInput: ReportInput): ReportOnly {
                return copy(reportInput = newInput)
            }

            override fun setIsTakenPhoto(isTaken: Boolean): ReportOnly {
                return copy(isTakingPhoto = isTaken)
            }
        }

        /**
         * Lets the report and photo methods treat both page kinds alike; each update returns a
         * copy of the same concrete class.
         */
        sealed interface Reportable : State {
            val reportInput: ReportInput
            val reportState: ReportState?
            val isReportEnabled: Boolean
            val isTakingPhoto: Boolean

            fun updateState(state: ReportState?): Reportable
            fun updateInput(newInput: ReportInput): Reportable
            fun setIsTakenPhoto(isTaken: Boolean): Reportable
        }
    }

    /**
     * Stored as reportState, where null means the report popup is hidden.
     */
    sealed interface ReportState {

        data object Sending : ReportState

        data object Success : ReportState

        data class Error(val error: ApiError) : ReportState
    }

    @Stable
    data class ReportInput(
        val location: String = "",
        val contact: String = "",
        val problem: String = "",
        val photo: Bitmap? = null,
    ) {
        /**
         * True when at least one field is filled. For example, location "  " with the other texts
         * empty and no photo gives false, while a photo alone gives true.
         */
        fun isValid(): Boolean {
            return location.isNotBlank() || contact.isNotBlank() || problem.isNotBlank()
                    || photo != null
        }
    }
}
