package com.ralvovex.valigate.ui.init

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.lifecycle.ViewModel

internal class AppUpdateRequiredViewModel : ViewModel() {
    /**
     * Opens the app's listing in the store, where the user can update it.
     */
    fun goToStore(context: Context) {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=${context.packageName}"))
        )
    }
}
