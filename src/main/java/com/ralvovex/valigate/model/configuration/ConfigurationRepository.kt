/*
 * Keeps the active configuration in a state flow and, at startup, picks between a stored file and
 * a fresh download according to the saved connectivity mode. prepareConfiguration reads the file
 * through ConfigurationDao and checks it against the current app id, app version and SDK version.
 * It then calls loadConfig, which builds a request, calls the API client on the IO dispatcher and
 * writes any successful response to the file before returning it. resetConfigurationValue then
 * publishes the file, or the response as a fallback, into the flow. applyConfiguration changes the
 * product index, updating the flow and the file together.
 */
package com.ralvovex.valigate.model.configuration

import android.content.Context

import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.model.api.ApiErrors
import com.ralvovex.valigate.model.api.ConfigurationApiClient
import com.ralvovex.valigate.model.api.ConfigurationApiClient.ConfigurationResponse
import com.ralvovex.valigate.model.api.ConfigurationApiClient.Request
import com.ralvovex.valigate.model.camera.CameraRepository
import com.ralvovex.valigate.model.location.LocationGetter
import com.ralvovex.valigate.model.network.Networks

import java.util.UUID

import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext

import timber.log.Timber

internal object ConfigurationRepository {
  /**
   * Outcomes the caller of prepareConfiguration must handle; Success is returned only after
   * resetConfigurationValue has published a configuration.
   */
  sealed interface PreparationResult {
    data object Success : PreparationResult
    data object NoConfigurationSaved : PreparationResult
    data object NoInternet : PreparationResult
    data object UnsupportedDevice : PreparationResult
    data object AppUpdateRequired : PreparationResult
    data class Error(val error: ApiError) : PreparationResult
  }

  private val defaultConfigTimeout = 20.seconds

  /**
   * Seeded with defaults so collectors have a value before prepareConfiguration has run.
   */
  private val _configuration = MutableStateFlow(ConfigurationDefaults.defaultConfiguration())
  val configuration: StateFlow<ConfigurationWrapper> = _configuration.asStateFlow()

  /**
   * Returns false and writes nothing when the copy throws or equals the current value. Because the
   * override is cleared, a current value with productIndex 0 and override 2, given index 0, still
   * differs and is saved.
   */
  internal fun applyConfiguration(
    context: Context,
    configuration: ConfigurationWrapper,
    productIndex: Int
  ): Boolean {
    var newConfig: ConfigurationWrapper
    try {
      // we save only the product index, not the initial option
      newConfig = configuration.copy(
        productIndex = productIndex,
        overrideProductIndex = null
      )
    } catch (ex: Exception) {
      Timber.e(ex, "cannot create wrapper from configuration")
      return false
    }

    // Structural equality on the data class, so an identical copy counts as no change.
    if (this.configuration.value == newConfig) {
      Timber.e("got a new configuration, but it is the same as the current")
      return false
    }

    // The flow is updated before the file write, so collectors see the change even if writing
    // fails afterwards.
    _configuration.value = newConfig
    ConfigurationDao(
      context = context,
      isEncryptionPossible = Valigate.settings.isExternalFileAccessEnabled
    ).writeToFile(newConfig)
    return true
  }

  fun isDefaultConfig() = configuration.value.id == "default"

