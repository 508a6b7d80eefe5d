package com.ralvovex.valigate.model.valigate

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/*
 * Configuration made of nine optional sections, each left out or null when not set.
 * Nested types of this class:
 *   class ApiEndpoints
 *   class CameraRelated
 *   class Capability
 *   class DevOptions
 *   class ParsingResult
 *   class ProgramBehaviorRelated
 *   class ReaderConfig
 *   class UiRelated
 */
@Serializable
data class ValigateConfiguration(
    @SerialName("api_endpoints") val apiEndpoints: ApiEndpoints? = null,
    @SerialName("camera_related") val cameraRelated: CameraRelated? = null,
    @SerialName("dev_options") val devOptions: DevOptions? = null,
    @SerialName("name") val name: String? = null,
    @SerialName("parsing_result") val parsingResult: ParsingResult? = null,
    @SerialName("program_behavior_related") val programBehaviorRelated: ProgramBehaviorRelated? = null,
    @SerialName("ui_related") val uiRelated: UiRelated? = null,
    @SerialName("reader_config") val readerConfig: ReaderConfig? = null,
    @SerialName("capability") val capability: Capability? = null
)
