/*
 * A string map preloaded with the given access token and user id under two fixed header keys.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

class AuthHeaders(accessToken: String, usersId: String) :
    HashMap<String, String>() {
    init {
        put("x-solvilix-app-access-token", accessToken)
        put("x-solvilix-app-users-id", usersId)
    }
}
