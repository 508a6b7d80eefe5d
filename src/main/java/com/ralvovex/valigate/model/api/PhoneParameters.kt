/*
 * Collects build identifiers, preferred CPU ABIs, OS version, processor count and ActivityManager
 * memory figures into one serializable snapshot. getPhoneParameter reads the static Build fields
 * and the Runtime, asks the Context for ActivityManager, and returns a PhoneParameter. The
 * record's serial names set the encoded keys.
 */
package com.ralvovex.valigate.model.api

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

object PhoneParameters {
    /**
     * getSystemService can return null. Then lowRam falls back to false, and memClass and
     * largeMemClass fall back to -1, so -1 means the figure was unavailable.
     */
    fun getPhoneParameter(context: Context): PhoneParameter {
        val activityManager = ContextCompat.getSystemService(context, ActivityManager::class.java)
        // Each SUPPORTED_*_ABIS list is ordered by preference, so firstOrNull picks the best one.
        // An empty list gives "", as with bestAbi64 on a 32-bit-only device.
        return PhoneParameter(
            model = Build.MODEL,
            codeName = Build.MODEL,
            manufacturer = Build.MANUFACTURER,
            device = Build.DEVICE,
            product = Build.PRODUCT,
            brand = Build.BRAND,
            hardware = Build.HARDWARE,
            board = Build.BOARD,
            display = Build.DISPLAY,
            id = Build.ID,
            time = Build.TIME,
            bestAbi = Build.SUPPORTED_ABIS.firstOrNull() ?: "",
            bestAbi32 = Build.SUPPORTED_32_BIT_ABIS.firstOrNull() ?: "",
            bestAbi64 = Build.SUPPORTED_64_BIT_ABIS.firstOrNull() ?: "",
            osVersion = Build.VERSION.RELEASE,
            sdkInt = Build.VERSION.SDK_INT,
            nProcessors = Runtime.getRuntime().availableProcessors(),
            lowRam = activityManager?.isLowRamDevice ?: false,
            memClass = activityManager?.memoryClass ?: -1,
            largeMemClass = activityManager?.largeMemoryClass ?: -1,
        )
    }

    /**
     * os is never passed, so it is always "ANDROID". kotlinx.serialization skips default values
     * when encoding unless the Json instance sets encodeDefaults, and fills in "ANDROID" when
     * decoding input that lacks the key.
     */
    @Serializable
    @SuppressLint("AnnotateVersionCheck")
    data class PhoneParameter(
        @SerialName("code_name")
        val codeName: String,
        val model: String,
        val manufacturer: String,
        val device: String,
        val product: String,
        val brand: String,
        val hardware: String,
        val board: String,
        val display: String,
        val id: String,
        val time: Long,
        @SerialName("best_abi")
        val bestAbi: String,
        @SerialName("best_abi32")
        val bestAbi32: String,
        @SerialName("best_abi64")
        val bestAbi64: String,
        val os: String = "ANDROID",
        @SerialName("os_version")
        val osVersion: String,
        @SerialName("sdk_int")
        val sdkInt: Int,
        @SerialName("n_processors")
        val nProcessors: Int,
        @SerialName("low_ram")
        val lowRam: Boolean,
        @SerialName("mem_class")
        val memClass: Int,
        @SerialName("large_mem_class")
        val largeMemClass: Int
    )
}
