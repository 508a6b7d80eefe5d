/*
 * Builds an info screen with two swipeable tabs, one for legal links and one for app, SDK and
 * bundled-library versions, plus a dialog that shows a library's licence texts. InfoScreen owns a
 * pager state and a nullable library state. The tab row and the pager share the pager state, so a
 * tab click animates the pager and a swipe moves the indicator. Each page index maps to the
 * TabContent entry at the same index, which picks the LazyColumn content. A library click stores
 * that library in the shared state, which shows LicenseDialog until dismissal clears it.
 */
package com.ralvovex.valigate.ui.info

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabPosition
import androidx.compose.material3.TabRow
import androidx.compose.material3.TabRowDefaults
import androidx.compose.material3.TabRowDefaults.tabIndicatorOffset
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.contentColorFor
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog

import com.mikepenz.aboutlibraries.entity.Library
import com.ralvovex.valigate.R
import com.ralvovex.valigate.model.Licences
import com.ralvovex.valigate.ui.common.Popup
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.TopBarCenter
import com.ralvovex.valigate.ui.common.TopBarNavigation
import com.ralvovex.valigate.ui.theme.CoreTheme
import kotlinx.coroutines.launch

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun InfoScreen(
    versionStatement: List<InfoViewModel.VersionContent>,
    onClickOpenImprint: () -> Unit,
    onClickOpenPrivacyPolicy: () -> Unit,
    onClickBack: () -> Unit,
) {
    // The page count comes from TabContent.entries, and tabLabels and infoPage both index that
    // same list, so tab index, page index and entry position always line up.
    val pagerState = rememberPagerState(pageCount = { InfoViewModel.TabContent.entries.size })
    // Null means no dialog is open. Because this uses remember rather than rememberSaveable, an
    // open dialog does not survive a configuration change.
    val licenseDialog = remember { mutableStateOf<Library?>(null) }
    // The dialog is composed whenever the state holds a library. Dismissing it writes null back,
    // which removes it on the next recomposition.
    licenseDialog.value?.let { library ->
        LicenseDialog(library, onDismiss = { licenseDialog.value = null })
    }
    Scaffold(
        topBar = {
            TopBar(
                TopBarCenter.Title(stringResource(R.string.info_top_bar_title)),
                TopBarNavigation.Back(onClickBack)
            )
        },
    ) { innerPadding ->
        Column(modifier = Modifier.padding(innerPadding)) {
            // The selected tab follows pagerState.currentPage. The indicator and the tabs are
            // lambdas built from the same state, so they recompose as the page changes.
            TabRow(
                selectedTabIndex = pagerState.currentPage,
                containerColor = Color.Transparent,
                indicator = tabIndicator(pagerState),
                tabs = tabLabels(pagerState),
            )
            Column {
                // Each page index, from 0 until the entry count, is handed to infoPage. The shared
                // licenseDialog state is passed down so the version page can open the dialog.
                HorizontalPager(
                    state = pagerState,
                    modifier = Modifier.fillMaxSize()
                ) { page ->
                    infoPage(
                        page = page,
                        onClickOpenImprint = onClickOpenImprint,
                        onClickOpenPrivacyPolicy = onClickOpenPrivacyPolicy,
                        versionStatement = versionStatement,
                        licenseDialog = licenseDialog
                    )
                }
            }
        }
    }
}

/**
 * Preview of the full screen inside the app theme.
 */
@Preview(showBackground = true)
@Composable
private fun InfoScreenPreview() {
    CoreTheme {
        InfoScreenPreviewContent()
    }
}

/**
 * Shows one library row with its name and optional version, then optional author and licence
 * lines. The whole Surface is clickable through onClick.
 */
