package com.ralvovex.valigate.app

import android.Manifest
import android.content.Context
import androidx.fragment.app.Fragment
import com.ralvovex.valigate.qrFrame
import com.ralvovex.valigate.ui.ValigateFragment
import com.ralvovex.valigate.ui.scan.ScanFragment
import org.junit.Assert.assertTrue
import org.robolectric.android.controller.ActivityController
import stubs.CameraStandIn
import stubs.Phone

/** The fragment in the app's content slot. */
fun ActivityController<StoreActivity>.content(): Fragment? =
    (get().supportFragmentManager.fragments.single() as ValigateFragment).childFragmentManager.findFragmentByTag("fragment.content")

/** The user grants the camera and the location. */
fun grantAll(context: Context) =
    Phone.grant(context, Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/** Starts the app with the camera on [code] (no code for null), past the first-run tutorial. */
fun scan(code: String?): ActivityController<StoreActivity> {
    CameraStandIn.frame = { width, height -> qrFrame(code, width, height) }
    val activity = Phone.start(StoreActivity::class.java)
    assertTrue(Phone.waitFor { activity.content() is ScanFragment })
    // The tutorial comes first on the first start; otherwise the camera starts.
    assertTrue(Phone.waitFor { "Finish" in Phone.texts() || CameraStandIn.framesDelivered > 0 })
    if ("Finish" in Phone.texts()) Phone.tap("Finish")
    return activity
}
