/*
 * Shows an animated help walkthrough: a Lottie animation plays one frame range per stage, its text
 * layers are filled with strings split to fit, and the buttons below change once the last stage
 * ends. HelpScreen holds the current stage, and Content loads the composition and plays the start
 * stage as soon as it is ready. When stage 1 stops playing, Content schedules a one-second
 * countdown that moves on to the next stage. HelpAnimation measures its own width and hands it to
 * helpTextProperties, so the text is re-split whenever that width changes. The Back press leaves
 * the screen only when the screen is not modal.
 */
package com.ralvovex.valigate.app.ui.help

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.tooling.preview.PreviewLightDark
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieProperty
import com.airbnb.lottie.compose.LottieAnimatable
import com.airbnb.lottie.compose.LottieAnimation
import com.airbnb.lottie.compose.LottieClipSpec
import com.airbnb.lottie.compose.LottieCompositionSpec
import com.airbnb.lottie.compose.LottieDynamicProperty
import com.airbnb.lottie.compose.rememberLottieAnimatable
import com.airbnb.lottie.compose.rememberLottieComposition
import com.airbnb.lottie.compose.rememberLottieDynamicProperties
import com.airbnb.lottie.compose.rememberLottieDynamicProperty
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

private val startStage: Stage = Stage.STAGE_1
private val stageDelay: Duration = 1.seconds
/**
 * This is a file-level var shared by every call. The first call to helpTextProperties passes true
 * as isDebug and then clears it, so later calls and later screens pass false.
 */
private var isPrintEnabled = true

@Composable
fun HelpScreen(
    isModal: Boolean,
    onClickBack: () -> Unit,
) {
    // Held with remember, so the stage resets to startStage whenever this composable leaves the
    // composition.
    var stage by remember { mutableStateOf(startStage) }

    Content(
        stage = stage,
        onStageChange = { stage = it },
        isModal = isModal,
        onClickBack = onClickBack,
    )
}

