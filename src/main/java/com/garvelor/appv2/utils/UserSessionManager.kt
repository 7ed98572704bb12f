/*
 * Stores and reads the signed-in user's id, mobile and name in one private preferences file.
 * saveUserSession writes all three together, and clearSession removes every key in the file.
 * getUserMobile likewise returns null before any save or after clearing.
 */
package com.garvelor.appv2.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user's session (id, mobile, name), kept in SharedPreferences so the login
 * survives restarts. No session means getUserId returns null.
 */
object UserSessionManager {

    private const val PREFS_NAME = "user_session"
    private const val KEY_USER_ID = "userId"
    private const val KEY_MOBILE = "mobile"
    private const val KEY_NAME = "name"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun getUserId(context: Context): String? = prefs(context).getString(KEY_USER_ID, null)

    fun getUserMobile(context: Context): String? = prefs(context).getString(KEY_MOBILE, null)

    fun saveUserSession(context: Context, userId: String, mobile: String, name: String) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // getter called right after sees the new session.
        prefs(context).edit()
            .putString(KEY_USER_ID, userId)
            .putString(KEY_MOBILE, mobile)
            .putString(KEY_NAME, name)
            .apply()
    }

    fun clearSession(context: Context) {
        prefs(context).edit().clear().apply()
    }
}
