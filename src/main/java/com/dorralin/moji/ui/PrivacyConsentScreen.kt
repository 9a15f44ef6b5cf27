/*
 * Shows a full-screen, scrollable consent page with a title, body paragraphs, two links that open
 * external pages, and agree and decline buttons. The screen keeps no state of its own and only
 * forwards the button taps to onAgree and onDecline, so the caller decides what agreeing or
 * declining does. The links pass the composition's Context to openExternal, which starts a viewing
 * activity.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val PRIVACY_INTRO =
    "欢迎使用墨集。墨集采用本地优先策略，只有在你主动使用登录、剪藏、WebDAV 同步、导入导出或诊断日志等功能时，才会处理对应信息。"

/**
 * Each entry is drawn as its own paragraph in list order, between the intro and the closing
 * notice, so adding an entry adds a paragraph with no other change.
 */
private val PRIVACY_DETAILS = listOf(
    "为了完成账号登录、跨端授权同步和设备管理，我们可能处理邮箱、会话信息、设备名称、平台、应用版本、设备公钥和授权状态。",
    "剪藏、阅读和笔记数据默认保存在本机；配置 WebDAV 后，数据会按照你的操作发送到你选择的服务商。",
    "当你点击「剪藏」时，应用会读取系统剪贴板中的文本，用于识别其中的网页链接；当你使用「复制」时，会把对应内容写入系统剪贴板。这些内容仅在设备上即时处理，不会上传，除非你随后主动保存或同步。",
    "你可以随时在“我的 → 账户与设备”中申请注销账号。注销后的个人信息将按隐私政策删除或匿名化处理。",
)

private val TitleSize = 26.sp
/**
 * Paragraphs and links share this size; only paragraphs also get BodyLineHeight, so a link wrapped
 * onto two lines uses the default line height.
 */
private val BodySize = 15.sp
private val BodyLineHeight = 24.sp

@Composable
fun PrivacyConsentScreen(
    onAgree: () -> Unit,
    onDecline: () -> Unit,
) {
    // Read during composition because the click lambdas run later, outside composition, where
    // LocalContext cannot be read.
    val ctx = LocalContext.current

    Surface(
        modifier = Modifier.fillMaxSize(),
        color = MaterialTheme.colorScheme.background,
    ) {
        // Everything chained after verticalScroll pads the scrolled content, so the system-bar
        // insets and margins scroll away with the text instead of staying fixed.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .statusBarsPadding()
                .navigationBarsPadding()
                .padding(horizontal = MojiTokens.space6)
                .padding(top = MojiTokens.space4, bottom = MojiTokens.space4),
            verticalArrangement = Arrangement.spacedBy(MojiTokens.space3),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "隐私保护说明",
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = TitleSize,
                fontWeight = FontWeight.Bold,
            )
            BodyParagraph(PRIVACY_INTRO)
            PRIVACY_DETAILS.forEach { d -> BodyParagraph(d) }
            BodyParagraph("请先阅读并同意隐私政策和用户协议。不同意时应用不会进入主界面，也不会开始账号、WebDAV 或网络同步操作。")
            ConsentLink(
                "查看《隐私政策》",
                onClick = { openExternal(ctx, "https://app.example/privacy.html") },
            )
            ConsentLink(
                "查看《用户协议》",
                onClick = { openExternal(ctx, "https://app.example/agreement.html") },
            )
            // Adds an extra gap that sets the buttons apart from the links.
            Spacer(Modifier.height(MojiTokens.space1))
            Button(
                onClick = onAgree,
                shape = RoundedCornerShape(MojiTokens.radiusMedium),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text("同意并继续")
            }
            // Has the same shape and 48 dp height as the agree button, so the two buttons line up
            // and differ only in fill, outline and text color.
            OutlinedButton(
                onClick = onDecline,
                shape = RoundedCornerShape(MojiTokens.radiusMedium),
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = MaterialTheme.colorScheme.primary,
                ),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text("不同意并退出应用")
            }
        }
    }
}

@Composable
private fun BodyParagraph(text: String) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = BodySize,
        lineHeight = BodyLineHeight,
    )
}

@Composable
private fun ConsentLink(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        color = MaterialTheme.colorScheme.primary,
        fontSize = BodySize,
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = onClick)
            .padding(vertical = 11.dp),
    )
}

// Opens the link in an external browser; failures (e.g. no browser installed) are ignored.
private fun openExternal(context: Context, url: String) {
    // The Result is discarded, so a thrown exception leaves the screen as it was with nothing
    // shown to the user.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets startActivity work even when the Context is not an Activity.
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}
