/*
 * Writes the request as JSON to the AUTH_REQUEST debug file, overwriting it; nothing is written
 * when no file is returned.
 */
package com.ralvovex.valigate.model

import com.ralvovex.valigate.model.api.AuthRequest
import com.ralvovex.valigate.model.api.json
import com.ralvovex.valigate.model.debug.Files
import kotlinx.serialization.json.encodeToStream

internal fun Authenticator.writeRequestLog(request: AuthRequest) = Files.AUTH_REQUEST.file(context)?.outputStream()?.use {
    json.encodeToStream(request, it)
}
