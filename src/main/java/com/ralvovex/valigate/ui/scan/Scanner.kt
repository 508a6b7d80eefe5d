/*
 * Composable that shows the camera feed with the scanner overlay drawn above it, inside a
 * full-screen box tinted with the overlay state's background color.
 */
package com.ralvovex.valigate.ui.scan

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

@Composable
fun Scanner(
    scannerController: ScannerController,
) {


    // Keyed on the controller: prepareScanner runs on entering composition or on a key change, and
    // scrapScanner runs for the old controller when it leaves or is replaced.
    DisposableEffect(scannerController) {
        scannerController.prepareScanner()
        onDispose {
            scannerController.scrapScanner()
        }
    }

    val overlayState = scannerController.overlayState
    val backgroundColor = overlayState.backgroundColor

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(backgroundColor),
        contentAlignment = Alignment.TopStart
    ) {
        CameraFeed(scannerController.cameraFeedController)
        ScannerOverlay(overlayState)
    }
}
