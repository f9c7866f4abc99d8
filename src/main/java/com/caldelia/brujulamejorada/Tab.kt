/*
 * Pairs a title with a vector icon to describe one tab.
 */
package com.caldelia.brujulamejorada

import androidx.compose.ui.graphics.vector.ImageVector

data class Tab(val title: String, val icon: ImageVector)
