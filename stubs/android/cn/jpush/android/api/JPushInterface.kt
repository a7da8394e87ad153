// Stand-in for cn.jpush.android.api.JPushInterface (JPush SDK). The push service is not here: the alias
// the app sets is kept in the app's SharedPreferences file "jpush_stand_in" (key "alias"), read by getAlias.
package cn.jpush.android.api

import android.content.Context

object JPushInterface {
    private const val PREFS = "jpush_stand_in"
    private const val KEY_ALIAS = "alias"

    /** Keeps [alias] as this device's push alias; [sequence] is the id of the request. */
    @JvmStatic
    fun setAlias(context: Context, sequence: Int, alias: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString(KEY_ALIAS, alias)
            .putInt("sequence", sequence)
            .apply()
    }

    /** The alias last set, or null. */
    @JvmStatic
    fun getAlias(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ALIAS, null)
}
