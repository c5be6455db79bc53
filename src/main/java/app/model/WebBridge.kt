/*
 * Connects a WebView page with native code in both directions: page script calls JsInterface
 * methods, each forwarding to the single Listener held in the companion object, while native
 * results passed to dispatchMessage become a javascript: URL stored in pendingScript. Because the
 * listener is static, setListener on any instance replaces it for every JsInterface. jsInterface
 * stays null until createJsInterface runs.
 */
package app.model

import android.text.TextUtils
import android.webkit.JavascriptInterface

/**
 * WebViewブリッジ
 */
class WebBridge {
    companion object {
        val biometricsErrorMessage = "solvilix_message_launch_biometrics_error"
        val biometricsSuccessMessage = "solvilix_message_launch_biometrics_success"
        val biometricsFailedMessage = "solvilix_message_launch_biometrics_failed"
        val biometricsCancelMessage = "solvilix_message_launch_biometrics_cancel"
        const val barcodeScannerMessage = "solvilix_message_launch_barcode_scanner"
        const val qrcodeScannerMessage = "solvilix_message_launch_qrcode_scanner"
        private val saveAuthTokenMessage = "solvilix_message_save_auth_token"

        /**
         * Shared by every WebBridge and JsInterface; while null, every JsInterface call does
         * nothing.
         */
        private var listener: Listener? = null
    }

    var jsInterface: JsInterface? = null
    var pendingScript: String? = null

    fun createJsInterface() {
        jsInterface = JsInterface()
    }

    fun setListener(listener: Listener?) {
        WebBridge.listener = listener
    }

    /**
     * 受け取ったメッセージに応じて、Webで実行するスクリプトを設定します。
     */
    public fun dispatchMessage(message: String, resultObj: Any) {
        // An empty message returns early and leaves the previous pendingScript in place.
        if (TextUtils.isEmpty(message)) {
            return
        }
        if (message == barcodeScannerMessage) {
            // For scanner messages resultObj must be a String; any other type fails this cast with
            // ClassCastException.
            val barcode = resultObj as String
            pendingScript = ""
            // An empty scan result reports failure rather than completing with an empty code.
            if (TextUtils.isEmpty(barcode)) {
                pendingScript = "javascript:window.solvilix.barcodeScanFailed()"
            } else {
                // The code sits inside single quotes, so it is escaped first; O'Neil becomes
                // barcodeScanCompleted('O\'Neil').
                pendingScript = "javascript:window.solvilix.barcodeScanCompleted('" + escapeForJs(barcode) + "')"
            }
        } else if (message == qrcodeScannerMessage) {
            val qrcode = resultObj as String
            pendingScript = ""
            if (TextUtils.isEmpty(qrcode)) {
                pendingScript = "javascript:window.solvilix.qrcodeScanFailed()"
            } else {
                pendingScript = "javascript:window.solvilix.qrcodeScanCompleted('" + escapeForJs(qrcode) + "')"
            }
        } else if (message == biometricsSuccessMessage) {
            // Biometric outcomes map to codes 0 success, 1 error, 2 failed and 3 cancel; an
            // unmatched message leaves pendingScript unchanged.
            pendingScript = "javascript:window.solvilix.biometricsAuthCompleted('0')"
        } else if (message == biometricsErrorMessage) {
            pendingScript = "javascript:window.solvilix.biometricsAuthCompleted('1')"
        } else if (message == biometricsFailedMessage) {
            pendingScript = "javascript:window.solvilix.biometricsAuthCompleted('2')"
        } else if (message == biometricsCancelMessage) {
            pendingScript = "javascript:window.solvilix.biometricsAuthCompleted('3')"
        }
    }

    /**
     * JavaScriptの文字列リテラルに埋め込めるようにエスケープします。
     */
    private fun escapeForJs(value: String): String {
        // Backslashes are doubled first so those added by the later replacements are not doubled
        // again; a\b'c becomes a\\b\'c.
        return value
            .replace("\\", "\\\\")
            .replace("'", "\\'")
            .replace("\n", "\\n")
            .replace("\r", "\\r")
    }

    interface Listener {
        fun openPointMember()
        fun syncAppOnSiteChange(site: String?)
        fun storeAuthToken(token: String?)
        fun openTutorial()
        fun openSmsTel(tel: String?)
        fun openHome()
        fun startBarcodeScanner()
        fun startQrcodeScanner()
        fun startBiometricsAuth()
    }

    /**
     * Nested rather than inner, so it holds no WebBridge reference and reaches only the companion
     * listener; WebView calls these methods on a background thread, so UI work in the listener
     * needs a thread switch.
     */
    class JsInterface {
        @JavascriptInterface
        fun saveAuthToken(token: String?) {
            listener?.storeAuthToken(token)
        }

        @JavascriptInterface
        fun launchBarcodeScanner() {
            listener?.startBarcodeScanner()
        }

        @JavascriptInterface
        fun launchQRcodeScanner() {
            listener?.startQrcodeScanner()
        }

        @JavascriptInterface
        fun launchBiometricsAuth() {
            listener?.startBiometricsAuth()
        }

        @JavascriptInterface
        fun moveTeltaLorTutorial() {
            listener?.openTutorial()
        }

        @JavascriptInterface
        fun moveHome() {
            listener?.openHome()
        }

        @JavascriptInterface
        fun moveTeltaLorSmsTel(tel: String?) {
            listener?.openSmsTel(tel)
        }

        @JavascriptInterface
        fun movePointMember() {
            listener?.openPointMember()
        }

        @JavascriptInterface
        fun syncAppOnSiteChange(site: String?) {
            listener?.syncAppOnSiteChange(site)
        }
    }
}
