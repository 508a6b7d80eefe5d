/*
 * Maps raw result codes, which are not contiguous, to values; fromCode searches by code and
 * returns null for unlisted ones such as 4.
 */
package com.ralvovex.valigate.model.valigate

enum class ResultCode(private val rawResultCode: Int) {
    WAITING_FOR_MORE_IMAGES(0),
    FINISHED(1),
    FINISHED_UNSUCCESSFUL(11),
    WRONG_BAR_CODE(2),
    CUSTOMER_SPECIFIC_REACTION(20),
    SWITCH_PRODUCT(3),
    INACTIVITY_TIMEOUT(5),
    INACTIVITY_TIMEOUT_POPUP(15)
    ;

    companion object {
        fun fromCode(code: Int): ResultCode? {
            return entries.firstOrNull { it.rawResultCode == code }
        }
    }
}
