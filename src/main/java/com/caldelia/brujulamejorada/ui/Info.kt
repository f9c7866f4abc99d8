package com.caldelia.brujulamejorada.ui

/**
 * Visible only in this file; warn defaults to false, so a row is flagged only when set.
 */
private data class Info(val label: String, val value: String, val warn: Boolean = false)
