// Stands in for the native half of the code reader library "dfreader" (the native methods of
// com.cysatix.libs.dfreader.DataFieldReader$CppProxy that the app uses), which can't be had here.
// It keeps the configuration text, builds each product's configuration from it, keeps the inputs,
// and decodes the QR code in a grayscale frame with ZXing.
// The label's print check is not rebuilt: only the QR code is decoded, so a code that the active
// product's auto_activate regex accepts counts as a finished scan that is genuine.
package stubs

import com.cysatix.libs.dfreader.DataFieldReader
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.ReaderException
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.qrcode.QRCodeMultiReader
import com.google.zxing.qrcode.QRCodeReader
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Robolectric shadow of the reader's native proxy. Each reader is a handle; its state lives in
 * this shadow's table under that handle until the reader is destroyed.
 */
@Implements(className = "com.cysatix.libs.dfreader.DataFieldReader\$CppProxy", isInAndroidSdk = false)
class DataFieldReaderShadow {

    /** Drops the state of the reader [ref]. */
    @Implementation
    fun nativeDestroy(ref: Long) {
        readers.remove(ref)
    }

    /**
     * Keeps the input [paramName] = [fValue] and returns 0. "Initialized" set to 0 first clears
     * every input, which restarts the inactivity clock.
     */
    @Implementation
    fun native_setParamFloat(ref: Long, paramName: String, fValue: Float): Int {
        val reader = readers[ref] ?: return FAILED
        if (paramName == "Initialized" && fValue == 0f) {
            reader.inputs.clear()
        }
        reader.inputs[paramName] = fValue
        return 0
    }

    /** The input [paramName] as last set, or null. */
    @Implementation
    fun native_getParamFloat(ref: Long, paramName: String): Float? = readers[ref]?.inputs?.get(paramName)

    /**
     * For [procName] "Decode", looks for a QR code in [inbuffer] (one byte of luminance per pixel,
     * [inwidth] × [inheight], rows [instep] bytes apart) and sets the results from it. Returns 0,
     * or -1 for another process name, a frame that does not fit its buffer or an unknown reader.
     */
    @Implementation
    fun native_processByteToByte(
        ref: Long,
        procName: String,
        inbuffer: ByteArray?,
        inwidth: Int,
        inheight: Int,
        instep: Int,
        outbuffer: ByteArray?,
        outwidth: Int,
        outheight: Int,
        outstep: Int,
    ): Int {
        val reader = readers[ref] ?: return FAILED
        if (procName != "Decode" || inbuffer == null || inwidth <= 0 || inheight <= 0 || instep < inwidth ||
            inbuffer.size.toLong() < instep.toLong() * (inheight - 1) + inwidth
        ) {
            return FAILED
        }
        reader.results = reader.evaluate(decode(inbuffer, inwidth, inheight, instep))
        return 0
    }

    /** The number result [resultName] of the last frame, or null if it was not set. */
    @Implementation
    fun native_getResultFloat(ref: Long, resultName: String): Float? =
        readers[ref]?.results?.floats?.get(resultName)

    /**
     * The text result [resultName]: "ParsedJSON" is the reader's configuration, anything else comes
     * from the last frame; null if not set.
     */
    @Implementation
    fun native_getResultString(ref: Long, resultName: String): String? {
        val reader = readers[ref] ?: return null
        return if (resultName == "ParsedJSON") reader.parsedJson else reader.results.strings[resultName]
    }

    /** The result JSON of the last frame ("{}" before a code was read). */
    @Implementation
    fun native_getResultJson(ref: Long): String? = readers[ref]?.results?.json?.toString()

    /** What one frame gave. */
    private class Results(
        val floats: Map<String, Float> = emptyMap(),
        val strings: Map<String, String> = emptyMap(),
        val json: JsonObject = JsonObject(emptyMap()),
    )

