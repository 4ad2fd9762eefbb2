package app.chanl.tv.update

import app.chanl.tv.BuildConfig
import kotlinx.serialization.Serializable

/**
 * 배포된 릴리스 정보.
 */
@Serializable
data class Release(
    val versionCode: Int,
    val versionName: String,
    val url: String,
    val notes: List<String> = emptyList(),
    /** 지원 goalpost. 설치된 versionCode 가 이 미만이면 강제. */
    val minVersionCode: Int = 0,
    /** APK 의 SHA-256 hex. */
    val sha256: String? = null,
    val dm: String? = null,
) {
    // BuildConfig.VERSION_CODE 는 설치된 빌드의 versionCode.
    val isNewer: Boolean get() = versionCode > BuildConfig.VERSION_CODE

    /** 설치된 빌드가 이 goalpost 미만이면 강제. */
    val required: Boolean get() = minVersionCode > BuildConfig.VERSION_CODE
}
