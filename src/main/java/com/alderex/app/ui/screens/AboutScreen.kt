package com.alderex.app.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.pm.PackageInfoCompat
import com.alderex.app.R
import com.alderex.app.i18n.L10n
import com.alderex.app.ui.components.DetailTopBar
import com.alderex.app.ui.components.SoftCard
import com.alderex.app.ui.components.TagPill
import com.alderex.app.ui.theme.bg
import com.alderex.app.ui.theme.ink
import com.alderex.app.ui.theme.ink2
import com.alderex.app.ui.theme.line
import com.alderex.app.ui.theme.ok
import com.alderex.app.ui.theme.okSoft
import com.alderex.app.ui.theme.primary
import com.alderex.app.ui.theme.softBlue
import java.util.Calendar

/**
 * onBack is handed only to DetailTopBar, so all back navigation goes through the top bar.
 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember has no keys, so the lookup runs once while this composable stays in the
    // composition. Any exception from the lookup makes runCatching fall back to "1.3". For
    // example, versionName "2.0" with version code 15 gives "2.0 (15)".
    val version = remember {
        runCatching {
            // Flags 0 asks for no extra package details. getLongVersionCode returns the version
            // code as a Long on every API level.
            val pi = context.packageManager.getPackageInfo(context.packageName, 0)
            "${pi.versionName} (${PackageInfoCompat.getLongVersionCode(pi)})"
        }.getOrDefault("1.3")
    }
    // The Scaffold padding is applied first so content clears the top bar. verticalScroll then
    // comes before the inner 16dp padding, so that padding scrolls with the content.
    Scaffold(
        topBar = { DetailTopBar(L10n.t("ℹ️ 关于"), onBack) },
        containerColor = bg
    ) { padding ->
        Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // ===== 品牌区 =====
            SoftCard {
                // Arrangement.Top plus the explicit Spacers set the vertical gaps, and horizontal
                // centring applies to the logo, the tag row and each text.
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // ContentScale.Fit inside a fixed 112dp height keeps the logo's aspect ratio,
                    // so its width follows from the image.
                    Image(
                        painter = painterResource(id = R.drawable.app_logo),
                        contentDescription = L10n.t("示例品牌 ExampleBrand"),
                        modifier = Modifier.height(112.dp),
                        contentScale = ContentScale.Fit
                    )
                    Spacer(Modifier.height(8.dp))
                    // The Row wraps its content, so the parent's CenterHorizontally centres the
                    // pills as a group.
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        // The cached version string is put into the text before L10n.t is called.
                        TagPill(L10n.t("版本 $version"), primary, softBlue)
                        TagPill(L10n.t("正式版"), ok, okSoft)
                        TagPill(L10n.t("离线可用"), ok, okSoft)
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(L10n.t("开发者：示例品牌（ExampleBrand）"), color = ink, fontSize = 12.sp)
                    Spacer(Modifier.height(2.dp))
                    Text(L10n.t("问题反馈邮箱：feedback@mail.example"), color = ink2, fontSize = 11.sp)
                    Text(L10n.t("问题反馈微信：ExampleBrand"), color = ink2, fontSize = 11.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(
                        L10n.t("把散落在纸质报告、手机相册和记忆里的健康数据，\n收进一个随时能翻、能讲、能给医生看的档案。"),
                        color = ink2, fontSize = 12.sp
                    )
                }
            }

            // ===== 功能特色 =====
            SoftCard { AboutCards.featuresCard() }
            // ===== 隐私 =====
            SoftCard { AboutCards.privacyCard() }
            // Each card body is built by AboutCards and wrapped here in SoftCard for consistent
            // styling.
            SoftCard { AboutCards.disclaimerCard() }

            Spacer(Modifier.height(4.dp))
            // The year comes from the device calendar on each recomposition and is not cached. It
            // is inserted into the text before L10n.t is called.
            Text(
                L10n.t("© ${Calendar.getInstance().get(Calendar.YEAR)} 示例品牌 ExampleBrand · 本机离线健康档案"),
                modifier = Modifier.fillMaxWidth(),
                color = ink2, fontSize = 11.sp, textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/**
 * Shows a 32dp softBlue rounded tile with a 17dp primary-tinted icon, then a 10dp gap, then the
 * title above the description. The icon has a null contentDescription, so accessibility services
 * skip it. Top alignment keeps the tile level with the title when the description wraps.
 */
@Composable
internal fun Feature(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, desc: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Box(
            modifier = Modifier.size(32.dp).background(softBlue, RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center
        ) { Icon(icon, null, modifier = Modifier.size(17.dp), tint = primary) }
        Spacer(Modifier.size(10.dp))
        Column(verticalArrangement = Arrangement.Top) {
            Text(L10n.t(title), color = ink, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(desc), color = ink2, fontSize = 11.sp)
        }
    }
}

@Composable
internal fun PrivacyRow(icon: androidx.compose.ui.graphics.vector.ImageVector, title: String, desc: String) {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // The modifier order matters: size comes before padding, so the 2dp top inset is taken
        // from inside the 14dp box. This nudges the small icon down toward the 12sp title's
        // baseline.
        Icon(icon, null, modifier = Modifier.size(14.dp).padding(top = 2.dp), tint = ok)
        Spacer(Modifier.size(8.dp))
        Column {
            Text(L10n.t(title), color = ink, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
            Text(L10n.t(desc), color = ink2, fontSize = 11.sp)
        }
    }
}

