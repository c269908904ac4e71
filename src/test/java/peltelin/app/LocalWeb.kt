package peltelin.app

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/**
 * A web server on this machine that answers every HTTP(S) connection that the test JVM opens,
 * whatever host it names, so that no test reaches another address. Each test sets the answer;
 * the default, an empty page, is one that the update check only logs.
 */
object LocalWeb {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    @Volatile private var answer = Triple(200, "", emptyList<Pair<String, String>>())
    @Volatile var served = 0
        private set
    @Volatile var lastHeaders = Headers()
        private set

    init {
        server.createContext("/") { exchange ->
            val (status, body, headers) = answer
            lastHeaders = exchange.requestHeaders
            headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.write(bytes)
            exchange.close()
            served++
        }
        server.start()
        val local = URL("http://127.0.0.1:${server.address.port}/")
        URL.setURLStreamHandlerFactory { protocol ->
            if (protocol != "http" && protocol != "https") null else object : URLStreamHandler() {
                // Resolved against a URL made before the factory, so it keeps the JDK's own handler.
                override fun openConnection(url: URL): URLConnection = URL(local, url.file).openConnection()
            }
        }
    }

    fun answer(status: Int, body: String, vararg headers: Pair<String, String>) {
        answer = Triple(status, body, headers.toList())
    }
}

/** Runs the main looper until [condition] holds, while other threads do their part. */
fun idleUntil(condition: () -> Boolean) {
    repeat(200) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(25)
    }
    assertTrue("condition not reached in 5 s", condition())
}

/** Starts the main screen, from [intent] if given, and waits until its update check has been answered. */
fun startMainActivity(intent: Intent? = null): MainActivity {
    val served = LocalWeb.served
    val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    idleUntil { LocalWeb.served > served }
    return activity
}

/** The message of the latest dialog shown. */
fun dialogText(): String =
    ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
