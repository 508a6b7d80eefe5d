/*
 * Forwards an exit code and optional arguments to the registered delegate, turning argument pairs
 * into a map keyed by each Argument's message.
 */
package com.ralvovex.valigate

object DelegateCaller {
    data class ExitCodeWithArguments(
        val code: ValigateExitCode,
        val arguments: List<Pair<Argument, Any?>> = emptyList()
    )

    fun callDelegate(exitCode: ValigateExitCode) {
        callDelegate(ExitCodeWithArguments(exitCode))
    }

    fun callDelegate(exitCode: ExitCodeWithArguments) {
        Valigate.requireDelegate().onResultReceived(
            exitCode.code,
            if (exitCode.arguments.isEmpty()) {
                null
            } else {
                exitCode.arguments.associate { it.first.message to it.second }
            }
        )
    }
}
