/*
 * Renders the outcome of a scan as a Compose screen that is driven entirely by a State value and
 * reports every user action through callback lambdas. The State subtype picks what the two-column
 * grid shows: a ResponseLoaded state adds the validity banner, product images and details, and the
 * promo buttons in their loading, error or loaded form. A Reportable state with reporting enabled
 * adds the report item, and while it is taking a photo the camera screen replaces the whole grid.
 * Images load into ImageView instances through Glide with a shared timeout. In preview mode a
 * blank box of the same size stands in for each image.
 */
package com.ralvovex.valigate.app.ui.scanresult

import android.graphics.Bitmap
import android.widget.ImageView
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalInspectionMode
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.bumptech.glide.Glide
import com.ralvovex.valigate.app.R
import com.ralvovex.valigate.app.model.ScanResultPageController
import com.ralvovex.valigate.app.ui.scanresult.ScanResultViewModel.ReportInput
import com.ralvovex.valigate.app.ui.scanresult.ScanResultViewModel.State
import com.ralvovex.valigate.app.ui.theme.ValigateTheme
import com.ralvovex.valigate.model.api.ApiError
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.TopBarCenter
import com.ralvovex.valigate.ui.common.TopBarNavigation
import com.ralvovex.valigate.ui.common.topBarCenter
import kotlin.time.Duration.Companion.seconds

/**
 * Used by both the product image pager and its preview placeholder, so a given width gives the
 * same height in the app and in previews.
 */
private const val imageAspectRatio: Float = 1.6043956f

/**
 * Side padding shared by the promo loading and error blocks, the product details and the image
 * pager, so their edges line up.
 */
private val horizontalPadding = PaddingValues(horizontal = 16.dp)

/**
 * Glide's timeout takes whole milliseconds as an Int, so 20 seconds becomes 20000L, then 20000.
 */
private val imageLoadingTimeout = 20.seconds.inWholeMilliseconds.toInt()

/**
 * Stateless entry point: it reads only the given State and never changes it, and every interaction
 * goes back to the caller through the matching lambda, which is expected to produce a new State.
 */
