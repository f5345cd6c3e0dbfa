package com.lanrivik.android.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage

/**
 * Round avatar of [size] dp: the image at [url] when it is set, else the initials of [name].
 */
@Composable
fun ProfileAvatar(
    name: String,
    url: String?,
    size: Int,
    modifier: Modifier = Modifier,
) {
    if (url.isNullOrBlank()) {
        AvatarOrb(label = name, modifier = modifier, diameter = size.dp)
    } else {
        AsyncImage(
            model = url,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = modifier
                .size(size.dp)
                .clip(CircleShape),
        )
    }
}
