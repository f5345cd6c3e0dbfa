/*
 * Shows at most one notice as a single banner, and an error message takes priority over an info
 * message. Whichever source wins sets three things together: the text shown, the accent colour of
 * the dot, and the trailing status label. The message row sits at the start of the panel and the
 * label sits at its end.
 */
package com.lanrivik.android.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun NoticeBanners(infoMessage: String?, errorMessage: String?) {
    // When both messages are null, the composable returns before emitting anything, so it takes up
    // no space at all.
    if (infoMessage == null && errorMessage == null) return
    // If both are set, the error wins: info "Saved" with error "Disk full" shows "Disk full". The
    // !! only runs when errorMessage is null, and the early return has then excluded a null
    // infoMessage.
    val msg = errorMessage ?: infoMessage!!
    val accent = if (errorMessage != null) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), contentAlignment = Alignment.Center) {
        GlassPanel(modifier = Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 18.dp, vertical = 12.dp), highlightAlpha = 0.26f) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // A 10dp circle filled with the accent, so the error colour or the primary colour
                // marks which kind of notice is shown.
                Box(
                    Modifier
                        .size(10.dp)
                        .background(accent, CircleShape),
                )
                Box(Modifier.padding(start = 10.dp)) {
                    Text(
                        msg,
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }
            // This label uses the same errorMessage check as the accent, so it always agrees with
            // the dot colour.
            Text(
                if (errorMessage != null) "Ошибка" else "Ок", modifier = Modifier.align(Alignment.CenterEnd),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
