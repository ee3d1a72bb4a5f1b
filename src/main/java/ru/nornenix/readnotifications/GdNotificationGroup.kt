/*
 * Keeps message cards tagged "chat.<digits>" in one notification group with an inbox-style
 * summary. batch locks on the application context and snapshots the active cards into a
 * thread-local map. It then runs the operation and rebuilds or removes the summary from that map.
 * publish and cancel change the posted notifications and the map together. Each card carries a
 * random version that is also placed in its delete intent. When dismissed handles that intent, it
 * cancels only cards whose version still matches, so dismissing an older copy leaves a republished
 * card alone.
 */
package ru.nornenix.readnotifications

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.graphics.drawable.IconCompat
import java.util.UUID

object GdNotificationGroup {
  /**
   * Only the outermost call snapshots and writes the summary. Nested calls run their operation
   * straight away on the same map.
   */
  fun batch(context: Context, operation: () -> Unit): Unit = synchronized(context.applicationContext) {
    if (batchCards.get() != null) return operation()
    val current = cards(context)
    batchCards.set(current)
    try {
      operation()
    } catch (error: Throwable) {
      try {
        summary(context, current)
      } finally {
        batchCards.remove()
      }
      throw error
    }
    try {
      summary(context, current)
    } finally {
      batchCards.remove()
    }
  }

  // Cards of the outermost batch on this thread; nested calls work on the same map.
  private val batchCards = ThreadLocal<MutableMap<String, Notification>>()

  private val tagPattern = Regex("chat\\.\\d+")

  /**
   * Reads only notifications with ID, a whole-string "chat.<digits>" tag and the "gd.messageIds"
   * extra. The summary's tag does not match, so it is never counted as a card.
   */
  private fun cards(context: Context): MutableMap<String, Notification> =
    context.getSystemService(NotificationManager::class.java)
    ?.activeNotifications
    ?.filter { item ->
      item.id == ID
        && item.tag?.matches(tagPattern) == true
        && item.notification.extras.containsKey("gd.messageIds")
    }
    ?.associate { (it.tag ?: "") to it.notification }
    ?.toMutableMap()
    ?: mutableMapOf()

  fun publish(context: Context, tag: String, id: Int, notification: Notification) {
    batch(context) {
      // batch sets the map before it runs the operation, so it is present here.
      val current = checkNotNull(batchCards.get())
      // A fresh version on every post makes delete intents from earlier copies of this tag stale.
      val version = UUID.randomUUID().toString()
      val built = NotificationCompat.Builder(context, notification)
        .setGroup(GROUP)
        .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
        .setDeleteIntent(dismissIntent(context, listOf(tag), listOf(version)))
        .addExtras(Bundle().apply { putString(VERSION, version) })
        .build()
      NotificationManagerCompat.from(context).notify(tag, id, built)
      current[tag] = built
    }
  }

  fun cancel(context: Context, tag: String, id: Int = ID) {
    batch(context) {
      val current = checkNotNull(batchCards.get())
      NotificationManagerCompat.from(context).cancel(tag, id)
      current.remove(tag)
    }
  }

  fun refresh(context: Context) = batch(context) {}

