package com.lanrivik.android.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp

/**
 * File-private; as a data class, identical palettes compare equal and variants can come from
 * copy().
 */
private data class ChromePalette(
  val backdropStart: Color,
  val backdropEnd: Color,
  val glowLeft: Color,
  val glowRight: Color,
  val dotColor: Color,
  val surfaceTop: Color,
  val surfaceBottom: Color,
  val borderColor: Color,
  val borderStrong: Color,
  val highlightColor: Color,
  val fieldUnfocused: Color,
  val fieldFocused: Color,
  val fieldDisabled: Color,
  val ghostContainer: Color,
  val shadowElevation: Dp,
)
