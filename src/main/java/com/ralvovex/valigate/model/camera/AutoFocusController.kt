/*
 * Keeps asking the camera controller to trigger autofocus while autofocus is enabled, and falls
 * back to continuous picture focus when triggering keeps failing. setAutoFocus sets a flag that
 * the loop reads on each pass. start runs the loop, and stop or a later start cancels it.
 */
package com.ralvovex.valigate.model.camera

import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Controls continuous autofocus.
 */
class AutoFocusController(private val cameraController: () -> CameraController) {

    private var job: Job? = null

    private var isAutoFocusEnabled = false

    fun setAutoFocus(isAutoFocusEnabled: Boolean) {
        if (this.isAutoFocusEnabled && !isAutoFocusEnabled) {
            // Switch to CONTINUOUS_PICTURE autofocus when autofocus is disabled.
            Timber.d("AF_STATE_THREAD: Switch to ContinuousPictureFocus")
            cameraController().triggerContinuousPictureFocus()
        }
        this.isAutoFocusEnabled = isAutoFocusEnabled
    }

    /**
     * coroutineScope waits for its launched child, so this call suspends until the job is
     * cancelled.
     */
    suspend fun start() = coroutineScope {

        job?.cancel()
        job = launch {
            var timeSinceLastContinuousAutoFocus = 0L
            val timeContinuousAutoFocusMs = 3000

            if (!isActive) return@launch
            delay(1000)
            while (true) {

                var nextTimeMs: Long = 1000 // 1 second

                if (isAutoFocusEnabled) {
                    if (cameraController().triggerAutoFocus()) {
                        nextTimeMs = 1000
                        // Starting from 1000 instead of 0 means 21 failed retries (1100 to 3100)
                        // reach the fallback, against 31 after disabling.
                        timeSinceLastContinuousAutoFocus = 1000
                    } else {
                        // Retry the trigger every 100 ms; after more than 3 seconds without success
                        // fall back to continuous autofocus and wait 20 seconds.
                        timeSinceLastContinuousAutoFocus += 100
                        if (timeSinceLastContinuousAutoFocus > timeContinuousAutoFocusMs) {
                            Timber.d("AF_STATE_THREAD: Timeout - Switch to ContinuousPictureFocus")
                            cameraController().triggerContinuousPictureFocus()
                            // The counter is not reset here, so each later failure repeats this
                            // fallback and its 20 s wait until a success or disabling resets it.
                            nextTimeMs = 20 * 1000L
                        } else nextTimeMs = 100L
                    }
                } else {
                    timeSinceLastContinuousAutoFocus = 0
                }
                if (!isActive) return@launch
                delay(nextTimeMs)

            }
        }
    }

    fun stop() {
        job?.cancel()
    }

}
