/*
 * Writes the raw configuration text to the configuration-response debug file on the IO dispatcher.
 * The write is skipped when Files returns no file, and writeText replaces any earlier content.
 * Because of the cast, the response must be a Success.
 */
package com.ralvovex.valigate.model.api

import android.content.Context

import com.ralvovex.valigate.model.debug.Files

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal fun CoroutineScope.launchLogResponse(context: Context, configuration: ConfigurationApiClient.ConfigurationResponse) = launch(Dispatchers.IO)   {
    Files.CONFIGURATION_RESPONSE.file(context)?.apply {
        writeText((configuration as ConfigurationApiClient.ConfigurationResponse.Success).rawConfiguration)
    }
}
