/*
 * Robolectric tests of the main screen, each starting it through startMainActivity so that its
 * update check has been answered by LocalWeb before the test acts. The WebView's clients and the
 * AndroidFunction bridge are read back from the WebView's shadow and driven by calling their
 * methods directly, with hand-built requests, chooser parameters and activity results. Replies to
 * the app's network fetches come from LocalWeb, which a test sets with answer before the fetch it
 * wants answered.
 */
package peltelin.app

import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.core.view.WindowCompat
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWebSettings

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private lateinit var activity: MainActivity
    private lateinit var webView: WebView
    /**
     * Getters rather than stored values, so they always read the clients of the current webView
     * after start runs again.
     */
    private val client: WebViewClient get() = shadowOf(webView).webViewClient
    private val chrome: WebChromeClient get() = shadowOf(webView).webChromeClient
    /**
     * Cast to the activity's interface type so the test can call the bridge's methods as the page
     * would.
     */
    private val bridge get() = shadowOf(webView).getJavascriptInterface("AndroidFunction") as MainActivity.JavaScriptInterface

    /**
     * Each call builds a fresh activity and replaces both fields; startMainActivity returns only
     * after the update check has been served.
     */
    private fun start() {
        activity = startMainActivity()
        webView = activity.findViewById(R.id.webView)
    }

    /**
     * Always a main-frame GET that is neither a redirect nor gesture-driven; only the URL and
     * request headers vary between tests.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    @Test
    fun mainScreenLoadsWebAppWithBridge() {
        val agent = "Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36 Version/4.0 Chrome/120.0.0.0 Mobile"
        // Set before start so that the activity built there sees this agent.
        ShadowWebSettings.setDefaultUserAgent(agent)
        start()
        assertEquals("https://registry.npmmirror.com/peltelin_web/0.0.5/files/index.html", shadowOf(webView).lastLoadedUrl)
        val userAgent = webView.settings.userAgentString
        assertFalse(userAgent.contains("Version/4.0"))
        // The expected agent keeps a double space where Version/4.0 was removed, and more text
        // follows the space after Mobile.
        assertTrue(userAgent.startsWith("Mozilla/5.0 (Linux; Android 15; wv) AppleWebKit/537.36  Chrome/120.0.0.0 Mobile "))
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertTrue(shadowOf(webView).getJavascriptInterface("AndroidFunction") is MainActivity.JavaScriptInterface)
        assertNull("Chrome 120 needs no warning", ShadowDialog.getLatestDialog())
        assertEquals(View.INVISIBLE, webView.visibility)
        chrome.onProgressChanged(webView, 100)
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun oldWebViewWarnsAndOffersTheUpdatePage() {
        // No default agent is set here, and the test expects the old-WebView warning, which cannot
        // be cancelled.
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertFalse(shadowOf(dialog).isCancelable)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { !dialog.isShowing }
        assertNull(shadowOf(activity).nextStartedActivity)

        // The same dialog is shown again to try the positive button, which opens the update page
        // in a viewer.
        dialog.show()
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { !dialog.isShowing }
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://www.app-site.example/apk/webview.php", intent.dataString)
    }

    @Test
    fun nativeComponentRunsFromTheLibraryFolder() {
        start()
        // With the default library folder the component fails: a failure toast appears and nothing
        // is logged under tag 11.
        idleUntil { ShadowToast.showedToast("部分组件启动失败：软件可能出现异常，请联系开发者") }
        assertTrue(ShadowLog.getLogsForTag("11").isEmpty())

        // Reset so the later check for the failure toast sees only the second start.
        ShadowToast.reset()
        // With the library folder at the stubs directory the component runs, and its one log line
        // names the files folder and port 2223.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        start()
        idleUntil { ShadowLog.getLogsForTag("11").isNotEmpty() }
        assertTrue(ShadowLog.getLogsForTag("11").single().msg.contains("files at ${activity.filesDir}, port 2223"))
        assertFalse(ShadowToast.showedToast("部分组件启动失败：软件可能出现异常，请联系开发者"))
    }

    @Test
    fun updateCheckAnswersEachReply() {
        // Set before start, since the update check made during start is the request this answer
        // serves.
        LocalWeb.answer(200, """{"version":"2.0.7"}""")
        start()
        idleUntil { ShadowToast.showedToast("已经是最新版本！v2.0.7") }

        // A newer version with a url gives a dialog whose positive button opens that url.
        LocalWeb.answer(200, """{"version":"2.1.0","url":"https://example.org/app.apk"}""")
        bridge.app_updata()
        idleUntil { dialogText().startsWith("发现新版本！v2.1.0") }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // peek leaves the intent queued so the next line can take it.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("https://example.org/app.apk", shadowOf(activity).nextStartedActivity.dataString)

        // A 404 with an empty body, on a fresh start, gives the failure toast.
        LocalWeb.answer(404, "")
        start()
        idleUntil { ShadowToast.showedToast("检查更新失败，如有更新请前往官网手动更新，否则可能会出现未知问题") }
    }

    @Test
    fun mappedCdnFilesComeFromAssets() {
        start()
        // Each CDN URL maps to an asset path and MIME type; the asset's name need not match the
        // URL's file name.
        val mapped = mapOf(
            "https://registry.npmmirror.com/artplayer-plugin-danmuku/5.0.1/files/dist/artplayer-plugin-danmuku.js"
                to ("js/artplayer-plugin-danmuku.js" to "application/javascript"),
            "https://registry.npmmirror.com/peltelin_cdn/0.0.1/files/assets/play-LySjeMhh.webp"
                to ("img/play-vJKN4yGF.webp" to "image/webp"),
            "https://registry.npmmirror.com/peltelin_cdn/0.0.4/files/assets/login_bj.jpg"
                to ("img/login_bj.jpg" to "image/jpeg"),
            "https://registry.npmmirror.com/peltelin_cdn/0.0.3/files/assets/material_icons/Material_Icons_Outlined.woff2"
                to ("icon/Material_Icons_Outlined.woff2" to "font/woff2"),
        )
        for ((url, asset) in mapped) {
            val response = client.shouldInterceptRequest(webView, request(url))!!
            assertEquals(asset.second, response.mimeType)
            assertArrayEquals(activity.assets.open(asset.first).readBytes(), response.data.readBytes())
        }
        // An unmapped file under the same CDN path is not intercepted: null lets the WebView fetch
        // it itself.
        assertNull(client.shouldInterceptRequest(webView, request("https://registry.npmmirror.com/peltelin_cdn/0.0.1/files/assets/other.webp")))
    }

    @Test
    fun webAppIndexIsProxiedAsHtml() {
        start()
        // Answered after start, whose update check is already served, so this reply goes to the
        // index fetch, whose octet-stream type becomes text/html.
        LocalWeb.answer(200, "<html>web app</html>", "Content-Type" to "application/octet-stream")
        val response = client.shouldInterceptRequest(webView, request("https://registry.npmmirror.com/peltelin_web/0.0.5/files/index.html"))!!
        assertEquals("text/html", response.mimeType)
        assertEquals("<html>web app</html>", response.data.reader().readText())
    }

    @Test
    fun siteIsProxiedWithHeadersCookiesAndOpenCors() {
        start()
        // The cookie stored for the site must reach the server as a Cookie request header.
        CookieManager.getInstance().setCookie("https://www.girigirilove.com/", "session=abc")
        // Status 203 and the charset suffix check that the status passes through and the MIME type
        // is cut to text/css.
        LocalWeb.answer(203, "body{}", "Content-Type" to "text/css; charset=utf-8", "X-Kept" to "yes",
            "Access-Control-Allow-Origin" to "https://www.girigirilove.com")
        val response = client.shouldInterceptRequest(webView,
            request("https://www.girigirilove.com/style.css", mapOf("Referer" to "https://www.girigirilove.com/")))!!
        assertEquals("session=abc", LocalWeb.lastHeaders.getFirst("Cookie"))
        assertEquals("https://www.girigirilove.com/", LocalWeb.lastHeaders.getFirst("Referer"))
        assertEquals(203, response.statusCode)
        assertEquals("text/css", response.mimeType)
        // Matched without case, since the JDK server may change the case of header names.
        assertEquals("yes", response.responseHeaders.entries.single { it.key.equals("X-Kept", true) }.value)
        // The server's own origin is replaced by an open wildcard.
        assertEquals("*", response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("body{}", response.data.reader().readText())
    }

    @Test
    fun loadErrorShowsErrorPage() {
        start()
        @Suppress("DEPRECATION")
        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", "https://example.org/")
        assertEquals("file:///android_asset/error.html", shadowOf(webView).lastLoadedUrl)
        assertTrue(activity.assets.open("error.html").reader().readText().contains("页面加载失败"))
    }

    @Test
    fun videoGoesFullscreenAndBack() {
        start()
        val video = FrameLayout(activity)
        var hidden = 0
        // The callback counts how often the video is asked to leave fullscreen.
        chrome.onShowCustomView(video) { hidden++ }
        assertEquals(View.GONE, webView.visibility)
        // The video is added straight to the window's decor view, over the hidden WebView, in
        // landscape.
        assertSame(activity.window.decorView, video.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        var refused = false
        // A second video while one is shown is refused at once through its own callback.
        chrome.onShowCustomView(FrameLayout(activity)) { refused = true }
        assertTrue(refused)

        chrome.onHideCustomView()
        assertEquals(View.VISIBLE, webView.visibility)
        assertNull(video.parent)
        // Hiding calls the first video's callback exactly once and restores the unspecified
        // orientation.
        assertEquals(1, hidden)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
    }

    @Test
    fun chosenImagesReachThePage() {
        start()
        val params = object : WebChromeClient.FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf("image/*")
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        }
        val received = mutableListOf<List<Uri>?>()
        // Each choice opens a new chooser, since each result goes to the callback passed with that
        // call.
        fun choose(resultCode: Int, data: Intent?) {
            chrome.onShowFileChooser(webView, ValueCallback { received += it?.toList() }, params)
            val chooser = shadowOf(activity).nextStartedActivityForResult.intent
            @Suppress("DEPRECATION")
            assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
            shadowOf(activity).receiveResult(chooser, resultCode, data)
        }
        val (one, two) = Uri.parse("content://images/1") to Uri.parse("content://images/2")
        choose(RESULT_OK, Intent().setData(one))
        // With no data URI but clip data holding two items, both URIs are expected, in order.
        choose(RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        // A cancelled choice must still answer the callback, with null.
        choose(RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), received)
    }

    @Test
    fun bridgeServesThePage() {
        start()
        bridge.showToast("你好")
        assertEquals("你好", ShadowToast.getTextOfLatestToast())
        bridge.deCache()
        assertTrue(shadowOf(webView).wasClearCacheCalled())
        assertEquals("已经为你清理好缓存啦！", ShadowToast.getTextOfLatestToast())

        // Links open through a titled chooser wrapping a view intent for the URL.
        bridge.openBrowser("https://example.org/")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("选择浏览器", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        @Suppress("DEPRECATION")
        assertEquals("https://example.org/", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.dataString)

        // Counted before the call so the wait below matches this check and not the one from start.
        val served = LocalWeb.served
        bridge.app_updata()
        assertEquals("正在检测版本更新...", ShadowToast.getTextOfLatestToast())
        idleUntil { LocalWeb.served > served }

        val controller = WindowCompat.getInsetsController(activity.window, activity.window.decorView)
        // Colour strings are accepted with or without spaces after the commas; a light colour
        // turns on light bar icons and a dark one turns them off.
        bridge.jsBarColor("250, 250, 240")
        assertEquals(Color.rgb(250, 250, 240), activity.window.statusBarColor)
        assertEquals(Color.rgb(250, 250, 240), activity.window.navigationBarColor)
        assertTrue(controller.isAppearanceLightStatusBars && controller.isAppearanceLightNavigationBars)
        bridge.jsBarColor("20,30,40")
        assertEquals(Color.rgb(20, 30, 40), activity.window.statusBarColor)
        assertFalse(controller.isAppearanceLightStatusBars || controller.isAppearanceLightNavigationBars)
    }

    @Test
    fun backGoesBackInHistoryThenFinishes() {
        start()
        // Without history, back finishes the activity.
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // A fresh activity, since the first one is finishing.
        start()
        // With history present, back must go back once and leave the activity running.
        shadowOf(webView).setCanGoBack(true)
        @Suppress("DEPRECATION")
        activity.onBackPressed()
        assertEquals(1, shadowOf(webView).goBackInvocations)
        assertFalse(activity.isFinishing)
    }
}
