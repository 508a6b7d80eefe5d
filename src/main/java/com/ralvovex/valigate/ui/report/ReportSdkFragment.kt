/*
 * Shows a progress dialog while the view model sends a report for an optional scan reference and
 * an input file path, both read from the fragment arguments. Once the model exposes a non-null
 * result, the fragment removes itself and passes the result's status and message to DelegateCaller
 * with the report exit code. Cancelling or dismissing the dialog only removes the fragment.
 * Arguments must be set through newInstance, because the input path is read with a non-null
 * assertion.
 */
package com.ralvovex.valigate.ui.report

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.window.Dialog
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.Argument
import com.ralvovex.valigate.DelegateCaller
import com.ralvovex.valigate.ValigateExitCode
import com.ralvovex.valigate.ui.theme.CoreTheme
import java.io.File

class ReportSdkFragment : Fragment() {
    /**
     * This is null when newInstance was given a null reference, and the model then receives null.
     */
    private val scanReference: String? by lazy(LazyThreadSafetyMode.NONE) {
        requireArguments().getString(ARG_SCAN_REFERENCE)
    }

    private val inputFileName: String by lazy(LazyThreadSafetyMode.NONE) {
        // This throws if the arguments lack the path; newInstance always stores it.
        requireArguments().getString(ARG_INPUT_FILE)!!
    }

    private val model: ReportSdkViewModel by viewModels()

    /**
     * Removes this fragment through the manager that holds it. The cancel button, dialog dismissal
     * and result handling all use it.
     */
    private fun close() {
        parentFragmentManager.commit {
            this.remove(this@ReportSdkFragment)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            setContent {
                // Keyed on the model, so report is called each time this content enters
                // composition; the model sends the report only on the first call.
                LaunchedEffect(model) {
                    model.report(
                        scanReference,
                        inputFileName,
                    )
                }
                val reportResult = model.reportResult
                // Keyed on the result, so the effect restarts each time the model publishes a new
                // value. The null check skips the state before any result exists.
                LaunchedEffect(reportResult) {
                    if (reportResult != null) {
                        // Removal is requested before the delegate is notified of the result.
                        close()
                        DelegateCaller.callDelegate(
                            DelegateCaller.ExitCodeWithArguments(
                                ValigateExitCode.RESULT_REPORT,
                                listOf(
                                    Argument.REPORT_STATUS to reportResult.status,
                                    Argument.REPORT_MESSAGE to reportResult.message,
                                ),
                            ),
                        )
                    }
                }

                CoreTheme {
                    Dialog(onDismissRequest = ::close) {
                        ReportProgressPopupContent(
                            onClickCancel = ::close,
                        )
                    }
                }
            }
        }
    }

    companion object {
        private const val ARG_SCAN_REFERENCE = "args.scan_reference"
        private const val ARG_INPUT_FILE = "args.input_file"

        fun newInstance(
            scanReference: String?,
            inputFile: File,
        ): ReportSdkFragment {
            return ReportSdkFragment().apply {
                this.arguments = Bundle().apply {
                    // The key is left out for a null reference, so getString reads it back as
                    // null.
                    scanReference?.let { putString(ARG_SCAN_REFERENCE, it) }
                    // Only the absolute path is stored, so the file is handed over by path.
                    putString(ARG_INPUT_FILE, inputFile.absolutePath)
                }
            }
        }
    }
}