@Composable
private fun Content(
    stage: Stage,
    onStageChange: (Stage) -> Unit,
    isModal: Boolean,
    onClickBack: () -> Unit,
) = Scaffold { innerPadding ->

    BackHandler {
        // BackHandler stays enabled, so in modal mode the Back press is consumed and nothing
        // happens.
        if (!isModal) onClickBack()
    }

    Column(
        modifier = Modifier
            .padding(innerPadding)
            .padding(24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Jobs launched here are cancelled when Content leaves the composition, but not when a
        // LaunchedEffect restarts.
        val coroutineScope = rememberCoroutineScope()
        val composition = rememberLottieComposition(
            spec = LottieCompositionSpec.Asset("help_animation/help_animation.json")
        )
        val animatable: LottieAnimatable = rememberLottieAnimatable()

        // Waits for the composition, reports the stage and plays its frame range
        suspend fun moveToState(stage: Stage) {
            val lottieComposition = composition.await()
            // The stage is reported before playback starts, so the countdown effect below sees the
            // new stage while isPlaying is still true.
            onStageChange(stage)
            animatable.animate(
                composition = lottieComposition,
                clipSpec = LottieClipSpec.Frame(
                    min = stage.frameStart,
                    max = stage.frameEnd,
                ),
            )
        }

        suspend fun moveToNextState() {
            // STAGE_0 goes to STAGE_1, and every other stage goes to STAGE_2, so calling this
            // during STAGE_2 replays STAGE_2.
            val nextStage = if (stage == Stage.STAGE_0) Stage.STAGE_1 else Stage.STAGE_2

            moveToState(nextStage)
        }

        // Because the key is the composition result holder, the start stage plays once per loaded
        // composition rather than on every recomposition.
        LaunchedEffect(key1 = composition) {
            moveToState(startStage)
        }

        HelpAnimation(
            composition = composition.value,
            animatable = animatable,
            modifier = Modifier.weight(1f),
        )

        // Holds the pending countdown so that a second countdown is not scheduled while one is
        // still waiting.
        var countDownJob by remember { mutableStateOf<Job?>(null) }

        // The effect restarts on every progress change and on every stage change. Its body acts
        // only once playback has stopped in STAGE_1. For example, stage 1 finishes, isPlaying
        // turns false, a job is launched, and 1 s later STAGE_2 plays.
        LaunchedEffect(
            key1 = animatable.value,
            key2 = stage,
        ) {
            if (!animatable.isPlaying && stage == Stage.STAGE_1 && countDownJob?.isActive != true) {
                // The job is launched in coroutineScope, not in the effect's own scope, because
                // the next progress change restarts the effect and would otherwise cancel the
                // delay.
                val job = coroutineScope.launch {
                    delay(stageDelay)
                    moveToNextState()
                }

                countDownJob = job
            }
        }

        // This is true only after STAGE_2 has finished playing.
        ButtonRow(
            isRepeating = !animatable.isPlaying && stage == Stage.STAGE_2,
            onClickRepeat = { coroutineScope.launch { moveToState(startStage) } },
            onClickFinish = onClickBack,
        )
    }
}

@Composable
private fun helpTextProperties(width: Int): Array<LottieDynamicProperty<CharSequence>> {
    // Each HelpText entry is split at 34 sp titleLarge to fit the given width, then bound to the
    // Lottie text layer named by its lottieKey. The remember call inside map stays in a stable
    // order because the set of entries is fixed.
    val properties = HelpText.entries
        .map {
            val value = TextSplitter.splitText(
                textId = it.stringId,
                style = MaterialTheme.typography.titleLarge.copy(fontSize = 34.sp),
                splitStrategy = it.splitStrategy,
                maxWidth = width,
                isDebug = isPrintEnabled,
            )

            rememberLottieDynamicProperty<CharSequence>(
                property = LottieProperty.TEXT,
                value = value,
                it.lottieKey,
            )
        }
        .toTypedArray()

    // Split results are printed only once
    if (isPrintEnabled) {
        isPrintEnabled = false
    }

    return properties
}

@Composable
private fun HelpAnimation(
    modifier: Modifier = Modifier,
    composition: LottieComposition?,
    animatable: LottieAnimatable,
) {
    val primary = MaterialTheme.colorScheme.primary
    // The width is 0 until the first layout pass. Once it is measured, the state change recomposes
    // this composable and the text is split again for the real width.
    var lottieWidth by remember { mutableIntStateOf(0) }
    // Alongside the text, the fills of the two box layers take the theme primary colour, and the
    // roi_frame stroke gets a fixed colour.
    val dynamicProperties = rememberLottieDynamicProperties(
        *helpTextProperties(lottieWidth),
        rememberLottieDynamicProperty(
            property = LottieProperty.COLOR,
            value = primary.toArgb(),
            "howto_box1_shape_layer",
            "Rectangle 1",
            "Fill 1"
        ),
        rememberLottieDynamicProperty(
            property = LottieProperty.COLOR,
            value = primary.toArgb(),
            "howto_box2_shape_layer",
            "Rectangle 1",
            "Fill 1"
        ),
        rememberLottieDynamicProperty(
            property = LottieProperty.STROKE_COLOR,
            value = Color(0xFF00FFC2).toArgb(),
            "roi_frame",
            "Group 1",
            "Stroke 1"
        ),
    )

    val context = LocalContext.current
    val raleway = ResourcesCompat.getFont(context, R.font.raleway)
    // If the font fails to load, fontMap is null and no font mapping is passed. Otherwise the name
    // RalewayRoman-Bold maps to the bundled Raleway typeface.
    val fontMap = raleway?.let { mapOf("RalewayRoman-Bold" to it) }

    Column(
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
        modifier = modifier.fillMaxSize(),
    ) {
        LottieAnimation(
            composition = composition,
            progress = { animatable.progress },
            modifier = Modifier
                .aspectRatio(0.562f)
                .onGloballyPositioned {
                    // The state is written only when the measured width actually differs.
                    if (lottieWidth != it.size.width) {
                        lottieWidth = it.size.width
                    }
                },
            dynamicProperties = dynamicProperties,
            fontMap = fontMap,
        )
    }
}

@Composable
private fun ButtonRow(
    isRepeating: Boolean,
    onClickRepeat: () -> Unit,
    onClickFinish: () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(64.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Switches between the single confirm button and the pair of play-again and next buttons,
        // with a transition whenever isRepeating flips.
        AnimatedContent(
            targetState = isRepeating,
            modifier = Modifier.fillMaxWidth(),
            label = BUTTON_ANIMATION_LABEL,
        ) { showAllButtons ->
            Row(
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.fillMaxWidth(),
            ) {
                if (showAllButtons) {
                    OutlinedButton(onClick = onClickRepeat) {
                        Text(text = stringResource(id = R.string.help_animation_play_again_action))
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(onClick = onClickFinish) {
                        Text(text = stringResource(id = R.string.help_animation_next_action))
                    }
                } else {
                    Button(
                        onClick = onClickFinish,
                    ) {
                        Text(text = stringResource(id = R.string.help_animation_confirm_action))
                    }
                }
            }
        }
    }
}

@Composable
private fun BasePreview(stage: Stage) {
    ValigateTheme {
        // Because onStageChange does nothing here, the preview keeps the stage it is given even
        // though Content still starts playback from startStage.
        Content(
            stage = stage,
            onStageChange = { },
            isModal = false,
            onClickBack = { },
        )
    }
}

@PreviewLightDark
@Composable
private fun Stage1() {
    BasePreview(stage = Stage.STAGE_1)
}

@PreviewLightDark
@Composable
private fun Stage2() {
    BasePreview(stage = Stage.STAGE_2)
}

/**
 * This label identifies the button row's AnimatedContent in animation tooling.
 */
private const val BUTTON_ANIMATION_LABEL = "button row"
