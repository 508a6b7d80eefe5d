/*
 * Turns an index into a key by applying the key function to the item at that index.
 */
package com.ralvovex.valigate.app.ui.scanresult

internal class PromoButtonsItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
