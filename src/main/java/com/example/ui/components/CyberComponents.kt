/*
 * Supplies two shared building blocks for the screens: a full-width card that lays its content out
 * in a padded column, and a rounded button with a neon border in outlined or filled form.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.AmoledCard
import com.example.ui.theme.AmoledSurfaceElevated
import com.example.ui.theme.BorderDim
import com.example.ui.theme.NeonGreen

/** A card of the AMOLED palette; glow gives it a neon border. */
@Composable
fun CyberCard(
    glow: Boolean = false,
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit
) {
    // fillMaxWidth is chained after the caller's modifier, so every card spans the width even when
    // the caller passes none.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = AmoledCard,
        border = BorderStroke(1.dp, if (glow) NeonGreen else BorderDim)
    ) {
        Column(modifier = Modifier.padding(14.dp), content = content)
    }
}

/** A neon-outlined button; filled makes it solid neon with dark text. */
@Composable
fun CyberButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false
) {
    // filled swaps the container and content colors, giving either a neon background with black
    // text or an elevated surface with neon text. The border stays neon either way.
    Button(
        onClick = onClick,
        modifier = modifier,
        shape = RoundedCornerShape(8.dp),
        border = BorderStroke(1.dp, NeonGreen),
        colors = ButtonDefaults.buttonColors(
            containerColor = if (filled) NeonGreen else AmoledSurfaceElevated,
            contentColor = if (filled) Color.Black else NeonGreen
        )
    ) {
        Text(text, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}
