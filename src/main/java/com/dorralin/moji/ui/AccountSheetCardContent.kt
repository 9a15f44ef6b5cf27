/*
 * Renders the account sheet's card section: a hint whose wording depends on whether an entitlement
 * is active, a code field with a redeem button, an inline error line and a purchase button. The
 * caller owns the three MutableState holders, so the typed code, error and busy flag outlive
 * recomposition. redeemCard sets busy, passes the trimmed code to the view model, and its callback
 * clears busy and then either empties the field or stores the error.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiViewModel

// 账户抽屉中的卡密区块：输入并兑换卡密，或打开购买页面。
internal class AccountSheetCardContent(
    private val entitlementActive: Boolean,
    private val context: android.content.Context,
    private val viewModel: MojiViewModel,
    private val cardCode: MutableState<String>,
    private val cardError: MutableState<String?>,
    private val cardBusy: MutableState<Boolean>,
) {
    @Composable
    fun AnimatedVisibilityScope.Content() {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text(
                text = if (entitlementActive) {
                    "提前续费会叠加剩余时长，当前设备无需重新启用；兑换新卡密也可用于升级或为其他设备开通。"
                } else {
                    "已有激活码或卡密可直接兑换；还没有购买，可以先购买卡密再回到这里兑换。"
                },
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Editing clears any earlier error, so the error styling goes away as soon as the
                // code changes.
                MojiOutlinedTextField(
                    value = cardCode.value,
                    onValueChange = {
                        cardCode.value = it
                        cardError.value = null
                    },
                    modifier = Modifier.weight(1f),
                    label = { Text("卡密") },
                    singleLine = true,
                    isError = cardError.value != null,
                    shape = RoundedCornerShape(14.dp),
                )
                // Disabled for blank input and while a redemption is running, so a second tap
                // cannot start a parallel request.
                OutlinedButton(
                    onClick = ::redeemCard,
                    enabled = cardCode.value.isNotBlank() && !cardBusy.value,
                    modifier = Modifier.height(MojiTokens.inputHeight),
                    shape = RoundedCornerShape(14.dp),
                ) { Text(if (cardBusy.value) "兑换中…" else "兑换") }
            }
            // Shown only when the last redemption failed and nothing has been typed since.
            cardError.value?.let { msg ->
                Text(
                    text = msg,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            OutlinedButton(
                onClick = ::openShop,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("购买卡密")
            }
        }
    }

    private fun redeemCard() {
        cardBusy.value = true
        cardError.value = null
        // The code is trimmed before sending, so " AB12 " is redeemed as "AB12", while the field
        // keeps the untrimmed text until a success clears it.
        viewModel.redeemAccountCard(cardCode.value.trim()) { result ->
            cardBusy.value = false
            // On failure the code stays in the field for correction, and a null message falls back
            // to the generic text.
            result.onSuccess {
                cardCode.value = ""
            }.onFailure { error ->
                cardError.value = error.message ?: "卡密兑换失败"
            }
        }
    }

    // 打开失败时静默忽略
    private fun openShop() {
        // The new-task flag lets this start from a non-Activity context, and runCatching swallows
        // the exception thrown when no app can handle the link.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://shop.example/card"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}
