/*
 * Loads a response string into the shared colorStore and reports the outcome through
 * completedCallback. A null or blank response, or a timeout, reports false without touching the
 * store. Otherwise it gathers four user attributes, clears and reparses the store, builds and
 * applies settings and options, and reports true. IOException and XmlPullParserException are
 * logged and reported as false.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import io.sentry.android.core.SentryLogcatAdapter

import java.io.IOException

import jp.gartador.kobeshoes.R
import jp.gartador.kobeshoes.RootActivityImpl

import kotlinx.coroutines.CoroutineScope

import org.xmlpull.v1.XmlPullParserException

/**
 * レスポンス取り込み用コルーチン
 *
 */
class PushResponseCoroutine(
    private val response: String?,
    private val socketTimedOut: Boolean,
    private val completedCallback: suspend (Boolean) -> Unit,
    private val rootActivity: RootActivityImpl
) {
    suspend fun launch(contText: CoroutineScope) {
        try {
            // Checked first so colorStore keeps its previous contents when there is nothing usable
            // to parse.
            if (response.isNullOrBlank() || socketTimedOut) {
                completedCallback(false)
                return
            }

            val notSelectedString = rootActivity.getString(R.string.attribute_not_selected)
            // Order is gender, age, work, prefecture, and a null or empty value becomes the
            // not-selected resource string.
            val parseUserInformation = arrayOf(
                if (RootActivityImpl.primaryTracker.getGender().isNullOrEmpty()) notSelectedString else RootActivityImpl.primaryTracker.getGender(),
                if (RootActivityImpl.primaryTracker.getAge().isNullOrEmpty()) notSelectedString else RootActivityImpl.primaryTracker.getAge(),
                if (RootActivityImpl.primaryTracker.getWork().isNullOrEmpty()) notSelectedString else RootActivityImpl.primaryTracker.getWork(),
                if (RootActivityImpl.primaryTracker.getPrefecture().isNullOrEmpty()) notSelectedString else RootActivityImpl.primaryTracker.getPrefecture()
            )

            // Clear comes before parse, and the build steps come before setUserAttributes and the
            // apply steps, so an exception midway leaves the store partly rebuilt.
            RootActivityImpl.colorStore.clear()
            RootActivityImpl.colorStore.parse(response)
            RootActivityImpl.colorStore.buildSettings()
            RootActivityImpl.colorStore.buildOptions()
            RootActivityImpl.colorStore.setUserAttributes(parseUserInformation)
            RootActivityImpl.colorStore.applySettings()
            RootActivityImpl.colorStore.applyOptions()

            completedCallback(true)
        } catch (e: IOException) {
            SentryLogcatAdapter.e("PushMessageHandler", "IOException occurred:", e)
            completedCallback(false)
        } catch (e: XmlPullParserException) {
            SentryLogcatAdapter.e("PushMessageHandler", "XmlPullParserException occurred:", e)
            completedCallback(false)
        }
    }
}
