/*
 * A string-to-string map that starts with one "apps_id" entry taken from the activity's appId. Its
 * extra methods forward to the inherited HashMap operations under other names.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import java.util.HashMap

import jp.gartador.kobeshoes.RootActivityImpl

/**     @class AppsIdHeaders
*       @brief apps_id を格納する HashMap
*/
class AppsIdHeaders(activity : RootActivityImpl) : HashMap<String, String>() {
    init{
        // The map starts with just this entry, but later puts or removals can change that, because
        // every HashMap mutator stays public.
        put("apps_id", activity.appId)
    }

    fun hasKey(key: String): Boolean {
        return super.containsKey(key)
    }

    fun hasValue(value: String): Boolean {
        return super.containsValue(value)
    }

    fun lookup(key: String): String? {
        return super.get(key)
    }

    fun entries(): MutableSet<MutableMap.MutableEntry<String, String>> {
        return super.entries
    }

    fun keys(): MutableSet<String> {
        return super.keys
    }

    fun lookupOrDefault(key: String, defaultValue: String): String {
        // Falls back to defaultValue only when the key has no entry.
        return super.getOrDefault(key, defaultValue)
    }

    fun count(): Int {
        return super.size
    }

    fun valueList(): MutableCollection<String> {
        return super.values
    }

    fun removeKey(key: String): String? {
        return super.remove(key)
    }

    fun removeEntry(key: String, value: String): Boolean {
        return super.remove(key, value)
    }
}