@Composable
fun ScanResultScreen(
    state: State,
    onClickBack: () -> Unit,
    onReportInputChange: (ReportInput) -> Unit,
    onClickSendReport: () -> Unit,
    onClickDismissReportPopup: () -> Unit,
    onProductInformationExpandToggle: () -> Unit,
    onClickRetryLoadingPromoButtons: () -> Unit,
    onClickPromoButton: (ScanResultPageController.PromoButton) -> Unit,
    onClickTakePhoto: () -> Unit,
    onPhotoTaken: (Bitmap) -> Unit,
) {
    // A ReportOnly state gets the report title in the top bar; every other state uses the shared
    // default center content.
    val topBarCenter = if (state is State.ReportOnly) {
        TopBarCenter.Title(title = stringResource(R.string.scan_result_report_title))
    } else {
        topBarCenter()
    }
    Scaffold(topBar = {
        TopBar(
            center = topBarCenter,
            navigation = TopBarNavigation.Back(onClickBack),
        )
    }) { paddingValues ->
        if (state is State.Reportable && state.isTakingPhoto) {
            // While a Reportable state is taking a photo, the camera screen takes over the whole
            // content area and the grid is not composed. The captured Bitmap goes to onPhotoTaken.
            TakePhotoScreen(onPhotoTaken)
        } else {
            // The grid always has two fixed columns, so any item meant to span the full width must
            // ask for GridItemSpan(2).
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                modifier = Modifier.padding(paddingValues),
            ) {
                // The validity banner, images, details and promo rows exist only once a response
                // is loaded; before that only the report item can appear.
                if (state is State.ResponseLoaded) {
                    item(span = { GridItemSpan(2) }) {
                        ScanResult(
                            isValid = state.isValid,
                            validityColor = state.validityColor,
                            validityText = state.validityMessage,
                            productImageUrls = state.productImageUrls,
                            isOfflineResult = state.isOfflineResult,
                            productInformation = state.productInformation,
                            isProductInformationExpanded = state.isProductInformationExpanded,
                            onProductInformationExpandToggle = onProductInformationExpandToggle,
                            productMessage = state.validityInstruction,
                        )
                    }
                    // A null promo state adds no promo rows at all, not even a spinner.
                    if (state.promoButtonsState != null) {
                        when (state.promoButtonsState) {
                            // Loading shows a single full-width spinner row where the promo
                            // buttons will go.
                            State.ResponseLoaded.PromoButtonsState.Loading -> {
                                item(span = { GridItemSpan(2) }) {
                                    PromoButtonsLoadingState()
                                }
                            }

                            is State.ResponseLoaded.PromoButtonsState.Error -> {
                                // On error, one full-width row shows the reason and a retry button
                                // wired to onClickRetryLoadingPromoButtons.
                                item(span = { GridItemSpan(2) }) {
                                    PromoButtonsErrorContent(
                                        state.promoButtonsState.error,
                                        onClickRetryLoadingPromoButtons,
                                    )
                                }
                            }

                            is State.ResponseLoaded.PromoButtonsState.Loaded -> {
                                // An empty loaded list adds nothing, so the promo header is
                                // skipped as well.
                                if (state.promoButtonsState.promoButtons.isNotEmpty()) {
                                    // This is not a composable call. It runs inside the grid's
                                    // builder lambda and receives that LazyGridScope, so it can
                                    // add several grid items directly: a header row, one item per
                                    // button and a trailing cell.
                                    PromoButtonsLoadedContent(
                                        scope = this,
                                        state.isPromoButtonsHeaderVisible,
                                        state.promoButtonsState.promoButtons,
                                        onClickPromoButton,
                                    )
                                }
                            }
                        }
                    }
                }
                // The report item comes last in the grid, after any promo rows, and appears only
                // when the Reportable state enables reporting.
                if (state is State.Reportable && state.isReportEnabled) {
                    item(span = { GridItemSpan(2) }) {
                        ReportItem(
                            state,
                            onClickDismissReportPopup,
                            onReportInputChange,
                            onClickSendReport,
                            onClickTakePhoto,
                        )
                    }
                }
            }
        }
    }
}

/**
 * One tile in the promo grid: an image fills the upper 63% and a text row with a chevron fills the
 * rest. The whole Surface is the click target.
 */
@Composable
fun PromoButton(promoButton: ScanResultPageController.PromoButton, onClick: () -> Unit) {
    val shape = RoundedCornerShape(8.dp)
    // A large button spans both columns and uses aspect ratio 2, while a small one spans one
    // column with ratio 1. For a cell width W, both come out W high, so large and small tiles line
    // up in height.
    Surface(
        onClick = onClick,
        modifier = Modifier
            .aspectRatio(if (promoButton.isLarge) 2f else 1f)
            .padding(8.dp),
        shape = shape,
        color = promoButton.backgroundColor,
        contentColor = MaterialTheme.colorScheme.inverseOnSurface,
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
            // In previews Glide cannot load images into an ImageView, so an empty box of the same
            // 63% height keeps the layout unchanged.
            if (LocalInspectionMode.current) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight(0.63f))
            } else {
                // The update block loads imageUrl into the ImageView that factory created.
                // Glide.with(imageView) ties the request to that view, and the request gives up
                // after imageLoadingTimeout milliseconds.
                AndroidView(
                    factory = { context ->
                        ImageView(context)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .fillMaxHeight(0.63f),
                    update = { imageView ->
                        Glide.with(imageView)
                            .load(promoButton.imageUrl)
                            .timeout(imageLoadingTimeout)
                            .into(imageView)
                    },
                )
            }
            // The Row fills the height left below the image. Its 20% black overlay darkens the
            // button color behind the label, which uses the inverseOnSurface content color.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .fillMaxHeight()
                    .background(color = Color.Black.copy(alpha = 0.2f)),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // The weight makes the label take all width the chevron does not need, and a null
                // text shows an empty label.
                Text(
                    modifier = Modifier
                        .weight(1f)
                        .padding(start = 8.dp),
                    text = promoButton.text ?: "",
                    style = MaterialTheme.typography.labelMedium,
                    textAlign = TextAlign.Start,
                )
                Icon(
                    imageVector = Icons.Default.ChevronRight,
                    contentDescription = null,
                    modifier = Modifier.padding(8.dp),
                )
            }
        }
    }
}

