package peltelin.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val SPLASH_TIME_OUT = 3000L;
    // Handler() binds to this thread's looper, the main one where the activity is made, so the launch
    // runs on the UI thread after 3000 ms.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        val activity= this
        handler.postDelayed({
            startActivity(Intent(activity, MainActivity::class.java))
            // Finishing drops the splash from the back stack, so Back won't return to it.
            finish()
        }, SPLASH_TIME_OUT)
    }

    override fun onDestroy() {
        // A splash left before the delay ends opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
