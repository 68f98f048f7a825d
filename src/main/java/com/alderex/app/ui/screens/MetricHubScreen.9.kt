package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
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
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.okSoft
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue

@Composable
private fun NavArrow(s: String, onClick: () -> Unit) {
    // The label is passed through L10n.t before display.
    Box(
        Modifier.size(30.dp).background(softBlue, RoundedCornerShape(9.dp)).clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Text(L10n.t(s), color = primary, fontSize = 16.sp, fontWeight = FontWeight.Bold) }
}

@Composable
private fun DayCell(day: Int, cnt: List<Sample>, ind: CoreIndicator, selected: Boolean, today: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // True when any sample of the day has a value outside its reference range
    val out = cnt.any { smp -> ind.series.any { spec -> smp.values[spec.label]?.let { !inRef(spec, it) } == true } }
    // Outer padding comes before the background so the fill is inset from neighbours. Selection
    // colour overrides the has-samples colour.
    Column(
        modifier
            .height(46.dp)
            .padding(2.dp)
            .background(when { selected -> softBlue; cnt.isNotEmpty() -> okSoft; else -> Color.Transparent }, RoundedCornerShape(9.dp))
            .then(if (today) Modifier.border(1.dp, primary, RoundedCornerShape(9.dp)) else Modifier)
            .clickable(onClick = onClick)
            .padding(vertical = 5.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // Days without samples use the dimmer ink2.
        Text("$day", color = if (cnt.isEmpty()) ink2 else ink, fontSize = 12.sp, fontWeight = if (selected || today) FontWeight.Bold else FontWeight.Normal)
        Spacer(Modifier.height(3.dp))
        // An equal-height spacer keeps day numbers aligned whether or not the dot shows.
        if (cnt.isNotEmpty()) Box(Modifier.size(5.dp).background(if (out) bad else ok, RoundedCornerShape(3.dp)))
        else Spacer(Modifier.height(5.dp))
    }
}

/**
 * Maps v linearly onto [x0, x0 + w]. For example, x0 = 10, w = 100, min = 0, span = 50 and v = 25
 * give 60. Span must be nonzero, since zero yields an infinite or NaN x.
 */
private fun xOf(x0: Float, w: Float, min: Double, span: Double, v: Long): Float = x0 + w * ((v - min) / span).toFloat()
