package com.ralvovex.valigate.app.ui.login

// نوع نمایش Label: داخل TextField یا بالای آن
enum class LabelMode {
    /**
     * The hint becomes the field's label and InputCaption renders nothing.
     */
    IN_TEXT_FIELD,     // Label داخل فیلد نمایش داده می‌شود
    ABOVE_TEXT_FIELD   // Label بالای فیلد نمایش داده می‌شود
}
