/*
 * Maps raw message ids 0 to 7 to guidance values; fromId returns null for any other id.
 */
package com.ralvovex.valigate.model.valigate

enum class GuidanceMessage(private val rawMessageId: Int) {
    PAUSE(0),
    DISTANCE_GOOD(1),
    NO_QR_CODE(2),
    TOO_FAR(3),
    TOO_CLOSE(4),
    NOT_PARALLEL(5),
    NO_FEATURE(6),
    DETECTED_REFLECTION(7)
    ;

    companion object {
        fun fromId(id: Int): GuidanceMessage? {
            return entries.firstOrNull { it.rawMessageId == id }
        }
    }
}