  private fun summary(context: Context, current: MutableMap<String, Notification>) {
    val notificationManager = NotificationManagerCompat.from(context)
    // With no cards left the summary is removed instead of being left empty.
    if (current.isEmpty()) {
      notificationManager.cancel(SUMMARY_TAG, ID)
      return
    }
    // The keys are copied because current is replaced entry by entry inside the loop. Cards
    // outside GROUP are reposted into it with alerts suppressed.
    current.keys.toList().forEach { tag ->
      val card = current.getValue(tag)
      if (card.group != GROUP) {
        val version = UUID.randomUUID().toString()
        val grouped = NotificationCompat.Builder(context, card)
          .setGroup(GROUP)
          .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
          .setOnlyAlertOnce(true)
          .setDeleteIntent(dismissIntent(context, listOf(tag), listOf(version)))
          .addExtras(Bundle().apply { putString(VERSION, version) })
          .build()
        notificationManager.notify(tag, ID, grouped)
        current[tag] = grouped
      }
    }
    // The map is non-empty here, so maxBy cannot fail. The most recent card supplies the channel,
    // icon, colour and visibility.
    val newest = current.values.maxBy(Notification::`when`)
    val style = NotificationCompat.InboxStyle().apply<NotificationCompat.InboxStyle> {
      current.values.forEach { card ->
        val title = NotificationCompat.getContentTitle(card)?.toString().orEmpty()
        val text = NotificationCompat.getContentText(card)?.toString().orEmpty()
        // A missing title or text becomes empty, giving lines like ": text".
        addLine("$title: $text")
      }
    }
    val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)
    val summary = NotificationCompat.Builder(
      context,
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) newest.channelId else "messages"
    )
      .setSmallIcon(IconCompat.createFromIcon(newest.smallIcon))
      .setColor(newest.color)
      .setContentTitle(context.applicationInfo.loadLabel(context.packageManager))
      .setContentText(NotificationCompat.getContentTitle(newest))
      .setStyle(style)
      .setGroup(GROUP)
      .setGroupSummary(true)
      .setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_CHILDREN)
      .setSilent(true)
      .setOnlyAlertOnce(true)
      .setVisibility(newest.visibility)
      .setNumber(0)
      .setDeleteIntent(dismissIntent(
        context,
        current.keys.toList(),
        current.values.map { it.extras.getString(VERSION).orEmpty() },
      ))
      .apply {
        if (launch != null) setContentIntent(PendingIntent.getActivity(
          context,
          0,
          launch,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        ))
      }
      .build()
    notificationManager.notify(SUMMARY_TAG, ID, summary)
  }

  /**
   * Every intent gets a unique data URI so PendingIntents that share request code 0 are not
   * merged.
   */
  private fun dismissIntent(context: Context, tags: List<String>, versions: List<String>): PendingIntent =
    PendingIntent.getBroadcast(
      context,
      0,
      Intent(context, GdNotificationGroupDismiss::class.java).setAction(DISMISS)
        .setData(Uri.parse("gd-notification-dismiss://group/${UUID.randomUUID()}"))
        .putStringArrayListExtra(TAGS, ArrayList(tags))
        .putStringArrayListExtra(VERSIONS, ArrayList(versions)),
      PendingIntent.FLAG_ONE_SHOT or PendingIntent.FLAG_IMMUTABLE,
    )

  /**
   * Intents with another action, a missing list or lists of different lengths are ignored. Cards
   * are reread from the system under the same lock batch uses.
   */
  internal fun dismissed(context: Context, intent: Intent) {
    if (intent.action != DISMISS) return
    val tags = intent.getStringArrayListExtra(TAGS) ?: return
    val versions = intent.getStringArrayListExtra(VERSIONS) ?: return
    if (tags.size != versions.size) return
    synchronized(context.applicationContext) {
      val current = cards(context)
      tags.forEachIndexed { index, tag ->
        val card = current[tag] ?: return@forEachIndexed
        // For example, a card republished with version v2 stays when a dismissal carrying v1
        // arrives.
        if (card.extras.getString(VERSION).orEmpty() != versions[index]) return@forEachIndexed
        NotificationManagerCompat.from(context).cancel(tag, ID)
        current.remove(tag)
      }
      summary(context, current)
    }
  }

  private const val DISMISS = "ru.nornenix.messenger.DISMISS_MESSAGES"
  private const val VERSION = "gd.group.version"
  private const val TAGS = "gd.group.tags"
  private const val VERSIONS = "gd.group.versions"
  /**
   * Cards and the summary all share this id and are told apart only by their tags.
   */
  private const val ID = 0
  private const val GROUP = "gd.messages"
  private const val SUMMARY_TAG = "gd.messages.summary"
}
