/*
 * Suspend function that does nothing and returns at once, ignoring its scope.
 */
package jp.gartador.kobeshoes.omiseapp.data.model.push

import kotlinx.coroutines.CoroutineScope

/**
 * 何も行わないコルーチン
 *
 */
class EmptySuspendCoroutine {
    suspend fun launch(contText: CoroutineScope) {
        // 処理なし
    }
}
