package com.ralvovex.valigate.model.camera

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

/**
 * Camera Capture Callback.
 */
class AutoFocusCaptureCallback(
    private val isAutofocusActive: () -> Boolean,
    private val onAutoFocusWentInactive: () -> Unit,
    private val onAutoFocusNotActiveScan: () -> Unit
) : CameraCaptureSession.CaptureCallback() {

    /** The latest values of camera related properties like the focus distance. */
    var captureValues = CameraController.CaptureValues()
        private set

    /**
     * A null state never counts as INACTIVE. A change to INACTIVE fires both callbacks, this one
     * first.
     */
    private fun isAutoFocusInactive(state: Int?): Boolean {
        return state == CaptureResult.CONTROL_AF_STATE_INACTIVE
    }

    /**
     * A null state counts as not ACTIVE_SCAN, so a result without an AF state can still trigger
     * the fallback.
     */
    private fun isAutoFocusNotActiveScan(state: Int?): Boolean {
        return state != CaptureResult.CONTROL_AF_STATE_ACTIVE_SCAN
    }

    override fun onCaptureCompleted(
        session: CameraCaptureSession,
        request: CaptureRequest,
        result: TotalCaptureResult
    ) {
        // The state is compared with the value stored from the previous result, so the callbacks
        // below fire only when it changes, not on every frame.
        val afState = result[CaptureResult.CONTROL_AF_STATE]
        if ((afState ?: -1) != captureValues.autoFocusState) {
            CameraController.logFocus(
                "state changed ${autoFocusStateString(afState)} ($afState)"
            )

            // Autofocus is active but the AF state went INACTIVE.
            if (isAutofocusActive() && isAutoFocusInactive(afState)) {
                onAutoFocusWentInactive()
            }

            // Autofocus is active but the AF state is anything other than ACTIVE_SCAN.
            if (isAutofocusActive() && isAutoFocusNotActiveScan(afState)) {
                onAutoFocusNotActiveScan()
            }
        }

        val afMode = result[CaptureResult.CONTROL_AF_MODE]
        if ((afMode ?: -1) != captureValues.autoFocusMode) {
            CameraController.logFocus(
                "mode changed ${autoFocusModeString(afMode)} ($afMode)"
            )
        }

        // Missing keys are stored as -1 so the fields stay non-null, and the checks above read a
        // missing key as -1 too. The object is replaced only after those checks, which therefore
        // compare against the previous frame.
        captureValues = CameraController.CaptureValues(
            autoFocusState = afState ?: -1,
            autoFocusMode = afMode ?: -1,
            lensPosition = result[CaptureResult.LENS_FOCUS_DISTANCE] ?: -1f,
            iso = result[CaptureResult.SENSOR_SENSITIVITY] ?: -1,
            exposureTime = result[CaptureResult.SENSOR_EXPOSURE_TIME] ?: -1L
        )
    }

}
