/*
 * Stores and loads one configuration per app id as an encrypted JSON file under the app's files
 * directory, at "configurations/<appId>.json". Each read or write resolves a ConfigurationFile for
 * the app id, takes that id's shared read/write lock, and streams JSON through an EncryptedFile
 * built on an AES256-GCM master key. ConfigurationWrapper and the serializable
 * ConfigurationContainer map field for field in both directions. Failures are logged and turned
 * into null or a no-op rather than thrown, and master key failures are logged according to
 * isEncryptionPossible.
 */
package com.ralvovex.valigate.model.configuration

import android.content.Context
import androidx.security.crypto.MasterKeys
import com.ralvovex.valigate.model.api.json
import com.ralvovex.valigate.model.crypto.EncryptedFile
import java.io.IOException
import java.security.GeneralSecurityException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.decodeFromStream
import kotlinx.serialization.json.encodeToStream
import timber.log.Timber

class ConfigurationDao(
    private val context: Context,
    private val isEncryptionPossible: Boolean,
) {

    /**
     * Decodes the whole stored container and maps it back to a wrapper; returns null when the file
     * is missing or unreadable, or when the key cannot be created.
     */
    fun readFromFile(appId: String): ConfigurationWrapper? {
        return try {
            val scopedFile = appId.containerFile()
            // The read lock lets readers of the same app id run together but blocks them while
            // writeToFile holds the write lock.
            scopedFile.lock().read {
                scopedFile.encryptedFile(context).openFileInput().use { stream ->
                    json.decodeFromStream(
                        ConfigurationContainer.serializer(),
                        stream
                    ).toWrapper()
                }
            }
        } catch (e: MasterKeyException) {
            logMasterKeyException(e)
            null
        } catch (e: IOException) {
            // not an error
            Timber.v("no configuration file to read from")
            null
        } catch (e: Exception) {
            Timber.e(e, "error reading configuration from file")
            null
        }
    }

    /**
     * Returns just the last_updated value inside the stored configuration, without building a full
     * wrapper.
     */
    fun readLastUpdatedFromFile(
        appId: String
    ): String? {
        return try {
            val scopedFile = appId.containerFile()
            scopedFile.lock().read {
                scopedFile.encryptedFile(context).openFileInput().use { stream ->
                    val container = json.decodeFromStream<LastUpdatedConfigurationContainer>(stream)
                    // The configuration field is itself a JSON string, so it is parsed a second
                    // time; the result is null when it has no last_updated key.
                    json.decodeFromString<LastUpdatedContainer>(container.configuration).lastUpdated
                }
            }
        } catch (e: MasterKeyException) {
            logMasterKeyException(e)
            null
        } catch (e: IOException) {
            // no config saved
            Timber.v(e, "no file found for app id: $appId")
            null
        } catch (e: Exception) {
            Timber.e(
                e,
                "could not read from the configuration associated with the app id: $appId"
            )
            null
        }
    }

    /**
     * Write failures are only logged, so a caller cannot tell whether the file was saved.
     */
    fun writeToFile(configuration: ConfigurationWrapper) {
        val container = configuration.toContainer()
        try {
            val scopedFile: ConfigurationFile = container.appId.containerFile()
            Timber.e(
                "writing config to file, id: ${container.appId} to file: ${scopedFile.path}"
            )
            scopedFile.lock().write {
                // The old file is removed first, so the encrypted output starts from an empty file
                // under the same write lock.
                scopedFile.file(context).delete()
                scopedFile.encryptedFile(context).openFileOutput().use { stream ->
                    json.encodeToStream(
                        ConfigurationContainer.serializer(),
                        container,
                        stream
                    )
                }
            }
        } catch (e: MasterKeyException) {
            logMasterKeyException(e)
        } catch (e: Exception) {
            Timber.e(e, "error writing configuration of app id: ${container.appId}")
        }
    }

    /**
     * When encryption is known to be impossible, a master key failure is expected and is logged at
     * debug level instead of error.
     */
    private fun logMasterKeyException(e: MasterKeyException) {
        if (isEncryptionPossible) {
            Timber.e(e, "error creating master key")
        } else {
            Timber.d("encryption failed, but encryption is not possible")
        }
    }

    private fun ConfigurationContainer.toWrapper() = ConfigurationWrapper(
        id = id,
        appId = appId,
        sdkVersion = sdkVersion,
        appVersion = appVersion,
        unprocessedConfiguration = configuration,
        productIndex = productIndex
    )

    private fun ConfigurationWrapper.toContainer() = ConfigurationContainer(
        id = id,
        appId = appId,
        sdkVersion = sdkVersion,
        appVersion = appVersion,
        configuration = unprocessedConfiguration,
        productIndex = productIndex
    )

    /**
     * productIndex defaults to 0 when the stored JSON has no such key.
     */
    @Serializable
    data class ConfigurationContainer(
        val id: String,
        val appId: String,
        val sdkVersion: String,
        val appVersion: String,
        val configuration: String,
        val productIndex: Int = 0
    )

    /**
     * A narrower view of the stored container, used only to get the raw configuration string.
     */
    @Serializable
    data class LastUpdatedConfigurationContainer(
        val configuration: String
    )

    @Serializable
    data class LastUpdatedContainer(
        @SerialName("last_updated")
        val lastUpdated: String? = null,
    )

    /**
     * For example, "abc" maps to a file at "configurations/abc.json".
     */
    private fun String.containerFile() = ConfigurationFile(appId = this)

    /**
     * Wraps any failure from master key creation so callers can tell it apart from other IO or
     * security errors.
     */
    class MasterKeyException(cause: Throwable) : Exception(cause)

    class ConfigurationFile(
        val appId: String
    ) {

        // Locks live in a map shared by all instances, so two ConfigurationFile objects for the
        // same app id share one lock.
        fun lock() = locks.getOrPut(appId) { ReentrantReadWriteLock() }

        val path = SCOPED_FILE.format(appId)

        // Creates the configurations directory if needed so that a first write does not fail on a
        // missing parent.
        fun file(context: Context) = context.filesDir.resolve(path).apply {
            parentFile?.mkdirs()
        }

        @Throws(MasterKeyException::class, IOException::class, GeneralSecurityException::class)
        fun encryptedFile(context: Context): EncryptedFile {
            // Any exception from getting or creating the master key is rethrown as
            // MasterKeyException.
            val masterKeyAlias = try {
                MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC)
            } catch (
                e: Exception
            ) {
                throw MasterKeyException(e)
            }
            return EncryptedFile.Builder(
                file(context),
                context,
                masterKeyAlias,
                EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB
            ).build()
        }

        companion object {
            private const val SCOPED_FILE = "configurations/%s.json"
            private val locks = ConcurrentHashMap<String, ReentrantReadWriteLock>()
        }
    }
}
