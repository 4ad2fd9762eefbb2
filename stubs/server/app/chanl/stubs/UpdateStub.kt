// Stand-in for chanl's update server (the public downloads bucket behind BuildConfig.UPDATE_URL):
// serves version.json for the release held here and the release's APK with its SHA-256. The
// "APK" is bytes this stub makes itself (a zip with a small manifest entry), not a real build.
package app.chanl.stubs

import app.chanl.tv.BuildConfig
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

object UpdateStub {
    /**
     * The release held: by default the installed build's own, so nothing newer is offered and the
     * start check stays quiet; -Dupdate.versionCode=30 (or a test) holds a newer one.
     */
    @Volatile var versionCode: Int = Integer.getInteger("update.versionCode", BuildConfig.VERSION_CODE)
    val versionName get() = "0.${versionCode - 18}.0"
    @Volatile var minVersionCode = 0
    val notes = listOf("Faster guide loading", "Fixes for live channels")
    /** When set, version.json announces this hash instead of the APK's (a damaged download). */
    @Volatile var wrongSha: String? = null

    /** The same bytes each time for a release: entries take a fixed time, not the clock's. */
    fun apk(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("AndroidManifest.xml").apply { time = 0 })
            zip.write("<manifest package=\"app.chanl.tv\" versionCode=\"$versionCode\" versionName=\"$versionName\"/>".toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("classes.dex").apply { time = 0 })
            zip.write(ByteArray(200_000) { (it * 31 + versionCode).toByte() })
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun sha256(b: ByteArray) = MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    fun register(server: HttpServer, base: String) {
        val path = "/storage/v1/object/public/downloads"
        server.createContext("$path/version.json") { ex ->
            val notesJson = notes.joinToString(",") { "\"" + it.replace("\"", "\\\"") + "\"" }
            StubServer.send(ex, 200, """{"versionCode":$versionCode,"versionName":"$versionName",""" +
                """"url":"$base$path/chanl-$versionCode.apk","notes":[$notesJson],""" +
                """"minVersionCode":$minVersionCode,"sha256":"${wrongSha ?: sha256(apk())}"}""")
        }
        server.createContext("$path/chanl-") { ex ->
            val code = ex.requestURI.path.substringAfterLast("chanl-").removeSuffix(".apk").toIntOrNull()
            if (code != versionCode) return@createContext StubServer.send(ex, 404, "{}")
            StubServer.send(ex, 200, apk(), "application/vnd.android.package-archive")
        }
        System.setProperty("chanl.updateUrl", "$base$path/version.json")
    }
}
