package com.ralvovex.valigate.app.ui.login

// Where the label shows: inside the TextField or above it
enum class LabelMode {
    /**
     * The hint becomes the field's label and InputCaption renders nothing.
     */
    IN_TEXT_FIELD,     // the label shows inside the field
    ABOVE_TEXT_FIELD   // the label shows above the field
}
