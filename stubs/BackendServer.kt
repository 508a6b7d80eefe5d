// Stand-in for the app's back end, which can't be had here: the configuration API (the app calls
// https://config.ralvovex360.io/valigate/v1/api/config), the verify, report, promo and promo
// feedback APIs and the promo assets that the configuration points at, and the error-reporting
// (Sentry) envelope intake. It answers from its data file, stubs/backend-data.json, and keeps what
// it is sent so that tests can read it back.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * One small HTTP server on 127.0.0.1 answering the app's back-end requests from a data file.
 *
 * Paths, under [baseUrl]:
 * - `POST /valigate/v1/api/config`: the configuration, or status 900, 901 or 902;
 * - `POST /api/valigate/v1/verify`: the verification of a label code, or a new report key;
 * - `POST /api/v3/report/<reportKey>`: a report for a key this server gave out;
 * - `GET /api/crm_buttons/enabled/<examinationReference>/`: the promo buttons;
 * - `POST /api/crm_buttons/feedback/<code>/`: a promo button feedback;
 * - `GET /assets/...`: the promo icons and product images;
 * - `POST /api/<projectId>/envelope/`: an error-reporting envelope.
 *
 * @param port the port to listen on; 0 takes a free one.
 * @param dataResource the class-path resource holding the data; `{{BASE_URL}}` in it stands for
 * [baseUrl].
 */
class BackendServer(port: Int = 0, dataResource: String = "/backend-data.json") {

    /** The endpoints, each of which [failing] can make answer 500. */
    enum class Endpoint { CONFIGURATION, VERIFY, REPORT, PROMO, PROMO_FEEDBACK, ASSET, ENVELOPE }

    /** A report received for [reportKey], with the number of images it carried. */
    data class Report(
        val reportKey: String,
        val comment: String?,
        val pointOfSale: String?,
        val contact: String?,
        val imageCount: Int,
    )

    /** A promo button feedback received for [code], the last path segment of its URL. */
    data class Feedback(val code: String, val promotionId: Int?, val promotionVersionId: Int?)

    /** An error-reporting envelope as received (unzipped), with the types of its items. */
    data class Envelope(
        val projectId: String,
        val eventId: String?,
        val itemTypes: List<String>,
        val body: String,
    )

    private val server: HttpServer =
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    private val executor: ExecutorService = Executors.newFixedThreadPool(4) { task ->
        Thread(task, "backend-server").apply { isDaemon = true }
    }

    /** The base URL, `http://127.0.0.1:<port>`, without a trailing slash. */
    val baseUrl: String = "http://127.0.0.1:${server.address.port}"

    /** A DSN that sends error-reporting envelopes to this server (project 1). */
    val sentryDsn: String = "http://public@127.0.0.1:${server.address.port}/1"

    private val data: Data = loadData(dataResource, baseUrl)
    /** The connectivity mode the configuration names ("online" when null). A test may set it. */
    @Volatile
    var connectivityMode: String? = null
    private val configurationLastUpdated =
        (data.configuration["last_updated"] as? JsonPrimitive)?.contentOrNull
    /** The lowest app version served; older ones are told to update (900). A test may raise it. */
    @Volatile
    var minimumAppVersion: String = data.minimumAppVersion
    private val labels: Map<String, Label> = labelsOf(data)
    private val promoButtons: Map<String, JsonArray> =
        labels.values.associate { it.examinationReference to it.promoButtons }

    private val issuedReportKeys: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val receivedReports = CopyOnWriteArrayList<Report>()
    private val receivedFeedbacks = CopyOnWriteArrayList<Feedback>()
    private val receivedEnvelopes = CopyOnWriteArrayList<Envelope>()

    /** The endpoints that answer 500 for now; a test adds and removes them. */
    val failing: MutableSet<Endpoint> = ConcurrentHashMap.newKeySet()

    /** Every report key given out so far, by the verify endpoint or in an X-Logged-ID header. */
    val reportKeys: Set<String> get() = issuedReportKeys.toSet()

    /** The reports received so far, oldest first. */
    val reports: List<Report> get() = receivedReports.toList()

    /** The promo button feedbacks received so far, oldest first. */
    val feedbacks: List<Feedback> get() = receivedFeedbacks.toList()

    /** How many promo button feedbacks were received. */
    val feedbackCount: Int get() = receivedFeedbacks.size

    /** The error-reporting envelopes received so far, oldest first. */
    val envelopes: List<Envelope> get() = receivedEnvelopes.toList()

    /** Starts answering and returns [baseUrl]. */
    fun start(): String {
        server.createContext("/") { exchange -> answer(exchange) }
        server.executor = executor
        server.start()
        return baseUrl
    }

