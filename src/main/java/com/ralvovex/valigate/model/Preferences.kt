/*
 * Keeps per-installation settings in a Jetpack DataStore file named "settings", reached through a
 * private Context extension. Each read takes the current snapshot of the data flow with first(),
 * and each write goes through edit. Only two keys are kept: an installation id and a flag
 * recording that the first help was shown.
 */
package com.ralvovex.valigate.model

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class Preferences(private val context: Context) {
    /**
     * Returns the stored id if present; otherwise generates a random UUID, saves it and returns
     * it, so later calls return the same value.
     */
    suspend fun requireInstallationId(): String {
        val installationId = context.dataStore.data.map { preferences ->
            preferences[installationIdKey]
        }.first()

        if (installationId != null) {
            return installationId
        }

        val newInstallationId = UUID.randomUUID().toString()
        context.dataStore.edit { preferences ->
            preferences[installationIdKey] = newInstallationId
        }
        return newInstallationId
    }

    suspend fun setInitialHelpShown() {
        context.dataStore.edit { preferences ->
            preferences[wasInitialHelpShownKey] = true
        }
    }

    /**
     * A missing key reads as false, so help counts as not shown until setInitialHelpShown has run.
     */
    suspend fun wasInitialHelpShown(): Boolean {
        return context.dataStore.data.map { preferences ->
            preferences[wasInitialHelpShownKey] ?: false
        }.first()
    }

    companion object {
        /**
         * The property delegate gives one DataStore per process for this file name, so every
         * Preferences instance shares the same store.
         */
        private val Context.dataStore: DataStore<androidx.datastore.preferences.core.Preferences> by preferencesDataStore(name = "settings")
        private val installationIdKey = stringPreferencesKey("installationId")
        private val wasInitialHelpShownKey = booleanPreferencesKey("wasInitialHelpShown")
    }
}
