/*
 * Hosts a Compose camera screen inside a fragment and delivers one captured photo as bytes through
 * onResult. PermissionBlocking shows a blank box until the camera permission is granted, and only
 * then composes the CameraX preview and the shutter button. A tap starts a capture on a single
 * background thread. The image is turned into a bitmap, then passed with JPEG and quality 80 to
 * compressToBytes, and the result goes to onResult. The caller must assign onResult before a
 * capture finishes, and it is called on the capture thread, not the main thread.
 */
package com.ralvovex.valigate.ui.report

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Bitmap.CompressFormat.JPEG
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PhotoCamera
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.ralvovex.valigate.model.image.compressToBytes
import com.ralvovex.valigate.ui.theme.CoreTheme
import java.util.concurrent.Executors
import timber.log.Timber

class TakePictureFragment : Fragment() {

    /**
     * Reading this lateinit property before it is assigned throws
     * UninitializedPropertyAccessException, and that happens inside the capture callback on the
     * worker thread.
     */
    lateinit var onResult: (ByteArray) -> Unit

    @Composable
    private fun TakePhotoScreen(onPhotoTaken: (Bitmap) -> Unit) {
        // The controller, executor and camera binding below exist only while permission is
        // granted, because this lambda is composed only in that case.
        PermissionBlocking {
            val owner = LocalLifecycleOwner.current
            val context = LocalContext.current
            var isTaking by remember { mutableStateOf(false) }
            // remember keeps the same controller across recompositions, so the DisposableEffect
            // keyed on it binds the camera only once per composition.
            val controller: LifecycleCameraController = remember { LifecycleCameraController(context) }
            // One worker thread runs the capture callbacks one at a time, away from the main
            // thread; onDispose shuts it down.
            val executor = remember { Executors.newSingleThreadExecutor() }

            DisposableEffect(controller) {
                // The selector is set before binding so that the back camera is the one bound to
                // the lifecycle.
                controller.cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
                controller.bindToLifecycle(owner)
                Timber.tag("CameraPreview").e("open camera")
                onDispose {
                    controller.unbind()
                    executor.shutdown()
                    Timber.tag("CameraPreview").e("close camera")
                }
            }

            Box(contentAlignment = Alignment.Center) {

                // The factory builds the PreviewView once, and update attaches the remembered
                // controller, so the preview shows the stream the controller has bound.
                AndroidView(
                    factory = { context ->
                        PreviewView(context)
                    },
                    modifier = Modifier.fillMaxSize(),
                    onReset = {},
                    update = { previewView ->
                        previewView.controller = controller
                    }
                )

                InteractionBox(
                    isTaking = isTaking,
                    onClick = {
                        if (!isTaking) {
                            isTaking = true
                            controller.takePicture(
                                executor,
                                object : ImageCapture.OnImageCapturedCallback() {
                                    override fun onCaptureSuccess(image: ImageProxy) {
                                        // The ImageProxy holds a camera buffer and is closed only
                                        // after toBitmap has produced the bitmap; closing it hands
                                        // the buffer back to CameraX.
                                        val bitmap = image.toBitmap()
                                        image.close()
                                        // This runs on the worker thread from executor, not the main
                                        // thread. isTaking stays true after a success, so the
                                        // progress indicator stays up and no second capture
                                        // starts.
                                        onPhotoTaken(bitmap)
                                    }

                                    override fun onError(exception: ImageCaptureException) {
                                        Timber.e(exception, "error taking photo")
                                        // allow another attempt after a failed capture
                                        isTaking = false
                                    }
                                },
                            )
                        }
                    },
                    modifier = Modifier.align(Alignment.BottomCenter)
                )
            }
        }
    }

    @Composable
    private fun InteractionBox(
        isTaking: Boolean,
        onClick: () -> Unit,
        modifier: Modifier = Modifier
    ) {
        // The 128dp full-width bar holds a 64dp circle, and the 16dp padding leaves a 32dp area
        // for the icon or the spinner; the caller's modifier pins the bar to the bottom centre.
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
            modifier = modifier
                .height(128.dp)
                .fillMaxWidth()
        ) {
            // While a capture is in progress, the circle is drawn without onClick, so taps on it
            // do nothing.
            if (isTaking) {
                Surface(
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(64.dp)
                ) {
                    // Without a progress value this spins indefinitely, in the icon's inset and
                    // colour.
                    CircularProgressIndicator(
                        modifier = Modifier.padding(16.dp),
                        color = MaterialTheme.colorScheme.onPrimary
                    )
                }
            } else {
                Surface(
                    onClick = onClick,
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.primary,
                    modifier = Modifier.size(64.dp)
                ) {
                    // A null contentDescription keeps accessibility services from announcing the
                    // icon.
                    Icon(
                        imageVector = Icons.Outlined.PhotoCamera,
                        contentDescription = null,
                        modifier = Modifier.padding(16.dp),
                        tint = MaterialTheme.colorScheme.onPrimary
                    )
                }
            }
        }
    }

    @Composable
    private fun PermissionBlocking(content: @Composable () -> Unit) {
        val context = LocalContext.current
        val owner = LocalLifecycleOwner.current

        // The first value comes from a direct check, so when permission is already granted the
        // camera appears on the first frame without waiting for onResume.
        var granted by remember { mutableStateOf(isCameraPermissionGranted(context)) }
        // Like granted, this flag survives recompositions but not a new composition, such as a
        // recreated fragment view, which can therefore ask again.
        var isRequested by remember { mutableStateOf(false) }

        // re-check the permission on every resume and ask for it once while it is missing
        DisposableEffect(owner) {
            val observer = object : DefaultLifecycleObserver {
                override fun onResume(owner: LifecycleOwner) {
                    granted = isCameraPermissionGranted(context)
                    // The permission dialog pauses the activity, and the next onResume re-reads
                    // the result; a refusal is not asked again. If the context is not an
                    // Activity, no request is made and the blank box stays.
                    if (!granted && !isRequested) {
                        isRequested = true
                        (context as? Activity)?.requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
                    }
                }
            }
            // When the observer is added to a lifecycle that is already resumed, onResume is
            // delivered right away, so the first check and any request happen at once.
            owner.lifecycle.addObserver(observer)
            onDispose { owner.lifecycle.removeObserver(observer) }
        }

        when {
            // Until permission is granted, a plain box filled with the theme background covers the
            // whole area.
            granted -> content()
            else -> Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(MaterialTheme.colorScheme.background)
            )
        }
    }

    /**
     * Any result other than PERMISSION_GRANTED, including denied, counts as not granted.
     */
    private fun isCameraPermissionGranted(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = ComposeView(requireContext()).apply {

        setContent {
            CoreTheme {
                TakePhotoScreen {
                    // This lambda runs on the capture executor's thread with the captured bitmap,
                    // and it passes the compressed bytes straight to onResult.
                    onResult(it.compressToBytes(JPEG, 80))
                }
            }
        }
    }
}
