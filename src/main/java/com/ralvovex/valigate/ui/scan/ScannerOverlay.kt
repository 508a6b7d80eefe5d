package com.ralvovex.valigate.ui.scan

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseOutBack
import androidx.compose.animation.core.animateOffsetAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.toSize
import androidx.constraintlayout.compose.ConstrainScope
import androidx.constraintlayout.compose.ConstrainedLayoutReference
import androidx.constraintlayout.compose.ConstraintLayout
import androidx.constraintlayout.compose.Dimension
import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.valigate.GuidanceMessage
import com.ralvovex.valigate.ui.theme.CoreTheme

@Composable
private fun BasePreview(state: ScannerController.ScanOverlayState) {
    CoreTheme {
        ScannerOverlay(
            state = state,
        )
    }
}

@Composable
@PreviewLightDark
@Preview
private fun DefaultOuterFrame() {
    return BasePreview(
        state =
            ScannerController.ScanOverlayState(
                finderSize = 200f,
                isOuterFrameHighlighted = true,
            ),
    )
}

@Composable
@PreviewLightDark
private fun TigerOuterFrame() {
    BasePreview(
        state =
            ScannerController.ScanOverlayState(
                outerFrame = tigerOuterFrame,
            ),
    )
}

/**
 * If [guidanceMessageShadowColor] is non-null, the guidance message is displayed with a shadow,
 * otherwise it is displayed without a shadow.
 */
@Composable
private fun GuidanceMessageBox(
    guidanceMessage: GuidanceMessage?,
    guidanceMessageTextColor: Color,
    guidanceMessageShadowColor: Color?,
    modifier: Modifier = Modifier,
) {
    // The transition runs on every change of guidanceMessage, including changes to or from null.
    AnimatedContent(
        targetState = guidanceMessage,
        modifier = modifier,
        transitionSpec = {
            // The new message scales in from half its size.
            val spec =
                fadeIn() + scaleIn(animationSpec = tween(easing = EaseOutBack), initialScale = 0.5f)

            val exitSpec =
                fadeOut() + scaleOut()

            spec togetherWith exitSpec
        },
        contentAlignment = Alignment.Center,
        label = "guidance_message",
    ) { guidanceMessage ->
        // No message text is shown for null, PAUSE and DISTANCE_GOOD.
        val message =
            when (guidanceMessage) {
                // These cases still compose an empty Text. The box therefore keeps its 16 dp
                // padding, and the change to or from them still runs the transition.
                null, GuidanceMessage.PAUSE, GuidanceMessage.DISTANCE_GOOD -> null
                GuidanceMessage.NO_QR_CODE -> R.string.guidance_message_no_qr_code
                GuidanceMessage.TOO_FAR -> R.string.guidance_message_too_far
                GuidanceMessage.TOO_CLOSE -> R.string.guidance_message_too_close
                GuidanceMessage.NOT_PARALLEL -> R.string.guidance_message_not_parallel
                GuidanceMessage.NO_FEATURE -> R.string.guidance_message_no_feature
                GuidanceMessage.DETECTED_REFLECTION -> R.string.guidance_message_detected_reflection
            }

        Box(contentAlignment = Alignment.Center) {
            if (guidanceMessageShadowColor != null) {
                // Draw the text several times on top of each other to strengthen the shadow.
                repeat(times = 3) {
                    GuidanceMessageText(
                        text = message?.let { stringResource(it) }.orEmpty(),
                        color = guidanceMessageTextColor,
                        shadowColor = guidanceMessageShadowColor,
                    )
                }
            } else {
                GuidanceMessageText(
                    text = message?.let { stringResource(it) }.orEmpty(),
                    color = guidanceMessageTextColor,
                    shadowColor = null,
                )
            }
        }
    }
}

@PreviewLightDark
@Composable
private fun GuidanceMessagePreview() {
    CoreTheme {
        Box(
            modifier = Modifier.background(Color.Gray),
            contentAlignment = Alignment.Center,
        ) {
            GuidanceMessageBox(
                guidanceMessage = GuidanceMessage.TOO_CLOSE,
                guidanceMessageTextColor = Color.White,
                guidanceMessageShadowColor = Color.Black.copy(alpha = 0.5f),
            )
        }
    }
}

