/*
 * Renders the account sheet's body inside a column. It shows a sign-in form while the account is
 * not connected, and an entitlement, referral, device and account-deletion view once it is. Every
 * editable value and error message lives in a MutableState holder passed in by the caller, so this
 * class reads and writes those holders directly and their values outlive it across recompositions.
 * Sign-in first validates the agreement, email, code and referral locally, then passes normalized
 * values to the view model's verifyAccountCode and writes any failure back into the submit error
 * state. Device, redemption and refresh actions call the view model directly, while the recovery
 * and delete dialogs are only requested by setting boolean states the caller observes.
 */
package com.dorralin.moji.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.AccountSnapshot
import com.dorralin.moji.data.normalizeAccountEmail
import java.util.Locale

/**
 * Bundles one account snapshot, the view model, a Context and the caller-owned state holders, and
 * is drawn by calling the instance with the enclosing ColumnScope. The plain values
 * (entitlementActive, activeAndroidDevices, deviceLimitReached, trialDays) are fixed per instance,
 * so the caller must build a new instance when they change; only the MutableState fields change
 * from inside.
 */
internal class AccountSheetColumnContent(
    private val account: AccountSnapshot,
    private val emailState: MutableState<String>,
    private val viewModel: MojiViewModel,
    private val context: Context,
    private val entitlementActive: Boolean,
    private val activeAndroidDevices: Int,
    private val deviceLimitReached: Boolean,
    private val trialDays: Int,
    private val emailErrorState: MutableState<String?>,
    private val requestErrorState: MutableState<String?>,
    private val codeCountdownState: MutableIntState,
    private val agreementAcceptedState: MutableState<Boolean>,
    private val codeState: MutableState<String>,
    private val codeErrorState: MutableState<String?>,
    private val submitErrorState: MutableState<String?>,
    private val referralState: MutableState<String>,
    private val referralErrorState: MutableState<String?>,
    private val showRecoveryDialogState: MutableState<Boolean>,
    private val recoveryErrorState: MutableState<String?>,
    private val cardCodeState: MutableState<String>,
    private val cardErrorState: MutableState<String?>,
    private val cardBusyState: MutableState<Boolean>,
    private val showDeleteConfirmState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = MaterialTheme.colorScheme.primaryContainer,
        ) {
            AccountSheetColumnContentHeader(account, deviceLimitReached, entitlementActive, trialDays)
        }
        // The two branches are exclusive: the form, recovery and store buttons appear only while
        // disconnected, and the entitlement, referral, device and deletion sections appear only
        // when connected.
        if (!account.connected) {
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.38f),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.8f)),
            ) {
                // Passes each value with a setter that writes its holder. The code-error and
                // referral-error callbacks ignore their argument and only clear to null, and the
                // last lambda clears the submit error. The agreement flag is passed read-only and
                // is changed only by the checkbox and label below.
                AccountSheetContent(
                    viewModel,
                    emailState.value, { emailState.value = it },
                    emailErrorState.value, { emailErrorState.value = it },
                    requestErrorState.value, { requestErrorState.value = it },
                    codeCountdownState.intValue, { codeCountdownState.intValue = it },
                    agreementAcceptedState.value,
                    codeState.value, { codeState.value = it },
                    codeErrorState.value, { codeErrorState.value = null },
                    referralState.value, { referralState.value = it },
                    referralErrorState.value, { referralErrorState.value = null },
                    { submitErrorState.value = null },
                )
            }
            // Shown only while a submit error is set, either the local agreement message or a
            // failed verification result.
            submitErrorState.value?.let { accountSubmitError ->
                Text(
                    text = accountSubmitError,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Toggling the agreement also clears the request and submit errors, so a stale
                // "accept the agreement first" message disappears as soon as the user ticks the
                // box.
                Checkbox(
                    checked = agreementAcceptedState.value,
                    onCheckedChange = { isChecked ->
                        agreementAcceptedState.value = isChecked
                        requestErrorState.value = null
                        submitErrorState.value = null
                    },
                )
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    // The label is a second toggle target with the same side effects as the
                    // checkbox, so the flag and the cleared errors stay consistent whichever one
                    // the user taps.
                    Text(
                        text = "我已阅读并同意",
                        modifier = Modifier.clickable {
                            agreementAcceptedState.value = !agreementAcceptedState.value
                            requestErrorState.value = null
                            submitErrorState.value = null
                        },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Opens the agreement page externally through openUrl, so a device with no
                        // handler for the link leaves the sheet unchanged.
                        Text(
                            text = "《用户协议》",
                            modifier = Modifier
                                .clickable { openUrl(context, "https://app.example/agreement.html") }
                                .padding(horizontal = 2.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "和",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Text(
                            text = "《隐私政策》",
                            modifier = Modifier
                                .clickable { openUrl(context, "https://app.example/privacy.html") }
                                .padding(horizontal = 2.dp),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
            // The button is enabled by a non-blank email and a six-character code alone, not by
            // the agreement, so the agreement check runs first and returns early without touching
            // the field errors. After that, all three validations run and are written together, so
            // each field shows its own message in one pass instead of only the first failure.
            Button(
                onClick = submit@{
                    if (!agreementAcceptedState.value) {
                        submitErrorState.value = "请先阅读并同意《用户协议》和《隐私政策》"
                        return@submit
                    }
                    val emailError = accountEmailError(emailState.value)
                    // Checks only the length: "12345" gives the error, while any six characters
                    // pass here and are left for the server to judge.
                    val codeError = if (codeState.value.length == 6) null else "请输入 6 位验证码"
                    val referralError = accountReferralError(referralState.value)
                    emailErrorState.value = emailError
                    codeErrorState.value = codeError
                    referralErrorState.value = referralError
                    submitErrorState.value = null
                    if (emailError == null && codeError == null && referralError == null) {
                        // The normalized email is written back into the field so the user sees
                        // exactly the address that was sent.
                        val normalizedEmail = normalizeAccountEmail(emailState.value)
                        emailState.value = normalizedEmail
                        val verificationCode = codeState.value
                        // Trimmed and uppercased with Locale.ROOT, so " ab12 " becomes "AB12"
                        // regardless of the device locale; a blank entry becomes an empty string.
                        val referralCode = referralState.value.trim().uppercase(Locale.ROOT)
                        // Only the failure case is handled in the callback, mapped to a message by
                        // accountRequestError; on success nothing is written here.
                        viewModel.verifyAccountCode(normalizedEmail, verificationCode, referralCode) { result ->
                            if (result.isFailure) {
                                submitErrorState.value = accountRequestError(result.exceptionOrNull())
                            }
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(46.dp),
                enabled = !emailState.value.isBlank() && codeState.value.length == 6,
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("登录")
            }
            // Requests the recovery dialog through a flag and clears any earlier recovery error so
            // the dialog opens clean.
            OutlinedButton(
                onClick = {
                    showRecoveryDialogState.value = true
                    recoveryErrorState.value = null
                },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("找回账号")
            }
            // Opens the store page externally; launch failures are swallowed by openUrl.
            OutlinedButton(
                onClick = { openUrl(context, "https://shop.example/store") },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                shape = RoundedCornerShape(14.dp),
            ) {
                Text("购买激活码")
            }
        } else {
            Text(
                text = "权益",
                modifier = Modifier.padding(top = 4.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = accountEntitlementLabel(account),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Collapsed by default once the entitlement is active.
            var redeemExpanded by remember(entitlementActive) { mutableStateOf(!entitlementActive) }
            // The subtitle is null while expanded; when collapsed, it offers early renewal or
            // activating other devices for an active entitlement, and code or card-key redemption
            // otherwise.
            AccountDisclosureRow(
                "兑换与续费",
                if (redeemExpanded) null else if (entitlementActive) "可提前续费，或为其他设备开通" else "兑换激活码 / 卡密",
                redeemExpanded,
                { redeemExpanded = !redeemExpanded },
            )
            // Uses the column's AnimatedVisibility so the redeem panel expands and shrinks
            // vertically within the sheet's layout.
            columnScope.AnimatedVisibility(
                visible = redeemExpanded,
                enter = fadeIn() + expandVertically(),
                exit = fadeOut() + shrinkVertically(),
            ) {
                // A fresh AccountSheetCardContent is built on each recomposition, but the card
                // code, error and busy holders it receives are caller-owned, so its input
                // survives.
                with(AccountSheetCardContent(entitlementActive, context, viewModel, cardCodeState, cardErrorState, cardBusyState)) { Content() }
            }
            SpacerLine()
            // Read into a local so the null check smart-casts for the fields used below.
            val campaign = account.campaign
            if (campaign != null) {
                Text(
                    text = "推荐活动",
                    modifier = Modifier.padding(top = 4.dp),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "成功邀请",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The target of one successful invite is fixed in this text, not read from the
                    // campaign.
                    Text(
                        text = "${campaign.successfulInvites} / 1",
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                // Only the exact value "locked" shows the unlock hint; any other value, including
                // unknown ones, shows the theme as unlocked.
                Text(
                    text = if (campaign.themeAccess == "locked") "完成账户激活满 30 天，或推荐新用户注册，可立即解锁主题" else "已解锁主题权限",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // A blank referral code becomes null, so its copy field is hidden instead of
                // showing an empty value.
                val referralCode = campaign.referralCode.takeIf { !it.isBlank() }
                if (referralCode != null) {
                    TryoutCopyField("推荐码", referralCode, onCopy = viewModel::copyToClipboard)
                }
                val referralLink = campaign.referralLink.takeIf { !it.isBlank() }
                if (referralLink != null) {
                    TryoutCopyField("推荐链接", referralLink, onCopy = viewModel::copyToClipboard)
                    // The share text is the fixed message followed by a newline and the link, so
                    // it is only built when a non-blank link exists.
                    val referralText = "我正在使用墨集，这是一款用于网页剪藏、沉浸阅读和笔记整理的桌面知识库，支持高亮批注、笔记整理、WebDAV 多端同步和本地备份。新用户可以免费试用 30 天，邀请你也来下载体验～\n" + referralLink
                    TryoutCopyField("推荐文案", referralText, false, viewModel::copyToClipboard)
                }
                Text(
                    text = "推荐码用于解锁主题，不用于激活账户或 Android 权益。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            SpacerLine()
            // A null access block counts as not paid, so the device section needs either a
            // paid-active flag that is exactly true or a non-null Android entitlement.
            if (account.access?.paidActive == true || account.activeAndroidEntitlement != null) {
                Text(
                    text = "设备",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                // Server pool figures win over local ones. If devicePool is null, the count falls
                // back to activeAndroidDevices and the limit to the entitlement's maxDevices; for
                // example, with no pool and no entitlement, the text reads "count / 3".
                val activeDevices = account.devicePool?.activeCount ?: activeAndroidDevices
                val deviceLimit = account.devicePool?.limit ?: (account.activeAndroidEntitlement?.maxDevices ?: 3)
                Text(
                    text = "账号设备池：已使用 $activeDevices / $deviceLimit。桌面端、Android、HarmonyOS、iOS 共用。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                // The limit banner replaces the registration error, so at most one of the two
                // messages is shown.
                if (deviceLimitReached) {
                    Surface(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                        contentColor = MaterialTheme.colorScheme.onErrorContainer,
                    ) {
                        AccountSheetColumnContentLimit(account, activeAndroidDevices)
                    }
                } else {
                    account.deviceRegistrationError?.let { deviceError ->
                        Text(
                            text = deviceError,
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Deactivated devices are hidden unless it is this device.
                val visibleDevices = account.devices.filterNot {
                    // A deactivated entry stays visible only when it is the current device, so the
                    // user can still see and act on this device's own state.
                    it.status == "deactivated" && it.id != account.currentDeviceId
                }
                Text(
                    text = "已停用设备不再展示，服务端会保留记录用于重新启用和安全审计。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(
                    text = "桌面端",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                // Platforms are matched by exact string; a device whose platform fits none of the
                // four groups is listed nowhere but still counts toward the empty check below.
                // Desktop and iOS rows get a no-op reactivate action, while Android and HarmonyOS
                // rows can be reactivated.
                visibleDevices
                    .filter { it.platform == "win32" || it.platform == "darwin" || it.platform == "linux" }
                    .forEach { device ->
                        AccountDeviceRow(device, account.currentDeviceId, { viewModel.deactivateAccountDevice(device.id) }, {})
                    }
                Text(
                    text = "Android",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                visibleDevices
                    .filter { it.platform == "android" }
                    .forEach { device ->
                        AccountDeviceRow(device, account.currentDeviceId, { viewModel.deactivateAccountDevice(device.id) }, viewModel::reactivateAccountDevice)
                    }
                Text(
                    text = "HarmonyOS",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                visibleDevices
                    .filter { it.platform == "harmony" }
                    .forEach { device ->
                        AccountDeviceRow(device, account.currentDeviceId, { viewModel.deactivateAccountDevice(device.id) }, viewModel::reactivateAccountDevice)
                    }
                Text(
                    text = "iOS",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelLarge,
                )
                visibleDevices
                    .filter { it.platform == "ios" }
                    .forEach { device ->
                        AccountDeviceRow(device, account.currentDeviceId, { viewModel.deactivateAccountDevice(device.id) }, {})
                    }
                // The check runs on the filtered list, so an account whose only devices are hidden
                // deactivated ones still shows this registration hint.
                if (visibleDevices.isEmpty()) {
                    Text(
                        text = "本机将在账户权益生效后注册到设备列表。",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            } else {
                Text(
                    text = "设备",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "账户权益激活后可管理 Android 设备；试用期不注册设备。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Refresh calls the view model directly; the updated snapshot reaches this sheet only
            // through the caller rebuilding it.
            OutlinedButton(
                onClick = viewModel::refreshAccountState,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("刷新账户")
            }
            // Deletion only sets the confirmation flag; the caller shows the dialog and performs
            // the delete.
            if (account.connected) {
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                Text(
                    text = "账号注销",
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(
                    text = "注销后将退出当前账号，停用该账号下的设备与权益，并删除或匿名化账号个人信息。该操作不可恢复。",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
                OutlinedButton(
                    onClick = { showDeleteConfirmState.value = true },
                    modifier = Modifier.fillMaxWidth(),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = MaterialTheme.colorScheme.error),
                ) {
                    Text("注销账号")
                }
            }
        }
    }

    // Opens the link in an external app; failures are ignored.
    private fun openUrl(context: Context, url: String) {
        // The NEW_TASK flag lets the activity start from a non-Activity Context, and runCatching
        // drops errors such as a missing handler for the link.
        runCatching {
            context.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
    }
}
