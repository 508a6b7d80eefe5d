/*
 * Writes the response log on IO; the caller suspends until the write completes.
 */
package com.ralvovex.valigate.model

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun Authenticator.launchResponseLog(rawResponse: String) = coroutineScope {
    launch(Dispatchers.IO) {
        writeResponseLog(rawResponse)
    }
}
