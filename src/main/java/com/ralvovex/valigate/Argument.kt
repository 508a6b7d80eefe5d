/*
 * Keys for result parameters; each constant's message becomes a delegate map key.
 */
package com.ralvovex.valigate

enum class Argument(val message: String) {
    SCAN_REFERENCE("SCAN_REFERENCE"),
    SCAN_RESULT("SCAN_RESULT"),
    BARCODE_PAYLOAD("BARCODE_PAYLOAD"),
    REPORT_STATUS("status"),
    REPORT_MESSAGE("message"),
}
