// Stands in for the phone's camera, which can't be had here, on top of Robolectric's camera shadows:
// a back camera with the characteristics the app reads, a preview TextureView whose surface
// becomes available, and a capture session that, once it repeats a request, delivers frames to the
// ImageReaders among its targets as the camera would, until the session closes. Each frame's Y
// plane holds the grey levels that CameraStandIn.frame gives. A picture CameraX takes is that frame,
// as a JPEG.
package stubs

import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureRequest
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.os.Looper
import android.util.Size
import android.util.SizeF
import android.view.TextureView
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.impl.TagBundle
import androidx.camera.core.impl.utils.ExifData
import androidx.camera.view.CameraController
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executor
import javax.imageio.ImageIO
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder
import org.robolectric.util.reflector.Accessor
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/**
 * The camera: [install] adds it to the device, [frame] says what it sees.
 */
object CameraStandIn {
    /** The sizes the camera offers, for the preview and for the image readers. */
    internal val sizes = listOf(Size(640, 480), Size(1280, 720), Size(1920, 1080))

    /** The time between two frames. */
    private const val FRAME_INTERVAL_MS = 100L

    /**
     * The grey levels (one byte per pixel, rows without padding) of a frame of the given width and
     * height; a plain grey picture until a host or test sets another.
     */
    @Volatile
    var frame: (width: Int, height: Int) -> ByteArray = { width, height -> ByteArray(width * height) { 0x80.toByte() } }

    /**
     * Points the camera at [picture]: each frame shows it in the middle, as large as fits in two
     * thirds of the frame, on white.
     */
    fun show(picture: BufferedImage) {
        frame = { width, height ->
            val scale = minOf(width * 2 / 3f / picture.width, height * 2 / 3f / picture.height)
            val shownWidth = (picture.width * scale).toInt()
            val shownHeight = (picture.height * scale).toInt()
            val left = (width - shownWidth) / 2
            val top = (height - shownHeight) / 2
            ByteArray(width * height) { i ->
                val x = i % width - left
                val y = i / width - top
                if (x !in 0 until shownWidth || y !in 0 until shownHeight) {
                    0xFF.toByte()
                } else {
                    val rgb = picture.getRGB((x / scale).toInt(), (y / scale).toInt())
                    ((rgb shr 16 and 0xFF) * 30 + (rgb shr 8 and 0xFF) * 59 + (rgb and 0xFF) * 11).div(100).toByte()
                }
            }
        }
    }

    /** How many frames the camera has delivered since [install]. */
    @Volatile
    var framesDelivered = 0
        private set

    /** Adds the back camera "0" to the device. */
    fun install(context: Context) {
        framesDelivered = 0
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val configuration = StreamConfigurationMapBuilder.newBuilder().apply {
            sizes.forEach {
                addOutputSize(ImageFormat.PRIVATE, it)
                addOutputSize(ImageFormat.YUV_420_888, it)
            }
        }.build()
        with(shadowOf(characteristics)) {
            set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK)
            set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_FULL)
            set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, intArrayOf(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE))
            set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, configuration)
            set(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM, 8f)
            set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 4000, 3000))
            set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, SizeF(6.4f, 4.8f))
            set(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS, floatArrayOf(4.3f))
            set(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE, 10f)
            set(CameraCharacteristics.LENS_INFO_HYPERFOCAL_DISTANCE, 0.2f)
            set(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION, CameraMetadata.LENS_INFO_FOCUS_DISTANCE_CALIBRATION_CALIBRATED)
            set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
        }
        shadowOf(context.getSystemService(CameraManager::class.java)).addCamera("0", characteristics)
    }

    /**
     * Capture sessions repeating a request, each with the frame source that runs for it: a thread
     * that posts a frame to the request's image readers on the session's handler.
     */
    private val pumps = ConcurrentHashMap<CameraCaptureSession, Thread>()

    internal fun repeat(session: CameraCaptureSession, request: CaptureRequest, handler: Handler?) {
        stop(session)
        val readers = request.targets.filter { it.javaClass.name.endsWith("FakeSurface") }
        val target = handler ?: Handler(Looper.getMainLooper())
        pumps[session] = Thread {
            try {
                while (true) {
                    target.post {
                        readers.forEach { surface ->
                            // A closed reader has no listener: the frame is dropped.
                            runCatching { surface.unlockCanvasAndPost(surface.lockCanvas(null)) }
                        }
                        framesDelivered++
                    }
                    Thread.sleep(FRAME_INTERVAL_MS)
                }
            } catch (e: InterruptedException) {
                // the session stopped repeating
            }
        }.apply {
            isDaemon = true
            start()
        }
    }

    internal fun stop(session: CameraCaptureSession) {
        pumps.remove(session)?.interrupt()
    }
}

