/*
 * Broadcasts sync completion times, local-change signals and the current step name within the
 * process; emitters use non-suspending tryEmit or plain assignment, so callers never wait.
 */
package com.dorralin.moji.data

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

/** 同步相关的进程内广播。 */
object WebDavSyncEvents {

    /**
     * Replay 1 hands late collectors the latest completion time.
     */
    private val mutableCompletedAt = MutableSharedFlow<Long>(
        replay = 1,
        extraBufferCapacity = 1
    )

    /**
     * Without replay, signals sent while nobody collects are lost; once the one buffered slot is
     * full, tryEmit returns false and the ignored signal is dropped.
     */
    private val mutableLocalChangedAt = MutableSharedFlow<Long>(extraBufferCapacity = 1)

    /** 本地变更信号最多缓冲一次。 */


    /**
     * 当前进程最近一次同步完成时间（毫秒，未完成过时没有值）。
     * 用 replay 为 1 的共享热流保留最近一次值。
     */
    val completedAt: SharedFlow<Long> = mutableCompletedAt.asSharedFlow()

    /**
     * 本地持久化状态已经变化的通知。
     */
    val localChangedAt: SharedFlow<Long> = mutableLocalChangedAt.asSharedFlow()

    /**
     * 当前正在执行的同步步骤；初始为 null。
     */
    private val mutableStep = MutableStateFlow<String?>(null)
    val step: StateFlow<String?> = mutableStep.asStateFlow()
    internal fun notifyCompleted(timestamp: Long) {
        mutableCompletedAt.tryEmit(timestamp)
    }

    /**
     * Defaults to the current wall-clock milliseconds.
     */
    internal fun notifyLocalChanged(timestamp: Long = System.currentTimeMillis()) {
        mutableLocalChangedAt.tryEmit(timestamp)
    }

    internal fun notifyStep(name: String?) {
        mutableStep.value = name
    }
}
