/*
 * Fetches the image for an ID on a background coroutine and shows it in an ImageView. The bitmap
 * is taken from BitmapCache when the cache has it. Otherwise the image info text is requested
 * through BitmapLoader, its first path element is read by parsePathFromXml, and that path is
 * loaded into a bitmap, which is then cached. The result is set on the view on the main thread.
 */
package jp.gartador.kobeshoes.network.accessor

import android.graphics.Bitmap
import android.widget.ImageView

import cache.BitmapCache

import image.BitmapLoader

import java.io.IOException
import java.io.StringReader

import jp.gartador.kobeshoes.RootActivityImpl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

import app.storage.AppPreferences

/**
 * 画像IDに対応する画像を取得してImageViewに表示する
 */
class ImageLoader(private val rootActivity: RootActivityImpl) {

    fun loadImage(imageId: String, imageView: ImageView) {
        // Starts a new coroutine on the IO dispatcher, so the call returns at once and the view is
        // updated later.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // キャッシュから取得した場合は再登録しない
                var isCached = false
                var path: String? = null
                var bmp: Bitmap? = null

                // A cache hit skips the request, and isCached keeps the same entry from being
                // stored again.
                if (BitmapCache.contains(imageId)) {
                    isCached = true
                    bmp = BitmapCache.get(imageId)
                } else {
                    // The request sends the app ID and the user ID saved in preferences for that
                    // app ID; the reply is then parsed for a path, which is null for null or empty
                    // input.
                    path = BitmapLoader.requestImageInfo(
                        rootActivity, imageId, rootActivity.appId, AppPreferences.getInstance(rootActivity).getUserId(rootActivity.appId))
                    // 保存先パスを取得
                    path = parsePathFromXml(path)

                    // Bitmap生成
                    path?.let {
                        bmp = BitmapLoader.loadBitmap(it)
                    } ?: run {
                        bmp = null
                    }
                }

                // Only a non-null bitmap that was just loaded is put in the cache.
                bmp?.let {
                    if (!isCached) {
                        BitmapCache.put(imageId, it)
                    }
                }

                // The view may only be changed on the main thread; a null bmp is passed on as
                // well.
                withContext(Dispatchers.Main) {
                    imageView.setImageBitmap(bmp)
                }
            } catch (e: Exception) {
                // Any exception from the request, parsing, loading or view update is printed, and
                // the view is left untouched.
                e.printStackTrace()
            }
        }
    }

    /**
     * Scans parser events up to the first start tag named path and returns its text. For example,
     * <r><path>/a.png</path></r> yields /a.png, and a document without a path tag yields null.
     */
    @Throws(IOException::class, XmlPullParserException::class)
    private fun parsePathFromXml(xml: String?): String? {
        //　nullチェック
        if (xml == null || xml.isEmpty()) {
            return null
        }

        val factory = XmlPullParserFactory.newInstance()
        val parser = factory.newPullParser()
        parser.setInput(StringReader(xml))

        var imagePath: String? = null
        var event = parser.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && parser.name == "path") {
                imagePath = parser.nextText()
                break
            }
            event = parser.next()
        }
        return imagePath
    }
}
