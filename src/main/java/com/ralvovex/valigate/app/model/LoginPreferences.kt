/*
 * Persists a logged-in flag and one saved user name and password in a Preferences DataStore file
 * named login_settings. Reads take a single current snapshot through first(), and writes go
 * through edit transactions on a store shared by all instances.
 */
package com.ralvovex.valigate.app.model

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class LoginPreferences(private val context: Context) {
    companion object {
        /**
         * Declared in the companion so every LoginPreferences instance reaches the same DataStore
         * for this file.
         */
        private val Context.dataStore by preferencesDataStore(name = "login_settings")
        private val isLoggedInKey = booleanPreferencesKey("is_logged_in")
        private val loginUserName = stringPreferencesKey("login_user_name")
        private val loginPassword = stringPreferencesKey("login_password")
    }

    /**
     * Returns false when the flag has never been written.
     */
    suspend fun isLoggedIn(): Boolean = context.dataStore.data
        .map { it[isLoggedInKey] ?: false }
        .first()

    suspend fun setLoggedIn() {
        context.dataStore.edit { settings ->
            settings[isLoggedInKey] = true
        }
    }

    suspend fun saveLogin(userName: String, password: String) {
        // Both values change in one edit, so a reader sees both new values or neither.
        context.dataStore.edit { settings ->
            settings[loginUserName] = userName
            settings[loginPassword] = password
        }
    }

    suspend fun getLogin(): Login? = context.dataStore.data.map {
        // Yields null unless both keys are present.
        if (it[loginUserName] != null && it[loginPassword] != null) {
            Login(
                userName = it[loginUserName]!!,
                password = it[loginPassword]!!
            )
        }
        else null
    }.first()
}
