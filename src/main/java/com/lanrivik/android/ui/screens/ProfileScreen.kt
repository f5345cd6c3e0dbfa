/*
 * Renders an editable profile screen over a backdrop: a header with a back button, a summary card
 * showing the avatar, name and email, and a form for nickname, display name and avatar image.
 * Edits live in local Compose state seeded from `me`, and nothing leaves the screen until the save
 * button hands the current values to `onSaveProfile`. The image picker only records a document URI
 * in state, which changes the picker button's label and is included in the save call. Email is
 * shown twice, always read-only.
 */
package com.lanrivik.android.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.ui.components.TelegramBackdrop
import com.lanrivik.android.ui.components.GlassPanel
import com.lanrivik.android.ui.components.AvatarOrb
import com.lanrivik.android.ui.components.ghostButtonColors
import com.lanrivik.android.ui.components.brandButtonColors
import com.lanrivik.android.ui.components.glassFieldColors

@Composable
fun ProfileScreen(
    me: Profile,
    onBack: () -> Unit,
    onSaveProfile: (username: String, displayName: String, avatarUri: Uri?) -> Unit,
) {
    // Keyed on `me.username`, so when the caller supplies a profile with a different username the
    // state is rebuilt from it and any unsaved edit is discarded; if the value stays the same,
    // typed text survives recomposition.
    var username by remember(me.username) { mutableStateOf(me.username) }
    // Keyed separately from the username, so a new profile that changes only the display name
    // resets only this field.
    var displayName by remember(me.displayName) { mutableStateOf(me.displayName) }
    // Has no key, so a picked avatar is kept even when `me` changes; null means no new image was
    // chosen, and null is what the save call then receives.
    var avatarUri by remember { mutableStateOf<Uri?>(null) }
    // `OpenDocument` delivers null when the user cancels, so cancelling overwrites an earlier pick
    // with null.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        avatarUri = uri
    }

    TelegramBackdrop {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
        ) {
            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 10.dp, vertical = 10.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed 38dp square with zero content padding; `softWrap = false` keeps the
                    // label on one line, so text wider than the square is cut off instead of
                    // wrapping.
                    Button(
                        onClick = onBack,
                        shape = RoundedCornerShape(10.dp),
                        colors = ghostButtonColors(),
                        contentPadding = PaddingValues(0.dp),
                        modifier = Modifier.size(38.dp),
                    ) { Text("Назад", style = MaterialTheme.typography.labelSmall, softWrap = false) }
                    Spacer(Modifier.size(10.dp))
                    Text("Профиль", color = MaterialTheme.colorScheme.onBackground, style = MaterialTheme.typography.titleLarge)
                }
            }

            Spacer(Modifier.height(12.dp))

            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // The label falls back from display name to username to "IC", using the live
                    // edited values, so the orb updates while typing; for example, displayName "
                    // " and username "ann" give "ann", and both blank give "IC".
                    AvatarOrb(
                        label = displayName.ifBlank { username.ifBlank { "IC" } },
                        modifier = Modifier.size(92.dp),
                    )
                    Spacer(Modifier.height(12.dp))
                    // Follows the edited display name, showing the placeholder text while it is
                    // blank or whitespace.
                    Text(
                        text = displayName.ifBlank { "Ваш профиль" },
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.titleLarge,
                    )
                    Spacer(Modifier.height(4.dp))
                    // Email comes straight from `me`, since there is no local state for it.
                    Text(
                        text = me.email,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            }

            Spacer(Modifier.height(12.dp))

            GlassPanel(
                modifier = Modifier.fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 18.dp, vertical = 18.dp),
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.Top,
                ) {
                    // Disabled with a no-op `onValueChange`, so the email cannot be changed here,
                    // and it is not among the values passed to `onSaveProfile`.
                    OutlinedTextField(
                        value = me.email,
                        onValueChange = { },
                        label = { Text("Email") },
                        enabled = false,
                        shape = RoundedCornerShape(12.dp),
                        colors = glassFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = username,
                        onValueChange = { username = it },
                        label = { Text("Никнейм") },
                        shape = RoundedCornerShape(12.dp),
                        colors = glassFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(10.dp))
                    OutlinedTextField(
                        value = displayName,
                        onValueChange = { displayName = it },
                        label = { Text("Имя") },
                        shape = RoundedCornerShape(12.dp),
                        colors = glassFieldColors(),
                        modifier = Modifier.fillMaxWidth(),
                    )

                    Spacer(Modifier.height(10.dp))
                    Button(
                        onClick = { avatarPicker.launch(arrayOf("image/*")) },
                        shape = RoundedCornerShape(12.dp),
                        colors = ghostButtonColors(),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        // Only the label reflects a selection; no preview of the picked image is
                        // drawn.
                        Text(if (avatarUri == null) "Выбрать аватар" else "Аватар выбран")
                    }

                    Spacer(Modifier.height(14.dp))
                    // Sends the current state as is, with no trimming or checks, so blank or
                    // whitespace-only names reach the callback unchanged; the picked URI is not
                    // cleared afterwards, so a second tap sends it again.
                    Button(
                        onClick = {
                            onSaveProfile(username, displayName, avatarUri)
                        },
                        shape = RoundedCornerShape(12.dp),
                        colors = brandButtonColors(),
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text("Сохранить") }
                }
            }
        }
    }
}
