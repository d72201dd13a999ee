/*
 * Lets the user pick a gallery image, shows it as the preview, and then moves on to ErrorActivity,
 * either by uploading (only once a photo is chosen) or by skipping. The gallery callback and the
 * upload click share the isSelected flag: the callback sets it and the upload click reads it.
 */
package com.caldatia.app2019.activities

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.Toast
import com.ablanco.imageprovider.ImageProvider
import com.ablanco.imageprovider.ImageSource
import com.caldatia.app2019.R
import kotlinx.android.synthetic.main.activity_add_photo.*

class AddPhotoActivity : AppCompatActivity() {

    // Becomes true only when the gallery returns a non-null bitmap, and nothing here sets it back
    // to false.
    var isSelected = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_photo)

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 0)
        }

        ivSelectPhoto.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                val imageProvider = ImageProvider(this@AddPhotoActivity)
                // A null bitmap, as when the picker is closed without a choice, leaves both the
                // preview and isSelected as they were.
                imageProvider.getImage(ImageSource.GALLERY) { bitmap: Bitmap? ->
                    if (bitmap != null) {
                        ivSelectPhoto.setImageBitmap(bitmap)
                        isSelected = true
                    }
                }
            }
        })

        btnUpload.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                // Upload without a chosen photo only shows a toast and stays on this screen.
                if (!isSelected){
                    Toast.makeText(this@AddPhotoActivity, "Необходимо выбрать фото", Toast.LENGTH_LONG).show()
                    return
                }
                // finishAffinity closes this activity and the ones below it in the task before
                // ErrorActivity starts, so Back cannot return into the signup screens.
                finishAffinity()
                startActivity(Intent(this@AddPhotoActivity, ErrorActivity::class.java))
            }
        })

        btnSkip.setOnClickListener(object: View.OnClickListener{
            override fun onClick(v: View) {
                finishAffinity()
                startActivity(Intent(this@AddPhotoActivity, ErrorActivity::class.java))
            }
        })
    }
}
