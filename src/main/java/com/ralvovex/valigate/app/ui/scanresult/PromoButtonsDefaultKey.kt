/*
 * A function object that ignores its argument and always returns null.
 */
package com.ralvovex.valigate.app.ui.scanresult

internal object PromoButtonsDefaultKey : (Any?) -> Void? {
    override fun invoke(index: Any?): Void? {
        return null
    }
}