    /** One reader: its product, the products' regexes, its inputs and its last results. */
    private class Reader(
        val productIndex: Int,
        val parsedJson: String,
        val inactivityTimeoutMs: Float,
        val isTimeoutPopupShown: Boolean,
        val autoActivate: List<Regex?>,
    ) {
        val inputs = ConcurrentHashMap<String, Float>()

        @Volatile
        var results = Results()

        fun evaluate(code: Result?): Results {
            val floats = mutableMapOf("ActiveProduct" to productIndex.toFloat())
            if (code == null) {
                val timedOut = (inputs["in_dateNow"] ?: 0f) > inactivityTimeoutMs
                floats["ResultCode"] = when {
                    !timedOut -> WAITING_FOR_MORE_IMAGES
                    isTimeoutPopupShown -> INACTIVITY_TIMEOUT_POPUP
                    else -> INACTIVITY_TIMEOUT
                }
                floats["GuidanceMessage"] = NO_QR_CODE
                floats["GuidanceFrame"] = 0f
                return Results(floats)
            }
            val text = code.text
            floats["GuidanceMessage"] = DISTANCE_GOOD
            floats["GuidanceFrame"] = 1f
            // A regex must match the whole code: the configuration's regexes end in $ but do not
            // start with ^, and alternatives such as [A-Z0-9]{10} would otherwise match any code
            // ending in ten capitals. The active product comes first; of the others, the lowest
            // index wins.
            val matching = autoActivate.indices.filter { autoActivate[it]?.matches(text) == true }
            val switchTo = matching.firstOrNull()
            floats["ResultCode"] = when {
                productIndex in matching -> FINISHED
                switchTo != null -> SWITCH_PRODUCT
                else -> WRONG_BAR_CODE
            }
            if (productIndex !in matching && switchTo != null) {
                floats["ActiveProduct"] = switchTo.toFloat()
            }
            val json = buildJsonObject {
                put("barcode_payload", text)
                putJsonObject("qr_results") {
                    put("data", text)
                    putJsonObject("position") {
                        code.resultPoints.orEmpty().filterNotNull().forEachIndexed { i, point ->
                            putJsonObject(POINT_NAMES.getOrElse(i) { "point_$i" }) {
                                put("x", point.x)
                                put("y", point.y)
                            }
                        }
                    }
                    put("decoder", "zxing")
                }
                if (productIndex in matching) {
                    put("result_status_simplified_offline", GENUINE)
                }
            }
            return Results(floats, mapOf("BarcodeData" to text), json)
        }
    }

