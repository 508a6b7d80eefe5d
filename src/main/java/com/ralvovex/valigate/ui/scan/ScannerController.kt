/*
 * Runs a camera scanner for the UI by tying camera, location, autofocus, grayscale conversion and
 * CoreValigate processing together. Preview frames go through onPreviewImage to the core, and the
 * core answers through ValigateListener, which drives torch, focus, zoom and overlayState. After
 * prepareScanner, each new configuration from ConfigurationRepository closes the camera, rebuilds
 * the core and reapplies camera and UI settings. Call prepareScanner first, then pair startPreview
 * with stopPreview, and call scrapScanner last.
 */
package com.ralvovex.valigate.ui.scan

import android.content.Context
import android.media.Image
import android.view.TextureView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.ralvovex.valigate.model.CoreValigate
import com.ralvovex.valigate.model.OnAuthenticateListener
import com.ralvovex.valigate.model.ScannerEvent
import com.ralvovex.valigate.model.SimpleThread
import com.ralvovex.valigate.model.camera.AutoFocusController
import com.ralvovex.valigate.model.camera.CameraController
import com.ralvovex.valigate.model.camera.MetaDataCreator
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.model.configuration.ConfigurationWrapper
import com.ralvovex.valigate.model.configuration.InnerFrameParser
import com.ralvovex.valigate.model.configuration.OuterFrameParser
import com.ralvovex.valigate.model.configuration.PathParser
import com.ralvovex.valigate.model.configuration.ResolutionParser
import com.ralvovex.valigate.model.debug.currentTime
import com.ralvovex.valigate.model.image.YuvConverter
import com.ralvovex.valigate.model.image.swap
import com.ralvovex.valigate.model.location.Location
import com.ralvovex.valigate.model.location.LocationController
import com.ralvovex.valigate.model.valigate.DEFAULT_PREVIEW_RESOLUTION
import com.ralvovex.valigate.model.valigate.GuidanceMessage
import com.ralvovex.valigate.model.valigate.ValigateConfiguration
import com.ralvovex.valigate.model.valigate.ValigateReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import timber.log.Timber

