/*
 * Shows the camera preview in Compose by hosting a platform TextureView and handing it to a
 * CameraFeedController. CameraFeed animates the controller's previewZoom linearly over one second
 * and reports each animated value back. It detaches the texture view when the controller changes
 * or the composable leaves.
 */
package com.ralvovex.valigate.ui.scan

import android.view.TextureView
import android.widget.FrameLayout
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.viewinterop.AndroidView

@Composable
fun CameraFeed(
    controller: ScannerController.CameraFeedController,
) {
    // This is keyed on controller, so switching controllers detaches the view from the old one.
    DisposableEffect(controller) {
        onDispose {
            controller.removeTextureView()
        }
    }
    val zoom by animateFloatAsState(
        targetValue = controller.previewZoom,
        animationSpec = tween(
            durationMillis = 1000,
            delayMillis = 0,
            easing = LinearEasing
        ),
        label = "preview_zoom"
    )
    // This restarts for each animated value, so intermediate zooms reach the controller: going
    // from 1.0 to 2.0 passes 1.5 at about 500 ms.
    LaunchedEffect(key1 = zoom) {
        controller.onPreviewZoomAnimated(zoom)
    }
    TextureView(
        controller = controller
    )
}

@Composable
private fun TextureView(
    controller: ScannerController.CameraFeedController,
) {
    AndroidView(
        factory = {
            FrameLayout(it).apply {
                // The TextureView must stay the frame's only child, because update casts
                // getChildAt(0) to it.
                val textureView = TextureView(context)
                textureView.layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                )
                addView(textureView)
            }
        },
        update = { layout ->
            val textureView = layout.getChildAt(0) as TextureView
            controller.setTextureView(textureView)
        },
    )
}
