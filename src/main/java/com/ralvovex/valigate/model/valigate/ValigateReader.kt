/*
 * Wraps a native DataFieldReader that is configured from an API JSON string, feeds it one
 * grayscale frame at a time and turns its result code into a ResultAction. Construction loads the
 * native library, creates the reader for the chosen product index and throws
 * ValigateReaderException if the parsed configuration is missing or reports an error. Each process
 * call writes the frame inputs through ValigateInputSetter, runs "Decode" and then reads outcomes
 * through ValigateResultReader. Both helpers wrap the same DataFieldReader instance, so inputs set
 * before decoding are what the decode sees.
 */
package com.ralvovex.valigate.model.valigate

import com.ralvovex.valigate.model.api.json
import com.ralvovex.valigate.model.image.GrayscaleImage
import com.ralvovex.valigate.model.image.ImageMetaData
import com.cysatix.libs.dfreader.DataFieldReader
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import timber.log.Timber

/**
 * Valigate Reader to calculate results for a current image.
 *
 * @param [configuration] Configuration for the reader as JSON string.
 * @param [productIndex] Initial product index to use for product fallback.
 * @param [overrideProductIndex] Some value for active product index to override the value set in [productIndex].
 */
class ValigateReader(
    configuration: String,
    productIndex: Int,
    private val overrideProductIndex: Int?,
) {
    /**
     * A non-null override wins over productIndex, so productIndex 2 with override 5 creates the
     * reader for product 5.
     */
    private val dataFieldReader = createReader(configuration, overrideProductIndex ?: productIndex)

    private val valigateInputSetter = ValigateInputSetter(InputSetter(dataFieldReader))
    private val valigateResultReader = ValigateResultReader(ResultReader(dataFieldReader))
    /**
     * Counts process calls only to log progress every 50 frames.
     */
    private var processed = 0

    /**
     * Decoded again on every access, and the non-null assertion throws if the native reader
     * returns no "ParsedJSON" result.
     */
    val configuration: ValigateConfiguration get() =
        json.decodeFromString<ValigateConfiguration>(dataFieldReader.parsedConfiguration!!)

    val parsedConfiguration: JsonObject get() =
        json.decodeFromString<JsonObject>(dataFieldReader.parsedConfiguration!!)

    /**
     * Decoded again on every access, so a Finished outcome parses the result JSON twice: once for
     * the map and once for the payload.
     */
    private val parsedResultJson: JsonObject get() =
        json.decodeFromString<JsonObject>(dataFieldReader.resultJson)

    /**
     * Returns whether [overrideProductIndex] is set and matches the active product index or
     * [overrideProductIndex] is not set and any active product index may be used.
     */
    fun isProductIndexAvailable(): Boolean {
        // Without an override, any active product is acceptable.
        if (overrideProductIndex == null) {
            return true
        }
        // A missing key or a non-integer value yields null, which never equals the non-null
        // override, so the method returns false.
        val activeProductIndex: Int? = parsedConfiguration["parsing_result"]?.jsonObject
            ?.get("active_product_number")?.jsonPrimitive?.intOrNull
        Timber.d("activeProductIndex: $activeProductIndex, overrideProductIndex: $overrideProductIndex")
        return activeProductIndex == overrideProductIndex
    }

    fun process(
        image: GrayscaleImage,
        imageMetaData: ImageMetaData,
        focusInformation: Float
    ): Result {
        // Inputs must be set before decoding so the native step uses this frame's timestamp,
        // metadata and focus value.
        valigateInputSetter.setValues(image.timestamp, imageMetaData, focusInformation)

        // The output buffer is freshly allocated at the input size and never read afterwards,
        // because results come back through the result reader instead.
        dataFieldReader.processByteToByte(
            "Decode",
            image.data,
            image.size.width,
            image.size.height,
            image.size.width,
            ByteArray(image.data.size),
            0,
            0,
            0,
        )

        val valigateResults = valigateResultReader.parseResults()

        // FINISHED_UNSUCCESSFUL still maps to Finished, but with wasSuccessful false. Any code not
        // listed here maps to Ignored.
        val resultAction = when (valigateResults.resultCode) {
            ResultCode.SWITCH_PRODUCT -> {
                Timber.i("change product to ${valigateResults.activeProductIndex}")
                ResultAction.SwitchProduct(valigateResults.activeProductIndex)
            }

            ResultCode.FINISHED_UNSUCCESSFUL,
            ResultCode.FINISHED -> ResultAction.Finished(
                wasSuccessful = valigateResults.resultCode != ResultCode.FINISHED_UNSUCCESSFUL,
                resultJsonMap = parsedResultJson,
                barcodePayload = parsedResultJson.getBarcodePayload(),
            )

            ResultCode.CUSTOMER_SPECIFIC_REACTION,
            ResultCode.WRONG_BAR_CODE -> ResultAction.WrongQrCode(
                barcodePayload = parsedResultJson.getBarcodePayload(),
                isCustomerSpecificReaction = valigateResults.resultCode == ResultCode.CUSTOMER_SPECIFIC_REACTION,
            )

            ResultCode.INACTIVITY_TIMEOUT_POPUP,
            ResultCode.INACTIVITY_TIMEOUT -> ResultAction.InactivityTimeout(
                withPopup = valigateResults.resultCode == ResultCode.INACTIVITY_TIMEOUT_POPUP,
            )

            else -> ResultAction.Ignored
        }

        processed++
        if (processed % 50 == 0) {
            Timber.v("processed $processed images")
        }

        return Result(
            resultAction = resultAction,
            metaData = imageMetaData,
            results = valigateResults
        )
    }

    /**
     * Resets only the input setter; the native reader and the frame counter keep their state.
     */
    fun reset() {
        valigateInputSetter.reset()
    }

    /**
     * Returns null when the key is absent or holds JSON null. jsonPrimitive throws if the value is
     * an object or an array.
     */
    private fun JsonObject.getBarcodePayload(): String? = this["barcode_payload"]?.jsonPrimitive?.contentOrNull

    data class Result(
        val resultAction: ResultAction,
        val metaData: ImageMetaData,
        val results: ValigateResults,
    )

    class InputSetter(private val dataFieldReader: DataFieldReader) {

        /**
         * Passes the native setter's Int return value through unchanged.
         */
        fun setFloat(name: String, value: Float): Int = dataFieldReader.setParamFloat(name, value)
    }

    class ResultReader(private val dataFieldReader: DataFieldReader) {
        fun getFloat(name: String): Float? = dataFieldReader.getResultFloat(name)
        fun getString(name: String): String? = dataFieldReader.getResultString(name)
    }

    class ValigateReaderException(override val message: String) : Exception(message)

    companion object {

        /**
         * Runs once when the companion object is initialized, which happens before createReader
         * can touch the native class.
         */
        init {
            // Loads the native dfreader library
            System.loadLibrary("dfreader")
        }

        private fun createReader(
            configuration: String,
            activeProduct: Int
        ): DataFieldReader {
            Timber.d("create reader with product index: $activeProduct")
            // Read the parameters in Algo Parameter API JSON format from an API json string
            DataFieldReader.setConfigAPIJson(configuration)

            // The non-null assertion turns a failed native creation into a NullPointerException,
            // and validation runs before the reader is returned.
            return DataFieldReader.createFromConfigAPIJson(
                "ValigateReader",
                activeProduct,
            )!!.also { validateConfiguration(it) }
        }

        /**
         * Throws ValigateReaderException both when the parsed configuration is null and when its
         * error flag is true.
         */
        private fun validateConfiguration(dataFieldReader: DataFieldReader) {
            dataFieldReader.parsedConfiguration?.let {
                val result = json.decodeFromString<ErrorResult>(it)
                if (result.parseResult.error) {
                    throw ValigateReaderException("received error parsing the configuration, error: ${result.parseResult.errorMessage}")
                }
            } ?: run {
                throw ValigateReaderException("could not retrieve parsed configuration")
            }
        }

        /**
         * Shared by the validation step and the configuration getters, so both read the same
         * "ParsedJSON" result.
         */
        val DataFieldReader.parsedConfiguration: String?
            get() = getResultString(
                "ParsedJSON"
            )

        /**
         * Models only the error part of parsing_result; errorMessage defaults to null, so a result
         * with no message still decodes.
         */
        @Serializable
        data class ErrorResult(
            @SerialName("parsing_result") val parseResult: ParseResult,
        ) {
            @Serializable
            data class ParseResult(
                val error: Boolean,
                @SerialName("error_message") val errorMessage: String? = null,
            )
        }
    }
}
