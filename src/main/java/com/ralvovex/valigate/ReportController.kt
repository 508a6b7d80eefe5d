/*
 * Sends a payload read from a file to the configured report API and returns a Result describing
 * the outcome. report first makes sure a configuration exists on disk, calling loadConfig to fetch
 * it through ConfigurationRepository when ConfigurationDao has none. It then uses the report key
 * Valigate holds for the scan reference, or asks Authenticator for a new one using the current
 * location, and passes key and payload to ReportApiClient.
 */
package com.ralvovex.valigate

import android.content.Context
import com.ralvovex.valigate.model.Authenticator
import com.ralvovex.valigate.model.api.ReportApiClient
import com.ralvovex.valigate.model.configuration.ConfigurationDao
import com.ralvovex.valigate.model.configuration.ConfigurationRepository
import com.ralvovex.valigate.model.location.LocationGetter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import timber.log.Timber

object ReportController {
    sealed interface Result {
        data object Success : Result
        data class Failure(val error:  String) : Result
    }

    /**
     * Maps each preparation result to null on success or to a Failure carrying a readable reason.
     */
    private suspend fun loadConfig(context: Context): Result.Failure? {
        return when (
            val result = ConfigurationRepository.prepareConfiguration(
                context, Valigate.settings.valigateAppId
            )
        ) {
            ConfigurationRepository.PreparationResult.Success ->
                null // no error
            ConfigurationRepository.PreparationResult.AppUpdateRequired ->
                Result.Failure("app update required")
            ConfigurationRepository.PreparationResult.UnsupportedDevice ->
                Result.Failure("unsupported device")
            ConfigurationRepository.PreparationResult.NoConfigurationSaved ->
                Result.Failure("no configuration saved")
            ConfigurationRepository.PreparationResult.NoInternet ->
                Result.Failure("no connection to the internet")
            is ConfigurationRepository.PreparationResult.Error ->
                Result.Failure("error getting the configuration, reason: ${result.error.reason}, " +
                        "message: ${result.error.message}")
        }
    }

    suspend fun report(
        context: Context,
        scanReference: String?,
        inputFileName: String
    ): Result = withContext(Dispatchers.IO) {
        val valigateAppId = Valigate.settings.valigateAppId
        val inputFile = File(inputFileName)
        if (!inputFile.exists()) {
            return@withContext Result.Failure("input file $inputFileName not found")
        }
        val payload = inputFile.readText()
        val configurationDao = ConfigurationDao(context, Valigate.settings.isExternalFileAccessEnabled)

        // A missing configuration triggers one load attempt; any failure reason from loadConfig is
        // replaced by a generic message.
        if(configurationDao.readFromFile(valigateAppId) == null) {
            // if null we try to load the configuration
            if (loadConfig(context) != null) {
                return@withContext Result.Failure("error loading configuration")
            }
        }
        // Read again after loading; the non-null assertion relies on a successful load having
        // saved a configuration for this app id.
        val configuration = configurationDao.readFromFile(valigateAppId)!!
        try {
            // first try the provided key (if any)
            // if that is null (or unavailable), try to regenerate it
            val reportKey = Valigate.reportKey(scanReference) ?: Authenticator(context, configuration).run {
                getNewReportKey(LocationGetter.getLocation(context))
            }

            ReportApiClient(configuration.reportApi).report(reportKey, payload)

            Result.Success
        } catch (e: Exception) {
            Timber.e(e, "error reporting")
            Result.Failure("error reporting: ${e.message}")
        }
    }
}
