/*
 * Checks GdDownloads end to end against Robolectric's DownloadManager. A download is started into
 * updates/ under the app's external files directory, then listed and removed.
 */
package ru.nornenix.files

import android.app.DownloadManager
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.net.Uri
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.nornenix.js
import ru.nornenix.messenger.MainActivity

@RunWith(RobolectricTestRunner::class)
class GdDownloadsTest {
    @Test
    fun startListRemove() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val app = RuntimeEnvironment.getApplication()
        val url = "https://example.com/a.apk"
        fun start(name: String) = js("GdDownloads", "startDownload", url, name, "T", "D")
        // The same name is started twice, and only the second id shows up in the list. A name that
        // climbs out with ../ is rejected with the given message.
        start("a.apk")
        val id = start("a.apk") as Double
        val e = assertThrows(IllegalArgumentException::class.java) { start("../x.apk") }
        assertEquals("File name must point inside the downloads directory", e.message)

        val request = shadowOf(shadowOf(app.getSystemService(DownloadManager::class.java)).getRequest(id.toLong()))
        assertEquals(Uri.fromFile(File(app.getExternalFilesDir(null), "updates/a.apk")), request.destination)
        request.status = STATUS_SUCCESSFUL
        // Numbers come back as doubles. With no progress reported, downloaded, total and reason
        // stay 0.
        val item = mapOf("id" to id, "url" to url, "status" to "successful", "downloaded" to 0.0, "total" to 0.0,
            "reason" to 0.0, "contentUri" to "content://downloads/all_downloads/${id.toLong()}")
        assertEquals(listOf(item), js("GdDownloads", "listDownloads"))
        js("GdDownloads", "removeDownload", id)
        assertEquals(emptyList<Any>(), js("GdDownloads", "listDownloads"))
    }
}
