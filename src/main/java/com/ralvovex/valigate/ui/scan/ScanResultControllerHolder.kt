/*
 * Gives out a new ScanResultController on every read of controller.
 */
package com.ralvovex.valigate.ui.scan

object ScanResultControllerHolder {
    val controller: ScanResultController
        get() = ScanResultController()
}
