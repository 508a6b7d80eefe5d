package com.ralvovex.valigate.ui.init

import androidx.compose.runtime.Composable
import com.ralvovex.valigate.ui.common.TopBar
import com.ralvovex.valigate.ui.common.topBarCenter

/** Top bar of the block screen. */
private val lambda1: @Composable () -> Unit =
    {
        TopBar(center = topBarCenter())
    }
