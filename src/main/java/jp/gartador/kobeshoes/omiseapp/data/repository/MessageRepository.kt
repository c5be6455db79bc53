/*
 * Keeps a local database cache of in-app messages in step with the server, and reports message
 * clicks and displays to it. syncMessageList and syncMessageByNotification fetch JSON on a
 * background task and block the caller on future.get(). They then pass the message objects to
 * saveMessages, which turns each one into a MessageListEntity and stores it asynchronously.
 * onMessageShown reports a display, records the returned user message ID through recordShow, and
 * then resyncs the whole list. Every request uses the configured request URL.
 */
package jp.gartador.kobeshoes.omiseapp.data.repository

import android.content.Context
import entity.BadgeInfo
import entity.MessageListEntity
import jp.gartador.kobeshoes.omiseapp.SolvilixAppApplication
import app.model.AppConfig
import app.net.HttpRequest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import org.json.JSONArray
import org.json.JSONObject

object MessageRepository {
    // プライベート
    private val requestUrl = AppConfig.getInstance().requestUrl

    /**
     * Works in two stages: a background pass over the stored messages, then, once that completes
     * even with an error, a conversion of each JSON object. id, app_id and pattern are cast with
     * as, so a non-integer value throws. The other fields use as?, so JSON null or a value of
     * another type becomes null, though get still throws on a missing key.
     */
    private fun saveMessages(context: Context, messages: JSONArray) {
        val messageListStore = SolvilixAppApplication.database.messageListDao()
        var future = CompletableFuture.supplyAsync {
            messageListStore.getAll().forEach { message ->
                messageListStore.save(message)
            }
        }
        future.whenComplete { any, throwable ->
            for (i in 0 until messages.length()) {
                val jsonObject = messages[i] as JSONObject
                val entity = MessageListEntity(
                    (jsonObject.get("id")) as Int
                    , (jsonObject.get("app_id")) as Int
                    , (jsonObject.get("pattern")) as Int
                    , if (jsonObject.isNull("event_trigger")) {
                        ""
                    }
                    else {
                        jsonObject.get("event_trigger") as String
                    }
                    , (jsonObject.get("image_id")) as? Int
                    , (jsonObject.get("title")) as? String
                    , (jsonObject.get("body")) as? String
                    , (jsonObject.get("button1_text")) as? String
                    , (jsonObject.get("button1_background_color")) as? String
                    , (jsonObject.get("button1_text_color")) as? String
                    , (jsonObject.get("button1_destination_type")) as? String
                    , (jsonObject.get("button1_destination")) as? String
                    , (jsonObject.get("button2_text")) as? String
                    , (jsonObject.get("button2_background_color")) as? String
                    , (jsonObject.get("button2_text_color")) as? String
                    , (jsonObject.get("button2_destination_type")) as? String
                    , (jsonObject.get("button2_destination")) as? String
                    , if (jsonObject.isNull("updated_at")) {
                        ""
                    }
                    else {
                        jsonObject.get("updated_at") as String
                    }
                )
                // Each entity is written in its own background task and nothing waits for it, so
                // the sync methods return true before the rows exist.
                future = CompletableFuture.supplyAsync {
                    messageListStore.saveAll(entity)
                }
            }
        }
    }

    /**
     * Replaces any earlier show record for the message. The lookup runs on the calling thread,
     * while the delete and insert run together on a background task.
     */
    private fun recordShow(context: Context, messageId: Int, userMessageId: Int) {
        val messageShowStore = SolvilixAppApplication.database.messageShowDao()
        val show = BadgeInfo(messageId, userMessageId)
        val info = messageShowStore.findByMessageId(messageId)
        CompletableFuture.supplyAsync {
            if (info != null) {
                messageShowStore.delete(info)
            }
            messageShowStore.insertAll(show)
        }
    }