    /** Stops answering and frees the port. */
    fun stop() {
        server.stop(0)
        executor.shutdownNow()
    }

    private class Answer(
        val status: Int,
        val summary: String,
        val body: String? = null,
        val contentType: String = "application/json",
        val headers: Map<String, String> = emptyMap(),
    )

    private class Label(
        val code: String,
        val productIndex: Int,
        val productName: String,
        val examinationReference: String,
        val validity: JsonObject,
        val attributes: JsonArray,
        val promoButtons: JsonArray,
    )

    private fun answer(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        val answer = try {
            route(method, path, exchange)
        } catch (e: Exception) {
            Answer(500, "failed: $e", problem("internal error"))
        }
        println("[backend] $method $path ${answer.status} ${answer.summary}")
        answer.headers.forEach { (name, value) -> exchange.responseHeaders.set(name, value) }
        val bytes = answer.body?.toByteArray()
        if (bytes != null) exchange.responseHeaders.set("Content-Type", answer.contentType)
        exchange.sendResponseHeaders(answer.status, bytes?.size?.toLong()?.takeIf { it > 0 } ?: -1)
        if (bytes != null && bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun route(method: String, path: String, exchange: HttpExchange): Answer {
        val (endpoint, expectedMethod, handle) = when {
            path == CONFIGURATION_PATH ->
                Route(Endpoint.CONFIGURATION, "POST") { configuration(exchange) }
            path.removeSuffix("/") == VERIFY_PATH ->
                Route(Endpoint.VERIFY, "POST") { verify(exchange) }
            REPORT_PATH.matches(path) ->
                Route(Endpoint.REPORT, "POST") { report(REPORT_PATH.group(path), exchange) }
            PROMO_PATH.matches(path) ->
                Route(Endpoint.PROMO, "GET") { promo(PROMO_PATH.group(path)) }
            FEEDBACK_PATH.matches(path) ->
                Route(Endpoint.PROMO_FEEDBACK, "POST") { feedback(FEEDBACK_PATH.group(path), exchange) }
            ENVELOPE_PATH.matches(path) ->
                Route(Endpoint.ENVELOPE, "POST") { envelope(ENVELOPE_PATH.group(path), exchange) }
            path.startsWith("/assets/") ->
                Route(Endpoint.ASSET, "GET") { asset(path.removePrefix("/")) }
            else -> return Answer(404, "no such path", problem("not found"))
        }
        return when {
            method != expectedMethod -> Answer(405, "$method not allowed", problem("method not allowed"))
            endpoint in failing -> Answer(500, "failing on purpose", problem("internal error"))
            else -> handle()
        }
    }

    private data class Route(val endpoint: Endpoint, val method: String, val handle: () -> Answer)

    private fun configuration(exchange: HttpExchange): Answer {
        val request = readObject(exchange) ?: return badRequest("body is not a JSON object")
        val appId = request.string("valigate_app_id")
        val appVersion = request.string("app_version")
        val model = (request["phone"] as? JsonObject)?.string("model")
        if (appId.isNullOrBlank() || appVersion == null || model == null) {
            return badRequest("valigate_app_id, app_version or phone.model missing")
        }
        val lastUpdated = request.string("last_updated")
        val from = "app $appId $appVersion, sdk ${request.string("sdk_version")}, model $model"
        val version = versionNumbers(appVersion)
        return when {
            version != null && isBelow(version, checkNotNull(versionNumbers(minimumAppVersion))) ->
                Answer(900, "app update required (minimum $minimumAppVersion; $from)")
            data.unsupportedDeviceModels.any { it.equals(model, ignoreCase = true) } ->
                Answer(902, "unsupported device ($from)")
            lastUpdated != null && lastUpdated == configurationLastUpdated ->
                Answer(901, "configuration unchanged since $lastUpdated ($from)")
            else -> Answer(200, "configuration of $configurationLastUpdated ($from)", configurationText())
        }
    }

    private fun configurationText(): String {
        val mode = connectivityMode ?: return data.configuration.toString()
        val application = data.configuration.getValue("application").jsonObject
        val appConfig = application.getValue("app_config").jsonObject
        val behavior = appConfig.getValue("program_behavior_related").jsonObject
        return JsonObject(data.configuration + ("application" to JsonObject(application + ("app_config" to
            JsonObject(appConfig + ("program_behavior_related" to JsonObject(behavior + ("connectivity_mode" to JsonPrimitive(mode))))))))).toString()
    }

    private fun verify(exchange: HttpExchange): Answer {
        val request = readObject(exchange) ?: return badRequest("body is not a JSON object")
        val product = request.string("valigate_product_id")
            ?: return badRequest("valigate_product_id missing")
        val verificationData = request["verification_data"] as? JsonObject
            ?: return badRequest("verification_data missing")
        // A scan sends the reader's result with its barcode_payload; a request for a report key
        // sends qr_results.data "REPORT" instead.
        val payload = verificationData.string("barcode_payload")
            ?: (verificationData["qr_results"] as? JsonObject)?.string("data")
            ?: return badRequest("verification_data has no barcode_payload")
        val reportKey = newReportKey()
        if (payload == REPORT_PAYLOAD) {
            return Answer(200, "new report key $reportKey", buildJsonObject {
                put("report_key", reportKey)
            }.toString())
        }
        val label = labels[payload]?.takeIf { product == it.productName || product == DEFAULT_PRODUCT }
            ?: return Answer(
                404,
                "unknown code $payload for product $product, logged as $reportKey",
                problem("unknown code"),
                headers = mapOf(LOGGED_ID_HEADER to reportKey),
            )
        val status = label.validity["status"]?.jsonPrimitive?.contentOrNull
        return Answer(
            200,
            "code $payload: product ${label.productIndex}, status $status, report key $reportKey",
            buildJsonObject {
                put("report_key", reportKey)
                put("examination", buildJsonObject { put("reference", label.examinationReference) })
                put("validity", label.validity)
                put("verification_attributes", label.attributes)
            }.toString(),
        )
    }

    private fun report(reportKey: String, exchange: HttpExchange): Answer {
        if (reportKey !in issuedReportKeys) {
            return Answer(404, "unknown report key $reportKey", problem("unknown report key"))
        }
        val request = readObject(exchange) ?: return badRequest("body is not a JSON object")
        val report = Report(
            reportKey = reportKey,
            comment = request.string("comment"),
            pointOfSale = request.string("POS"),
            contact = request.string("contact"),
            imageCount = (request["images"] as? JsonArray)?.size ?: 0,
        )
        receivedReports.add(report)
        return Answer(201, "report for $reportKey stored (${report.imageCount} images)", "{}")
    }

    private fun promo(examinationReference: String): Answer {
        val buttons = promoButtons[examinationReference]
            ?: return Answer(404, "unknown examination $examinationReference", problem("unknown examination"))
        return Answer(200, "${buttons.size} promo buttons for $examinationReference", buttons.toString())
    }

    private fun feedback(code: String, exchange: HttpExchange): Answer {
        val request = readObject(exchange) ?: return badRequest("body is not a JSON object")
        val feedback = Feedback(
            code = code,
            promotionId = request["promotion_id"]?.jsonPrimitive?.intOrNull,
            promotionVersionId = request["promotion_version_id"]?.jsonPrimitive?.intOrNull,
        )
        receivedFeedbacks.add(feedback)
        return Answer(
            201,
            "feedback for $code, promotion ${feedback.promotionId} version ${feedback.promotionVersionId}",
            "{}",
        )
    }

    private fun asset(name: String): Answer {
        val asset = data.assets[name] ?: return Answer(404, "no asset $name", problem("not found"))
        return Answer(200, "${asset.contentType}, ${asset.body.length} chars", asset.body, asset.contentType)
    }

    private fun envelope(projectId: String, exchange: HttpExchange): Answer {
        var bytes = exchange.requestBody.use { it.readBytes() }
        val gzipped = bytes.size > 2 && bytes[0] == 0x1f.toByte() && bytes[1] == 0x8b.toByte()
        if (gzipped) bytes = GZIPInputStream(ByteArrayInputStream(bytes)).use { it.readBytes() }
        val lines = envelopeHeaders(bytes)
        val eventId = lines.firstOrNull()?.let { (it["event_id"] as? JsonPrimitive)?.contentOrNull }
        val types = lines.drop(1).map { (it["type"] as? JsonPrimitive)?.contentOrNull ?: "?" }
        receivedEnvelopes.add(Envelope(projectId, eventId, types, bytes.decodeToString()))
        val body = buildJsonObject { put("id", eventId) }.toString()
        return Answer(200, "envelope $eventId with items $types", body)
    }

    /**
     * The envelope's header followed by each item's header; an item's payload is skipped by its
     * `length`, or else runs to the end of its line.
     */
    private fun envelopeHeaders(bytes: ByteArray): List<JsonObject> {
        val headers = mutableListOf<JsonObject>()
        var position = 0
        fun line(): String {
            var end = position
            while (end < bytes.size && bytes[end] != '\n'.code.toByte()) end++
            return bytes.decodeToString(position, end).also { position = end + 1 }
        }
        headers.add(parseObject(line()) ?: return headers)
        while (position < bytes.size) {
            val header = parseObject(line()) ?: continue
            headers.add(header)
            val length = (header["length"] as? JsonPrimitive)?.intOrNull
            if (length == null) line() else position += length + 1
        }
        return headers
    }

    private fun newReportKey(): String = UUID.randomUUID().toString().also { issuedReportKeys.add(it) }

    private fun readObject(exchange: HttpExchange): JsonObject? =
        parseObject(exchange.requestBody.use { it.readBytes() }.decodeToString())

    private fun badRequest(reason: String) = Answer(400, reason, problem(reason))

    private fun problem(detail: String) = buildJsonObject { put("detail", detail) }.toString()

    @Serializable
    private class Data(
        @SerialName("minimum_app_version") val minimumAppVersion: String,
        @SerialName("unsupported_device_models") val unsupportedDeviceModels: List<String>,
        val products: List<Product>,
        val assets: Map<String, Asset>,
        val configuration: JsonObject,
    )

    /** Codes and promo buttons of the configuration's product at [configurationIndex]. */
    @Serializable
    private class Product(
        @SerialName("configuration_index") val configurationIndex: Int,
        val codes: List<Code>,
        @SerialName("promo_buttons") val promoButtons: JsonArray,
    )

    @Serializable
    private class Code(
        val code: String,
        @SerialName("examination_reference") val examinationReference: String,
        val validity: JsonObject,
        @SerialName("verification_attributes") val verificationAttributes: JsonArray,
    )

    @Serializable
    private class Asset(@SerialName("content_type") val contentType: String, val body: String)

    private companion object {
        const val CONFIGURATION_PATH = "/valigate/v1/api/config"
        const val VERIFY_PATH = "/api/valigate/v1/verify"
        val REPORT_PATH = Regex("/api/v3/report/([^/]+)/?")
        val PROMO_PATH = Regex("/api/crm_buttons/enabled/([^/]+)/?")
        val FEEDBACK_PATH = Regex("/api/crm_buttons/feedback/([^/]+)/?")
        val ENVELOPE_PATH = Regex("/api/([^/]+)/envelope/?")
        const val REPORT_PAYLOAD = "REPORT"
        const val DEFAULT_PRODUCT = "DEFAULT"
        const val LOGGED_ID_HEADER = "X-Logged-ID"

        val json = Json { ignoreUnknownKeys = true }

        fun Regex.group(path: String): String = matchEntire(path)!!.groupValues[1]

        fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

        fun parseObject(text: String): JsonObject? =
            runCatching { json.parseToJsonElement(text) as? JsonObject }.getOrNull()

        private fun loadData(resource: String, baseUrl: String): Data {
            val text = checkNotNull(BackendServer::class.java.getResourceAsStream(resource)) {
                "no resource $resource"
            }.use { it.readBytes().decodeToString() }
            return json.decodeFromString(Data.serializer(), text.replace("{{BASE_URL}}", baseUrl))
        }

        /** Every registered code, checked against its product's auto_activate regex. */
        private fun labelsOf(data: Data): Map<String, Label> {
            val products = data.configuration["application"]!!.jsonObject["products"]!!.jsonArray
            return data.products.flatMap { product ->
                val configured = products[product.configurationIndex].jsonObject
                val name = configured.string("name")!!
                val autoActivate = configured["app_config_overrides"]!!.jsonObject["auto_activate"]!!
                val regex = Regex(autoActivate.jsonObject.string("regex")!!)
                product.codes.map { code ->
                    check(regex.containsMatchIn(code.code)) {
                        "${code.code} does not match the regex of product ${product.configurationIndex}"
                    }
                    Label(
                        code.code,
                        product.configurationIndex,
                        name,
                        code.examinationReference,
                        code.validity,
                        code.verificationAttributes,
                        product.promoButtons,
                    )
                }
            }.associateBy { it.code }
        }

        /** The leading dotted numbers of [version], e.g. 4.5.8 of "4.5.8(20250227)". */
        fun versionNumbers(version: String): List<Int>? =
            Regex("""^\d+(\.\d+)*""").find(version.trim())?.value?.split('.')?.map { it.toInt() }

        fun isBelow(version: List<Int>, minimum: List<Int>): Boolean {
            for (i in 0 until maxOf(version.size, minimum.size)) {
                val a = version.getOrElse(i) { 0 }
                val b = minimum.getOrElse(i) { 0 }
                if (a != b) return a < b
            }
            return false
        }
    }
}

/**
 * Starts the server on the port given as the first argument, or on a free one, prints its base
 * URL and keeps running.
 */
fun main(args: Array<String>) {
    val server = BackendServer(args.firstOrNull()?.toInt() ?: 0)
    println(server.start())
    println("error-reporting DSN: ${server.sentryDsn}")
    Thread.currentThread().join()
}
