package peltelin.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val SPLASH_TIME_OUT = 3000L;

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash)

        val activity= this
        // Handler() binds to this thread's looper, the main one in onCreate, so the launch runs on
        // the UI thread after 3000 ms.
        Handler().postDelayed({
            startActivity(Intent(activity, MainActivity::class.java))
            // Finishing drops the splash from the back stack, so Back won't return to it.
            finish()
        }, SPLASH_TIME_OUT)
    }
}
