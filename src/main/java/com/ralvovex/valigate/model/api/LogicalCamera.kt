/*
 * Serializable camera entry: one camera's values plus optional physical cameras from
 * "physical_cameras".
 */
package com.ralvovex.valigate.model.api

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class LogicalCamera(
    val camera: CameraApiValues,
    @SerialName("physical_cameras")
    val physicalCameras: List<CameraApiValues>? = null
)
