/*
 * Defines three cards for an about screen, each stored as a composable lambda on a stateless
 * object. Each card stacks a SectionHeader over rows built from an icon, a title and a
 * description. The two later cards end in small grey footnote text. Every visible string is passed
 * through L10n.t before it is shown. Because nothing is stored between calls, the cards can be
 * invoked in any order and each call rebuilds the same layout.
 */
package com.alderex.app.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.CloudOff
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Medication
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.School
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.SectionHeader
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok

/**
 * The cards are vals of function type rather than declared functions, so they can be passed around
 * as values. Each lambda instance is created once, when the object initializes.
 */
internal object AboutCards {

    // Card listing the core features.
    val featuresCard: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // spacedBy(12.dp) puts 12dp between each pair of neighbours. With this header and five
            // Feature entries there are six children, so five gaps add 60dp of spacing.
            SectionHeader(L10n.t("\u6838\u5fc3\u80fd\u529b"))
            // Feature takes its arguments by position: the icon, then a title string, then a
            // description string. Keeping this order in all five calls keeps the rows consistent.
            Feature(
                Icons.Filled.PhotoCamera,
                L10n.t("\u62cd\u7167 / \u76f8\u518c / PDF \u8bc6\u522b"),
                L10n.t("\u7aef\u4fa7 OCR \u81ea\u52a8\u8bfb\u53d6\u62a5\u544a\u5355\u6570\u503c\uff0c\u81ea\u52a8\u6bd4\u5bf9\u53c2\u8003\u533a\u95f4\u5e76\u6807\u8bb0\u5f02\u5e38")
            )
            Feature(
                Icons.Filled.RecordVoiceOver,
                L10n.t("\u8bed\u97f3\u53e3\u8ff0\u5f55\u5165"),
                L10n.t("\u8bf4\u4e00\u53e5\u300c\u8840\u538b 138/88\u300d\uff0c\u81ea\u52a8\u62c6\u6210\u7ed3\u6784\u5316\u6307\u6807")
            )
            Feature(
                Icons.Filled.Medication,
                L10n.t("\u75be\u75c5\u4e0e\u7528\u836f\u65f6\u95f4\u7ebf"),
                L10n.t("\u8bb0\u5f55\u8d77\u75c5\u4e0e\u5eb7\u590d\u65f6\u95f4\uff0c\u672a\u5eb7\u590d\u81ea\u52a8\u6807\u8bb0\u300c\u6301\u7eed\u6cbb\u7597\u4e2d\u300d")
            )
            Feature(
                Icons.Filled.AutoAwesome,
                L10n.t("\u8d8b\u52bf\u4e0e\u4e00\u952e\u6c47\u603b"),
                L10n.t("\u5355\u6307\u6807\u6298\u7ebf\u8d8b\u52bf\uff0c\u5f02\u5e38\u6307\u6807\u96c6\u4e2d\u5448\u73b0\uff0c\u4e00\u952e\u751f\u6210\u5c31\u8bca\u6458\u8981")
            )
            Feature(
                Icons.Filled.School,
                L10n.t("\u5206\u7c7b / \u68c0\u7d22 / \u5f52\u6863"),
                L10n.t("\u6309\u751f\u547d\u4f53\u5f81\u3001\u68c0\u9a8c\u3001\u5f71\u50cf\u7b49\u5206\u7c7b\u5f52\u6863\uff0c\u652f\u6301\u5168\u5c40\u641c\u7d22")
            )
        }
    }

    // Card describing privacy and security guarantees.
    val privacyCard: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The header row puts a 16dp Lock icon, tinted with the theme's ok colour, before the
            // section header. The icon's contentDescription is null, so accessibility services
            // skip it and read only the header text.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(
                    Icons.Filled.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = ok
                )
                // Inside a Row this Spacer acts as a 6dp horizontal gap. Its 6dp height stays
                // under the 16dp icon, so the row keeps its height.
                Spacer(Modifier.size(6.dp))
                SectionHeader(L10n.t("\u9690\u79c1\u4e0e\u5b89\u5168"))
            }
            // Five PrivacyRow entries follow, with the same icon, title and description order as
            // Feature. The first three use CloudOff and the last two use Lock.
            PrivacyRow(
                Icons.Filled.CloudOff,
                L10n.t("\u65e0\u8d26\u53f7\u3001\u65e0\u4e91\u7aef"),
                L10n.t("\u4e0d\u9700\u8981\u6ce8\u518c\u767b\u5f55\uff0c\u6240\u6709\u6570\u636e\u53ea\u5b58\u5728\u4f60\u7684\u624b\u673a\u91cc")
            )
            PrivacyRow(
                Icons.Filled.CloudOff,
                L10n.t("\u8bc6\u522b\u5168\u7a0b\u79bb\u7ebf"),
                L10n.t("OCR \u6a21\u578b\u5185\u7f6e\u4e8e\u672c\u5e94\u7528\uff0c\u56fe\u7247\u4e0e\u6587\u672c\u4e0d\u4e0a\u4f20\u670d\u52a1\u5668")
            )
            PrivacyRow(
                Icons.Filled.CloudOff,
                L10n.t("\u8bed\u97f3\u4e0d\u5f55\u97f3"),
                L10n.t("\u8c03\u7528\u7cfb\u7edf\u8bed\u97f3\u8bc6\u522b\uff0c\u672c\u5e94\u7528\u4e0d\u4fdd\u5b58\u97f3\u9891")
            )
            PrivacyRow(
                Icons.Filled.Lock,
                L10n.t("\u5b57\u6bb5\u7ea7\u52a0\u5bc6"),
                L10n.t("\u654f\u611f\u5b57\u6bb5\u7ecf Keystore \u6258\u7ba1\u5bc6\u94a5\u52a0\u5bc6\u540e\u843d\u76d8")
            )
            PrivacyRow(
                Icons.Filled.Lock,
                L10n.t("\u5e94\u7528\u9501"),
                L10n.t("\u652f\u6301 PIN \u4e0e\u6307\u7eb9 / \u9762\u5bb9\u89e3\u9501\uff0cPIN \u4ec5\u5b58\u52a0\u76d0\u54c8\u5e0c")
            )
            // Together with the column's 10dp spacing, this 2dp Spacer puts 10 + 2 + 10 = 22dp
            // between the last PrivacyRow and the divider.
            Spacer(Modifier.height(2.dp))
            // Divider line
            Box(Modifier.fillMaxWidth().height(1.dp).background(line))
            // The footnote is styled in ink2 at 11sp, so it reads as secondary to the rows above.
            // It sits 10dp below the divider.
            Text(
                L10n.t("\u672c\u5e94\u7528\u5df2\u5728\u6e05\u5355\u4e2d\u79fb\u9664\u8054\u7f51\u6743\u9650\uff0c\u7cfb\u7edf\u5c42\u9762\u65e0\u6cd5\u53d1\u8d77\u4efb\u4f55\u7f51\u7edc\u8fde\u63a5\uff1b\u5206\u4eab\u529f\u80fd\u9700\u8981\u4f60\u4e3b\u52a8\u9009\u62e9\u76ee\u6807\u5e94\u7528\u540e\u624d\u4f1a\u53d1\u751f\u3002"),
                color = ink2,
                fontSize = 11.sp
            )
        }
    }

    // Card with the medical disclaimer.
    val disclaimerCard: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // This column uses tighter 6dp spacing than the other two cards because it holds only
            // a header and one paragraph.
            SectionHeader(L10n.t("\u514d\u8d23\u58f0\u660e"))
            // The body uses the same ink2 colour and 11sp size as the privacy footnote, so both
            // cards' small print looks alike.
            Text(
                L10n.t("\u672c\u5e94\u7528\u63d0\u4f9b\u7684\u8d8b\u52bf\u5206\u6790\u4e0e\u6458\u8981\u4ec5\u7528\u4e8e\u5065\u5eb7\u4fe1\u606f\u6574\u7406\u4e0e\u5c31\u8bca\u53c2\u8003\uff0c\u4e0d\u6784\u6210\u533b\u7597\u5efa\u8bae\u3001\u8bca\u65ad\u6216\u6cbb\u7597\u65b9\u6848\u3002\u4efb\u4f55\u6307\u6807\u89e3\u8bfb\u4e0e\u7528\u836f\u8c03\u6574\uff0c\u8bf7\u4ee5\u6267\u4e1a\u533b\u5e08\u7684\u5224\u65ad\u4e3a\u51c6\u3002"),
                color = ink2,
                fontSize = 11.sp
            )
        }
    }
}