@Composable
private fun GuidanceMessageText(
    text: String,
    color: Color,
    shadowColor: Color? = null,
) {
    // Copy the typography and add a shadow if a shadow color is given
    val textStyle =
        MaterialTheme.typography.titleLarge.run {
            if (shadowColor != null) {
                // The blur radius is in pixels, so it does not change with screen density.
                copy(shadow = Shadow(color = shadowColor, blurRadius = 16f))
            } else {
                // Without a shadow colour, the theme's titleLarge style is used unchanged.
                this
            }
        }

    Text(
        text = text,
        modifier = Modifier.padding(16.dp),
        color = color,
        textAlign = TextAlign.Center,
        style = textStyle,
    )
}

@Composable
fun ScannerOverlay(state: ScannerController.ScanOverlayState) {
    ConstraintLayout(modifier = Modifier.fillMaxSize()) {
        val (canvas, outerFrame, spacer, guidance) = createRefs()
        // The density is captured here because the draw lambdas convert dp stroke widths and the
        // spacer converts the pixel finderSize to dp.
        val density = LocalDensity.current

        // Animate the scale of the overlay frames.
        // Both frame types use the finder size as the base size, scaled by the animated values.
        val animatedOuterFrameScale by
            animateOffsetAsState(
                targetValue = state.outerFrame.scale,
                label = "outer_frame_scale",
            )
        // Sizes are in pixels, because finderSize is a pixel value. For example, a finderSize of
        // 200 with a scale of (1.2, 0.8) gives 240×160.
        val outerFrameSize =
            Size(
                width = state.finderSize * animatedOuterFrameScale.x,
                height = state.finderSize * animatedOuterFrameScale.y,
            )
        // With no inner frame, the scale falls back to (1, 1), so innerFrameSize equals the finder
        // size. A later inner frame then animates from that size.
        val innerFrameAnimatedScale by
            animateOffsetAsState(
                targetValue = state.innerFrame?.scale ?: Offset(1f, 1f),
                label = "inner_frame_scale",
            )

        val innerFrameSize =
            Size(
                width = state.finderSize * innerFrameAnimatedScale.x,
                height = state.finderSize * innerFrameAnimatedScale.y,
            )

        // Draw the overlay frames
        Canvas(
            modifier =
                Modifier.constrainAs(canvas) {
                    canvasConstraints()
                },
            onDraw = scannerOverlayDraw(state, outerFrameSize = outerFrameSize, innerFrameSize = innerFrameSize, density = density),
        )

        // Fade the outer frame highlight in and out.
        AnimatedVisibility(
            visible = state.isOuterFrameHighlighted,
            modifier =
                Modifier.constrainAs(outerFrame) {
                    outerHighlightConstraints()
                },
            enter = fadeIn(),
            exit = fadeOut(),
            label = "outer_frame_highlight",
        ) {
            // The highlight fades as a whole. It is drawn with the same animated outerFrameSize as
            // the canvas, so it follows the frame scale.
            outerFrameHighlight(state, outerFrameSize, density)
        }

        // Add a spacer so that the message will be constrained beneath the finder square.
        Spacer(modifier = Modifier.size(with(density) { state.finderSize.toDp() }).constrainAs(spacer) { spacerConstraints() })

        // The message is placed relative to the spacer, which has the finder's size. The
        // horizontal padding keeps wrapped text 32 dp from both sides.
        GuidanceMessageBox(
            guidanceMessage = state.guidanceMessage,
            guidanceMessageTextColor = state.guidanceMessageTextColor,
            guidanceMessageShadowColor = state.guidanceMessageShadowColor,
            modifier =
                Modifier
                    .padding(horizontal = 32.dp)
                    .constrainAs(guidance) {
                        guidanceConstraints(spacerRef = spacer, state = state)
                    },
        )
    }
}

/**
 * The canvas covers the whole overlay.
 */
private fun ConstrainScope.canvasConstraints() {
    linkTo(parent.start, parent.top, parent.end, parent.bottom)
    width = Dimension.fillToConstraints
    height = Dimension.fillToConstraints
}

/**
 * The outer frame highlight is centred, where the canvas draws the outer frame.
 */
private fun ConstrainScope.outerHighlightConstraints() {
    centerTo(parent)
}

/**
 * The spacer stands in for the finder square in the middle of the overlay.
 */
private fun ConstrainScope.spacerConstraints() {
    centerTo(parent)
}

/**
 * The guidance message is centred horizontally beneath the finder, at the state's vertical bias
 * between the finder and the bottom.
 */
