/*
 * Maps each API log kind to a JSON path under the app's private files directory and creates parent
 * folders when the path is looked up.
 */
package com.ralvovex.valigate.model.debug

import android.content.Context
import java.io.File

enum class Files(private val fileName: String) {

    AUTH_REQUEST("log/api/auth_request.json"),
    AUTH_RESPONSE("log/api/auth_response.json"),
    CONFIGURATION_REQUEST("log/api/config_request.json"),
    CONFIGURATION_RESPONSE("log/api/config_response.json");

    fun file(context: Context): File? {
        return context.filesDir
            ?.resolve(fileName)
            ?.also {
                // Only the directory chain is created, so callers can write the file; the file
                // itself is not created here.
                it.parentFile?.mkdirs()
            }
    }
}
