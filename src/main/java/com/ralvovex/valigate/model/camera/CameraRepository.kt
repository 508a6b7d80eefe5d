/*
 * Holds one process-wide CameraParametersController. Call initialize before either getter, or the
 * lateinit access throws UninitializedPropertyAccessException. Calling it again replaces the
 * controller.
 */
package com.ralvovex.valigate.model.camera

import android.content.Context

object CameraRepository {
    private lateinit var controller: CameraParametersController

    fun initialize(context: Context) {
        controller = CameraParametersController(context)
    }

    fun getParameters() : CameraParametersController.DeviceCameras {
        return controller.collectCameraParameters()
    }

    fun defaultCameraId() : String {
        return controller.defaultCameraId()
    }
}
