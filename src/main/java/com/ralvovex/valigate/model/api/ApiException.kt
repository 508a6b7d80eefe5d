/*
 * Failed HTTP request, with a message like "verifying scan: unsuccessful api request 500: Internal
 * Server Error".
 */
package com.ralvovex.valigate.model.api

import io.ktor.http.HttpStatusCode

class ApiException(logTag: String, statusCode: HttpStatusCode) : Exception() {
    override val message: String =
        "$logTag: unsuccessful api request ${statusCode.value}: ${statusCode.description}"
}
