/*
 * Gives one-shot feedback by playing a bundled notification sound and vibrating. The sound is
 * loaded into a SoundPool at construction, triggerFeedback plays it, and release frees the pool.
 */
package com.ralvovex.valigate.model.feedback

import android.content.Context
import android.media.AudioAttributes
import android.media.SoundPool
import android.os.Vibrator
import androidx.core.content.ContextCompat

class FeedbackController(context: Context) {
    /**
     * This is null when the device offers no vibrator service, and then feedback is sound only.
     */
    private val vibrator: Vibrator? = ContextCompat.getSystemService(context, Vibrator::class.java)
    private val soundPool: SoundPool = SoundPool.Builder()
        .setAudioAttributes(
            AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
        )
        .build()
    /**
     * SoundPool loads asynchronously, so a play call made right after construction may be silent
     * until loading finishes.
     */
    private val soundId = context.assets.openFd(SOUND)
        .use { soundPool.load(it, 1) }

    fun release() {
        soundPool.release()
    }

    fun triggerFeedback() {
        soundPool.play(soundId, 1f, 1f, 1, 0, 1f)
        vibrator?.vibrate(VIBRATION_DURATION)
    }

    private companion object {

        /**
         * Vibration length in milliseconds.
         */
        private const val VIBRATION_DURATION = 500L

        private const val SOUND = "sounds/pre_processing_success.mp3"
    }
}
