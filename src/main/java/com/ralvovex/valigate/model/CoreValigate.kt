/*
 * Runs grayscale camera frames through the configured reader one at a time, on background
 * coroutines launched in the supplied scope. A frame that arrives while a job is active replaces
 * the single buffered frame, and older buffered frames are discarded. After an ordinary result, a
 * follow-up coroutine waits for the processing job to end and then processes that buffered frame.
 * Results are passed to the listener, and a successful finished result goes on to authenticator
 * verification. stopProcessing and startProcessing control whether new frames start processing.
 */
package com.ralvovex.valigate.model

import android.content.Context
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.image.GrayscaleImage
import com.ralvovex.valigate.model.image.ImageMetaData
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.model.valigate.ResultAction
import com.ralvovex.valigate.model.valigate.ValigateReader
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import timber.log.Timber

/**
 * The listener callbacks run on Dispatchers.Default coroutines, not on the thread that delivered
 * the frame.
 */
class CoreValigate(
    private val context: Context,
    internal val configuration: ConfigurationWrapper,
    internal val scope: CoroutineScope,
    private val authenticationListener: OnAuthenticateListener,
    internal val listener: Listener
) {

    /**
     * This field and the metadata field are guarded by latestPreviewLock and are always written
     * together as one pair.
     */
    private var latestPreviewImage: GrayscaleImage? = null
    private var latestPreviewMetaData: ImageMetaData? = null

    /**
     * The field is volatile so that handleImage, which is not synchronized, sees the job most
     * recently assigned inside the synchronized process.
     */
    @Volatile
    private var processingJob: Job? = null
    /**
     * This flag is checked only when a frame is about to be processed, so turning it off does not
     * cancel a job that is already running.
     */
    @Volatile
    private var isProcessingAllowed = true

    /**
     * The authenticator is created on first use, which is the first verification.
     */
    internal val authenticator: Authenticator by lazy {
        Authenticator(context, configuration)
    }

    private val latestPreviewLock = ReentrantReadWriteLock()

    /**
     * Check for buffered frames from previous run. If any, process it.
     */
    internal fun checkForNextFrame() {
        // Check if there is a new frame available, if so start a new processing, else do nothing
        val (image, data) = getLatestPreview()
        // A buffered frame counts only if both its image and its metadata are present.
        if (image != null && data != null) {
            Timber.v("post processing -> buffered frame found, process this(${image.timestamp})")
            // The buffer is cleared before processing so the same frame is not handled twice.
            setLatestPreview(null, null)
            handlePreviewImage(image, data)
        } else {
            Timber.v("post processing -> no buffered frame found, do nothing")
        }
    }

    /**
     * @return the latest frame available.
     */
    private fun getLatestPreview(): Pair<GrayscaleImage?, ImageMetaData?> = latestPreviewLock.read {
        Pair(latestPreviewImage, latestPreviewMetaData)
    }

    /**
     * Starts [block] in a coroutine, but only if the current [processingJob] has finished or [force] is set.
     */
    @Synchronized
    private fun process(force: Boolean = false, block: suspend CoroutineScope.() -> Unit) {
        // The check passes when there is no job yet, when the last job has completed or been
        // cancelled, or when force is set.
        if (processingJob?.isActive != true || force) {
            this.processingJob = scope.launch(Dispatchers.Default) {
                block()
            }
        } else {
            // A frame rejected here is dropped, not buffered.
            Timber.v("currently processing, abort")
        }
    }

    /**
     * Set the latest preview frame. Any previous frame will be lost.
     * This does not start any processing.
     */
    private fun setLatestPreview(latestPreviewImage: GrayscaleImage?, latestPreviewMetaData: ImageMetaData?) {
        latestPreviewLock.write {
            this.latestPreviewImage = latestPreviewImage
            this.latestPreviewMetaData = latestPreviewMetaData
        }
    }

    /**
     * Handle an incoming [GrayscaleImage].
     * If [processingJob] is currently active, buffer this new frame and return.
     * Otherwise process it.
     */
    fun handleImage(image: GrayscaleImage, metaData: ImageMetaData) {
        val isProcessing = processingJob?.isActive == true
        if (isProcessing) {
            Timber.v("new frame -> processing is active, buffer latest frame (${image.timestamp})")
            // This overwrites any earlier buffered frame, so only the newest one waits.
            setLatestPreview(image, metaData)
        } else {
            Timber.v("new frame -> processing is idle, drop buffered frame process current(${image.timestamp})")
            // The buffered frame is older than the current one, so it is discarded in favour of
            // the current frame.
            setLatestPreview(null, null)
            handlePreviewImage(image, metaData)
        }
    }

    private fun handlePreviewImage(image: GrayscaleImage, data: ImageMetaData) {
        // While processing is disabled, the incoming frame is dropped and any buffered frame is
        // left in place.
        if (!isProcessingAllowed) {
            Timber.v("processing is disabled")
            return
        }

        process {
            Timber.v("=START(${image.timestamp})=")
            val timeBeforeProcessing = System.currentTimeMillis()

            // processing
            val result = configuration.reader.process(image, data, configuration.calculatedValues.qrSizeInPx)
            // The three special actions only notify the listener, and they skip both the UI update
            // and the check of the buffered frame.
            when (val action = result.resultAction) {
                is ResultAction.SwitchProduct -> {
                    listener.switchProduct(action.newProductIndex)
                }

                is ResultAction.WrongQrCode -> {
                    listener.handleEvent(ScannerEvent.NonScannerQrCodeEvent(action.barcodePayload, action.isCustomerSpecificReaction))
                }

                is ResultAction.InactivityTimeout -> {
                    listener.handleEvent(ScannerEvent.InactivityEvent(action.withPopup))
                }

                else -> {
                    listener.updateUiOnResult(result)

                    if (action is ResultAction.Finished) {
                        val resultMap = action.resultJsonMap

                        if (action.wasSuccessful) {
                            Timber.v("got a result, handle it")
                            // A null payload is passed on as an empty string. onValidResult
                            // suspends inside this job, so frames that arrive during
                            // authentication are buffered.
                            onValidResult(result.metaData, resultMap, action.barcodePayload.orEmpty())
                        } else {
                            Timber.v("forward failed processing as event")
                            listener.handleEvent(ScannerEvent.ProcessingFailedEvent)
                        }
                    }

                    // Launched as its own coroutine that waits for this one to end, because a
                    // check while processingJob is still active would drop the buffered frame.
                    val current = coroutineContext.job
                    // This is launched on scope rather than as a child, because a child would keep
                    // the current job active and join would never return.
                    scope.launch(Dispatchers.Default) {
                        current.join()
                        checkForNextFrame()
                    }
                }
            }

            // The measured time includes any authentication wait in onValidResult.
            val timeAfterProcessing = System.currentTimeMillis() - timeBeforeProcessing
            Timber.v("=END(${image.timestamp}, overall: $timeAfterProcessing ms)=")
        }
    }

    internal suspend fun onValidResult(data: ImageMetaData, verificationData: JsonObject, barcodePayload: String) {
        // When results are suppressed, verification is skipped entirely.
        if (configuration.value.devOptions?.debugSuppressResultDialogs == true) {
            return
        }
        if (configuration.value.devOptions?.debugDialog == true) {
            // The debug dialog replaces authentication; no verification runs.
            listener.showDebugDialog(data.location, verificationData)
        } else {
            try {
                coroutineScope {
                    // The timer enforces a minimum duration. For example, if verify takes 50 ms,
                    // the result is still delivered only after about 500 ms.
                    val timer = launch {
                        delay(500L)
                    }
                    // The coroutine is started lazily so the cancel callback is registered before
                    // verification can begin.
                    val confirmation = async(start = CoroutineStart.LAZY) {
                        // short pause before starting the verification
                        delay(100)
                        authenticator.verify(data, barcodePayload, verificationData)
                    }
                    authenticationListener.onStartAuthentication {
                        // Cancelling makes await throw a CancellationException. The catch below
                        // handles it, so onAuthenticateFinished is not called.
                        confirmation.cancel()
                    }
                    confirmation.start()
                    timer.join()
                    // The total wait is the larger of 500 ms and 100 ms plus the verification
                    // time.
                    val result = confirmation.await()
                    authenticationListener.onAuthenticateFinished(result)
                }
            } catch (e: Exception) {
                // Failures are only logged; the listener is not told.
                Timber.e(e, "error doing auth")
            }
        }
    }

    fun startProcessing() {
        // The reader is reset before processing is re-enabled, so reader state from the previous
        // run is not carried over.
        configuration.reader.reset()
        isProcessingAllowed = true
    }

    fun stopProcessing() {
        // A job that is in flight keeps running, and it may still deliver its result to the
        // listener.
        isProcessingAllowed = false
    }

    interface Listener {
        fun updateUiOnResult(result: ValigateReader.Result)
        fun showDebugDialog(location: Location?, verificationData: Map<String, Any>)
        fun switchProduct(newProductIndex: Int)
        fun handleEvent(event: ScannerEvent)
    }
}
