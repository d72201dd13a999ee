package com.caldatia.app2019.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Button
import android.widget.TextView
import com.caldatia.app2019.R

class StartActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_start)

        findViewById<Button>(R.id.btnNext).setOnClickListener {
            startActivity(Intent(this@StartActivity, GenderActivity::class.java))
        }

        findViewById<TextView>(R.id.tvPrivacyPolicy).setOnClickListener {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy)))
            startActivity(browserIntent)
        }
    }
}
