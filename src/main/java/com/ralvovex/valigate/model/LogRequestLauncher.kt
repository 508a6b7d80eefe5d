/*
 * Writes the request log on the IO dispatcher; coroutineScope keeps the caller suspended until the
 * write finishes.
 */
package com.ralvovex.valigate.model

import com.ralvovex.valigate.model.api.AuthRequest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

internal suspend fun Authenticator.launchRequestLog(request: AuthRequest) = coroutineScope {
    launch(Dispatchers.IO) {
        writeRequestLog(request)
    }
}
