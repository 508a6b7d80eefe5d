/*
 * Turns named values from a ValigateReader.ResultReader into one ValigateResults snapshot. Each
 * ValigateValue pairs a log label, a reader key and a Format, and parseResults refreshes every
 * value in the values list before applying defaults. The formats build on one another: IntFormat
 * rounds FloatFormat's result, and the result-code and guidance formats map that rounded number.
 * Values live on in the instance between calls, so their logs record only changes from the
 * previous read.
 */
package com.ralvovex.valigate.model.valigate

import android.util.Log
import timber.log.Timber

class ValigateResultReader(private val reader: ValigateReader.ResultReader) {

    private val resultCode: ValigateValue<ResultCode?> = ValigateValue("result code", "ResultCode", ResultCodeFormat)
    private val isTorchOn: ValigateValue<Boolean?> = ValigateValue("is torch on", "ShouldTorch", BooleanFormat)
    private val isFocusRequested: ValigateValue<Boolean?> = ValigateValue("is focus requested", "ShouldFocus", BooleanFormat)
    private val isZoomedIn: ValigateValue<Boolean?> = ValigateValue("zoom", "ShouldZoom", BooleanFormat)
    /**
     * Distance and the QR code log at VERBOSE instead of the DEBUG default used by the other
     * values.
     */
    private val distance: ValigateValue<Float?> = ValigateValue("distance", "BarcodeDistance", FloatFormat, Log.VERBOSE)
    private val guidanceMessage: ValigateValue<GuidanceMessage?> = ValigateValue("guidance message", "GuidanceMessage", GuidanceMessageFormat)
    private val isGuidanceFrameHighlighted: ValigateValue<Boolean?> = ValigateValue("is guidance frame highlighted", "GuidanceFrame", BooleanFormat)
    private val timeOutMessage: ValigateValue<String?> = ValigateValue("timeout message", "TimeOutMessage", StringFormat)
    private val activeProductIndex: ValigateValue<Int?> = ValigateValue("active product index", "ActiveProduct", IntFormat)
    private val currentQrCode: ValigateValue<String?> = ValigateValue("current qr code", "BarcodeData", StringFormat, Log.VERBOSE)

    private val values = listOf(
        resultCode,
        isTorchOn,
        isFocusRequested,
        isZoomedIn,
        distance,
        guidanceMessage,
        isGuidanceFrameHighlighted,
        timeOutMessage,
        activeProductIndex,
        currentQrCode
    )

    /**
     * A null return means the key gave no usable value, and parseResults then falls back to its
     * default.
     */
    interface Format<T> {
        fun getValue(reader: ValigateReader.ResultReader, readerName: String): T?
    }

    fun parseResults(): ValigateResults {
        // Only entries in values are refreshed; a ValigateValue left out of that list would keep
        // whatever it last held.
        values.forEach { it.readValue(reader) }
        // Nulls become defaults here: no result code gives WAITING_FOR_MORE_IMAGES, no distance
        // gives 1f and no product index gives 0, while the guidance message, timeout message and
        // QR code stay null.
        return ValigateResults(
            resultCode = resultCode.value ?: ResultCode.WAITING_FOR_MORE_IMAGES,
            isTorchOn = isTorchOn.value ?: false,
            isFocusRequested = isFocusRequested.value ?: false,
            isZoomedIn = isZoomedIn.value ?: false,
            distance = distance.value ?: 1f,
            guidanceMessage = guidanceMessage.value,
            isGuidanceFrameHighlighted = isGuidanceFrameHighlighted.value ?: false,
            timeOutMessage = timeOutMessage.value,
            activeProductIndex = activeProductIndex.value ?: 0,
            currentQrCode = currentQrCode.value,
        )
    }

    inner class ValigateValue<T>(
        private val name: String,
        private val readerName: String,
        private val format: Format<T>,
        private val logPriority: Int = Log.DEBUG,
    ) {
        var value: T? = null
            /**
             * Setting null after a non-null value counts as a change, so the cleared value is
             * logged too.
             */
            private set(value) {
                // Only log when the value actually changes
                if (value != field) {
                    field = value
                    Timber.tag("ValigateResultValue").log(logPriority, "$name: $value")
                }
            }

        fun readValue(reader: ValigateReader.ResultReader) {
            value = format.getValue(reader, readerName)
        }
    }

    object ResultCodeFormat : Format<ResultCode?> {
        /**
         * A missing number short-circuits to null before ResultCode.fromCode is called.
         */
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            IntFormat.getValue(reader, readerName)?.let(ResultCode::fromCode)
    }

    object GuidanceMessageFormat : Format<GuidanceMessage?> {
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            IntFormat.getValue(reader, readerName)?.let(GuidanceMessage::fromId)
    }

    object BooleanFormat : Format<Boolean?> {
        /**
         * A missing key reads as 0f, so this gives false instead of null; 0.5 gives false and 0.51
         * gives true.
         */
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            (reader.getFloat(readerName) ?: 0f) > 0.5f
    }

    object StringFormat : Format<String?> {
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            reader.getString(readerName)
    }

    object FloatFormat : Format<Float?> {
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            reader.getFloat(readerName)
    }

    object IntFormat : Format<Int?> {
        /**
         * Adding 0.5 before truncating rounds non-negative floats to the nearest integer, so 2.5
         * becomes 3 and 2.49 becomes 2.
         */
        override fun getValue(reader: ValigateReader.ResultReader, readerName: String) =
            FloatFormat.getValue(reader, readerName)?.let { (it + 0.5f).toInt() }
    }

}