/**
 * Full-width centered spinner, used as a single grid row while promo buttons load.
 */
@Composable
internal fun PromoButtonsLoadingState() {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontalPadding)
            .padding(vertical = 16.dp),
        contentAlignment = Alignment.Center,
    ) {
        CircularProgressIndicator()
    }
}

/**
 * Shows a localized message chosen by the error's reason, then the raw error message, then a retry
 * button that calls onClick.
 */
@Composable
internal fun PromoButtonsErrorContent(
    error: ApiError,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontalPadding)
            .padding(vertical = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The when covers all three reasons with no else branch, so each ApiError.Reason maps to
        // exactly one string resource.
        Text(
            text = stringResource(
                when (error.reason) {
                    ApiError.Reason.CLIENT -> R.string.error_reason_message_client
                    ApiError.Reason.CONNECTION -> R.string.error_reason_message_connection
                    ApiError.Reason.SERVER -> R.string.error_reason_message_server
                },
            ),
            style = MaterialTheme.typography.bodyLarge,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Text(
            text = "Details: ${error.message}",
            style = MaterialTheme.typography.bodySmall,
        )
        Spacer(modifier = Modifier.height(8.dp))
        Button(onClick) {
            Text(stringResource(R.string.scan_result_promo_action_retry))
        }
    }
}

/**
 * Adds grid items to the given scope in order: a full-width header row, one cell per button in
 * list order, then one empty single-column cell. It is only called while the grid content is being
 * built, and the content of each item is composed later by the grid.
 */
internal fun PromoButtonsLoadedContent(
    scope: LazyGridScope,
    isHeaderVisible: Boolean,
    promoButtons: List<ScanResultPageController.PromoButton>,
    onClickPromoButton: (ScanResultPageController.PromoButton) -> Unit,
) {
    // The first row always spans both columns. It shows the promo title when isHeaderVisible is
    // true and otherwise just a 16dp gap above the buttons.
    scope.item(span = { GridItemSpan(2) }) {
        if (isHeaderVisible) {
            Column(
                modifier = Modifier
                    .padding(top = 32.dp, bottom = 24.dp)
                    .padding(horizontal = 8.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = stringResource(R.string.scan_result_promo_title),
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.headlineSmall,
                )
            }
        } else {
            Spacer(modifier = Modifier.height(16.dp))
        }
    }
    // Large buttons take the whole row, small ones share it
    scope.items(promoButtons, span = { GridItemSpan(if (it.isLarge) 2 else 1) }) { promoButton ->
        PromoButton(promoButton, onClick = { onClickPromoButton(promoButton) })
    }
    // An empty one-column item appended after the buttons. With two columns it takes the next free
    // slot, either beside a trailing small button or at the start of a new row.
    scope.item { }
}

/**
 * Draws the result card: a banner in validityColor, then a body in the same color at 80% alpha
 * holding the optional images, the optional details and the instruction text.
 */
