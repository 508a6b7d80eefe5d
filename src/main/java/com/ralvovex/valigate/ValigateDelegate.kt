package com.ralvovex.valigate

/**
 * In case you are using an instance of the library as a service,
 * you can provide an instance of an implementation of the [ValigateDelegate] interface
 * to the [Valigate] instance that was created.
 * In this case, all calls to [Valigate] will not launch the ValigateActivity,
 * but rather with all parameters also call the delegate.
 */
interface ValigateDelegate {
    /**
     * Gets called upon any "completion"
     * Unless there is an error internal to Valigate,
     * you can expect the [code] parameter to be equal to one contained in [ValigateExitCode]
     * [code]: contains the [ValigateExitCode] indicating why the activity was finished.
     * Note that this usually, but not always (depending on the code), returns an error.
     * Also used as indicator for successful scans (in this case it returns [ValigateExitCode.RESULT_SINGLE_SCAN]
     * [parameters]: Depending on the [code] some parameters are passed
     */
    fun onResultReceived(code: ValigateExitCode, parameters: Map<String, Any?>? = null)
}
