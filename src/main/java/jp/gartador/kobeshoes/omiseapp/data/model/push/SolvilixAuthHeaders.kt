/*
 * A string map preloaded with two authentication headers, the access token and the users id, under
 * their x-solvilix header names. It adds renamed wrappers around the inherited HashMap methods.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import java.util.HashMap

/**
 * @file SolvilixAuthHeaders.kt
 * @brief Authentication headers (access token and users id)
 */
class SolvilixAuthHeaders(
    accessToken: String,
    usersId: String
) : HashMap<String, String>() {
    init {
        // The keys are fixed header names, and callers can still add, replace or remove entries
        // through the public HashMap methods.
        put("x-solvilix-app-access-token", accessToken)
        put("x-solvilix-app-users-id" , usersId)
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
        return super.getOrDefault(key, defaultValue)
    }

    fun count(): Int {
        return super.size
    }

    fun valueList(): MutableCollection<String> {
        return super.values
    }

    fun removeKey(key: String): String? {
        // Returns the removed value, or null when the key was absent.
        return super.remove(key)
    }

    fun removeEntry(key: String, value: String): Boolean {
        return super.remove(key, value)
    }
}
