/*
 * Offers a single button that closes the whole task and starts StartActivity fresh, so the user
 * goes back to the beginning of the app.
 */
package com.caldatia.app2019.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.caldatia.app2019.R
import kotlinx.android.synthetic.main.activity_error.*

class ErrorActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error)

        btnBack.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // Clearing the task first means Back from StartActivity cannot return to this
                // screen.
                finishAffinity()
                startActivity(Intent(this@ErrorActivity, StartActivity::class.java))
            }
        })
    }
}
