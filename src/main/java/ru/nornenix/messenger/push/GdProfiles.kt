/*
 * Looks up locally mirrored profiles by their stand address and external id. The profiles are
 * parsed from a JSON array stored under one key. Both lookups compare stands with the scheme and
 * trailing slashes removed. resolveForReply is strict: it needs a positive id, exactly one match
 * and an enabled profile. resolve accepts a lone profile on a stand whatever its id.
 */
package ru.nornenix.messenger.push

import android.content.Context
import org.json.JSONArray

class GdProfiles(private val context: Context) {
  data class Profile(val id: String, val appUrl: String, val externalId: Long?, val name: String, val enabled: Boolean, val active: Boolean, val userId: Long? = null)

  fun resolveForReply(appUrl: String?, externalId: Long?): Profile? {
    /**
     * Blank stands and null, zero or negative ids never resolve for a reply.
     */
    if (appUrl.isNullOrBlank() || externalId == null || externalId <= 0) return null
    /**
     * If two mirrored profiles share both stand and id, singleOrNull gives null, so neither is
     * used.
     */
    return mirror().filter { sameStand(it.appUrl, appUrl) && it.externalId == externalId }
      .singleOrNull()?.takeIf(Profile::enabled)
  }

  /**
   * With one profile on the stand it is returned even when externalId differs or is null. With two
   * profiles on the stand and a null externalId the result is null. The enabled flag is not
   * checked here.
   */
  fun resolve(appUrl: String?, externalId: Long?): Profile? = appUrl?.takeIf(String::isNotBlank)?.let { stand ->
    val candidates = mirror().filter { sameStand(it.appUrl, stand) }
    when {
      candidates.isEmpty() -> null
      candidates.size == 1 -> candidates.first()
      externalId == null -> null
      else -> candidates.filter { it.externalId == externalId }.singleOrNull()
    }
  }

  /**
   * Any parse failure yields an empty list. Rows with a blank id or appUrl are skipped, and a
   * userId of zero or below becomes null.
   */
  private fun mirror(): List<Profile> = runCatching {
    val rows = GdKeyValue.read(context, MIRROR_KEY) ?: return emptyList()
    val array = JSONArray(rows)
    (0 until array.length()).mapNotNull { index ->
      val row = array.optJSONObject(index) ?: return@mapNotNull null
      val id = row.optString("id", "").trim()
      val stand = row.optString("appUrl", "").trim()
      if (id.isEmpty() || stand.isEmpty()) return@mapNotNull null
      Profile(
        id = id,
        appUrl = stand,
        externalId = if (row.has("externalId")) row.optLong("externalId") else null,
        name = row.optString("name", ""),
        enabled = row.optBoolean("enabled", false),
        active = row.optBoolean("active", false),
        userId = if (row.has("userId")) row.optLong("userId").takeIf { it > 0 } else null,
      )
    }
  }.getOrDefault(emptyList())

  companion object {
    private const val MIRROR_KEY = "push.profiles"

    // Drops the scheme and trailing slashes so stands compare by host and path only.
    private fun standKey(value: String): String = value.trim().lowercase().replace(Regex("^[a-z][a-z0-9+.-]*://"), "").trimEnd('/')
    private fun sameStand(left: String, right: String): Boolean {
      val l = standKey(left)
      return l.isNotEmpty() && l == standKey(right)
    }
  }
}
