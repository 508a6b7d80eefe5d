/*
 * Default colours, frame shapes and guidance-text settings for the scan overlay, held as top-level
 * values. The inner frame shares one DrawOptions across three open PathShape segments drawn in a
 * 238 by 238 path space. Both outer frames pair a path with its path size and the same two-colour
 * vertical gradient highlight. Only defaultOuterFrame sets a scale; tigerOuterFrame keeps
 * OuterFrameShape's default of 1 by 1.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.IntSize
import com.ralvovex.valigate.ui.scan.InnerFrameShape.PathShape

val defaultBackgroundColor = Color(0xFF444444)

/**
 * run builds the DrawOptions once so all three segments share it, and a change to the stroke or
 * brush reaches every segment at once.
 */
val defaultInnerFrame = run {
    // None of the three path strings ends with Z, so the round cap decides how each segment's two
    // loose ends look.
    val drawOptions = DrawOptions(
        stroke = Stroke(3f, cap = StrokeCap.Round, join = StrokeJoin.Round),
        brush = SolidColor(Color.White),
        blendMode = BlendMode.SrcOver,
    )
    // The coordinates in each path string are read against the IntSize(238, 238) given as pathSize
    // below, not against screen pixels.
    InnerFrameShape(
        listOf(
            PathShape(
                ValidatedPath("M2 187.434V233C2 234.657 3.34315 236 5 236H50.566"),
                drawOptions,
            ),
            PathShape(
                ValidatedPath("M187.434 2H233C234.657 2 236 3.34315 236 5V50.566"),
                drawOptions,
            ),
            PathShape(
                ValidatedPath("M50.566 2H5C3.34315 2 2 3.34315 2 5V50.566"),
                drawOptions,
            ),
        ),
        IntSize(238, 238),
    )
}

/**
 * The outline start and end colours are the two stops of the vertical gradient that both outer
 * frames use for their highlight.
 */
val outerFrameOutlineStart = Color(0xFF00FFC2)
val outerFrameOutlineEnd = Color(0xFF00D1FF)
const val defaultOverlayBackgroundAlpha = .8f

/**
 * The coordinates here lie in a 100 by 100 space that matches pathSize, and the scale adds 10
 * percent on each axis.
 */
val defaultOuterFrame = OuterFrameShape(
    highlightOptions = DrawOptions(
        stroke = Stroke(6f, join = StrokeJoin.Round),
        brush = Brush.verticalGradient(listOf(outerFrameOutlineStart, outerFrameOutlineEnd)),
    ),
    path = ValidatedPath("M 5 0 H 95 Q 99.9 0.1 100 5 V 95 Q 99.9 99.9 95 100 H 5 Q 0.1 99.9 0 95 V 5 Q 0.1 0.1 5 0 Z"),
    pathSize = IntSize(100, 100),
    scale = Offset(1.1f, 1.1f),
)
/**
 * This path uses a 900 by 940 space, so its pathSize differs from the square default frame.
 */
val tigerOuterFrame = OuterFrameShape(
    highlightOptions = DrawOptions(
        stroke = Stroke(6f, join = StrokeJoin.Round),
        brush = Brush.verticalGradient(listOf(outerFrameOutlineStart, outerFrameOutlineEnd)),
    ),
    path = ValidatedPath("M 28 644 c 0 0 -23 -29 -28 -74 s 20 -246 84 -300 c 1 -65 -41 -118 -41 -118 S 26 65 62 38 S 149 1 214 40 s 70 45 78 46 s 78 -53 144 -49 s 128 21 156 49 s 43 14 50 6 s 70 -79 94 -85 s 70 -16 94 8 s 43 40 36 76 s -19 63 -53 114 s 40 150 40 150 s 36 51 38 85 s 5 153 -4 175 s -16 33 -39 46 s -46 -1 -84 24 s -20 29 -39 46 s -48 26 -56 38 s -45 93 -66 109 s -51 56 -118 60 s -113 -45 -134 -64 s -64 -69 -78 -80 s -38 -26 -68 -46 c -29 -20 -46 -59 -75 -79 C 106 650 28 644 28 644 z"),
    pathSize = IntSize(900, 940),
)

val guidanceMessageTextColor = Color.White
val guidanceMessageShadow = Color(0xFFFF8700)
const val defaultGuidanceMessageVerticalBias = .9f
