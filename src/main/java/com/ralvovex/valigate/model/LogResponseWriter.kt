/*
 * Overwrites the AUTH_RESPONSE debug file with the raw response, when a file exists.
 */
package com.ralvovex.valigate.model

import com.ralvovex.valigate.model.debug.Files

internal fun Authenticator.writeResponseLog(rawResponse: String) =
    Files.AUTH_RESPONSE.file(context)?.writeText(rawResponse)
