package com.alderex.app.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteSweep
import androidx.compose.material.icons.filled.IosShare
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.bad
import com.alderex.app.ui.theme.ink2

// Shared button contents and the storage notes block used by DataScreen.
object `ComposableSingletons$DataScreenKt` {

    /**
     * Each lambda is created once in this object and reused, so every recomposition passes the
     * same instance to the button content slot.
     */
    internal val `lambda$122351896`: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("\ud83d\udcc4 \u5206\u4eab\u5065\u5eb7\u6458\u8981\uff08PDF\uff09"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$815093850`: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("\ud83d\udce6 \u5bfc\u51fa\u5168\u90e8\u6570\u636e\uff08PDF\uff09"),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$_1311678845`: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("\ud83d\udddc \u5bfc\u51fa\u5907\u4efd\u5305\uff08\u5168\u90e8\u6210\u5458\uff09"),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$_1316765759`: @Composable RowScope.() -> Unit = {
        Text(
            text = L10n.t("\ud83d\udc64 \u5bfc\u51fa\u5f53\u524d\u6210\u5458\u5907\u4efd\u5305"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    /**
     * The icon is decorative, so its contentDescription is null and the Text beside it provides
     * the accessible label. The 6.dp Spacer separates them within the row.
     */
    internal val `lambda$_287045629`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.IosShare,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = Color.White
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = L10n.t("\ud83d\udce5 \u5bfc\u5165\u5907\u4efd\u5305"),
            color = Color.White,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold
        )
    }

    /**
     * The destructive action uses the bad tint on the icon only, and the label keeps the default
     * text color.
     */
    internal val `lambda$1826104764`: @Composable RowScope.() -> Unit = {
        Icon(
            Icons.Filled.DeleteSweep,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = bad
        )
        Spacer(Modifier.size(6.dp))
        Text(
            text = L10n.t("\u6e05\u7a7a\u5168\u90e8\u5065\u5eb7\u6570\u636e"),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }

    internal val `lambda$_932581629`: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            SectionHeader(L10n.t("\u5b58\u50a8\u8bf4\u660e"))
            // Each note is looked up in L10n on its own and the results are concatenated. The line
            // breaks are inside the first two keys, so the translated entries must keep them to
            // stay on separate lines.
            val s = L10n.t("\u00b7 \u6570\u636e\u5e93\uff1aSQLite\uff0c\u6807\u9898 / \u5907\u6ce8 / \u533b\u9662 / \u6307\u6807 / \u75be\u75c5 / \u7528\u836f\u540d\u79f0\u7b49\u654f\u611f\u5b57\u6bb5\u7ecf Android Keystore \u6258\u7ba1\u5bc6\u94a5 AES-256-GCM \u52a0\u5bc6\u540e\u843d\u76d8\u3002\n") +
                L10n.t("\u00b7 \u9644\u4ef6\uff1a\u62cd\u7167 / \u76f8\u518c / PDF \u539f\u4ef6\u526f\u672c\u4fdd\u5b58\u5728\u5e94\u7528\u79c1\u6709\u76ee\u5f55\uff0c\u968f\u8bb0\u5f55\u4e00\u5e76\u7ba1\u7406\uff0c\u5220\u9664\u8bb0\u5f55\u65f6\u540c\u6b65\u6e05\u7406\u3002\n") +
                L10n.t("\u00b7 \u5378\u8f7d\u5e94\u7528\u6216\u6e05\u9664\u5e94\u7528\u6570\u636e\u5c06\u5f7b\u5e95\u5220\u9664\u4ee5\u4e0a\u5185\u5bb9\uff0c\u8bf7\u5148\u5bfc\u51fa\u5907\u4efd\u3002")
            // A single Text holds all three notes, so the Column's 6.dp spacing applies only
            // between the header and this block.
            Text(
                text = s,
                color = ink2,
                fontSize = 11.sp
            )
        }
    }
}
