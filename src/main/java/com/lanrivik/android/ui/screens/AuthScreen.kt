/*
 * Renders an email-code sign-in screen in Jetpack Compose. The caller passes the current
 * AuthStage, and AuthScreen draws the matching form (email request, code entry or profile setup)
 * inside a glass panel over a backdrop. Field state is held locally in remember blocks keyed on
 * the stage, so every stage change reseeds or clears it; network work is left to the callbacks.
 * Nothing here changes the stage, so the caller must move to the next stage after a callback
 * succeeds. The private helpers give every form the same field, button and hint styling, and
 * PrimaryActionButton turns the shared isSending flag into a disabled button with a spinner.
 */
package com.lanrivik.android.ui.screens

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lanrivik.android.domain.model.Profile
import com.lanrivik.android.ui.AuthStage
import com.lanrivik.android.ui.components.AvatarOrb
import com.lanrivik.android.ui.components.GlassPanel
import com.lanrivik.android.ui.components.TelegramBackdrop
import com.lanrivik.android.ui.components.brandButtonColors
import com.lanrivik.android.ui.components.ghostButtonColors
import com.lanrivik.android.ui.components.glassFieldColors

/**
 * The caller supplies the stage, the confirmed email, the loaded profile and the busy flag, and
 * every user action goes out through a callback. READY draws the header with an empty subtitle and
 * no form.
 */