@Composable
internal fun LibraryItem(
    name: String,
    version: String?,
    authors: List<String>,
    licenses: List<String>,
    onClick: () -> Unit
) {
    Surface(
        onClick = onClick,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.background,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp)
                .padding(vertical = 4.dp)
        ) {
            // One colour, the content colour for colorScheme.surface, is used for all text in the
            // row.
            val contentColor = contentColorFor(MaterialTheme.colorScheme.surface)
            Row(
                horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f makes the name take all remaining width, which pushes the version to
                // the row's end.
                Text(
                    modifier = Modifier.weight(1f),
                    text = name,
                    color = contentColor,
                    style = MaterialTheme.typography.bodyMedium
                )
                // With a null version no second text is placed, and the name fills the row.
                version?.let {
                    Text(
                        modifier = Modifier.padding(start = 8.dp),
                        text = it,
                        color = contentColor,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }

            // The author line is skipped for an empty list. For authors ["A", "B"] it reads "by A,
            // B".
            if (authors.isNotEmpty()) {
                Text(
                    text = authors.joinToString(prefix = "by ", separator = ", "),
                    color = contentColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }

            // The licence line is skipped for an empty list. For licences ["MIT"] it reads
            // "Licenses: MIT".
            if (licenses.isNotEmpty()) {
                Text(
                    text = licenses.joinToString(prefix = "Licenses: ", separator = ", "),
                    color = contentColor,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}

/**
 * Preview of a single library row inside the app theme.
 */
@Preview(showBackground = true)
@Composable
private fun LibraryItemPreview() {
    CoreTheme {
        LibraryItemPreviewContent()
    }
}

/**
 * Both an outside tap or back press, through onDismissRequest, and the OK button call onDismiss.
 * InfoScreen uses onDismiss to reset its dialog state to null.
 */
@Composable
private fun LicenseDialog(library: Library, onDismiss: () -> Unit) {
    Dialog(onDismissRequest = onDismiss) {
        Popup(
            title = library.name,
            buttons = licenseDialogButtons(onDismiss),
            content = licenseDialogContent(library)
        )
    }
}

/**
 * Uses the same 16 dp horizontal padding and surface content colour as LibraryItem, so the version
 * text lines up with the library rows.
 */
@Composable
private fun TextItem(
    text: AnnotatedString
) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 16.dp),
        color = contentColorFor(MaterialTheme.colorScheme.surface),
        style = MaterialTheme.typography.bodyMedium
    )
}

/**
 * Extension function to handle the legal tab content
 */
internal fun LazyListScope.legalPage(
    onClickOpenImprint: () -> Unit,
    onClickOpenPrivacyPolicy: () -> Unit,
) {
    // The whole legal tab is a single lazy item: a centred column with two text buttons separated
    // by spacers.
    item {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Spacer(modifier = Modifier.height(16.dp))
            TextButton(onClick = onClickOpenImprint) {
                imprintLabel()
            }
            Spacer(modifier = Modifier.height(8.dp))
            TextButton(onClick = onClickOpenPrivacyPolicy) {
                privacyPolicyLabel()
            }
        }
    }
}

/**
 * Extension function to handle the version tab content: app and SDK versions and the bundled libraries
 */
internal fun LazyListScope.versionPage(
    list: List<InfoViewModel.VersionContent>,
    onClickLibrary: (Library) -> Unit
) {
    // Adds one lazy item per entry. The when picks the composable by the entry's VersionContent
    // subtype.
    items(list) { content ->
        when (content) {
            is InfoViewModel.VersionContent.Version -> {
                // The output is two lines, each ending in a newline. For Version("1.0.0", "3.8.8")
                // the text is "App: 1.0.0\nSDK: 3.8.8\n".
                TextItem(buildAnnotatedString {
                    append("App: ${content.appVersion}"); append('\n')
                    append("SDK: ${content.sdkVersion}"); append('\n')
                })
            }

            is InfoViewModel.VersionContent.LibraryContent -> {
                val name = content.value.name
                val version = content.value.artifactVersion
                // developers() and licenses() are extensions that with(Licences) brings into
                // scope. Their string lists feed LibraryItem's author and licence lines.
                val developers = with(Licences) { content.value.developers() }
                val licenses = with(Licences) { content.value.licenses() }
                // The click lambda is remembered per callback and content. The same instance is
                // reused while both stay unchanged, and a new one is built when either changes.
                val onClickLib = remember(onClickLibrary, content) { { onClickLibrary(content.value) } }
                LibraryItem(name = name, version = version, authors = developers, licenses = licenses, onClick = onClickLib)
            }
        }
    }
}

/**
 * The line under the tab of the pager's current page.
 */
private fun tabIndicator(pagerState: PagerState): @Composable (List<TabPosition>) -> Unit = { tabPositions ->
    TabRowDefaults.SecondaryIndicator(Modifier.tabIndicatorOffset(tabPositions[pagerState.currentPage]))
}

/**
 * One tab per [InfoViewModel.TabContent]; a click scrolls the pager to its page.
 */
private fun tabLabels(pagerState: PagerState): @Composable () -> Unit = {
    val coroutineScope = rememberCoroutineScope()
    InfoViewModel.TabContent.entries.forEachIndexed { index, tab ->
        Tab(
            selected = pagerState.currentPage == index,
            onClick = { coroutineScope.launch { pagerState.animateScrollToPage(index) } },
            text = { Text(stringResource(tab.titleRes)) },
        )
    }
}

/**
 * The content of the pager's [page]: the legal links or the versions and libraries, where a click
 * on a library opens its licence in [licenseDialog].
 */
@Composable
private fun infoPage(
    page: Int,
    onClickOpenImprint: () -> Unit,
    onClickOpenPrivacyPolicy: () -> Unit,
    versionStatement: List<InfoViewModel.VersionContent>,
    licenseDialog: MutableState<Library?>,
) {
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        // The page index is turned back into its TabContent entry. The pager only passes indices
        // below the entry count, so the lookup stays in range.
        when (InfoViewModel.TabContent.entries[page]) {
            InfoViewModel.TabContent.LEGAL -> legalPage(onClickOpenImprint, onClickOpenPrivacyPolicy)
            // A library click stores the library in the state that InfoScreen owns, which opens
            // LicenseDialog for it.
            InfoViewModel.TabContent.VERSION -> versionPage(versionStatement) { licenseDialog.value = it }
        }
    }
}

