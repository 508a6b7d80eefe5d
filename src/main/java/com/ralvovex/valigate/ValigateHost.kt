package com.ralvovex.valigate

import androidx.fragment.app.Fragment

/**
 * Interface for a host for a [Fragment] to be shown in.
 * To be implemented by any [Activity] hosting a [Fragment]
 */
interface ValigateHost {
    /**
     * Show the provided [Fragment]
     */
    fun show(fragment: Fragment, mode: ViewMode)

    /**
     * Determine in which mode to show the [Fragment]
     */
    enum class ViewMode {
        /**
         * Add it to the container
         */
        ADD,

        /**
         * Completely replace the fragment that was shown
         */
        REPLACE
    }
}