@Composable
fun AuthScreen(
    stage: AuthStage,
    otpEmail: String,
    me: Profile?,
    isSending: Boolean,
    onRequestOtp: (String) -> Unit,
    onVerifyOtp: (String, String) -> Unit,
    onOpenVerify: () -> Unit,
    onBackToRequest: () -> Unit,
    onSaveProfile: (String, String, Uri?) -> Unit
) {
    // Keying on stage and otpEmail reseeds the field from otpEmail whenever either value changes.
    // Text typed on one stage is therefore replaced by otpEmail on the next stage, unless the
    // caller has already copied it into otpEmail.
    var email by remember(stage, otpEmail) { mutableStateOf(otpEmail) }
    // The code is cleared on each stage change, so going back to the request stage and then
    // returning to verify starts with an empty code field.
    var otp by remember(stage) { mutableStateOf("") }
    // Seeded from the loaded profile, or empty when me or its field is null, and reseeded when
    // that value or the stage changes. A profile refresh during setup therefore overwrites what
    // the user has typed.
    var username by remember(me?.username, stage) { mutableStateOf(me?.username ?: "") }
    var displayName by remember(me?.displayName, stage) { mutableStateOf(me?.displayName ?: "") }
    // The chosen image lasts only while the stage stays the same; leaving PROFILE_SETUP drops it.
    var avatarUri by remember(stage) { mutableStateOf<Uri?>(null) }

    // The launcher is registered during composition, not inside the click handler, because that is
    // where the activity-result API requires it. OpenDocument returns null when the picker is
    // cancelled, so a cancel also clears an avatar chosen earlier.
    val avatarPicker = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        avatarUri = uri
    }

    TelegramBackdrop {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(horizontal = 20.dp, vertical = 18.dp),
            contentAlignment = Alignment.Center
        ) {
            // fillMaxWidth followed by widthIn(max = 470.dp) caps the panel on wide screens. On a
            // 360dp phone the Box's 20dp side padding leaves a 320dp panel; on a 700dp tablet the
            // panel stops at 470dp, centred.
            GlassPanel(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 470.dp),
                shape = RoundedCornerShape(28.dp),
                contentPadding = PaddingValues(horizontal = 22.dp, vertical = 24.dp),
                highlightAlpha = 0.22f
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    LogoMark()

                    Spacer(modifier = Modifier.height(12.dp))

                    Text(
                        text = "iChating",
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontWeight = FontWeight.ExtraBold,
                        style = MaterialTheme.typography.labelLarge
                    )

                    Spacer(modifier = Modifier.height(10.dp))

                    // Only PROFILE_SETUP gets its own heading; every other stage, READY included,
                    // shows the sign-in heading.
                    Text(
                        text = when (stage) {
                            AuthStage.PROFILE_SETUP -> "Завершение входа"
                            else -> "Вход в iChating"
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onBackground,
                        style = MaterialTheme.typography.headlineMedium
                    )

                    Spacer(modifier = Modifier.height(8.dp))

                    // This when is an expression, so it must cover every AuthStage; a new stage
                    // needs a subtitle here.
                    Text(
                        text = when (stage) {
                            AuthStage.REQUEST_OTP -> "Безопасный вход по email-коду. Быстро, просто и без лишних шагов."
                            AuthStage.VERIFY_OTP -> "Введите код из письма, чтобы войти в аккаунт."
                            AuthStage.PROFILE_SETUP -> "Заполните профиль, чтобы вас можно было найти в чатах."
                            AuthStage.READY -> ""
                        },
                        modifier = Modifier.align(Alignment.CenterHorizontally),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium
                    )

                    // The hint and its 14dp spacer appear only on the verify stage, so other
                    // stages keep the shorter gap.
                    if (stage == AuthStage.VERIFY_OTP) {
                        Spacer(modifier = Modifier.height(14.dp))
                        HintChip("Введите последний код из письма")
                    }

                    Spacer(modifier = Modifier.height(18.dp))

                    when (stage) {
                        AuthStage.REQUEST_OTP -> {
                            AuthFormBlock {
                                // The typed address goes to onRequestOtp exactly as entered; it is
                                // not trimmed or validated here.
                                WebField(
                                    value = email,
                                    onValueChange = { email = it },
                                    label = "Email",
                                    placeholder = "you@mail.com",
                                    keyboardType = KeyboardType.Email
                                )
                                Spacer(modifier = Modifier.height(14.dp))
                                // The lambda reads email when clicked, so the callback receives
                                // the latest text rather than the value at composition.
                                PrimaryActionButton(
                                    text = "Далее",
                                    isSending = isSending,
                                    onClick = { onRequestOtp(email) }
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                // Lets a user who already has a code skip sending one. Because
                                // email is keyed on stage, the verify stage then shows otpEmail,
                                // not what was typed on this stage.
                                TextButton(
                                    onClick = onOpenVerify,
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                ) {
                                    Text("У меня уже есть код")
                                }
                            }
                        }

                        AuthStage.VERIFY_OTP -> {
                            AuthFormBlock {
                                // The email stays editable on this stage, and onVerifyOtp receives
                                // the local email together with the code.
                                WebField(
                                    value = email,
                                    onValueChange = { email = it },
                                    label = "Email",
                                    placeholder = "you@mail.com",
                                    keyboardType = KeyboardType.Email
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                // KeyboardType.Number only chooses the soft keyboard; any text can
                                // still reach otp, because nothing filters it.
                                WebField(
                                    value = otp,
                                    onValueChange = { otp = it },
                                    label = "Код подтверждения",
                                    placeholder = "123456",
                                    keyboardType = KeyboardType.Number
                                )
                                Spacer(modifier = Modifier.height(14.dp))
                                PrimaryActionButton(
                                    text = "Войти",
                                    isSending = isSending,
                                    onClick = { onVerifyOtp(email, otp) }
                                )
                                Spacer(modifier = Modifier.height(6.dp))
                                TextButton(
                                    onClick = onBackToRequest,
                                    modifier = Modifier.align(Alignment.CenterHorizontally)
                                ) {
                                    Text("Изменить email")
                                }
                            }
                        }

                        AuthStage.PROFILE_SETUP -> {
                            AuthFormBlock {
                                // The email is shown read-only from otpEmail, not from local
                                // state. enabled = false plus a no-op onValueChange stop any edit.
                                WebField(
                                    value = otpEmail,
                                    onValueChange = {},
                                    label = "Email",
                                    placeholder = "",
                                    enabled = false
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                // The placeholder shows a leading "@", but the value is passed on
                                // exactly as typed; nothing adds or strips the sign.
                                WebField(
                                    value = username,
                                    onValueChange = { username = it },
                                    label = "Username (уникальный)",
                                    placeholder = "@ichating_user"
                                )
                                Spacer(modifier = Modifier.height(10.dp))
                                WebField(
                                    value = displayName,
                                    onValueChange = { displayName = it },
                                    label = "Имя в чате",
                                    placeholder = "Ваше имя"
                                )
                                Spacer(modifier = Modifier.height(14.dp))
                                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                                    // The orb label falls back from displayName to username to
                                    // "IC". A blank display name with username "bob" gives "bob";
                                    // both blank gives "IC". Whitespace-only counts as blank.
                                    // avatarUri is not passed to the orb; it only changes the
                                    // button text below.
                                    AvatarOrb(
                                        label = displayName.ifBlank { username.ifBlank { "IC" } },
                                        modifier = Modifier.size(84.dp)
                                    )
                                }
                                Spacer(modifier = Modifier.height(14.dp))
                                Button(
                                    onClick = { avatarPicker.launch(arrayOf("image/*")) },
                                    modifier = Modifier.fillMaxWidth(),
                                    shape = RoundedCornerShape(12.dp),
                                    colors = ghostButtonColors()
                                ) {
                                    Text(if (avatarUri == null) "Аватар (необязательно)" else "Аватар выбран")
                                }
                                Spacer(modifier = Modifier.height(14.dp))
                                // avatarUri may be null when no image was picked, so onSaveProfile
                                // must accept a missing avatar.
                                PrimaryActionButton(
                                    text = "Завершить вход",
                                    isSending = isSending,
                                    onClick = { onSaveProfile(username, displayName, avatarUri) }
                                )
                            }
                        }

                        // A finished sign-in draws no form; only the logo and header remain.
                        AuthStage.READY -> Unit
                    }
                }
            }
        }
    }
}

