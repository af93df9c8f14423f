/*
 * Applies a command carried in a server response, keyed by its cmdAt timestamp, so a command at or
 * before the last stored one is ignored.
 */
package com.zalvorix.phonelock

import android.content.Context
import android.util.Log
import org.json.JSONObject

/** 执行平台下发指令。幂等：只处理比上次执行更新的指令。 */
object CommandHandler {
    private const val TAG = "CommandHandler"
    const val CMD_RESET_USED = "reset_used"

    /** 输入服务端响应 body，按 data.cmd/cmdAt 执行。 */
    fun handle(ctx: Context, body: String) {
        try {
            val data = JSONObject(body).optJSONObject("data") ?: return
            val cmd = data.optString("cmd")
            val cmdAt = data.optLong("cmdAt", 0L)
            if (cmd.isBlank() || cmdAt <= Prefs.lastCmdAt(ctx)) return
            // The timestamp is stored before acting, so an unknown command is also consumed and
            // never retried.
            Prefs.setLastCmdAt(ctx, cmdAt)
            Log.d(TAG, "cmd=$cmd at=$cmdAt")
            if (cmd == CMD_RESET_USED) Prefs.resetUsedSeconds(ctx)
        } catch (e: Exception) {
            Log.w(TAG, "handle failed: ${e.message}")
        }
    }
}
