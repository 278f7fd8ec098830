package com.velrevik.core.designsystem.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** A grey placeholder block; [modifier] gives its size. */
@Composable
fun SkeletonBlock(modifier: Modifier) {
    Box(modifier.background(MaterialTheme.colorScheme.surfaceVariant, RoundedCornerShape(6.dp)))
}

/** Placeholder lines standing for a thread while it loads. */
@Composable
fun SkeletonThread(modifier: Modifier) {
    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        SkeletonBlock(Modifier.fillMaxWidth(0.6f).height(24.dp))
        SkeletonBlock(Modifier.fillMaxWidth(0.4f).height(16.dp))
        repeat(4) { SkeletonBlock(Modifier.fillMaxWidth().height(14.dp)) }
    }
}
