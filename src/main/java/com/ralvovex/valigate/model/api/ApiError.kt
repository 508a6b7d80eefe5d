/*
 * Error value pairing a coarse failure category with a readable message.
 */
package com.ralvovex.valigate.model.api

data class ApiError(val reason: Reason, val message: String) {
    enum class Reason {
        SERVER, CONNECTION, CLIENT
    }
}
