/*
 * Persists session state in one private SharedPreferences file, with every write applied
 * asynchronously. Some values, such as social caches and local chat themes, are stored under keys
 * suffixed with a profile id. By default that id is the active profile id read at access time, so
 * switching `activeProfileId` changes which stored value those properties see. Theme state is kept
 * as a "system"/"dark"/"light" mode string, and `darkMode` resolves "system" from the device
 * night-mode flag. `clear` wipes everything except the theme mode and deletes the local databases.
 */
package com.quanoro.nativeapp

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration

import org.json.JSONObject

class KrewSession(context: Context) {
  val appContext: Context = context.applicationContext
  private val prefs = appContext.getSharedPreferences("krew_native_session", Context.MODE_PRIVATE)

  var token: String?
    get() = prefs.getString("token", null)
    set(value) = prefs.edit().putString("token", value).apply()

  /**
   * With no active profile set, or a blank one, the key falls back to the "unscoped" suffix.
   */
  var cachedSocialJson: String?
    get() = prefs.getString(profileScopedKey("cached_social_json"), null)
    set(value) = prefs.edit().apply {
      val key = profileScopedKey("cached_social_json")
      if (value == null) remove(key) else putString(key, value)
    }.apply()

  /**
   * The explicit id replaces the active one without trimming or a blank check; it is only
   * sanitized.
   */
  fun cachedSocialJsonForProfile(profileId: String): String? =
    prefs.getString(profileScopedKey("cached_social_json", profileId), null)

  fun setCachedSocialJsonForProfile(profileId: String, value: String?) {
    prefs.edit().apply {
      val key = profileScopedKey("cached_social_json", profileId)
      if (value == null) remove(key) else putString(key, value)
    }.apply()
  }

  var cachedAccountJson: String?
    get() = prefs.getString("cached_account_json", null)
    set(value) = prefs.edit().putString("cached_account_json", value).apply()

  var cachedProfilesJson: String?
    get() = prefs.getString("cached_profiles_json", null)
    set(value) = prefs.edit().putString("cached_profiles_json", value).apply()

  var activeProfileId: String?
    get() = prefs.getString("active_profile_id", null)
    set(value) = prefs.edit().putString("active_profile_id", value).apply()

  var requiresNameSetup: Boolean
    get() = prefs.getBoolean("requires_name_setup", false)
    set(value) = prefs.edit().putBoolean("requires_name_setup", value).apply()

  /**
   * The getter returns whatever is stored; the setter turns any value outside the three known
   * modes into "system".
   */
  var themeMode: String
    get() = prefs.getString("theme_mode", "system") ?: "system"
    set(value) {
      val mode = if (value in setOf("system", "dark", "light")) value else "system"
      prefs.edit()
        .putString("theme_mode", mode)
        .apply()
    }

  /**
   * Setting this pins an explicit mode, so `followsSystemTheme` becomes false until
   * `useSystemTheme` is called.
   */
  var darkMode: Boolean
    get() = when (themeMode) {
      "dark" -> true
      "light" -> false
      else -> (appContext.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
    }
    set(value) {
      prefs.edit().putString("theme_mode", if (value) "dark" else "light").putBoolean("dark_mode", value).apply()
    }

  val followsSystemTheme: Boolean get() = themeMode == "system"

  fun useSystemTheme() {
    prefs.edit().putString("theme_mode", "system").remove("dark_mode").apply()
  }

  /**
   * Returns null when nothing is stored or the JSON fails to parse.
   */
  fun localChatTheme(chatId: String): KrewChatTheme? {
    val raw = prefs.getString(localChatThemeKey(chatId), null) ?: return null
    return runCatching {
      val obj = JSONObject(raw)
      KrewChatTheme(
        color = obj.readOptionalString("color"),
        imageUrl = obj.readOptionalString("imageUrl"),
        incomingBubble = obj.readOptionalString("incomingBubble"),
        outgoingBubble = obj.readOptionalString("outgoingBubble")
      )
    }.getOrNull()
  }

  /**
   * A null field was never written, because org.json drops null puts, and `optString` then yields
   * ""; a stored JSON null reads back as "null". Both cases become null here.
   */
  private fun JSONObject.readOptionalString(key: String): String? =
    optString(key).takeIf { it.isNotBlank() && !it.equals("null", ignoreCase = true) }

  fun setLocalChatTheme(chatId: String, theme: KrewChatTheme?) {
    val key = localChatThemeKey(chatId)
    prefs.edit().apply {
      if (theme == null) remove(key)
      else putString(
        key,
        JSONObject()
          .put("color", theme.color)
          .put("imageUrl", theme.imageUrl)
          .put("incomingBubble", theme.incomingBubble)
          .put("outgoingBubble", theme.outgoingBubble)
          .toString()
      )
    }.apply()
  }

  /**
   * The mode is read before clearing so it can be written back in the same edit. The clear also
   * drops the cached data of every profile, not just the active one.
   */
  fun clear() {
    val mode = themeMode
    prefs.edit().clear().putString("theme_mode", mode).apply()
    KrewLocalStore.deleteAllDatabases(appContext)
  }

  /**
   * Example: active id " a.b " is trimmed to "a.b", sanitized to "a_b", and gives
   * "cached_social_json_a_b".
   */
  private fun profileScopedKey(base: String, explicitProfileId: String? = null): String {
    val profileId = explicitProfileId
      ?: prefs.getString("active_profile_id", null)?.trim()?.takeIf { it.isNotBlank() }
      ?: "unscoped"
    val safeProfile = profileId.replace(Regex("[^A-Za-z0-9_-]"), "_")
    return "${base}_$safeProfile"
  }

  /**
   * Example: chat "x/y" under profile "p1" gives "local_chat_theme_x_y_p1".
   */
  private fun localChatThemeKey(chatId: String): String {
    val safeChatId = chatId.replace(Regex("[^A-Za-z0-9_-]"), "_")
    return profileScopedKey("local_chat_theme_$safeChatId")
  }
}
