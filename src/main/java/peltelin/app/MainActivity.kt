/*
 * Hosts a web front end in one WebView: onCreate configures the view and cookies, starts a bundled
 * native helper through a shell, and loads a remote entry page. The page talks back through the
 * AndroidFunction bridge, which can toast, clear the cache, open a browser, recolour the system
 * bars and rerun the update check. The WebViewClient serves some fixed URLs from app assets and
 * fetches others itself, forwarding cookies and a permissive CORS header. The chrome client
 * handles fullscreen video and image picking. For picking, it parks its callback in top-level
 * state, which onActivityResult later delivers and clears using FILE_CHOOSER_RESULT_CODE.
 */
package peltelin.app

import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.core.graphics.ColorUtils
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.lifecycle.viewModelScope

import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.jaredrummler.ktsh.Shell

import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.Date

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONException
import org.json.JSONObject

/**
 * Both start null and, being private at top level, can be read or set only from this file.
 */
private var uploadMessage: ValueCallback<Uri>? = null
/**
 * Set by onShowFileChooser and cleared by onActivityResultAboveL once the picked URIs have been
 * handed back, so each chooser request is answered once.
 */
private var uploadMessageAboveL: ValueCallback<Array<Uri>>? = null

/**
 * Back presses walk the WebView history before falling through to the default activity behaviour.
 */
class MainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // Drops the window background before super.onCreate, so only the inflated layout paints
        // behind the page.
        window.setBackgroundDrawable(null)
        super.onCreate(savedInstanceState)
        // Runs on its own thread, so layout inflation is not delayed; its dialog can appear on top
        // of the WebView version warning below.
        peltelin_updata()
        setContentView(R.layout.activity_main)
        val context = this // 保留上下文以供后续使用
        val webView: WebView = findViewById(R.id.webView)
        val defaultUserAgent = webView.settings.userAgentString
        // For example "... Version/4.0 Chrome/120.0 ..." becomes "...  Chrome/120.0 ..."; the
        // Chrome token is untouched, so the version parse below still finds it.
        val modifiedUserAgent = defaultUserAgent.replace("Version/4.0", "") // 删除 "Version/4.0"
        webView.settings.userAgentString = "$modifiedUserAgent AcFunsapp/2.0.5" // 添加 "AcFunsapp/2.0.5"
        val webViewVersionInfo = webView.settings.userAgentString
        val webViewVersion = getWebViewVersion(webViewVersionInfo)
        // getWebViewVersion returns -1 when no Chrome token or number is found, so an unparsable
        // agent also triggers this warning.
        if (webViewVersion < 88) {
            MaterialAlertDialogBuilder(context)
                .setCancelable(false)
                .setTitle("注意")
                .setMessage("当前系统webView组件版本过低，部分功能可能会使用异常，点击确定前往更新webView组件")
                .setNegativeButton("无视警告") { _, _ ->
                }
                .setPositiveButton("前往更新") { _, _ ->
                    context.startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://www.app-site.example/apk/webview.php")
                    ))
                }
                .show()
        }
        Log.d("注意", "当前获取webView版本" + webViewVersion)
        webView.settings.apply {
            //启用 JS 支持， 必须
            javaScriptEnabled = true
            //加载图片， 默认加载
            loadsImagesAutomatically = true
            //启用 DOM storage API
            domStorageEnabled = true
            //启用数据库
            databaseEnabled = true
            //启用文件浏览
            allowFileAccess = true
        }
        // Cookies, including third-party ones, are accepted so the proxy branch in
        // shouldInterceptRequest can read them back from CookieManager.
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        val nativeLibraryDir = applicationInfo.nativeLibraryDir
        // Path and first argument are joined into one command string; the port is appended at
        // launch, giving "<nativeLibraryDir>/libtask.so --path=<filesDir> --port 2223".
        val libPath = "${nativeLibraryDir}/libtask.so --path=${filesDir}"
        val sh = Shell("sh")
        val viewModel: MainViewModel by viewModels()
        // viewModelScope lives as long as the ViewModel rather than the activity, so a recreation
        // such as the forced rotation for fullscreen video does not cancel this launch.
        viewModel.viewModelScope.launch {
            // The shell call runs on the IO dispatcher; the branch below resumes on the scope's
            // main dispatcher, so the toast is shown from the UI thread.
            val result = withContext(Dispatchers.IO) {
                sh.run("$libPath --port 2223")
            }
            if (!result.isSuccess) {
                Log.w("sh", result.stdout())
                showToast("部分组件启动失败：软件可能出现异常，请联系开发者")
            } else {
                Log.w("11", result.stdout())
            }
        }
        // Handles fullscreen video, reveal on load completion, and image picking for file inputs.
        webView.webChromeClient = object : WebChromeClient() {
            private var customView: View? = null
            // Held so onHideCustomView can tell the page the fullscreen view is gone.
            private var customViewCallback: CustomViewCallback? = null
            // Orientation and system UI flags saved on entering fullscreen and restored on
            // leaving.
            private var originalOrientation = 0
            private var originalSystemUiVisibility = 0
            // Kept so the exact listener added on show can be removed on hide.
            private var layoutListener: OnGlobalLayoutListener? = null
            override fun onShowCustomView(view: View, callback: CustomViewCallback?) {
                // A second fullscreen request while one is shown is refused at once by reporting
                // it hidden.
                if (customView != null) {
                    callback?.onCustomViewHidden()
                    return
                }

                // Saved before any change so onHideCustomView can put both back.
                originalSystemUiVisibility = window.decorView.systemUiVisibility
                originalOrientation = requestedOrientation

                // Hides status and navigation bars; IMMERSIVE_STICKY lets a swipe show them
                // briefly without leaving this mode.
                window.decorView.systemUiVisibility =
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                supportActionBar?.hide()
                // Shadows the outer webView; hidden so it does not draw under the video view.
                val webView: WebView = findViewById(R.id.webView)
                webView.visibility = View.GONE

                val decorView = window.decorView as FrameLayout
                // The decor view is treated as a FrameLayout and the video view is stacked over
                // everything at full size.
                decorView.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
                customView = view
                customViewCallback = callback

                requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                // Lifts the video above a soft keyboard by setting its bottom margin to the
                // obscured height.
                layoutListener = object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        val r = Rect()
                        decorView.getWindowVisibleDisplayFrame(r)
                        val screenHeight = decorView.rootView.height
                        // Example: root height 2000 and visible bottom 1400 give 600, which
                        // exceeds 300 (15%), so the margin becomes 600; a visible bottom of 1950
                        // gives 50 and resets the margin to 0.
                        val keypadHeight = screenHeight - r.bottom
                        if (keypadHeight > screenHeight * 0.15) {
                            // 键盘高度超过了屏幕高度的15%，认为键盘已弹出
                            val params = view.layoutParams as FrameLayout.LayoutParams
                            params.bottomMargin = keypadHeight // 或者其他适合的值，以使video全屏
                            view.layoutParams = params
                        } else {
                            // 键盘已隐藏
                            val params = view.layoutParams as FrameLayout.LayoutParams
                            params.bottomMargin = 0
                            view.layoutParams = params
                        }
                    }
                }
                // Added once per fullscreen entry and removed in onHideCustomView, so listeners do
                // not pile up.
                decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)

            }

            override fun onHideCustomView() {
                // Calls with nothing shown have no effect.
                if (customView == null) {
                    return
                }

                window.decorView.systemUiVisibility = originalSystemUiVisibility
                supportActionBar?.show()

                val decorView = window.decorView as FrameLayout
                // The listener is detached before the view is removed, so it cannot touch the
                // layout params of a detached view.
                decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
                layoutListener = null
                decorView.removeView(customView)
                customView = null
                // The page is told the view is hidden only after the native view is gone and the
                // bars are back.
                customViewCallback?.onCustomViewHidden()
                customViewCallback = null
                webView.visibility = View.VISIBLE
                requestedOrientation = originalOrientation
            }

            override fun onProgressChanged(view: WebView, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                // Makes the page visible once loading reports completion.
                if (newProgress >= 100) {
                    webView.visibility = View.VISIBLE
                }
            }

            // Ignores fileChooserParams and always offers images only; returning true tells the
            // WebView the callback will be answered later.
            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                // Replaces any callback still waiting, so only the latest picker request is
                // answered.
                uploadMessageAboveL = filePathCallback
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.setType("image/*")
                // The result returns in onActivityResult under FILE_CHOOSER_RESULT_CODE.
                startActivityForResult(
                    Intent.createChooser(intent, "Image Chooser"),
                    FILE_CHOOSER_RESULT_CODE
                )
                return true
            }
        }
        webView.settings.pluginState = WebSettings.PluginState.ON
        webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        // Universal access from file URLs stays off while plain file access stays on, which the
        // bundled error page under android_asset relies on.
        webView.settings.allowUniversalAccessFromFileURLs = false
        webView.settings.allowFileAccess = true
        cookieManager.setAcceptThirdPartyCookies(webView, true)
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true)
        CookieManager.getInstance().setAcceptCookie(true)

        // 设置 WebViewClient
        webView.webViewClient = object : WebViewClient() {
            // Keys must match the requested URL character for character; any change such as a
            // query string makes the lookup miss and the request go to the network.
            private val resourceMapping = object : HashMap<String, String>() {
                init {
                    // 在这里添加URL映射关系
                    put(
                        "https://registry.npmmirror.com/artplayer-plugin-danmuku/5.0.1/files/dist/artplayer-plugin-danmuku.js",
                        "js/artplayer-plugin-danmuku.js"
                    )
                    put(
                        "https://registry.npmmirror.com/peltelin_cdn/0.0.1/files/assets/play-LySjeMhh.webp",
                        "img/play-vJKN4yGF.webp"
                    )
                    put(
                        "https://registry.npmmirror.com/peltelin_cdn/0.0.4/files/assets/login_bj.jpg",
                        "img/login_bj.jpg"
                    )
                    put(
                        "https://registry.npmmirror.com/peltelin_cdn/0.0.3/files/assets/material_icons/Material_Icons_Outlined.woff2",
                        "icon/Material_Icons_Outlined.woff2"
                    )
                }
            }

            // A fixed table is used instead of the system MIME map, so the served type depends
            // only on these entries.
            private val customMimeTypes = object : HashMap<String, String>() {
                init {
                    // 在这里添加自定义MIME类型和文件扩展名的映射
                    put("js", "application/javascript")
                    put("webp", "image/webp")
                    put("jpg", "image/jpeg")
                    put("png", "image/png")
                    put("gif", "image/gif")
                    put("html", "text/html")
                    put("css", "text/css")
                    put("woff2", "font/woff2")
                }
            }

            // The WebView calls this off the UI thread, which is why the blocking network reads
            // below are done inline. The branches are tried in order, and the first one that
            // returns wins.
            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest
            ): WebResourceResponse? {
                val url = request.url.toString()

                try {
                    if (resourceMapping.containsKey(url)) {
                        val mappingUri = resourceMapping[url]
                        // If the asset does not exist, assets.open throws IOException, which is
                        // caught below, and the request falls back to default loading.
                        val inputStream: InputStream? = mappingUri?.let { assets.open(it) }
                        // 尝试根据重定向后的URL获取MIME类型
                        val fileExtension = MimeTypeMap.getFileExtensionFromUrl(mappingUri)
                        val newMimeType = customMimeTypes[fileExtension]

                        if (newMimeType != null) {
                            Log.d("注意", "URL: ${url}被指向到 $mappingUri")
                            return WebResourceResponse(newMimeType, "UTF-8", inputStream)
                        }
                    }

                    // Any URL on the registry mirror containing index.html is fetched here and
                    // always labelled text/html with default status and headers.
                    if (url.contains("npmmirror.com") && url.contains("index.html")) {
                        val urlConnection = URL(url).openConnection() as HttpURLConnection
                        val inputStream: InputStream = urlConnection.inputStream
                        Log.w("index.html", url)
                        // 创建自定义响应
                        return WebResourceResponse("text/html", "UTF-8", inputStream)
                    }
                    // For this host the request is replayed through HttpURLConnection with the
                    // page's headers and cookies, and the response is rewritten to allow
                    // cross-origin reads.
                    if (url.contains("girigirilove.com")) {
                        val urlConnection = URL(url).openConnection() as HttpURLConnection

                        // 添加请求头
                        // 自定义请求头
                        if (request.requestHeaders != null) {
                            // 自定义请求头
                            for ((key, value) in request.requestHeaders) {
                                urlConnection.setRequestProperty(key, value)
                            }
                        }
                        // 从浏览器中获取 Cookies 并添加到请求头
                        val cookieManager = CookieManager.getInstance()
                        val cookies = cookieManager.getCookie(url)
                        // Cookies are taken from the WebView's store for this URL, so a login made
                        // inside the page carries over to the replayed request.
                        urlConnection.setRequestProperty("Cookie", cookies)
                        val inputStream: InputStream = urlConnection.inputStream
                        // 获取 Content-Type
                        val contentType = urlConnection.getHeaderField("Content-Type")
                        // Strips parameters; "text/html; charset=utf-8" becomes "text/html", and
                        // the encoding below is always reported as UTF-8.
                        val mimeType = contentType?.substringBefore(';')
                        if (contentType != mimeType) {
                            Log.w(
                                "注意",
                                "URL: $url" + "的Content-Type " + contentType + "被修改为" + mimeType
                            )
                        }
                        val headers: MutableMap<String, String> = mutableMapOf()
                        // HttpURLConnection lists the status line under a null key, which the null
                        // check skips; for repeated headers only the first value is kept.
                        val urlHeaders = urlConnection.headerFields
                        for ((key, values) in urlHeaders) {
                            if (key != null) {
                                // 跳过 Access-Control-Allow-Origin 头
                                if (key != "Access-Control-Allow-Origin" && key != "access-control-allow-origin") {
                                    headers[key] = values[0]
                                }
                            }
                        }
                        // 添加 Access-Control-Allow-Origin 头，允许跨域请求
                        headers["Access-Control-Allow-Origin"] = "*"
                        for ((key, value) in headers) {
                            Log.w("Headers", "$key: $value")
                        }
                        // The upstream status code is passed through, but the reason phrase is
                        // always "OK".
                        val statusCode = urlConnection.responseCode
                        Log.w("响应值", "contentType: $mimeType Status Code: $statusCode")

                        // 创建自定义响应
                        return WebResourceResponse(
                            mimeType,
                            "UTF-8",
                            statusCode,
                            "OK",
                            headers,
                            inputStream
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                    Log.e("IOException", "IOException during bitmap compression: ${e.message}")
                }

                // Returns the default result, letting the WebView load the request itself.
                return super.shouldInterceptRequest(view, request)
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {}
            override fun onPageFinished(view: WebView?, url: String?) {}

            @Deprecated("Deprecated in Java")
            override fun onReceivedError(
                view: WebView?,
                errorCode: Int,
                description: String?,
                failingUrl: String?
            ) {
                // Replaces the failed page with the bundled error page.
                view?.loadUrl("file:///android_asset/error.html")
            }
        }
        // The entry page and its assets are fetched from the registry mirror, and the mapped asset
        // URLs above are served locally.
        webView.loadUrl("https://registry.npmmirror.com/peltelin_web/0.0.5/files/index.html")
        // Pages reach JavaScriptInterface as window.AndroidFunction; only its @JavascriptInterface
        // methods are callable.
        webView.addJavascriptInterface(JavaScriptInterface(context, window, webView), "AndroidFunction")

    }

    /**
     * An inner class, so it can call the activity's runOnUiThread and startActivity. Bridge calls
     * arrive off the UI thread, so view work is posted with runOnUiThread.
     */
    inner class JavaScriptInterface(
        private val context: Context,
        val window: Window,
        val webView: WebView
    ) {
        @JavascriptInterface
        fun showToast(message: String) {
            // 在 Android 上显示一个 Toast 消息
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }

        @JavascriptInterface
        fun deCache() {
            // clearCache must run on the UI thread; passing true also deletes disk cache files.
            runOnUiThread {
                webView.clearCache(true)
                Toast.makeText(context, "已经为你清理好缓存啦！", Toast.LENGTH_SHORT).show()
            }
        }

        @JavascriptInterface
        fun openBrowser(url: String) {
            // Wrapping the intent in a chooser makes the system ask for an app on every call
            // instead of using a default.
            val intent = Intent.createChooser(
                Intent(
                    Intent.ACTION_VIEW, Uri.parse(url)
                ), "选择浏览器"
            )
            startActivity(intent)
        }

        @JavascriptInterface
        fun app_updata() {
            // Resolves to this class's own showToast, not the activity's private one, then reruns
            // the same update check used at startup.
            showToast("正在检测版本更新...")
            peltelin_updata()
        }

        @JavascriptInterface
        fun jsBarColor(rgb: String) {
            runOnUiThread {
                val rgbValues = rgb.split(",").map { it.trim().toInt() }
                val rgbColor =
                    Color.rgb(
                        rgbValues[0],
                        rgbValues[1],
                        rgbValues[2]
                    ) // 以 RGB 格式创建颜色
                // The bar colours below are only drawn when the window draws its own system bar
                // backgrounds.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS)
                window.statusBarColor = rgbColor

                val controller: WindowInsetsControllerCompat =
                    WindowCompat.getInsetsController(window, window.decorView)
                // Light colours get dark bar icons: white (255,255,255) has luminance 1.0, so dark
                // icons; black has 0.0, so light icons.
                if (ColorUtils.calculateLuminance(rgbColor).toFloat() > 0.5) {
                    controller.isAppearanceLightStatusBars = true
                    controller.isAppearanceLightNavigationBars = true
                } else {
                    controller.isAppearanceLightStatusBars = false
                    controller.isAppearanceLightNavigationBars = false
                }
                window.navigationBarColor = rgbColor
            }
        }
    }


    /**
     * Fetches a JSON document with version and url fields on a plain thread, then posts any toast
     * or dialog back with runOnUiThread. It is called from onCreate and from the bridge.
     */
    private fun peltelin_updata() {
        val activity = this
        // 执行网络请求
        Thread {
            // The check address is stored Base64-encoded and decoded at runtime before use.
            val decoded = Base64.decode("aHR0cHM6Ly93d3cuYWNmdW5zLm5ldC91cC5waHA=", Base64.DEFAULT).toString(charset("UTF-8"))

            try {
                val url =
                    URL(decoded + "?" + Date().time)
                val connection = url.openConnection() as HttpURLConnection
                connection.requestMethod = "GET"
                // Only the connect timeout is set, to five seconds.
                connection.connectTimeout = 5000
                val responseCode = connection.responseCode
                // Any status other than 200 produces only the failure toast.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    val bufferedReader = BufferedReader(InputStreamReader(connection.inputStream))
                    val response = StringBuilder()
                    var line: String?
                    while (bufferedReader.readLine().also { line = it } != null) {
                        response.append(line)
                    }
                    bufferedReader.close()

                    try {
                        val jsonObject = JSONObject(response.toString())
                        // optString returns an empty string for a missing field, which differs
                        // from the expected version and so also leads to the dialog.
                        val version = jsonObject.optString("version")
                        val downloadUrl = jsonObject.optString("url")


                        // Exact string equality, not ordering: any other value, older or newer, is
                        // treated as a new version.
                        if (version == "2.0.7") {
                            activity.runOnUiThread {
                                // 在UI线程中显示 Toast 提示
                                Toast.makeText(
                                    activity,
                                    "已经是最新版本！v$version",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } else {
                            // 版本不匹配，弹窗显示新版本号
                            activity.runOnUiThread {
                                // Not cancelable and has only a positive button, so the only way
                                // to close it is to open downloadUrl.
                                MaterialAlertDialogBuilder(activity)
                                    .setCancelable(false)
                                    .setTitle("提示")
                                    .setMessage("发现新版本！v$version\r\n点击确定前往浏览器更新")
                                    .setPositiveButton("确定") { _, _ ->
                                        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(downloadUrl)))
                                    }
                                    .show()
                            }
                        }
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }
                } else {
                    activity.runOnUiThread {
                        // 在UI线程中显示 Toast 提示
                        Toast.makeText(
                            activity,
                            "检查更新失败，如有更新请前往官网手动更新，否则可能会出现未知问题",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
                // Reached after either status branch; an IOException thrown earlier skips the
                // disconnect.
                connection.disconnect()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }.start()
    }


    /**
     * Example: "... Chrome/120.0.6099.230 Mobile ..." gives the index of "Chrome/". Adding 7 skips
     * the token, and the first dot after it ends the substring, so the result is "120".
     * Non-numeric text gives -1.
     */
    private fun getWebViewVersion(userAgent: String): Int {
        val chromeIndex = userAgent.indexOf("Chrome/")
        if (chromeIndex > -1) {
            val version = userAgent.substring(chromeIndex + 7, userAgent.indexOf('.', chromeIndex))
            return version.toIntOrNull() ?: -1
        }
        return -1
    }

    private fun showToast(message: String) {
        // Uses the application context, so the toast does not hold a reference to this activity.
        Toast.makeText(applicationContext, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Only the file chooser request code is handled here; other codes go to super alone.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
            // If no callback is waiting, the result is ignored.
            if (null == uploadMessage && null == uploadMessageAboveL) return
            val result =
                if (data == null || resultCode != RESULT_OK) null else data.data
            // The multi-URI callback takes priority whenever it is set.
            if (uploadMessageAboveL != null) {
                onActivityResultAboveL(requestCode, resultCode, data)
            } else if (uploadMessage != null) {
                uploadMessage!!.onReceiveValue(result)
                uploadMessage = null
            }
        }
    }

    private fun onActivityResultAboveL(requestCode: Int, resultCode: Int, intent: Intent?) {
        if (requestCode != FILE_CHOOSER_RESULT_CODE || uploadMessageAboveL == null) return
        // Stays null on cancel, which tells the page that nothing was chosen.
        var results: Array<Uri?>? = null
        if (resultCode == RESULT_OK) {
            if (intent != null) {
                val dataString = intent.dataString
                val clipData = intent.clipData
                // Multiple selection arrives as clip data, one URI per item.
                if (clipData != null) {
                    results = arrayOfNulls(clipData.itemCount)
                    for (i in 0 until clipData.itemCount) {
                        val item = clipData.getItemAt(i)
                        results[i] = item.uri
                    }
                }
                // When a data string is present, it replaces the clip results with that single
                // URI.
                if (dataString != null) results = arrayOf(
                    Uri.parse(dataString)
                )
            }
        }
        // Clearing the field after delivery means a later result for the same code returns early.
        uploadMessageAboveL!!.onReceiveValue(results as Array<Uri>?)
        uploadMessageAboveL = null
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // 获取WebView实例
        val webView: WebView = findViewById(R.id.webView)

        // 检查WebView是否能返回
        if (webView.canGoBack()) {
            // Back steps through page history until none is left; then the activity handles it.
            webView.goBack() // 返回上一个页面
        } else {
            super.onBackPressed() // 执行默认操作，如关闭应用程序
        }
    }

    companion object {
        /**
         * Ties the picker started in onShowFileChooser to its handling in onActivityResult.
         */
        private const val FILE_CHOOSER_RESULT_CODE = 10000
    }
}
