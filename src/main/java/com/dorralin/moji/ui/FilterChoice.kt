package com.dorralin.moji.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** 筛选列表中的一项选择，带图标和可选的计数。 */
internal data class FilterChoice(
    val label: String,
    val description: String,
    val selected: Boolean,
    val icon: ImageVector,
    val count: Int? = null,
    val onClick: () -> Unit
)
