package com.alderex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

/** One row in the add-record sheet: icon + title + subtitle. */
@Composable
private fun OptionRow(option: AddOption, onSelect: (String) -> Unit) {
    // Modifier order matters here. The first vertical padding sits outside the white card and
    // spaces the rows apart. The final 9dp padding sits inside the card, so the tap target covers
    // the whole card but not the gap. The callback receives option.key, not the displayed title.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .background(Color.White, RoundedCornerShape(12.dp))
            .clickable { onSelect(option.key) }
            .padding(9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A fixed 38dp tinted square keeps icons aligned across rows.
        Box(
            modifier = Modifier
                .size(38.dp)
                .background(softBlue, RoundedCornerShape(10.dp)),
            contentAlignment = Alignment.Center,
        ) { Icon(option.icon, contentDescription = option.title, tint = primary) }
        Spacer(Modifier.width(12.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Title and subtitle are passed through L10n.t before display.
            Text(L10n.t(option.title), color = ink, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(option.desc), color = ink2, fontSize = 11.sp)
        }
    }
}
