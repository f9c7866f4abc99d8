package com.caldelia.brujulamejorada.ui

/**
 * Visible within the module, for CompassScreen's cards; warn defaults to false, so a row is flagged
 * only when set.
 */
internal data class Info(val label: String, val value: String, val warn: Boolean = false)
