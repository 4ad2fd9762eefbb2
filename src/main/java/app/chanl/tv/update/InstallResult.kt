/*
 * Reads the session status from the broadcast and branches on it; the fallback needs the APK extra
 * to name a file that still exists.
 */
package app.chanl.tv.update

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.util.Log
import java.io.File

/**
 * 설치 세션의 결과를 받는 곳. 사용자 확인이 필요하면 확인 화면을 띄우고,
 * 실패하면 APK 가 남아 있을 때 일반 설치로 다시 시도한다.
 */
class InstallResult : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // A missing status extra counts as STATUS_FAILURE, so it goes to the fallback branch.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                // NEW_TASK is required because a receiver context has no activity task to start
                // into.
                context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
            }
            PackageInstaller.STATUS_SUCCESS, PackageInstaller.STATUS_FAILURE_ABORTED -> Unit
            else -> {
                Log.w("chanl-update", "Install ended with $status: ${intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE)}")
                val path = intent.getStringExtra(APK)?.let(::File)?.takeIf { it.exists() }
                // runCatching swallows any error from the retry.
                if (path != null) runCatching { Updater.installPlain(context, path) }
            }
        }
    }

    companion object {
        const val APK = "apk"
    }
}
