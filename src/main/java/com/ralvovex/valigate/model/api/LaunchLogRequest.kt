/*
 * Starts a coroutine on the IO dispatcher that encodes a ConfigurationRequest as JSON straight
 * into the given stream, using the shared json instance. The returned Job lets callers wait for
 * the write, and the stream is left open.
 */
package com.ralvovex.valigate.model.api

import java.io.FileOutputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.encodeToStream

internal fun CoroutineScope.launchLogRequest(apiRequest: ConfigurationRequest, out: FileOutputStream) = launch(Dispatchers.IO)   {
    json.encodeToStream(ConfigurationRequest.serializer(), apiRequest, out)
}
