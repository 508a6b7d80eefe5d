package com.ralvovex.valigate.model.valigate

const val DEFAULT_MODE_NAME = "DEFAULT"
const val DEFAULT_PRODUCT_NAME = "DEFAULT"

const val DEFAULT_PREVIEW_RESOLUTION = "max_hd"
const val DEFAULT_VERIFY_API = "https://api.example/3PQ6/api/valigate/v1/verify"
const val DEFAULT_REPORT_API = "https://api.example/3PQ6/api/v3/report/"
const val DEFAULT_PROMO_API = "https://api.example/3PQ6/api/crm_buttons/enabled/"
const val DEFAULT_PROMO_ASSETS_API = "https://api.example/"
/**
 * Timeouts are Doubles in milliseconds, so 5_000.0 means five seconds.
 */
const val DEFAULT_HYBRID_VERIFY_API_TIMEOUT_MS = 5_000.0
const val DEFAULT_HYBRID_CONFIG_API_TIMEOUT_MS = 5_000.0