    /**
     * クリックしたメッセージを記録する
     */
    fun markClicked(appContext: Context, appId: String, userId: String, userMessageId: String) {
        // The user message ID is sent as a request parameter; the response text is discarded.
        val parameters = mapOf(
            "user_message_id" to userMessageId
        )

        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(parameters)
            .setMethod("PUT")
            .setDoOutput(true)
            .build()
        httpRequest.postText("api/message/click")
    }

    /**
     * APIからメッセージリストを取得し、ローカルDBにキャッシュ
     */
    fun syncMessageList(appContext: Context, appId: String, userId: String): Boolean {
        // The caller waits for the whole fetch because get() blocks, and any exception thrown
        // inside comes back wrapped in ExecutionException.
        val future = CompletableFuture.supplyAsync {
            val httpRequestBuilder = HttpRequest.HttpRequestBuilder().setAppHeaders(appContext, appId, userId)
            val httpRequest = httpRequestBuilder
                .setUrl(requestUrl)
                .setMethod("GET")
                .build()

            val responseJson = httpRequest.getText("api/message/list")
            val jsonObject = JSONObject(responseJson)
            // Returns false when data is missing, JSON null, or has no messages; other malformed
            // shapes throw inside the task instead.
            if(!jsonObject.has("data")) {
                return@supplyAsync false
            }
            if(jsonObject.isNull("data")) {
                return@supplyAsync false
            }
            val data = jsonObject.getJSONObject("data")
            if(!data.has("messages")) {
                return@supplyAsync false
            }
            val message = data.getJSONArray("messages")
            saveMessages(appContext, message)
            true
        }

        return future.get()
    }

    /**
     * プッシュ通知の開封によるメッセージのDBを保存
     */
    @Throws(InterruptedException::class, ExecutionException::class)
    fun syncMessageByNotification(appContext: Context, appId: String, userId: String, notificationId: String): Boolean {
        val future = CompletableFuture.supplyAsync {
            val headers = mapOf(
                "content-type" to "application/json; charset=utf-8"
            )
            val parameters = mapOf(
                "notification_id" to notificationId
            )

            val httpRequest = HttpRequest.HttpRequestBuilder()
                .setHeaders(headers)
                .setAppHeaders(appContext, appId, userId)
                .setUrl(requestUrl)
                .setParameters(parameters)
                .setMethod("GET")
                .build()
            val responseJson = httpRequest.getText("api/message/with_notification")
            val jsonObject = JSONObject(responseJson) // JSONObjectのインスタンスを生成
            if(jsonObject.isNull("data")) {
                return@supplyAsync false
            }
            val dataObject = jsonObject.getJSONObject("data")
            // Reshapes the single message into the list format saveMessages expects. For example,
            // notificationId "42" becomes id 42, and message_title is copied to title. Both IDs
            // must be numeric strings, otherwise toInt throws.
            dataObject.put("id", notificationId.toInt())
            dataObject.put("app_id", appId.toInt())
            dataObject.put("title", dataObject.getString("message_title"))
            val array = JSONArray()
            array.put(dataObject)
            saveMessages(appContext, array)
            true
        }
        return future.get()
    }

    /**
     * Unlike the sync methods, this runs its request on the calling thread. If the response lacks
     * data or user_message_id, it returns without writing the local record or resyncing.
     */
    fun onMessageShown(appContext: Context, appId: String, userId: String, messageId: String) {
        val parameters = mapOf(
            "message_id" to messageId
        )

        val httpRequest = HttpRequest.HttpRequestBuilder()
            .setAppHeaders(appContext, appId, userId)
            .setUrl(requestUrl)
            .setParameters(parameters)
            .setMethod("GET")
            .build()
        val responseJson = httpRequest.getText("api/message/show")
        val jsonObject = JSONObject(responseJson)
        if (!jsonObject.has("data")) {
            return
        }
        val data = jsonObject.getJSONObject("data")
        if(!data.has("user_message_id")) {
            return
        }
        val userMessageId = data.getInt("user_message_id")
        recordShow(appContext, messageId.toInt(), userMessageId)
        syncMessageList(appContext, appId, userId)
    }
}