@Composable
internal fun ScanResult(
    isValid: Boolean,
    validityColor: Color,
    validityText: String,
    productImageUrls: List<String>,
    isOfflineResult: Boolean,
    productInformation: List<Pair<String, String>>,
    isProductInformationExpanded: Boolean,
    onProductInformationExpandToggle: () -> Unit,
    productMessage: String,
) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Overrides the default content color, so every Icon and Text below without an explicit
        // color uses inverseOnSurface against the colored background.
        CompositionLocalProvider(
            LocalContentColor provides MaterialTheme.colorScheme.inverseOnSurface,
        ) {
            ValidityHeader(validityColor, isValid, validityText, isOfflineResult)
            // The body is drawn at 80% alpha of the banner color, so it reads as a lighter band
            // under the solid header.
            Column(
                modifier = Modifier.background(validityColor.copy(alpha = 0.8f)),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The pager is only composed when there are URLs, so ProductImages always has at
                // least one page.
                if (productImageUrls.isNotEmpty()) {
                    ProductImages(productImageUrls)
                }

                if (productInformation.isNotEmpty()) {
                    ProductInformation(
                        productInformation,
                        isProductInformationExpanded,
                        onProductInformationExpandToggle,
                    )
                }

                Spacer(modifier = Modifier.height(8.dp))

                Text(
                    text = productMessage,
                    modifier = Modifier
                        .padding(horizontal = 16.dp)
                        .fillMaxWidth(),
                    style = MaterialTheme.typography.bodyLarge,
                )

                Spacer(modifier = Modifier.height(8.dp))
            }
        }
    }
}

/**
 * Collapsible list of label/value pairs. The caller owns isExpanded, and both the title row and
 * the icon only call onToggle, so nothing changes until the caller passes a new isExpanded.
 */
@Composable
private fun ProductInformation(
    productInformation: List<Pair<String, String>>,
    isExpanded: Boolean,
    onToggle: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontalPadding),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The whole title row is clickable. The IconButton inside handles its own taps, so a tap
        // on the icon calls onToggle once, through the button.
        Row(
            modifier = Modifier.clickable(onClick = { onToggle() }),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Text(
                text = stringResource(R.string.scan_result_product_information_title),
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyMedium,
            )
            // ExpandLess points up at 0°, so an expanded list shows an up chevron and a collapsed
            // one shows it turned 180° to point down. The animation eases between the two when
            // isExpanded flips.
            val chevronRotation by animateFloatAsState(
                targetValue = if (isExpanded) 0f else 180f,
                label = "chevronRotation"
            )
            IconButton(
                onClick = onToggle,
                modifier = Modifier.size(32.dp),
            ) {
                Icon(
                    imageVector = Icons.Default.ExpandLess,
                    contentDescription = null,
                    modifier = Modifier.rotate(chevronRotation)
                )
            }
        }
        HorizontalDivider(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.inverseOnSurface,
        )
        Spacer(modifier = Modifier.height(4.dp))
        // The pairs are always composed from the given list but only shown while expanded, and
        // AnimatedVisibility animates the list in and out.
        AnimatedVisibility(visible = isExpanded) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // The pairs render in list order, one row each, with the label in bold followed by
                // the value. Duplicate labels are shown as separate rows.
                for ((label, value) in productInformation) {
                    Row(
                        modifier = Modifier.padding(vertical = 2.dp),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.Start,
                    ) {
                        Text(
                            text = label,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(
                            text = value,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }
        }
    }
}

/**
 * A swipeable pager with one image per URL, plus a row of page dots when there is more than one
 * image.
 */
@Composable
private fun ProductImages(productImageUrls: List<String>) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontalPadding)
            .padding(vertical = 4.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The page count is read through the lambda, so a changed list size changes the number of
        // pages.
        val pagerState = rememberPagerState { productImageUrls.size }
        HorizontalPager(pagerState) { page ->
            if (LocalInspectionMode.current) {
                Box(modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(imageAspectRatio)
                    .background(Color.Gray))
            } else {
                AndroidView(
                    factory = { context ->
                        ImageView(context)
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(imageAspectRatio),
                    update = { imageView ->
                        Glide.with(imageView)
                            .load(productImageUrls[page])
                            .timeout(imageLoadingTimeout)
                            .into(imageView)
                    },
                )
            }
        }
        // A single image shows no dots and no spacer. With three images on page 1, the dots get
        // alphas 0.33, 0.66 and 0.33.
        if (productImageUrls.size > 1) {
            Spacer(modifier = Modifier.height(8.dp))
            Row(
                modifier = Modifier,
                horizontalArrangement = Arrangement.spacedBy(2.dp),
                verticalAlignment = Alignment.Top,
            ) {
                for (i in productImageUrls.indices) {
                    // Each dot animates its own color as the current page changes, so the
                    // highlight fades from the old page's dot to the new one.
                    val color by animateColorAsState(
                        targetValue = Color.Black.copy(
                            alpha = if (i == pagerState.currentPage) 0.66f else 0.33f
                        ),
                        label = "pager_indicator_color"
                    )
                    Surface(
                        modifier = Modifier.size(8.dp),
                        shape = CircleShape,
                        color = color,
                    ) {}
                }
            }
        }
    }
}

