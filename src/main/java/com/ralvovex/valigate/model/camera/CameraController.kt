/*
 * Runs one camera2 camera through the CLOSED, OPENING, OPEN and CLOSING states and sends its
 * preview both to a TextureView and to a lazily built ImageReader, whose frames go to
 * onPreviewListener. Callers pick a camera with setCameraIds and a size with setResolution, attach
 * a view with setTextureView, then call open(). The camera opens only once the view's surface is
 * available, so the surface callback may start it later. Device, session and repeating-request
 * callbacks run on backgroundHandler, and a one-permit semaphore orders opening, session storage
 * and close(). Torch, zoom and focus changes edit the stored request builder and resubmit it as
 * the repeating request.
 */
package com.ralvovex.valigate.model.camera

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.util.Size
import android.view.TextureView
import androidx.core.content.ContextCompat
import com.ralvovex.valigate.model.image.swap
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import timber.log.Timber

class CameraController(
        context: Context
) {

    /**
     * The non-null assertion makes construction throw if the platform returns no camera service.
     */
    private val cameraManager: CameraManager = ContextCompat.getSystemService(context, CameraManager::class.java)!!

    private val deviceStateCallback = DeviceStateCallback()

    /**
     * When the session is configured, it is stored and preview starts. When configuration fails,
     * the controller closes and reopens with the default camera.
     */
    private val sessionStateCallback = SessionStateCallback(
        { session -> this.onCaptureSessionConfigured(session) },
        {
            Timber.e("error configuring session")
            this.restartCameraWithDefaultSetup()
        }
    )

    /**
     * Gets read access to isAutofocusActive, a way to clear it and a way to cancel the trigger, so
     * capture results can end an autofocus run started by triggerAutoFocus. It also supplies
     * captureValues.
     */
    private val captureCallback = AutoFocusCaptureCallback(
        { this.isAutofocusActive },
        { this.isAutofocusActive = false },
        { this.cancelTriggerAutoFocus() }
    )

    /**
     * Set after triggerAutoFocus submits its request. Cleared by triggerContinuousPictureFocus or
     * through captureCallback. While it is set, triggerAutoFocus refuses to start another run.
     */
    private var isAutofocusActive = false

    /**
     * Must be set before open(): openCamera passes it to the camera manager, and the image reader
     * reads it through a lambda when it is built.
     */
    lateinit var backgroundHandler: Handler

    /**
     * Kept after the session is configured so that changeRequest can edit and resubmit it. It is
     * null before that and after close(), so setting changes then go nowhere.
     */
    private var previewRequestBuilder: CaptureRequest.Builder? = null

    private var captureSession: CameraCaptureSession? = null

    private var cameraDevice: CameraDevice? = null

    /**
     * Built on the first get(size) in onCameraOpen and closed in close().
     */
    private val lazyPreviewImageReader = LazyImageReader(
        this::onPreviewImage,
        { backgroundHandler }
    )

    /**
     * openCamera takes the permit, and onOpened or onDisconnected gives it back.
     * onCaptureSessionConfigured and close() each hold it only briefly.
     */
    private val cameraOpenCloseLock = Semaphore(1)

    /**
     * Only openCamera leaves CLOSED; open() and the surface callback check for CLOSED before
     * calling it.
     */
    private var state = State.CLOSED

    //// setup activities before open
    private var configuredPreviewSize: Size? = null

    /**
     * Keeps its default until the first preview frame arrives. The listener fires only when a
     * frame's size differs from the stored one.
     */
    var actualPreviewSize: Size = Size(1920, 1080)
        private set(value) {
            if(field != value) {
                field = value
                onActualPreviewSizeChangedListener()
            }
        }

    /**
     * The setter calls the new listener at once, so it sees the current size without waiting for a
     * change.
     */
    var onActualPreviewSizeChangedListener: () -> Unit = { }
        set(value) {
            field = value
            value()
        }

    private var textureViewWrapper: TextureViewWrapper? = null

    var isTorchEnabled = false
        set(value) {
            if(field != value) {
                field = value
                // With no session yet, changeRequest does nothing. The stored value is applied
                // when the session is configured, which checks for a torch the same way.
                if(cameraSetup.characteristics.isTorchAvailable()) {
                    tryChangeRequest("torch") {
                        setTorch(value)
                    }
                }
            }
        }

    /**
     * Mapped through digitalZoom before being set. A value set while closed is applied in
     * onCaptureSessionConfigured.
     */
    var previewZoom: Float = 2f
        set(value) {
            if(field != value) {
                field = value
                tryChangeRequest("zoom") {
                    setZoom(cameraSetup.digitalZoom.get(value))
                }
            }
        }

    /**
     * Replaced by setCameraIds or by a restart, and used at the next openCamera; an open camera
     * keeps its device.
     */
    var cameraSetup: CameraSetup
        private set

    /**
     * Set by open() and cleared by close(). It lets the surface-available callback open the camera
     * when open() came before the surface.
     */
    private var shouldCapture = false

    // public mutable state
    var onPreviewListener: ((Image) -> Unit)? = null

    //// end setup activities
    init {
        // Reading the default camera's characteristics here means a camera setup exists before
        // setCameraIds is ever called.
        cameraSetup = defaultCameraSetup()
    }

    /**
     * forceCameraId skips the availability checks in setCameraIds, but the ids must still yield
     * characteristics.
     */
    data class CameraIdsConfig(
        val logicalCameraId: String = CameraRepository.defaultCameraId(),
        val physicalCameraId: String? = null,
        val forceCameraId: Boolean = false
    )

    /**
     * digitalZoom is computed once per setup. characteristics are the physical camera's when
     * setCameraIds resolved a physical id.
     */
    data class CameraSetup(
        val idsConfig: CameraIdsConfig,
        val setupResult: CameraSetupResult,
        val characteristics: CameraCharacteristics
    ) {
        val digitalZoom = DigitalZoom(characteristics)
    }

    /**
     * Records how cameraSetup was chosen, including which fallback replaced a configuration that
     * was asked for.
     */
    enum class CameraSetupResult {
        DEFAULT_CAMERA_CHOSEN,
        ACCORDING_TO_CONFIGURATION,
        DEFAULT_CHOSEN_CONFIGURATION_CAMERA_NOT_AVAILABLE,
        DEFAULT_CHOSEN_CAMERA_INITIALIZATION_ERROR
    }

    data class CaptureValues(
        val autoFocusState: Int? = null,
        val autoFocusMode: Int? = null,
        val lensPosition: Float? = null,
        val iso: Int? = null,
        val exposureTime: Long? = null
    )

    /**
     * Called through captureCallback. It switches to AUTO mode with a CANCEL trigger, and errors
     * are only logged.
     */
    private fun cancelTriggerAutoFocus() {
        logFocus("Cancelling Autofocus Trigger")
        try {
            changeRequest {
                setAutoFocus(CaptureRequest.CONTROL_AF_MODE_AUTO, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL)
            }
        }
        catch (e: Exception) {
            logFocus("error in cancelTriggerAutofocus", e)
        }
    }

    val captureValues get() = captureCallback.captureValues

    val cameraValues get() = cameraSetup.characteristics.getCameraValues()

    /**
     * The result lets a caller see why the default camera was chosen.
     */
    private fun defaultCameraSetup(result: CameraSetupResult = CameraSetupResult.DEFAULT_CAMERA_CHOSEN): CameraSetup {
        val idsConfig = CameraIdsConfig()
        val cameraCharacteristics = cameraManager.getCameraCharacteristics(idsConfig.logicalCameraId)
        return CameraSetup(idsConfig, result, cameraCharacteristics)
    }

    /**
     * If the size or wrapper is missing, it returns with the device open but no session, and state
     * stays OPENING. The session targets the view's surface and the reader's surface, and passes
     * the physical camera id, which may be null.
     */
    private fun onCameraOpen(device: CameraDevice) {

        Timber.v("opening camera")
        try {
            val size = configuredPreviewSize ?: return
            val wrapper = textureViewWrapper ?: return
            val cameraId = cameraSetup.idsConfig.physicalCameraId

            device.createCaptureSession(listOf(
                wrapper.previewSurface,
                lazyPreviewImageReader.get(size).surface
            ), cameraId, sessionStateCallback, backgroundHandler)
        }
        catch (e: Exception) {
            Timber.w(e, "error opening session")
        }
    }

    private fun onCaptureSessionConfigured(session: CameraCaptureSession) {

        // Holds the open/close permit, so close() waits until the session is stored and then
        // closes it.
        cameraOpenCloseLock.acquire()
        try {
            // If close() has already cleared the device, the new session is not stored and the
            // state is left as close() set it.
            cameraDevice ?: return

            val wrapper = textureViewWrapper ?: return

            captureSession = session

            // Sets the view transform before the first frames are drawn.
            removeStretching()
            try {

                // The new request carries the current zoom, and the torch setting where available,
                // so values set while closed take effect.
                val builder = session
                    .previewRequest(wrapper, lazyPreviewImageReader)
                    .setZoom(cameraSetup.digitalZoom.get(previewZoom))

                if (cameraSetup.characteristics.isTorchAvailable()) {
                    builder.setTorch(isTorchEnabled)
                }

                val request = builder.build()
                session.setRepeatingRequest(request, captureCallback, backgroundHandler)

                // The builder is stored and state becomes OPEN only after the repeating request is
                // accepted. On failure, setting changes stay no-ops.
                previewRequestBuilder = builder

                state = State.OPEN
            }
            catch (e: Exception) {
                Timber.e(e, "error creating requests")
            }
        }
        finally {
            cameraOpenCloseLock.release()
        }
    }

    /**
     * The change stays in the shared builder even when no session exists. Resubmitting replaces
     * the repeating request, and exceptions reach the caller.
     */
    private fun changeRequest(function: CaptureRequest.Builder.() -> Unit) {
        previewRequestBuilder?.let {
            function(it)
            captureSession?.let { session ->
                val request = it.build()
                session.setRepeatingRequest(
                    request, captureCallback, backgroundHandler)
            }
        }
    }

    /**
     * acquireLatestImage skips older queued frames and gives null when none is new. A set listener
     * takes the Image and must close it; otherwise the Image is closed here.
     */
    private fun onPreviewImage(reader: ImageReader) {
        reader.acquireLatestImage()?.let {
            actualPreviewSize = Size(it.width, it.height)
            if(onPreviewListener != null)
                onPreviewListener?.invoke(it)
            else it.close()
        }
    }

    @SuppressLint("MissingPermission")
    private fun openCamera() {

        // Repeated open calls during OPENING or OPEN return here.
        if(state != State.CLOSED) {
            Timber.i("camera was $state, return")
            return
        }

        // Both preconditions throw before the state changes and outside the try, so they reach the
        // caller.
        val size = configuredPreviewSize ?: throw IllegalStateException("no preview size set, call setResolution first")

        val wrapper = textureViewWrapper ?: throw IllegalStateException("no texture view set")

        state = State.OPENING

        wrapper.previewSize = size

        printCamcorderSize(cameraSetup.idsConfig.logicalCameraId)

        cameraSetup.characteristics.debugPrint()
        cameraSetup.characteristics.validatePreviewSize(size)

        try {
            // Wait up to 2.5 seconds for the open/close lock
            if (!cameraOpenCloseLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                state = State.CLOSED
                throw RuntimeException("Time out waiting to lock camera opening.")
            }

            try {
                cameraManager.openCamera(
                    cameraSetup.idsConfig.logicalCameraId, deviceStateCallback, backgroundHandler)
            } catch (e: Exception) {
                // A failed open calls back no state callback: the permit and the state are given
                // back here, so a restart or a later open() can go on.
                cameraOpenCloseLock.release()
                state = State.CLOSED
                throw e
            }
        } catch(e: CameraAccessException) {
            Timber.e(e, "error opening camera")
            // The inner catch has already released the permit and reset the state, so the
            // restart's close() can acquire the permit.
            if(e.reason == CameraAccessException.CAMERA_DISCONNECTED) {
                restartCameraWithDefaultSetup()
            }
        }
        catch (e: InterruptedException) {
            state = State.CLOSED
            throw RuntimeException("Interrupted while trying to lock camera opening.", e)
        }
        catch (e: Exception) {
            Timber.e(e, "error opening camera")
        }
    }
    /**
     * Only runs once both a view and a configured size exist. The transform is set only when swap
     * yields a size.
     */
    private fun removeStretching() {
        val wrapper = textureViewWrapper ?: return
        configuredPreviewSize?.let {size ->
            val swapped = size.swap()
            if(swapped != null) {
                val viewSize = wrapper.size
                val transform = calculateTransform(viewSize, swapped)
                wrapper.transform = transform
            }
        }
    }

    /**
     * The camera reopens only if the surface is available. Otherwise the surface callback opens
     * it, because open() sets shouldCapture again.
     */
    private fun restartCameraWithDefaultSetup() {
        Timber.w("restarting camera with default setup")
        close()
        cameraSetup = defaultCameraSetup(CameraSetupResult.DEFAULT_CHOSEN_CAMERA_INITIALIZATION_ERROR)
        open()
    }

    /**
     * Setting changes from property setters are logged instead of thrown, so a setter never fails
     * on camera errors.
     */
    private fun tryChangeRequest(setting: String, function: CaptureRequest.Builder.() -> Unit) {
        try {
            changeRequest(function)
        }
        catch (e: Exception) {
            Timber.e(e, "error setting '$setting'")
        }
    }

    inner class DeviceStateCallback : CameraDevice.StateCallback() {
        override fun onOpened(cameraDevice: CameraDevice) {
            // Stores the device, then releases the permit taken in openCamera, so close() can
            // acquire it and finds the device to close.
            this@CameraController.cameraDevice = cameraDevice
            cameraOpenCloseLock.release()
            this@CameraController.onCameraOpen(cameraDevice)
        }

        /**
         * Also reached from onError. close() afterwards finds the device already cleared.
         */
        override fun onDisconnected(cameraDevice: CameraDevice) {
            // The permit is still held only while the device has not opened; onOpened released it.
            if (this@CameraController.cameraDevice == null) cameraOpenCloseLock.release()
            cameraDevice.close()
            this@CameraController.cameraDevice = null

            close()
        }

        /**
         * For ERROR_CAMERA_DEVICE, it first tears down through onDisconnected, then retries with
         * the MaxHd preview size. open() sets shouldCapture again, which close() had cleared.
         */
        override fun onError(cameraDevice: CameraDevice, errorCode: Int) {
            val description = "error opening camera ${this@CameraController.cameraSetup.idsConfig} got error ${cameraDeviceErrorString(errorCode)}"

            Timber.e(description)

            onDisconnected(cameraDevice)

            if(errorCode == CameraDevice.StateCallback.ERROR_CAMERA_DEVICE) {
                Timber.w("camera device error, try to reopen by using max hd preview resolution")
                setResolution(Resolution.MaxHd)
                open()
            }
        }
    }

    /**
     * acquire has no timeout, so close() blocks until a pending open reaches onOpened or
     * onDisconnected, and until session storage is done.
     */
    fun close() {

        state = State.CLOSING

        try {
            cameraOpenCloseLock.acquire()
            captureSession?.close()
            captureSession = null
            cameraDevice?.close()
            cameraDevice = null
            lazyPreviewImageReader.close()
            previewRequestBuilder = null
            Timber.v("close camera")
        }
        catch (e: InterruptedException) {
            throw RuntimeException("Interrupted while trying to lock camera closing.", e)
        }
        finally {
            cameraOpenCloseLock.release()
            shouldCapture = false
            state = State.CLOSED
        }
    }

    /**
     * shouldCapture is set even when the camera cannot open yet, so the surface callback opens it
     * later.
     */
    fun open() {
        shouldCapture = true
        Timber.v("open camera state: $state")
        val currentState = state

        val available = TextureViewWrapper.isAvailable(textureViewWrapper)
        if(available && currentState == State.CLOSED) {
            Timber.v("open camera: surface ready")
            openCamera()
        }
        else {
            Timber.d("did no open camera, texture view available: $available, state: $currentState")
        }
    }

    /**
     * Only detaches the view listener; an open camera keeps running. open() will not start again
     * until a new view is set.
     */
    fun removeTextureView() {
        textureViewWrapper?.let {
            it.view?.surfaceTextureListener = null
        }
        textureViewWrapper = null
    }

    enum class State {
        CLOSED,
        OPENING,
        OPEN,
        CLOSING,
    }

    /**
     * Try to set cameraIds, falls back to the default camera setup if the configured camera cannot be used
     */
    fun setCameraIds(config: CameraIdsConfig? = null) {
        if (config == null) {
            cameraSetup = defaultCameraSetup()
        }
        else {
            // A camera that is not available is still used when forceCameraId is set.
            if (!cameraManager.isLogicalCameraAvailable(config.logicalCameraId) && !config.forceCameraId) {
                cameraSetup = defaultCameraSetup(CameraSetupResult.DEFAULT_CHOSEN_CONFIGURATION_CAMERA_NOT_AVAILABLE)
                return
            }

            // Even if forced must exist in camera manager (does not have to be available)
            val characteristics = cameraManager.tryGetCameraCharacteristics(config.logicalCameraId)
            if (characteristics == null) {
                cameraSetup = defaultCameraSetup(CameraSetupResult.DEFAULT_CHOSEN_CAMERA_INITIALIZATION_ERROR)
                return
            }

            // only if physical camera id is specified, check availability
            var physicalCharacteristics: CameraCharacteristics? = null
            val phId = config.physicalCameraId
            if (phId != null) {
                if (!characteristics.isPhysicalCameraAvailable(phId) && !config.forceCameraId) {
                    cameraSetup = defaultCameraSetup(CameraSetupResult.DEFAULT_CHOSEN_CONFIGURATION_CAMERA_NOT_AVAILABLE)
                    return
                }

                physicalCharacteristics = cameraManager.tryGetCameraCharacteristics(phId)
                if (physicalCharacteristics == null) {
                    cameraSetup = defaultCameraSetup(CameraSetupResult.DEFAULT_CHOSEN_CAMERA_INITIALIZATION_ERROR)
                    return
                }
            }

            // A physical camera's characteristics take precedence, so zoom and torch follow the
            // lens actually used.
            cameraSetup = CameraSetup(
                config,
                CameraSetupResult.ACCORDING_TO_CONFIGURATION,
                physicalCharacteristics ?: characteristics)
        }
    }

    /**
     * The size is used at the next openCamera. If MaxHd finds no size, it falls back to
     * MaxBelow(2_100_000). With no match, it throws and keeps the previous size.
     */
    fun setResolution(preview: Resolution) {
        val sizesFunc : () -> List<Size> = cameraSetup.characteristics::getPreviewSizes

        val previewSize =
            if(preview == Resolution.MaxHd) {
                preview.select(sizesFunc())
                    ?: Resolution.MaxBelow(2_100_000).select(sizesFunc()) }
            else preview.select(sizesFunc())

        previewSize ?: throw IllegalStateException("could not retrieve an appropriate size for resolution $preview and sizes: ${sizesFunc()}")

        configuredPreviewSize = previewSize

        Timber.d("set resolution -> preview: $preview $previewSize")
    }

    /**
     * Setting the same view again is ignored, which keeps its callbacks. A new view replaces the
     * wrapper.
     */
    fun setTextureView(textureView: TextureView) {

        val currentWrapper = textureViewWrapper

        if (currentWrapper?.view == textureView) {
            Timber.v("texture view already set, ignoring")
            return
        }

        textureViewWrapper = TextureViewWrapper(
            textureView,
            {
                Timber.d("on surface available, should capture: $shouldCapture")
                if(shouldCapture && state == State.CLOSED) {
                    // open() may have been called before the surface was available
                    openCamera()
                }
            },
            {
                removeStretching()
            })
    }

    fun textureSize(): Size? =
        textureViewWrapper?.size

    /**
     * Returns false only when an autofocus run is already active. Otherwise it returns true after
     * submitting AUTO mode with a START trigger.
     */
    fun triggerAutoFocus(): Boolean {
        val started: Boolean
        if(isAutofocusActive) {
            logFocus("NOT Starting Autofocus Trigger - still active")
            started = false
        }
        else {
            logFocus("Starting Autofocus Trigger")
            started = true
            try {
                changeRequest {
                    setAutoFocus(
                        CaptureRequest.CONTROL_AF_MODE_AUTO,
                        CaptureRequest.CONTROL_AF_TRIGGER_START)
                }
                isAutofocusActive = true
            }
            catch (e: Exception) {
                logFocus("error in TriggerAutofocus", e)
            }
        }

        return started
    }

    /**
     * Switches back to continuous-picture mode with an IDLE trigger. The active flag is cleared so
     * that triggerAutoFocus can start again.
     */
    fun triggerContinuousPictureFocus() {

        logFocus("Starting ContinuousPicture Trigger")

        try {
            changeRequest {
                setAutoFocus(
                    CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE,
                    CaptureRequest.CONTROL_AF_TRIGGER_IDLE)
            }
            isAutofocusActive = false
        }
        catch (e: Exception) {
            logFocus("error in triggerContinuousPictureFocus", e)
        }
    }

    companion object {

        /**
         * Errors are logged at error level and other messages at debug level, all under one tag.
         */
        internal fun logFocus(message: String, e: Throwable? = null) {
            if(e != null)
                Timber.tag("CameraFocus").e(e, message)
            else
                Timber.tag("CameraFocus").d("AF_STATE: $message")
        }
    }

}