  suspend fun prepareConfiguration(
    context: Context,
    appId: String
  ): PreparationResult {
    val configurationDao = ConfigurationDao(
      context = context,
      isEncryptionPossible = Valigate.settings.isExternalFileAccessEnabled
    )
    var connectivityMode: ConfigurationWrapper.ConnectivityMode
    // A missing or unreadable file gives null, which makes the saved config invalid and the mode
    // ONLINE.
    val savedConfig = configurationDao.readFromFile(appId)
    // Valid means the same appId, app version and sdk version; offline mode and the hybrid
    // fallback depend on this.
    val isSavedConfigValid = savedConfig?.let {
      isAvailableForOffline(it, appId)
    } == true
    // The mode is taken from the saved file even when that file failed validation, for example
    // after an app update.
    connectivityMode = savedConfig?.connectivityMode ?: run {
      Timber.i("no configuration found, using default connectivity mode ONLINE")
      ConfigurationWrapper.ConnectivityMode.ONLINE
    }

    Timber.i("preparing configuration for connectivity mode $connectivityMode")

    // stored configuration first, then the one from the response
    fun fallbackToInstantAppDefaultIfEmpty(response: ConfigurationResponse) {
      resetConfigurationValue(configurationDao, appId) {
        createConfiguration(response, appId)
      }
    }

    fun isConnectionError(result: PreparationResult): Boolean {
      return result is PreparationResult.Error && result.error.reason == ApiError.Reason.CONNECTION
    }

    when (connectivityMode) {
      ConfigurationWrapper.ConnectivityMode.ONLINE -> {
        // ONLINE never falls back to the stored file; with no network it stops here.
        if (!Networks.isActiveNetworkAvailable(context)) return PreparationResult.NoInternet
        val response = loadConfig(context, appId, defaultConfigTimeout)
        val earlyReturnResult = checkNonSuccessStates(response)
        if (earlyReturnResult != null) return earlyReturnResult
        // On ConfigurationHasNotChanged, nothing new was written, so the existing file is used; if
        // there is no file and no Success response, this throws IllegalStateException.
        fallbackToInstantAppDefaultIfEmpty(response)
      }

      ConfigurationWrapper.ConnectivityMode.HYBRID -> {
        // With a valid saved config but no network, the download is still attempted, so a
        // connection error can lead to the stored copy below.
        if (!isSavedConfigValid && !Networks.isActiveNetworkAvailable(context)) {
          return PreparationResult.NoConfigurationSaved
        }
        // A missing saved config falls back to a 5 second timeout, shorter than the 20 second
        // default used by ONLINE.
        val timeout = savedConfig?.hybridConfigTimeout ?: 5.seconds
        val response = loadConfig(context, appId, timeout)
        val earlyReturnResult = checkNonSuccessStates(response)
        // Connection error with a valid saved config continues; with no valid config it is
        // returned. Update required, unsupported device and every other error are always returned.
        if (
          earlyReturnResult != null &&
          (!isConnectionError(earlyReturnResult) || !isSavedConfigValid)
        ) {
          return earlyReturnResult
        }
        if (earlyReturnResult != null && isConnectionError(earlyReturnResult)) {
          Timber.i("hybrid: there was a connection error, using stored configuration")
        }
        // After a Success, loadConfig has already written the new file, so the file read here
        // returns the fresh configuration.
        fallbackToInstantAppDefaultIfEmpty(response)
      }

      ConfigurationWrapper.ConnectivityMode.OFFLINE -> {
        // OFFLINE never touches the network and publishes the already validated saved config
        // directly.
        if (!isSavedConfigValid) return PreparationResult.NoConfigurationSaved
        resetConfigurationValue(configurationDao, appId, savedConfig)
      }
    }

    return PreparationResult.Success
  }

  /**
   * Stamps the current app and SDK versions so isAvailableForOffline can later reject the file
   * after either changes; a null product index becomes 0.
   */
  internal fun createConfiguration(
    configurationId: String,
    rawConfiguration: String,
    appId: String,
    productIndex: Int? = null,
  ): ConfigurationWrapper {
    return ConfigurationWrapper(
      id = configurationId,
      appId = appId,
      appVersion = Valigate.settings.appVersion,
      sdkVersion = Valigate.version(),
      unprocessedConfiguration = rawConfiguration,
      productIndex = productIndex ?: 0,
    )
  }

  private fun createConfiguration(
    response: ConfigurationResponse,
    appId: String,
  ): ConfigurationWrapper? {
    // Any non-Success response yields null, which makes resetConfigurationValue throw when no file
    // exists.
    val success = response as? ConfigurationResponse.Success ?: return null
    return createConfiguration(
      configurationId = success.configurationId,
      rawConfiguration = success.rawConfiguration,
      appId = appId,
    )
  }

  // context and appId are needed to access the last known configuration change from file
  internal suspend fun createRequest(
    context: Context,
    appId: String
  ): Request {
    val configurationDao = ConfigurationDao(
      context = context,
      isEncryptionPossible = Valigate.settings.isExternalFileAccessEnabled
    )

    // Sent so the server can compare against the last update it knows of.
    val lastSavedConfig = configurationDao.readLastUpdatedFromFile(appId)
    val cameraData = CameraRepository.getParameters()
    val locationData = LocationGetter.getLocation(context)

    // A new random id per request; loadConfig stores this id rather than any id in the response.
    return Request(
      configurationId = UUID.randomUUID().toString(),
      appId = appId,
      location = locationData,
      deviceCameras = cameraData,
      lastUpdate = lastSavedConfig,
    )
  }

