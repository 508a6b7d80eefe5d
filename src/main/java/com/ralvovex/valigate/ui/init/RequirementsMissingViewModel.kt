/*
 * Tracks which requirements are still missing and publishes them through missingRequirements,
 * refreshed only when checkRequirements runs. Requests go to RequirementsController. The companion
 * maps each Requirement to the image and text resources used to show it.
 */
package com.ralvovex.valigate.ui.init

import android.app.Activity
import android.app.Application
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.lifecycle.AndroidViewModel
import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.RequirementsController
import com.ralvovex.valigate.model.RequirementsController.Requirement
import com.ralvovex.valigate.model.RequirementsController.Requirement.CAMERA
import com.ralvovex.valigate.model.RequirementsController.Requirement.LOCATION
import com.ralvovex.valigate.model.RequirementsController.Requirement.LOCATION_SETTINGS
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class RequirementsMissingViewModel(
    app: Application,
) : AndroidViewModel(app) {

    private val requirementsController = RequirementsController(app)

    private val _missingRequirements = MutableStateFlow(emptyList<Requirement>())
    val missingRequirements = _missingRequirements.asStateFlow()

    /**
     * This reads the last checked list, not live state; it returns true before the first
     * checkRequirements call because the list starts empty.
     */
    fun areRequirementsMet(): Boolean = missingRequirements.value.isEmpty()

    fun checkRequirements() {
        // The whole list is replaced. Call this again after a request returns, for example on
        // resume, so that a requirement that was granted drops out.
        _missingRequirements.value = requirementsController.getMissingRequirements()
    }

    fun request(activity: Activity, requirement: Requirement) {
        // This does not refresh missingRequirements; the list updates only on the next
        // checkRequirements.
        requirementsController.request(activity, requirement)
    }

    companion object {
        /**
         * None of these when blocks has an else, so a new Requirement constant will not compile
         * until all four mappings cover it.
         */
        @get:DrawableRes
        val Requirement.imageRes: Int
            get() = when (this) {
                CAMERA -> R.drawable.camera_permission
                LOCATION -> R.drawable.location_requirement
                // Both location requirements share one image, but their title, explanation and
                // action texts differ.
                LOCATION_SETTINGS -> R.drawable.location_requirement
            }

        @get:StringRes
        val Requirement.titleRes: Int
            get() = when (this) {
                CAMERA -> R.string.requirement_permission_camera_title
                LOCATION -> R.string.requirement_permission_location_title
                LOCATION_SETTINGS -> R.string.requirement_setting_location_title
            }

        @get:StringRes
        val Requirement.explanationRes: Int
            get() = when (this) {
                CAMERA -> R.string.requirement_permission_camera_explanation
                LOCATION -> R.string.requirement_permission_location_explanation
                LOCATION_SETTINGS -> R.string.requirement_setting_location_explanation
            }

        @get:StringRes
        val Requirement.actionRes: Int
            get() = when (this) {
                CAMERA -> R.string.requirement_permission_camera_action
                LOCATION -> R.string.requirement_permission_location_action
                LOCATION_SETTINGS -> R.string.requirement_setting_location_action
            }
    }
}
