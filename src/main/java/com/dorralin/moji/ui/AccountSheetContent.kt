/*
 * Renders the email, verification-code and referral inputs of an account sheet without holding any
 * state of its own. Every value and error arrives as a parameter, and every change goes back out
 * through a callback, so the caller owns the state and recomposes this view. Requesting a code
 * runs in order: the agreement check, email validation, normalization, and then an asynchronous
 * request on the view model. The request's result sets either the resend countdown or a request
 * error. Editing a field clears the errors tied to it, so stale messages vanish as soon as the
 * user types.
 */
package com.dorralin.moji.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorralin.moji.MojiViewModel
import com.dorralin.moji.data.normalizeAccountEmail

@Composable
internal fun AccountSheetContent(
    viewModel: MojiViewModel,
    email: String,
    onEmailChange: (String) -> Unit,
    emailError: String?,
    onEmailErrorChange: (String?) -> Unit,
    requestError: String?,
    onRequestErrorChange: (String?) -> Unit,
    codeCountdown: Int,
    onCountdownChange: (Int) -> Unit,
    agreementAccepted: Boolean,
    code: String,
    onCodeChange: (String) -> Unit,
    codeError: String?,
    onClearCodeError: () -> Unit,
    referral: String,
    onReferralChange: (String) -> Unit,
    referralError: String?,
    onClearReferralError: () -> Unit,
    onClearSubmitError: () -> Unit,
) {
    val inputShape = RoundedCornerShape(14.dp)
    // If the agreement is not accepted, only the agreement message is set and the email is neither
    // validated nor sent; otherwise the email error is recomputed and any earlier request error is
    // cleared before sending.
    val requestCode: () -> Unit = {
        if (!agreementAccepted) {
            onRequestErrorChange("请先阅读并同意《用户协议》和《隐私政策》")
        } else {
            val nextEmailError = accountEmailError(email)
            onEmailErrorChange(nextEmailError)
            onRequestErrorChange(null)
            // An invalid email stops here, so its error stays visible and no request is made.
            if (nextEmailError == null) {
                // The normalized address is written back into the field, so the field shows
                // exactly the address that was sent.
                val normalizedEmail = normalizeAccountEmail(email)
                onEmailChange(normalizedEmail)
                viewModel.requestAccountCode(normalizedEmail) { result ->
                    if (result.isSuccess) {
                        // Block resending for 120 seconds
                        onCountdownChange(120)
                        onRequestErrorChange(null)
                    } else {
                        // The failure's exception may be null; accountRequestError receives it as
                        // is and turns it into the message shown under the email row.
                        onRequestErrorChange(accountRequestError(result.exceptionOrNull()))
                    }
                }
            }
        }
    }
    Column(Modifier.fillMaxWidth().padding(10.dp), verticalArrangement = Arrangement.spacedBy(MojiTokens.inputSpacing)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
            MojiOutlinedTextField(
                value = email, onValueChange = { onEmailChange(it); onEmailErrorChange(null); onRequestErrorChange(null) }, modifier = Modifier.weight(1f), label = { Text("QQ 邮箱") },
                singleLine = true, isError = emailError != null, shape = inputShape,
            )
            // The button is disabled while codeCountdown is above 0 and shows the seconds left,
            // for example "120s" right after a successful send. It re-enables only once the caller
            // brings the value back to 0.
            OutlinedButton(
                onClick = requestCode, modifier = Modifier.height(MojiTokens.inputHeight),
                enabled = email.isNotBlank() && codeCountdown == 0,
                shape = inputShape,
                border = BorderStroke(1.dp, if (email.isNotBlank() && codeCountdown == 0) MaterialTheme.colorScheme.outline else MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.72f)),
            ) { Text(if (codeCountdown > 0) "${codeCountdown}s" else "获取验证码") }
        }
        emailError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The request error has its own line, so an agreement or network message can appear
        // alongside an email validation message.
        requestError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        MojiOutlinedTextField(
            value = code,
            onValueChange = { onCodeChange(it); onClearCodeError(); onClearSubmitError() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("验证码") }, singleLine = true, isError = codeError != null,
            shape = inputShape,
        )
        codeError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // The referral field is optional and follows the same clearing rule as the code field.
        MojiOutlinedTextField(
            value = referral,
            onValueChange = { onReferralChange(it); onClearReferralError(); onClearSubmitError() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("推荐码（可选）") }, singleLine = true, isError = referralError != null,
            shape = inputShape,
        )
        referralError?.let { Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall) }
        // This note is always shown, whatever the current state.
        Text("推荐码只用于解锁主题，不用于激活账户或 Android 权益。", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
    }
}
