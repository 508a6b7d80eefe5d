/*
 * Shows a full-screen back-camera preview with a round capture button, and hands each captured
 * frame to the caller as a Bitmap. The camera content is wrapped in PermissionBlocking, which
 * composes it only while the camera permission is granted and shows a plain background otherwise.
 * A tap on the button starts a CameraX capture on a single-thread executor. The isTakingPhoto flag
 * blocks a second capture until the callback succeeds or fails, and InteractionBox shows a spinner
 * in place of the button meanwhile. The controller is bound to the lifecycle on entering
 * composition, and on disposal it is unbound and the executor is shut down.
 */
package com.ralvovex.valigate.app.ui.scanresult

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import java.util.concurrent.Executors
import timber.log.Timber

@Composable
fun TakePhotoScreen(
    onPhotoTaken: (Bitmap) -> Unit,
) = PermissionBlocking {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // The flag is read during composition but reset from the capture callbacks, which run on the
    // executor thread.
    val isTakingPhoto = remember { mutableStateOf(false) }
    // Remembered so recomposition keeps one controller; the DisposableEffect below is keyed on it,
    // so binding happens once per controller instance.
    val cameraController = remember { LifecycleCameraController(context) }
    // Capture callbacks run here, so the Bitmap conversion in onCaptureSuccess stays off the main
    // thread.
    val executor = remember { Executors.newSingleThreadExecutor() }

    // Bind camera to lifecycle
    DisposableEffect(cameraController) {
        // The selector is set before binding so that the camera bound to the lifecycle is the back
        // one.
        cameraController.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        cameraController.bindToLifecycle(lifecycleOwner)

        Timber.tag("CameraPreview").e("open camera")
        onDispose {
            cameraController.unbind()
            // Once shut down, the executor accepts no new tasks, so this screen can start no
            // capture after disposal.
            executor.shutdown()
            Timber.tag("CameraPreview").e("close camera")
        }
    }

    Box(
        contentAlignment = Alignment.Center
    ) {
        // The factory creates the view once; update runs after that and on later recompositions,
        // attaching the shared controller so the preview shows its stream.
        AndroidView(
            factory = ::PreviewView,
            modifier = Modifier.fillMaxSize(),
            update = { previewView ->
                previewView.controller = cameraController
            },
            onReset = {}
        )

        InteractionBox(
            isTakingPhoto = isTakingPhoto.value,
            onClick = remember(cameraController, executor, onPhotoTaken) {
                {
                    // The flag is set before takePicture is called, so further taps while a
                    // capture is pending do nothing.
                    if (!isTakingPhoto.value) {
                        isTakingPhoto.value = true
                        // Take a picture and handle the result
                        cameraController.takePicture(
                            executor,
                            object : ImageCapture.OnImageCapturedCallback() {
                                override fun onCaptureSuccess(image: ImageProxy) {
                                    // The frame is converted before close(), because the proxy's
                                    // image buffers must not be used after it is closed.
                                    val bitmap = image.toBitmap()
                                    image.close()
                                    // The flag is reset before the caller gets the bitmap, so the
                                    // button is usable again whatever onPhotoTaken does.
                                    isTakingPhoto.value = false
                                    onPhotoTaken(bitmap)
                                }

                                override fun onError(exception: ImageCaptureException) {
                                    // A failed capture is only logged: onPhotoTaken is not called,
                                    // and the button comes back for another try.
                                    Timber.e(exception, "error taking photo")
                                    isTakingPhoto.value = false
                                }
                            }
                        )
                    }
                }
            },
            modifier = Modifier.align(Alignment.BottomCenter)
        )
    }
}

/**
 * Ensures that the given content composables are composed only when a Camera permission is granted.
 */
@Composable
private fun PermissionBlocking(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Checked at once so that an already granted permission shows the camera on the first frame,
    // without waiting for a resume.
    val permissionGranted = remember { mutableStateOf(isCameraPermissionGranted(context)) }
    val isPermissionRequested = remember { mutableStateOf(false) }

    DisposableEffect(lifecycleOwner) {
        val observer = object : DefaultLifecycleObserver {
            // The system permission dialog pauses the activity, so this re-check on resume picks
            // up a grant made there or in system settings.
            override fun onResume(owner: LifecycleOwner) {
                permissionGranted.value = isCameraPermissionGranted(context)
                // Ask for the permission once while it is missing; the resume after a refusal
                // does not ask again
                if (!permissionGranted.value && !isPermissionRequested.value) {
                    // Marked before the request; if the context is not an Activity, no request is
                    // made and the screen stays blank.
                    isPermissionRequested.value = true
                    (context as? Activity)?.requestPermissions(
                        arrayOf(Manifest.permission.CAMERA),
                        1
                    )
                }
            }
        }

        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }

    // The camera content, with its controller binding, only enters composition once permission is
    // held, and it leaves composition if the permission is revoked before a resume.
    if (permissionGranted.value) {
        content()
    } else {
        Box(
            Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
        )
    }
}

@Composable
internal fun InteractionBox(
    isTakingPhoto: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier
            .height(128.dp)
            .fillMaxWidth(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The busy variant has no onClick, so a tap during a capture does nothing.
        if (isTakingPhoto) {
            Surface(
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary
            ) {
                CircularProgressIndicator()
            }
        } else {
            Surface(
                onClick = onClick,
                modifier = Modifier.size(64.dp),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.primary
            ) {}
        }
    }
}

/**
 * True only when the platform reports PERMISSION_GRANTED for CAMERA; any other result counts as
 * not granted.
 */
internal fun isCameraPermissionGranted(context: Context): Boolean {
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.CAMERA
    ) == PackageManager.PERMISSION_GRANTED
}

@Preview
@Composable
private fun LoadingPreview() = BasePreview(isTakingPhoto = true)

@Preview
@Composable
private fun IdlePreview() = BasePreview(isTakingPhoto = false)

/**
 * Both previews draw only the button area with a no-op click, so they need neither a camera nor
 * the permission.
 */
@Composable
private fun BasePreview(isTakingPhoto: Boolean) = ValigateTheme {
    Scaffold { innerPadding ->
        Box(
            modifier = Modifier.padding(innerPadding).fillMaxSize(),
            contentAlignment = Alignment.TopStart
        ) {
            InteractionBox(
                isTakingPhoto = isTakingPhoto,
                onClick = remember { {} },
            )


        }
    }
}
