package com.garvelor.appv2

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

/**
 * Splash opens this when the installed version code is below the latest one; the button opens
 * the APK download link.
 */
class AppUpdateActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_app_update)

        val downloadLink = intent.getStringExtra("download_link") ?: ""
        findViewById<TextView>(R.id.tv_current_version).text =
            "Current version: ${intent.getIntExtra("current_version_code", 0)}"
        findViewById<TextView>(R.id.tv_latest_version).text =
            "Latest version: ${intent.getIntExtra("latest_version_code", 0)}"
        findViewById<Button>(R.id.btn_update).setOnClickListener {
            startActivity(Intent(Intent.ACTION_VIEW, downloadLink.toUri()))
        }
    }
}