  /**
   * Null means continue; ConfigurationHasNotChanged is treated like Success because the stored
   * file remains usable.
   */
  private fun checkNonSuccessStates(response: ConfigurationResponse) = when (response) {
    ConfigurationResponse.AppUpdateRequired -> PreparationResult.AppUpdateRequired
    ConfigurationResponse.UnsupportedDevice -> PreparationResult.UnsupportedDevice
    ConfigurationResponse.ConfigurationHasNotChanged -> null
    is ConfigurationResponse.Error -> PreparationResult.Error(response.error)
    is ConfigurationResponse.Success -> null
  }

  /** Replaces old state with what ever the new state should be
   * @throws IllegalStateException if no configuration is available */
  private fun resetConfigurationValue(
    dao: ConfigurationDao,
    appId: String,
    newState: ConfigurationWrapper? = null,
    newStateProvider: () -> ConfigurationWrapper? = { null },
  ) {
    // Precedence is the explicit state, then the file, then the provider; only when all three are
    // empty does it throw.
    val readConfiguration = newState ?: run {
      val file = dao.readFromFile(appId)
      file ?: run {
        Timber.i("could not read configuration from file, using instant app fallback")
        newStateProvider()
          ?: error("no configuration found for app id $appId, make sure to check whether there is a configuration beforehand")
      }
    }
    // The override is reapplied each time, because applyConfiguration strips it before saving.
    _configuration.value = maybeOverrideProductIndex(readConfiguration)
  }

  private fun maybeOverrideProductIndex(configuration: ConfigurationWrapper): ConfigurationWrapper {
    // Overrides only when an initial product number is set and the settings say SDK; otherwise the
    // configuration passes through unchanged.
    return Valigate.initialProductNumber?.let { index ->
      when (Valigate.settings.isSdk) {
        true -> configuration.copy(overrideProductIndex = index)
        false -> configuration
      }
    } ?: configuration
  }

  // if the configuration is not for the current app, app version or sdk version, it is not valid and must be reloaded
  private fun isAvailableForOffline(existingConfig: ConfigurationWrapper?, appId: String): Boolean {
    // Checks run in order and the first mismatch logs and gives false; a null config also gives
    // false.
    val condition = existingConfig?.let { savedConfig ->
      val isSameAppId = savedConfig.appId == appId
      if (!isSameAppId) {
        Timber.e("configuration is for a different app id")
        return@let false
      }
      val isSameAppVersion = savedConfig.appVersion == Valigate.settings.appVersion
      if (!isSameAppVersion) {
        Timber.d("app version has changed, need to reload configuration")
        return@let false
      }
      val isSameSdkVersion = savedConfig.sdkVersion == Valigate.version()
      if (!isSameSdkVersion) {
        Timber.d("sdk version has changed, need to reload configuration")
        return@let false
      }
      true
    }

    return condition == true
  }

  /**
   * Runs on the IO dispatcher; every non-cancellation failure is returned as an Error response
   * instead of being thrown.
   */
  suspend fun loadConfig(
    context: Context,
    appId: String,
    timeout: Duration = defaultConfigTimeout,
  ): ConfigurationResponse = withContext(Dispatchers.IO) {
    try {
      val request = createRequest(context, appId)
      val result = ConfigurationApiClient.load(context, request, timeout)
      // Responses other than Success are returned unchanged and leave the file as it was.
      when (result) {
        ConfigurationResponse.AppUpdateRequired -> Unit
        ConfigurationResponse.ConfigurationHasNotChanged -> Unit
        is ConfigurationResponse.Error -> Unit
        ConfigurationResponse.UnsupportedDevice -> Unit
        is ConfigurationResponse.Success -> {
          // persist configuration
          val configurationDao = ConfigurationDao(
            context = context,
            isEncryptionPossible = Valigate.settings.isExternalFileAccessEnabled
          )
          // Keeps the product index chosen earlier across reloads; without a saved file it becomes
          // 0.
          val productIndex = configurationDao.readFromFile(appId)?.productIndex
          val newConfiguration = createConfiguration(
            configurationId = request.configurationId,
            rawConfiguration = result.rawConfiguration,
            appId = appId,
            productIndex = productIndex
          )
          configurationDao.writeToFile(newConfiguration)
        }
      }
      return@withContext result
    } catch (ex: Exception) {
      // A cancelled caller stays cancelled. Any other exception, including one from building the
      // request, goes to the exception handler and is returned as an Error response instead of
      // being thrown.
      ensureActive()
      Timber.e(ex, "error loading configuration")
      Valigate.settings.exceptionHandler.invoke(ex)
      ConfigurationResponse.Error(ApiErrors.fromException(ex))
    }
  }
}
