package com.dorralin.moji

internal class MojiViewModelRequestAccountCode(private val onResult:((Result<Unit>)->Unit),private val model: MojiViewModel,private val email: String) {
    /**
     * onResult runs before the state update. On success the error field carries the
     * sent-confirmation text instead of being cleared.
     */
    suspend operator fun invoke()=runCatching{model.repository.account.requestCode(email)}.also{res->onResult(res);model.mutableState.value=model.mutableState.value.copy(error = res.exceptionOrNull()?.message?:"验证码已发送")}
}