/**
 * A fixed 88dp circle filled with a two-colour linear gradient, which by default runs from the
 * top-left to the bottom-right corner. The full-width outer Box centres it in the column.
 */
@Composable
private fun LogoMark() {
    Box(
        modifier = Modifier.fillMaxWidth(),
        contentAlignment = Alignment.Center
    ) {
        Box(
            modifier = Modifier
                .size(88.dp)
                .background(
                    brush = Brush.linearGradient(
                        colors = listOf(
                            Color(0xFF559BFF),
                            Color(0xFF387BE3)
                        )
                    ),
                    shape = CircleShape
                ),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "iC",
                color = Color.White,
                fontWeight = FontWeight.ExtraBold,
                style = MaterialTheme.typography.titleLarge
            )
        }
    }
}

@Composable
private fun HintChip(text: String) {
    // A low-highlight glass strip that spans the form width, with its text centred inside.
    GlassPanel(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        highlightAlpha = 0.14f,
        contentPadding = PaddingValues(horizontal = 12.dp, vertical = 10.dp)
    ) {
        Text(
            text = text,
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFFC9E3FF),
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * Wraps each stage's fields in a full-width, top-aligned Column. The ColumnScope receiver is what
 * lets the forms call Modifier.align(Alignment.CenterHorizontally) on their TextButtons.
 */
@Composable
private fun AuthFormBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        content = content
    )
}

/**
 * The shared single-line field. keyboardType, password and enabled default to a plain, visible,
 * editable text field.
 */
@Composable
private fun WebField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String,
    keyboardType: KeyboardType = KeyboardType.Text,
    password: Boolean = false,
    enabled: Boolean = true
) {
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier.fillMaxWidth(),
        enabled = enabled,
        label = { Text(label) },
        placeholder = { if (placeholder.isNotBlank()) Text(placeholder) },
        isError = false,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = glassFieldColors()
    )
}

/**
 * Used by all three stage forms, so one isSending flag locks whichever form is showing.
 */
@Composable
private fun PrimaryActionButton(
    text: String,
    isSending: Boolean,
    onClick: () -> Unit
) {
    // Disabling the button while isSending is true stops repeated taps from firing the same
    // request twice.
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        enabled = !isSending,
        shape = RoundedCornerShape(12.dp),
        colors = brandButtonColors()
    ) {
        // While sending, an 18dp white spinner replaces the label, so the button keeps its shape
        // and colours but shows no text.
        if (isSending) {
            CircularProgressIndicator(
                modifier = Modifier.size(18.dp),
                color = Color.White,
                strokeWidth = 2.dp
            )
        } else {
            Text(text, fontWeight = FontWeight.Bold)
        }
    }
}
