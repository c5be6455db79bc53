/*
 * Runs as a WorkManager job that rebuilds an NDEF message from the byte array under the "message"
 * input key, joins the text of every record returned by NdefMessageParser into one string, and
 * sends it as the "result" extra of a local broadcast with the FINISH_READ_NFC action. Any
 * exception along the way is logged and the job ends as a failure, and then no broadcast is sent.
 */
package jp.gartador.kobeshoes.fragment.nfc

import android.content.Context
import android.content.Intent
import android.nfc.NdefMessage
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.work.Worker
import androidx.work.WorkerParameters
import io.sentry.android.core.SentryLogcatAdapter
import ndef.NdefMessageParser

class NFCReadWorker(context: Context, params: WorkerParameters) : Worker(context, params) {

    companion object{

    }

    override fun doWork(): Result {
        return try {
            extractText(NdefMessage(inputData.getByteArray("message")))
            Result.success()
        }catch (ex : Exception){
            SentryLogcatAdapter.e("NFCReadWorker", "Error handling NFC message", ex)
            Result.failure()
        }
    }

    private fun extractText(ndefMessage: NdefMessage?) {
        val resultStr = StringBuilder()
        if(ndefMessage != null) {
            val records = NdefMessageParser.parse(ndefMessage)
            for(item in records.indices) {
                val textRecord = records[item]
                val text: String = textRecord.text()
                resultStr.append(text)
            }
        }
        // Record texts are appended with no separator, and an empty string is still broadcast when
        // the parser returns no records.
        broadcastResult(resultStr.toString())
    }

    private fun broadcastResult(result: String) {
        val intent = Intent("android.biz.action.FINISH_READ_NFC")
        intent.putExtra("result", result)
        LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(intent)
    }
}
