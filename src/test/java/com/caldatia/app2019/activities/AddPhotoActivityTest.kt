package com.caldatia.app2019.activities

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.widget.ImageView
import com.caldatia.app2019.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream

@RunWith(RobolectricTestRunner::class)
class AddPhotoActivityTest {

    private val activity = Robolectric.setupActivity(AddPhotoActivity::class.java)
    private val photo = activity.findViewById<ImageView>(R.id.ivSelectPhoto)

    // Taps the photo and answers the gallery with the result; returns the gallery intent.
    private fun pick(resultCode: Int, data: Intent?): Intent {
        photo.performClick()
        val gallery = shadowOf(activity).nextStartedActivityForResult.intent
        shadowOf(activity).receiveResult(gallery, resultCode, data)
        return gallery
    }

    private fun assertUploadRefused() {
        activity.findViewById<android.view.View>(R.id.btnUpload).performClick()
        assertEquals("Необходимо выбрать фото", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
    }

    private fun assertOpensError(id: Int) {
        shadowOf(activity).clearNextStartedActivities()
        activity.findViewById<android.view.View>(id).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(ErrorActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun pickedPhotoIsShownAndUploaded() {
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertUploadRefused()

        val png = ByteArrayOutputStream()
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        val uri = Uri.parse("content://media/external/images/media/7")
        shadowOf(activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        val gallery = pick(Activity.RESULT_OK, Intent().setData(uri))
        assertEquals(Intent.ACTION_PICK, gallery.action)
        assertEquals("image/*", gallery.type)
        assertEquals(4, (photo.drawable as BitmapDrawable).bitmap.width)

        assertOpensError(R.id.btnUpload)
    }

    @Test
    fun cancelledPickLeavesUploadRefused() {
        pick(Activity.RESULT_CANCELED, null)
        assertUploadRefused()
    }

    @Test
    fun skipOpensErrorWithoutPhoto() {
        assertOpensError(R.id.btnSkip)
    }
}
