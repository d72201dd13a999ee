/*
 * Both gender buttons open SignupActivity in the same way. The choice is neither passed on nor
 * stored.
 */
package com.caldatia.app2019.activities

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import com.caldatia.app2019.R
import kotlinx.android.synthetic.main.activity_gender.*

class GenderActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_gender)

        btnMale.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                // This screen does not finish itself, so it stays below SignupActivity and Back
                // returns to it.
                startActivity(Intent(this@GenderActivity, SignupActivity::class.java))
            }
        })

        btnFemale.setOnClickListener(object : View.OnClickListener{
            override fun onClick(v: View) {
                startActivity(Intent(this@GenderActivity, SignupActivity::class.java))
            }
        })
    }
}
