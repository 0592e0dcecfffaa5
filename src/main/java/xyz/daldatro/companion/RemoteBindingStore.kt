package xyz.daldatro.companion

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * One remote's learned bindings, kept as a JSON array under its descriptor.
 */
class RemoteBindingStore(context: Context, private val descriptor: String) {
    private val preferences = context.getSharedPreferences("remote_bindings", Context.MODE_PRIVATE)

    fun load(): List<RemoteButtonBinding> = runCatching {
        val array = JSONArray(preferences.getString(descriptor, null) ?: return emptyList())
        (0 until array.length()).map { index ->
            val item = array.getJSONObject(index)
            RemoteButtonBinding(item.getString("button"), item.getInt("keyCode"), item.getInt("scanCode"), item.getString("action"))
        }
    }.getOrDefault(emptyList())

    fun save(values: List<RemoteButtonBinding>) {
        val array = JSONArray()
        values.forEach {
            array.put(JSONObject().put("button", it.button).put("keyCode", it.keyCode).put("scanCode", it.scanCode).put("action", it.action))
        }
        preferences.edit().putString(descriptor, array.toString()).apply()
    }
}
