package com.ralvovex.valigate.ui.init

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import com.ralvovex.valigate.Valigate
import com.ralvovex.valigate.model.RequirementsController.Requirement
import com.ralvovex.valigate.ui.ValigateFragment.Companion.getValigateFragment
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.topBarCenter
import com.ralvovex.valigate.ui.init.RequirementsMissingViewModel.Companion.actionRes
import com.ralvovex.valigate.ui.init.RequirementsMissingViewModel.Companion.explanationRes
import com.ralvovex.valigate.ui.init.RequirementsMissingViewModel.Companion.imageRes
import com.ralvovex.valigate.ui.init.RequirementsMissingViewModel.Companion.titleRes
import com.ralvovex.valigate.ui.theme.CoreTheme

internal class RequirementsMissingFragment : Fragment() {
    private val model: RequirementsMissingViewModel by viewModels()


    /**
     * Previews are only invoked by the IDE tooling, hence the unused suppression.
     */
    @Suppress("unused")
    @Preview(
        showBackground = true,
        showSystemUi = true,
        backgroundColor = 0xFFFFFFFF,
        name = "REAR CAMERA MISSING"
    )
    @Composable
    private fun RequirementsMissingCameraMissingPreview() {
        BasePreview(
            missingRequirements = listOf(Requirement.CAMERA)
        )
    }


    @Suppress("unused")
    @Preview(
        showBackground = true,
        showSystemUi = true,
        backgroundColor = 0xFFFFFFFF,
        name = "CAMERA, LOCATION, LOCATION SETTINGS MISSING"
    )
    @Composable
    private fun RequirementsMissingPreview() {
        val missingRequirements: List<Requirement> = listOf(
            Requirement.CAMERA,
            Requirement.LOCATION,
            Requirement.LOCATION_SETTINGS
        )
        BasePreview(
            missingRequirements = missingRequirements
        )
    }


    /**
     * Previews use a no-op click handler, so no view model or activity is needed.
     */
    @Composable
    private fun BasePreview(
        missingRequirements: List<Requirement>
    ) {
        CoreTheme {
            RequirementsMissingScreen(
                missingRequirements = missingRequirements,
                onClickRequest = {}
            )
        }
    }


    /**
     * Runs on every resume, so returning from a permission dialog or system settings re-checks the
     * requirements. When all are met, control passes to the enclosing ValigateFragment. If none is
     * found, this screen simply stays.
     */
    override fun onResume() {
        super.onResume()

        model.checkRequirements()

        if (model.areRequirementsMet()) {
            getValigateFragment()?.handleRequirementsMet()
        }
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = ComposeView(
        requireContext()
    ).apply {
        setContent {
            CoreTheme {
                // When isSdk is set, only a blank background is drawn: no requirement pages or
                // request buttons appear, so nothing can be requested from this screen.
                if (Valigate.settings.isSdk) {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                    )
                } else {
                    // Collected as state, so a requirement that becomes met drops out of the pager
                    // without recreating the view.
                    val missingRequirements by model.missingRequirements.collectAsState()
                    RequirementsMissingScreen(
                        missingRequirements = missingRequirements,
                        onClickRequest = { model.request(requireActivity(), it) }
                    )
                }
            }
        }
    }


    @Composable
    private fun RequirementsMissingScreen(
        missingRequirements: List<Requirement>,
        onClickRequest: (Requirement) -> Unit
    ) {
        // The page count is read through a lambda, so the pager follows later changes in the list
        // size. An empty list gives zero pages and an empty screen.
        val pagerState = rememberPagerState(pageCount = { missingRequirements.size })

        Scaffold(
            topBar = {
                // Top bar of the requirements screen.
                TopBar(center = topBarCenter())
            },
            containerColor = MaterialTheme.colorScheme.secondaryContainer
        ) { innerPadding ->
            Box(
                modifier = Modifier
                    .padding(innerPadding)
                    .fillMaxSize()
            ) {
                // The horizontal content padding lets the edges of neighbouring pages show beside
                // the current card.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp)
                ) { page ->
                    val requirement = missingRequirements[page]
                    RequirementContent(requirement) {
                        onClickRequest(requirement)
                    }
                }
            }
        }
    }


    @Composable
    private fun RequirementContent(
        requirement: Requirement,
        onClickRequest: () -> Unit
    ) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Card(
                modifier = Modifier
                    .padding(horizontal = 4.dp, vertical = 32.dp)
                    .fillMaxHeight(),
                colors = CardDefaults.elevatedCardColors(),
                elevation = CardDefaults.elevatedCardElevation(6.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = stringResource(id = requirement.titleRes).uppercase(),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.titleLarge,
                        textAlign = TextAlign.Center,
                        color = MaterialTheme.colorScheme.primary
                    )

                    Spacer(modifier = Modifier.height(16.dp))

                    Surface(
                        shape = MaterialTheme.shapes.small,
                        shadowElevation = 4.dp,
                        modifier = Modifier.align(Alignment.CenterHorizontally)
                    ) {
                        Image(
                            painter = painterResource(id = requirement.imageRes),
                            contentDescription = null,
                            contentScale = ContentScale.Fit
                        )
                    }

                    // This weighted spacer and the one below share the leftover card height
                    // equally. This keeps the explanation mid-card and the button at the bottom.
                    Spacer(modifier = Modifier
                        .height(16.dp)
                        .weight(1f))

                    Text(
                        text = stringResource(id = requirement.explanationRes),
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Start
                    )

                    Spacer(modifier = Modifier
                        .height(24.dp)
                        .weight(1f))

                    Button(
                        onClick = onClickRequest,
                        modifier = Modifier.align(Alignment.End)
                    ) {
                        Text(stringResource(id = requirement.actionRes))
                    }
                }
            }
        }
    }
}
