/*
 * Runs the signup step. The back arrow acts like the system Back button, Next closes the task and
 * opens AddPhotoActivity, and the privacy link opens the R.string.privacy address through
 * ACTION_VIEW.
 */
package com.caldatia.app2019.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.caldatia.app2019.R
import kotlinx.android.synthetic.main.activity_signup.*

class SignupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        ivBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // This returns to GenderActivity, which is still on the stack.
                onBackPressed()
            }
        })

        btnNext.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // After finishAffinity, Back from AddPhotoActivity cannot reach this screen or the
                // gender screen.
                finishAffinity()
                startActivity(Intent(this@SignupActivity, AddPhotoActivity::class.java))
            }
        })

        tvPrivacyPolicy.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.privacy)))
                startActivity(browserIntent)
            }
        })
    }
}
