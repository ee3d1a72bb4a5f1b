/*
 * Exposes three asynchronous calls to the JavaScript side over the Android download service. The
 * start call checks the file name, clears earlier entries for the same URL and any leftover file,
 * then enqueues a request and returns its id. The list call turns every row of an unfiltered query
 * into a plain map. The remove call takes that id back. Ids travel as Double and are turned back
 * into Long on removal. Each call looks up the context and the download service again, and the
 * only shared value is the directory constant.
 */
package ru.nornenix.files

import android.app.DownloadManager
import android.content.Context
import android.database.Cursor
import android.net.Uri
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File

/**
 * Android downloader built on the system DownloadManager.
 *
 * Downloads are written to a directory under the app-scoped external files
 * directory; no public Downloads folder is used.
 */
class GdDownloadsModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GdDownloads")

    AsyncFunction("startDownload") { url: String, fileName: String, title: String, description: String ->
      val context = context()
      val manager = manager(context)

      val directory = File(context.getExternalFilesDir(null), DIRECTORY).apply { mkdirs() }
      val target = File(directory, fileName)
      // Rejects names that resolve outside the directory, such as "../x", and rejects an empty
      // name, which resolves to the directory itself; require throws IllegalArgumentException
      // before anything is removed or enqueued.
      require(isInside(directory, target)) { "File name must point inside the downloads directory" }
      // Drop any earlier DownloadManager entries for the same URL so the new
      // request starts fresh.
      forget(manager, url)
      // Clears any file left at the destination before the new request writes there; the Boolean
      // result is ignored when no file exists.
      target.delete()

      val request = DownloadManager.Request(Uri.parse(url))
        .setTitle(title)
        .setDescription(description)
        .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
        .setDestinationInExternalFilesDir(context, null, "$DIRECTORY/$fileName")

      // The Long id is returned as Double so that it can cross the bridge and later be passed to
      // removeDownload.
      manager.enqueue(request).toDouble()
    }

    AsyncFunction("listDownloads") {
      val manager = manager(context())
      val query = DownloadManager.Query()
      // An unfiltered query returns every row the service exposes to this app, and use closes the
      // cursor even if describe throws.
      manager.query(query).use { cursor ->
        buildList {
          while (cursor.moveToNext()) {
            add(describe(manager, cursor))
          }
        }
      }
    }

    AsyncFunction("removeDownload") { id: Double ->
      manager(context()).remove(id.toLong())
    }
  }

  private fun context(): Context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  /**
   * Canonical paths resolve ".." and symlinks. The separator suffix stops a sibling such as
   * "updates2/a" from matching the base "updates".
   */
  private fun isInside(directory: File, file: File): Boolean {
    val base = directory.canonicalFile
    val target = file.canonicalFile
    return target != base && target.path.startsWith(base.path + File.separator)
  }

  private fun manager(context: Context): DownloadManager =
    context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
      ?: throw DownloadManagerUnavailableException()

  private fun forget(manager: DownloadManager, url: String) {
    val query = DownloadManager.Query()
    val identifiers = buildList {
      // Ids are collected while the cursor is open and removed only after use has closed it.
      // Matching is by exact string equality on the stored URI.
      manager.query(query).use { cursor ->
        val idColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID)
        val urlColumn = cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)
        while (cursor.moveToNext()) {
          if (cursor.getString(urlColumn) == url) {
            add(cursor.getLong(idColumn))
          }
        }
      }
    }
    identifiers.forEach(manager::remove)
  }

  private fun describe(manager: DownloadManager, cursor: Cursor): Map<String, Any?> {
    val id = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
    val status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS))
    val downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR))
    val total = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES))
    val reason = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_REASON))
    // A content URI is looked up only for finished downloads; other states report null.
    val uri = if (status == DownloadManager.STATUS_SUCCESSFUL) {
      manager.getUriForDownloadedFile(id)?.toString()
    } else {
      null
    }

    return mapOf(
      "id" to id.toDouble(),
      "url" to cursor.getString(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_URI)),
      "status" to name(status),
      "downloaded" to downloaded.toDouble(),
      "total" to total.toDouble(),
      "reason" to reason.toDouble(),
      "contentUri" to uri
    )
  }

  private fun name(status: Int): String =
    when (status) {
      DownloadManager.STATUS_PENDING -> "pending"
      DownloadManager.STATUS_RUNNING -> "running"
      DownloadManager.STATUS_PAUSED -> "paused"
      DownloadManager.STATUS_SUCCESSFUL -> "successful"
      else -> "failed"
    }

  private companion object {
    /** Relative to the app-scoped external files directory; not a public Downloads folder. */
    const val DIRECTORY = "updates"
  }
}
