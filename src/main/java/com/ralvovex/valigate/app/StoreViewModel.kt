/*
 * Exposes the stored login state to StoreActivity. As a view model, it and its LoginPreferences
 * outlive configuration changes of the activity.
 */
package com.ralvovex.valigate.app

import android.app.Application

import androidx.lifecycle.AndroidViewModel

import com.ralvovex.valigate.app.model.LoginPreferences

class StoreViewModel(application: Application) : AndroidViewModel(application) {
    private val loginPreferences: LoginPreferences = LoginPreferences(context = application)

    suspend fun isLoggedIn(): Boolean = loginPreferences.isLoggedIn()
}
