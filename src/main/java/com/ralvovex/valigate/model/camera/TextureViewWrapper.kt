package com.ralvovex.valigate.model.camera

import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.util.Size
import android.view.Surface
import android.view.TextureView
import java.lang.ref.WeakReference

/**
 * Wraps the preview [TextureView]: calls [onSurfaceAvailable] once its surface can take frames and
 * [onSizeChanged] when its size changes. The view is held weakly, so the wrapper does not keep a
 * screen alive.
 */
class TextureViewWrapper(
    textureView: TextureView,
    private val onSurfaceAvailable: () -> Unit,
    private val onSizeChanged: () -> Unit,
) : TextureView.SurfaceTextureListener {

    private val reference = WeakReference(textureView)

    private var surface: Surface? = null

    init {
        textureView.surfaceTextureListener = this
    }

    /** The wrapped view, null once it is gone. */
    val view: TextureView? get() = reference.get()

    /** The surface the camera draws the preview into. */
    val previewSurface: Surface
        get() = surface ?: Surface(requireNotNull(view?.surfaceTexture) { "no surface texture" }).also { surface = it }

    /** The size of the frames the preview surface takes. */
    var previewSize: Size? = null
        set(value) {
            field = value
            value?.let { view?.surfaceTexture?.setDefaultBufferSize(it.width, it.height) }
        }

    /** The size of the view. */
    val size: Size get() = view?.let { Size(it.width, it.height) } ?: Size(0, 0)

    /** The transform the view applies to the preview. */
    var transform: Matrix
        get() = view?.getTransform(null) ?: Matrix()
        set(value) {
            view?.setTransform(value)
        }

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        previewSize?.let { texture.setDefaultBufferSize(it.width, it.height) }
        onSurfaceAvailable()
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {
        onSizeChanged()
    }

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        surface?.release()
        surface = null
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {
    }

    companion object {
        /**
         * Whether [wrapper] is set and its view's surface can take frames.
         */
        fun isAvailable(wrapper: TextureViewWrapper?): Boolean = wrapper?.view?.isAvailable == true
    }
}
