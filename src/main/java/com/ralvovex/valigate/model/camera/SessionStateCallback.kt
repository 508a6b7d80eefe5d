package com.ralvovex.valigate.model.camera

import android.hardware.camera2.CameraCaptureSession

/**
 * Forwards a capture session's configuration outcome to [onConfigured] or [onFailed].
 */
class SessionStateCallback(
    private val onConfigured: (CameraCaptureSession) -> Unit,
    private val onFailed: () -> Unit,
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) = onConfigured.invoke(session)

    override fun onConfigureFailed(session: CameraCaptureSession) = onFailed()
}