    companion object {
        private const val FAILED = -1

        private const val WAITING_FOR_MORE_IMAGES = 0f
        private const val FINISHED = 1f
        private const val WRONG_BAR_CODE = 2f
        private const val SWITCH_PRODUCT = 3f
        private const val INACTIVITY_TIMEOUT = 5f
        private const val INACTIVITY_TIMEOUT_POPUP = 15f

        private const val DISTANCE_GOOD = 1f
        private const val NO_QR_CODE = 2f

        /** The offline verdict for a genuine label. */
        private const val GENUINE = 200

        /**
         * Used when the configuration gives no reader_config.Statemachine.INACTIVITY_TIMEOUT_MS;
         * the built-in configuration gives none, so 30 seconds without a code is taken as inactive.
         */
        private const val DEFAULT_INACTIVITY_TIMEOUT_MS = 30_000f

        /** The order of ZXing's QR code result points. */
        private val POINT_NAMES = listOf("bottom_left", "top_left", "top_right", "alignment")

        private val readers = ConcurrentHashMap<Long, Reader>()
        private val handles = AtomicLong()

        @Volatile
        private var configuration: String? = null

        /** Keeps [json] as the configuration the next readers are made from, and returns 0. */
        @JvmStatic
        @Implementation
        fun setConfigAPIJson(json: String?): Int {
            configuration = json
            return 0
        }

        /**
         * A new reader for product [networkdeviceid] of the kept configuration. Its "ParsedJSON" is
         * that product's configuration, or only a parsing_result with the error when the
         * configuration is not JSON or has no such product.
         */
        @JvmStatic
        @Implementation
        fun createFromConfigAPIJson(producturl: String?, networkdeviceid: Int): DataFieldReader {
            val handle = handles.incrementAndGet()
            readers[handle] = newReader(configuration, networkdeviceid)
            val proxy = Class.forName("com.cysatix.libs.dfreader.DataFieldReader\$CppProxy")
                .getDeclaredConstructor(Long::class.javaPrimitiveType)
                .apply { isAccessible = true }
            return proxy.newInstance(handle) as DataFieldReader
        }

        private fun newReader(text: String?, index: Int): Reader {
            fun failed(message: String) = Reader(
                index,
                buildJsonObject {
                    putJsonObject("parsing_result") {
                        put("error", true)
                        put("error_message", message)
                        put("active_product_number", index)
                    }
                }.toString(),
                DEFAULT_INACTIVITY_TIMEOUT_MS,
                false,
                emptyList(),
            )

            if (text == null) {
                return failed("no configuration was set")
            }
            val root = try {
                Json.parseToJsonElement(text) as? JsonObject
            } catch (e: SerializationException) {
                return failed("the configuration is not JSON: ${e.message}")
            } ?: return failed("the configuration is not a JSON object")
            val application = root.obj("application")
            val products = (application["products"] as? JsonArray)
                ?.map { it as? JsonObject ?: JsonObject(emptyMap()) }
                .orEmpty()
            val product = products.getOrNull(index)
                ?: return failed("product index $index does not exist, the configuration has ${products.size} products")
            val parsed = productConfiguration(root.obj("machine"), application.obj("app_config"), product, index)
            val statemachine = parsed.obj("reader_config").obj("Statemachine")
            val timeout = (statemachine["INACTIVITY_TIMEOUT_MS"] as? JsonPrimitive)?.floatOrNull
                ?: DEFAULT_INACTIVITY_TIMEOUT_MS
            // SHOW_POPUP_IF_VALIGATE_NOT_FOUND 1 makes the timeout one that asks for the popup.
            val isTimeoutPopupShown = (statemachine["SHOW_POPUP_IF_VALIGATE_NOT_FOUND"] as? JsonPrimitive)?.floatOrNull == 1f
            return Reader(index, parsed.toString(), timeout, isTimeoutPopupShown, products.map { autoActivate(it) })
        }

        /**
         * The product's configuration: the application's app_config, under camera_related the
         * machine's (with the product's machine_overrides) and its operation settings for the
         * active mode, then the product's app_config_overrides, then the active mode's settings
         * (its reader_config). The active mode is the first of mode_priority that the product
         * defines and the machine offers; the capability level is 0 when the machine offers none.
         */
        private fun productConfiguration(
            machine: JsonObject,
            appConfig: JsonObject,
            product: JsonObject,
            index: Int,
        ): JsonObject {
            val device = merge(machine, product.obj("machine_overrides"))
            val overrides = product.obj("app_config_overrides")
            val modes = overrides.obj("modes")
            val priority = overrides.strings("mode_priority") ?: modes.keys.toList()
            val defined = priority.filter { it in modes }
            val offered = device.strings("available_modes")
            val runnable = defined.firstOrNull { offered == null || it in offered }
            val mode = runnable ?: defined.firstOrNull()

            val operation = mode?.let { device.obj("operation").obj(it) } ?: JsonObject(emptyMap())
            val camera = merge(device.obj("camera_related"), operation)
            var parsed = merge(appConfig, JsonObject(mapOf("camera_related" to camera)))
            parsed = merge(parsed, JsonObject(overrides - "modes" - "mode_priority"))
            parsed = merge(parsed, mode?.let { modes.obj(it) } ?: JsonObject(emptyMap()))
            val name = (product["name"] as? JsonPrimitive)?.contentOrNull
            return JsonObject(
                parsed + buildJsonObject {
                    name?.let { put("name", it) }
                    putJsonObject("parsing_result") {
                        put("error", false)
                        put("error_message", "")
                        put("active_product_number", index)
                        put("active_product_name", name ?: "DEFAULT")
                        put("active_mode_name", mode ?: "DEFAULT")
                    }
                    putJsonObject("capability") {
                        put("level", if (defined.isNotEmpty() && runnable == null) 0 else 1)
                    }
                }
            )
        }

        /** The product's auto_activate regex, or null when it has none or it does not compile. */
        private fun autoActivate(product: JsonObject): Regex? {
            val rule = product.obj("app_config_overrides").obj("auto_activate")
            if ((rule["type"] as? JsonPrimitive)?.contentOrNull != "regex") {
                return null
            }
            val pattern = (rule["regex"] as? JsonPrimitive)?.contentOrNull ?: return null
            return runCatching { Regex(pattern) }.getOrNull()
        }

        /** [over] laid over [base]: objects are merged key by key, anything else is replaced. */
        private fun merge(base: JsonObject, over: JsonObject): JsonObject = JsonObject(
            base + over.mapValues { (key, value) ->
                val below = base[key]
                if (below is JsonObject && value is JsonObject) merge(below, value) else value
            }
        )

        private fun JsonObject.obj(key: String): JsonObject = this[key] as? JsonObject ?: JsonObject(emptyMap())

        private fun JsonObject.strings(key: String): List<String>? =
            (this[key] as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }

        /**
         * The QR code in the frame, or null. QRCodeReader takes the three likeliest finder patterns;
         * when data modules happen to look like one it reads the wrong grid, so the multi reader,
         * which tries more combinations, gets a second go.
         */
        private fun decode(frame: ByteArray, width: Int, height: Int, step: Int): Result? {
            val source = PlanarYUVLuminanceSource(frame, step, height, 0, 0, width, height, false)
            val hints = mapOf(DecodeHintType.TRY_HARDER to true)
            return try {
                QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source)), hints)
            } catch (e: ReaderException) {
                try {
                    QRCodeMultiReader().decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints).firstOrNull()
                } catch (e: ReaderException) {
                    null
                }
            }
        }
    }
}
