package com.ralvovex.valigate.model.valigate

/**
 * Built by ValigateResultReader.parseResults with defaults already applied. Only guidanceMessage,
 * timeOutMessage and currentQrCode can be null.
 */
data class ValigateResults(
    /** Most recently reported [ResultCode] */
    val resultCode: ResultCode,

    /** If the torch on the smart data capture device should be turned on */
    val isTorchOn: Boolean,

    /** If the camera on the smart data capture device should focus at the center of the frame */
    val isFocusRequested: Boolean,

    /** If the camera on the smart data capture device should zoom-in */
    val isZoomedIn: Boolean,

    /** The current distance to the barcode */
    val distance: Float,

    /** A [GuidanceMessage] to display on the smart data capture device */
    val guidanceMessage: GuidanceMessage?,

    /** If the guidance frame should be highlighted on the smart data capture device */
    val isGuidanceFrameHighlighted: Boolean,

    /** A message to display to the scanner operator */
    val timeOutMessage: String?,

    /** The index of the current product */
    val activeProductIndex: Int,

    /** The QR code currently in frame */
    val currentQrCode: String?,

    )