private fun ConstrainScope.guidanceConstraints(
    spacerRef: ConstrainedLayoutReference,
    state: ScannerController.ScanOverlayState,
) {
    linkTo(parent.start, spacerRef.bottom, parent.end, parent.bottom, verticalBias = state.guidanceMessageVerticalBias)
}

/**
 * The path of the outer frame, fitted into [rect].
 */
private fun outerFramePath(state: ScannerController.ScanOverlayState, rect: Rect): Path =
    state.outerFrame.path.path().intoRect(state.outerFrame.pathSize.toSize(), rect)

/**
 * Draws the dimmed background around the outer frame, centred in the canvas, and the inner frame
 * inside it.
 */
private fun scannerOverlayDraw(
    state: ScannerController.ScanOverlayState,
    outerFrameSize: Size,
    innerFrameSize: Size,
    density: Density,
): DrawScope.() -> Unit = {
    val outerFrameRect = Rect(
        offset = Offset(
            x = center.x - outerFrameSize.width / 2f,
            y = center.y - outerFrameSize.height / 2f,
        ),
        size = outerFrameSize,
    )
    drawBackgroundWithOuterFrameCutout(outerFramePath(state, outerFrameRect), state.overlayBackgroundAlpha)
    state.innerFrame?.let { innerFrame ->
        translate(outerFrameRect.left, outerFrameRect.top) {
            drawInnerFrame(this, innerFrame, outerFrameSize, innerFrameSize, density)
        }
    }
}

/**
 * The highlight of the outer frame, drawn in a box of the outer frame's size.
 */
@Composable
private fun outerFrameHighlight(
    state: ScannerController.ScanOverlayState,
    outerFrameSize: Size,
    density: Density,
) {
    Canvas(
        modifier = Modifier.size(with(density) { DpSize(outerFrameSize.width.toDp(), outerFrameSize.height.toDp()) }),
    ) {
        highlightOuterFrame(this, outerFramePath(state, Rect(Offset.Zero, outerFrameSize)), state.outerFrame.highlightOptions, density)
    }
}

/**
 * Draw a black background with the given [alpha] everywhere except inside [path].
 */
internal fun DrawScope.drawBackgroundWithOuterFrameCutout(
    path: Path,
    alpha: Float,
) {
    // ClipOp.Difference limits drawing to the area outside the path, so the frame interior stays
    // undimmed.
    clipPath(path, clipOp = ClipOp.Difference) {
        drawRect(color = Color.Black.copy(alpha = alpha))
    }
}

/**
 * Draw the inner frame.
 */
private fun drawInnerFrame(
    scope: DrawScope,
    innerFrame: InnerFrameShape,
    outerFrameSize: Size,
    innerFrameSize: Size,
    density: Density,
) {
    // Each path is drawn with its own brush, stroke and blend mode, in list order, so later paths
    // are drawn on top.
    innerFrame.paths.forEach { path ->
        scope.drawPath(
            path = path.path().intoRect(innerFrame.pathSize.toSize(), Rect(
                offset = Offset(
                    x = (outerFrameSize.width / 2f) - (innerFrameSize.width / 2f),
                    y = (outerFrameSize.height / 2f) - (innerFrameSize.height / 2f),
                ),
                size = innerFrameSize
            )),
            brush = path.options.brush,
            style = path.options.stroke.useStrokeWidthInDp(density),
            blendMode = path.options.blendMode,
        )
    }
}

/**
 * Draw the outer frame highlight.
 */
internal fun highlightOuterFrame(
    scope: DrawScope,
    path: Path,
    options: DrawOptions,
    density: Density,
) {
    // The path is drawn as given, without resizing, so it must already match the outer frame
    // geometry.
    scope.drawPath(
        path = path,
        brush = options.brush,
        style = options.stroke.useStrokeWidthInDp(density),
        blendMode = options.blendMode,
    )
}

/**
 * Returns a copy of this [Stroke] whose width, given in dp, is converted to pixels.
 */
private fun Stroke.useStrokeWidthInDp(density: Density): Stroke {
    // Stroke widths in DrawOptions are taken as dp numbers. For example, a width of 2 at density 3
    // becomes 6 px. A stroke that is already in pixels would be scaled a second time.
    return Stroke(
        width = with(density) { width.dp.toPx() },
        miter = miter,
        cap = cap,
        join = join,
        pathEffect = pathEffect,
    )
}
