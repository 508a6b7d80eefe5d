/*
 * Callbacks for an authentication: one receives a callback at start, the other the result.
 */
package com.ralvovex.valigate.model

interface OnAuthenticateListener {
    fun onStartAuthentication(callback: () -> Unit)
    fun onAuthenticateFinished(result: AuthenticationResult)
}