/**
 * Banner row: an optional offline icon at the start, then the check or cross icon and the text.
 * Two equal-weight spacers center that group in the width left over.
 */
@Composable
private fun ValidityHeader(
    color: Color,
    isValid: Boolean,
    text: String,
    isOfflineResult: Boolean,
) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(color)
            .padding(horizontal = 24.dp, vertical = 4.dp),
        contentAlignment = Alignment.Center,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            // When the result is offline the cloud icon takes width at the start, so the centered
            // group shifts right by half that icon's width.
            if (isOfflineResult) {
                Icon(
                    imageVector = Icons.Default.CloudOff,
                    contentDescription = null,
                )
            }
            // These two weighted spacers split the free width equally, which centers the inner row
            // in the space after the optional icon.
            Spacer(modifier = Modifier.weight(1f))
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                Icon(
                    imageVector = if (isValid) Icons.Default.Check else Icons.Default.Close,
                    contentDescription = null,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = text,
                    fontFamily = FontFamily.Default,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            Spacer(modifier = Modifier.weight(1f))
        }
    }
}

/**
 * Wraps the screen in the app theme with no-op callbacks, so a preview only needs to supply a
 * State.
 */
@Composable
private fun BasePreview(state: State) {
    ValigateTheme {
        ScanResultScreen(
            state = state,
            onClickBack = {},
            onReportInputChange = {},
            onClickSendReport = {},
            onClickDismissReportPopup = {},
            onProductInformationExpandToggle = {},
            onClickRetryLoadingPromoButtons = {},
            onClickPromoButton = {},
            onClickTakePhoto = {},
            onPhotoTaken = {},
        )
    }
}

@Preview
@Composable
private fun PromoContentPreview() {
    ValigateTheme {
    }
}

@Preview
@Composable
private fun PromoErrorPreview() {
    ValigateTheme {
    }
}

/**
 * Sample loaded state for previews. Two image URLs make the page dots appear, isOfflineResult
 * shows the cloud icon, and with reporting disabled no report item is added.
 */
private fun debugResponseLoaded() = State.ResponseLoaded(
    isValid = true,
    validityColor = Color(0xFF0F9171),
    validityMessage = "Valid",
    validityInstruction = "This product is valid",
    productImageUrls = listOf(
        "https://static.openfoodfacts.org/images/products/541/004/100/0017/front_en.3.400.jpg",
        "https://static.openfoodfacts.org/images/products/541/004/100/0017/front_en.3.400.jpg",
    ),
    productInformation = listOf(
        "Brand" to "Coca Cola",
        "Name" to "Coca Cola Zero",
        "Barcode" to "5410041000017",
        "Packaging" to "Can",
        "Quantity" to "330ml",
        "Ingredients" to "Water, sugar, carbon dioxide, caramel color, " +
                "phosphoric acid, natural flavors, caffeine",
    ),
    isProductInformationExpanded = false,
    isOfflineResult = true,
    isReportEnabled = false,
    isPromoButtonsHeaderVisible = true,
)

/**
 * Shows the loaded sample with the product details expanded, so the label/value rows are visible.
 */
@Composable
@Preview
private fun SuccessPreview() {
    BasePreview(debugResponseLoaded().copy(isProductInformationExpanded = true))
}

/**
 * Uses a ReportOnly state, so the top bar takes the report title branch and no result card is
 * drawn.
 */
@Composable
@Preview
private fun ReportOnlyPreview() {
    BasePreview(State.ReportOnly())
}