/**
 * Returns the dialog's button area as a composable lambda: one right-aligned button labelled with
 * the platform's OK string.
 */
private fun licenseDialogButtons(onDismiss: () -> Unit): @Composable () -> Unit = {
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
        TextButton(onClick = onDismiss) {
            Text(stringResource(android.R.string.ok))
        }
    }
}

/**
 * The library's licence texts, or their names where a licence has no text.
 */
private fun licenseDialogContent(library: Library): @Composable () -> Unit = {
    Text(
        text = library.licenses.joinToString("\n\n") { it.licenseContent ?: it.name },
        modifier = Modifier
            .heightIn(max = 400.dp)
            .verticalScroll(rememberScrollState()),
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Label for the imprint button on the legal tab, read from string resources.
 */
@Composable
private fun imprintLabel() {
    Text(stringResource(R.string.info_legal_action_imprint))
}

/**
 * Label for the privacy-policy button on the legal tab, read from string resources.
 */
@Composable
private fun privacyPolicyLabel() {
    Text(stringResource(R.string.info_legal_action_privacy_policy))
}

/**
 * Supplies a single Version entry and no libraries, so the preview's version tab shows only the
 * App and SDK lines. All callbacks do nothing.
 */
@Composable
private fun InfoScreenPreviewContent() {
    InfoScreen(
        versionStatement = listOf(InfoViewModel.VersionContent.Version("1.0.0", "3.8.8")),
        onClickOpenImprint = {},
        onClickOpenPrivacyPolicy = {},
        onClickBack = {},
    )
}

/**
 * Fills every field, including version, authors and licences, so the preview shows the name row
 * and both optional lines.
 */
@Composable
private fun LibraryItemPreviewContent() {
    LibraryItem(
        name = "Library",
        version = "1.0.0",
        authors = listOf("Developer"),
        licenses = listOf("Apache License 2.0"),
        onClick = {},
    )
}