/**
 * The capture session: a repeated request starts the frames, closing stops them.
 */
@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
class CaptureSessionStandIn : ShadowCameraCaptureSessionImpl() {
    @RealObject
    private lateinit var session: CameraCaptureSession

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
        CameraStandIn.repeat(session, request, handler)
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        CameraStandIn.stop(session)
        super.close()
    }
}

/**
 * The image readers keep Robolectric's plain reader in every graphics mode: a frame posted to the
 * reader's surface becomes an image. Closing a reader drops its listener and the frames still
 * pending for it, as on a phone: an image acquired after the close is null.
 */
@Implements(ImageReader::class)
class ImageReaderStandIn : ShadowImageReader() {
    @RealObject
    private lateinit var reader: ImageReader

    @Implementation
    override fun close() {
        reader.setOnImageAvailableListener(null, null)
        with(reflector(ImageReaderReflector::class.java, reader)) {
            synchronized(closeLock) { setReaderValid(false) }
        }
        super.close()
    }

    @ForType(ImageReader::class)
    private interface ImageReaderReflector {
        @get:Accessor("mCloseLock")
        val closeLock: Any

        @Accessor("mIsReaderValid")
        fun setReaderValid(valid: Boolean)
    }
}

/**
 * A frame in an image reader: its Y plane holds [CameraStandIn.frame], its U and V planes are
 * neutral.
 */
@Implements(className = "android.media.ImageReader\$SurfaceImage", isInAndroidSdk = false)
class FrameStandIn : ShadowImageReader.ShadowSurfaceImage() {
    @Implementation
    fun getPlanes(): Array<Image.Plane> {
        val width = getWidth()
        val height = getHeight()
        return arrayOf(
            plane(CameraStandIn.frame(width, height), width),
            plane(ByteArray(width * height / 4) { 0x80.toByte() }, width / 2),
            plane(ByteArray(width * height / 4) { 0x80.toByte() }, width / 2),
        )
    }

    private fun plane(data: ByteArray, rowStride: Int) = object : Image.Plane() {
        override fun getRowStride() = rowStride
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(data)
    }
}

/**
 * The preview view: once a listener waits for its surface, the surface becomes available, as it
 * does when the view is first drawn on a phone.
 */
@Implements(TextureView::class)
class PreviewStandIn : ShadowTextureView() {
    @RealObject
    private lateinit var view: TextureView

    @Implementation
    protected fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?) {
        reflector(TextureViewReflector::class.java, view).setSurfaceTextureListener(listener)
        if (listener != null) {
            view.post {
                if (!view.isAvailable && view.surfaceTextureListener === listener) {
                    val texture = SurfaceTexture(false)
                    view.setSurfaceTexture(texture)
                    listener.onSurfaceTextureAvailable(texture, view.width, view.height)
                }
            }
        }
    }

    @ForType(TextureView::class)
    private interface TextureViewReflector {
        @Direct
        fun setSurfaceTextureListener(listener: TextureView.SurfaceTextureListener?)
    }
}

/**
 * CameraX's controller taking a picture: the picture is the frame the camera sees, as a JPEG image
 * of the largest size the camera offers, handed to the callback on the given executor.
 */
@Implements(CameraController::class)
class PictureStandIn {
    @Implementation
    fun takePicture(executor: Executor, callback: ImageCapture.OnImageCapturedCallback) {
        val size = CameraStandIn.sizes.maxBy { it.width * it.height }
        val width = size.width
        val height = size.height
        val grey = BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY)
        grey.raster.setDataElements(0, 0, width, height, CameraStandIn.frame(width, height))
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(grey, "jpg", it) }.toByteArray()
        executor.execute { callback.onCaptureSuccess(Picture(jpeg, width, height)) }
    }

    private class Picture(private val jpeg: ByteArray, private val width: Int, private val height: Int) : ImageProxy {
        private var crop = Rect(0, 0, width, height)
        private val taken = System.nanoTime()

        override fun close() = Unit
        override fun getCropRect() = crop
        override fun setCropRect(rect: Rect?) {
            crop = rect ?: Rect(0, 0, width, height)
        }
        override fun getFormat() = ImageFormat.JPEG
        override fun getWidth() = width
        override fun getHeight() = height
        override fun getPlanes(): Array<ImageProxy.PlaneProxy> = arrayOf(object : ImageProxy.PlaneProxy {
            override fun getRowStride() = 0
            override fun getPixelStride() = 0
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(jpeg)
        })
        override fun getImageInfo(): ImageInfo = object : ImageInfo {
            override fun getTagBundle(): TagBundle = TagBundle.emptyBundle()
            override fun getTimestamp() = taken
            override fun getRotationDegrees() = 0
            override fun populateExifData(exifBuilder: ExifData.Builder) = Unit
        }
        override fun getImage(): Image? = null
    }
}