class ScannerController(
	private val context: Context,
	private val scope: CoroutineScope,
	private val authenticationListener: OnAuthenticateListener,
	private val eventListener: (ScannerEvent) -> Unit,
	private val onDebugDialog: (Location?, Map<String, Any>) -> Unit,
) {
	/**
	 * Created in prepareScanner, so calling scrapScanner before prepareScanner throws
	 * UninitializedPropertyAccessException.
	 */
	private lateinit var cameraThread: SimpleThread
	private var configurationCollector: Job? = null
	/**
	 * True only between startPreview and stopPreview. It decides whether frames are processed and
	 * whether a configuration change reopens the camera.
	 */
	private var isAllowingFrames = false
	/**
	 * Makes the first collected configuration apply even when it equals the snapshot read at
	 * construction.
	 */
	private var wasConfigurationInitializedOnce = false
	private var configuration: ConfigurationWrapper
		= ConfigurationRepository.configuration.value


	private val cameraController = CameraController(context)
	val cameraFeedController: CameraFeedController = CameraFeedController()
	private val converter = YuvConverter()
	private val locationController = LocationController(context)
	private val metaDataCreator = MetaDataCreator(cameraController) { locationController.latestLocation }
	private val autoFocusController = AutoFocusController { cameraController }
	/**
	 * Declared after configuration because property initializers run in order and createCore reads
	 * configuration.
	 */
	private var coreValigate: CoreValigate = createCore()

	/**
	 * Written both by result callbacks and by the configuration collector, always as a whole
	 * copied value.
	 */
	var overlayState by mutableStateOf(ScanOverlayState()); private set

	/**
	 * previewZoom is a target for the UI to animate toward. Each animated step comes back through
	 * onPreviewZoomAnimated, which moves the camera zoom and resizes the finder.
	 */
	inner class CameraFeedController {
		/**
		 * Stays at 2.0 until a configuration or a result sets zoomNear or zoomFar.
		 */
		var previewZoom by mutableFloatStateOf(2.0F); private set

		fun onPreviewZoomAnimated(value: Float) {
			cameraController.previewZoom = value
			calculateFinderSize()
		}

		fun removeTextureView() {
			cameraController.removeTextureView()
		}

		fun setTextureView(textureView: TextureView) {
			cameraController.setTextureView(textureView)
		}

		/**
		 * Sets only the target. The camera zoom follows only when the UI reports animated values.
		 */
		internal fun triggerZoom(value: Float) {
			this.previewZoom = value
		}
	}


	/**
	 * Applies the initial resolution before any camera is opened, using the same fallback as the
	 * configuration collector.
	 */
	init {
		val resolutionString = configuration.value.cameraRelated?.previewResolution
			?: DEFAULT_PREVIEW_RESOLUTION

		cameraController.setResolution(ResolutionParser.parseResolution(resolutionString))
	}


	private fun createCore() = CoreValigate(
		context = context,
		configuration = configuration,
		scope = scope,
		authenticationListener = authenticationListener,
		listener = ValigateListener()
	)


	/**
	 * Every path closes the Image, because undrained camera images hold the camera's buffers.
	 * Frames are dropped while the preview is stopped.
	 */
	private fun onPreviewImage(image: Image) {
		if (!isAllowingFrames) {
			image.close()
			return
		}

		val time = currentTime()
		val grayscaleImage = converter.convert(image, time)
		// Closed before metadata and core processing, so everything after this uses only the
		// converter's result.
		image.close()

		val metaData = metaDataCreator.forPreviewImage(grayscaleImage)

		coreValigate.handleImage(grayscaleImage, metaData)
	}


	inner class ValigateListener : CoreValigate.Listener {
		override fun handleEvent(event: ScannerEvent) {
			eventListener(event)
		}

		override fun showDebugDialog(location: Location?, verificationData: Map<String, Any>) {
			onDebugDialog(location, verificationData)
		}

		/**
		 * Stops the current core before asking the repository to apply product newProductIndex.
		 * Any configuration this emits reaches the collector, which replaces the core.
		 */
		override fun switchProduct(newProductIndex: Int) {
			coreValigate.stopProcessing()
			ConfigurationRepository.applyConfiguration(context, configuration, newProductIndex)
		}

		/**
		 * Applies focus and torch requests from the result, then merges highlight, message and
		 * distance into the overlay without touching layout fields.
		 */
		override fun updateUiOnResult(result: ValigateReader.Result) {
			autoFocusController.setAutoFocus(result.results.isFocusRequested)
			cameraController.isTorchEnabled = result.results.isTorchOn

			val isFrameHighlighted = result.results.isGuidanceFrameHighlighted
			val guidanceMessage = result.results.guidanceMessage
			val measuredDistance = result.results.distance

			overlayState = overlayState.copy(
				isOuterFrameHighlighted = isFrameHighlighted,
				guidanceMessage = guidanceMessage,
				distance = measuredDistance
			)

			// zoom
			val target =
				if (result.results.isZoomedIn) configuration.calculatedValues.zoomNear
				else configuration.calculatedValues.zoomFar

			// Picks zoomNear when the result asks to zoom in, otherwise zoomFar.
			cameraFeedController.triggerZoom(target)
		}
	}


	/**
	 * Scales the configured QR size from preview pixels to view pixels and applies the current
	 * zoom. For example, a 1920x1080 preview swaps to width 1080, a 1080-wide view gives scale
	 * 1.0, and with qrSizeInPx 200 and zoom 2 the finder becomes 400. It returns early while no
	 * texture is attached.
	 */
	private fun calculateFinderSize() {
		val surface = cameraController.actualPreviewSize.swap()
		val view = cameraController.textureSize() ?: return
		val zoom = cameraController.previewZoom

		Timber.v("surface: $surface view: $view zoom: $zoom ")

		val optimal = configuration.calculatedValues.qrSizeInPx
		val viewScale: Double = view.width.toDouble() / surface.width
		val size = optimal * viewScale * zoom

		Timber.v("opt: $optimal viewScale: $viewScale scaledOptimum: $size")

		overlayState = overlayState.copy(finderSize = size.toFloat())
	}


	/**
	 * A missing or unparsable option falls back to its default. A vertical bias outside 0..1, such
	 * as 1.5, is replaced by the default. An absent inner frame leaves innerFrame null, while an
	 * absent outer frame uses defaultOuterFrame.
	 */
	private fun parseUiOptions(options: ValigateConfiguration.UiRelated?) {
		val backgroundColor = PathParser.color(
			options?.scanBackgroundColor, "scan background color:"
		) ?: defaultBackgroundColor

		val innerFrame = options?.finderInnerFrame?.let { InnerFrameParser.parseInnerFrame(it) }
		val outerFrame = options?.finderOuterFrame?.let { OuterFrameParser.parseOuterFrame(it) }

		val textColor = PathParser.color(
			options?.guidanceMessageOptions?.textColor, "guidance message text color:"
		) ?: guidanceMessageTextColor

		val shadowColor = PathParser.color(
			options?.guidanceMessageOptions?.shadowColor, "guidance message shadow color:"
		) ?: guidanceMessageShadow

		val verticalBias = options?.guidanceMessageOptions?.verticalBias
			?.takeIf { it in 0.0..1.0 }
			?: defaultGuidanceMessageVerticalBias

		val alpha = options?.blackenAlpha ?: defaultOverlayBackgroundAlpha

		overlayState = overlayState.copy(
			overlayBackgroundAlpha = alpha,
			backgroundColor = backgroundColor,
			outerFrame = outerFrame ?: defaultOuterFrame,
			innerFrame = innerFrame,
			guidanceMessageTextColor = textColor,
			guidanceMessageShadowColor = shadowColor,
			guidanceMessageVerticalBias = verticalBias
		)
	}


	fun prepareScanner() {
		Timber.d("prepare scanner")
		cameraThread = SimpleThread("camera_thread").apply { start() }
		cameraController.backgroundHandler = cameraThread.handler

		cameraController.onPreviewListener = { onPreviewImage(it) }
		// Values derived from the preview size must be recomputed before the finder size, which
		// reads qrSizeInPx from them.
		cameraController.onActualPreviewSizeChangedListener = {
			configuration.recalculateValues(
				previewSize = cameraController.actualPreviewSize,
				values = cameraController.cameraValues
			)

			calculateFinderSize()
		}

		configurationCollector = scope.launch {
			// Runs as a child of the launched job, so cancelling configurationCollector also stops
			// this collection.
			launch(Dispatchers.Default) {
				ConfigurationRepository.configuration.collect { newConfiguration ->
					if (wasConfigurationInitializedOnce && configuration == newConfiguration) {
						Timber.i("configuration did not change, doing nothing")
						return@collect
					}

					wasConfigurationInitializedOnce = true

					configuration = newConfiguration
					// The camera is closed before the core and camera ids change, and it is
					// reopened only if the preview is running.
					cameraController.close()

					coreValigate = createCore()
					cameraController.setCameraIds(configuration.cameraConfig)

					val resolutionString = configuration.value.cameraRelated?.previewResolution
						?: DEFAULT_PREVIEW_RESOLUTION

					cameraController.setResolution(ResolutionParser.parseResolution(resolutionString))

					cameraFeedController.triggerZoom(configuration.calculatedValues.zoomFar)

					// Uses the current actual preview size. Later size changes are handled by
					// onActualPreviewSizeChangedListener.
					configuration.recalculateValues(
						previewSize = cameraController.actualPreviewSize,
						values = cameraController.cameraValues
					)

					parseUiOptions(newConfiguration.value.uiRelated)
					calculateFinderSize()

					if (isAllowingFrames) {
						cameraController.open()
					}
				}
			}
		}
	}


	/**
	 * Tears down in the opposite order of prepareScanner.
	 */
	fun scrapScanner() {
		Timber.d("scrap scanner")
		// The next prepareScanner starts its own collector.
		configurationCollector?.cancel()
		cameraThread.stop()
		cameraController.close()
	}


	fun startPreview() {
		Timber.d("start preview")
		// Resume
		locationController.start()
		cameraController.open()

		scope.launch {
			autoFocusController.start()
		}

		// Checked on every start, so the event can fire on each resume.
		if (configuration.shouldShowTryAnywayPopup) {
			eventListener(ScannerEvent.DeviceNotConfiguredEvent)
		}

		coreValigate.startProcessing()

		// Set last, so no frame reaches the core before startProcessing runs.
		isAllowingFrames = true
	}


	fun stopPreview() {
		Timber.d("stop preview")
		// Pause
		locationController.stop()
		// The torch is turned off explicitly before the camera closes.
		cameraController.isTorchEnabled = false
		cameraController.close()
		autoFocusController.stop()
		coreValigate.stopProcessing()

		isAllowingFrames = false
	}


	/**
	 * Stops only the core. The camera keeps running, and frames still reach the stopped core while
	 * isAllowingFrames is true.
	 */
	fun stopProcessing() {
		Timber.d("stop processing")
		coreValigate.stopProcessing()
	}


	/**
	 * Immutable, so every change goes through copy and replaces overlayState with a new value that
	 * Compose observes.
	 */
	data class ScanOverlayState(
		val finderSize: Float = 100F,
		val overlayBackgroundAlpha: Float = defaultOverlayBackgroundAlpha,
		val backgroundColor: Color = defaultBackgroundColor,
		val outerFrame: OuterFrameShape = defaultOuterFrame,
		val innerFrame: InnerFrameShape? = defaultInnerFrame,
		val guidanceMessageTextColor: Color = com.ralvovex.valigate.ui.scan.guidanceMessageTextColor,
		val guidanceMessageShadowColor: Color? = guidanceMessageShadow,
		val guidanceMessageVerticalBias: Float = defaultGuidanceMessageVerticalBias,
		val guidanceMessage: GuidanceMessage? = null,
		val isOuterFrameHighlighted: Boolean = false,
		val distance: Float? = null,
	)
}
