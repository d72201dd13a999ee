/*
 * Small replacement for the ImageProvider gallery picker library, which no registry here serves.
 * getImage opens the system gallery for an image on behalf of the activity, through a headless
 * fragment that takes the result, decodes the picked content Uri and hands the Bitmap to the
 * callback, or null when the pick is cancelled.
 */
package com.ablanco.imageprovider

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity

enum class ImageSource { GALLERY }

class ImageProvider(private val activity: FragmentActivity) {

    fun getImage(source: ImageSource, callback: (Bitmap?) -> Unit) {
        val fragment = PickerFragment()
        fragment.callback = callback
        activity.supportFragmentManager.beginTransaction().add(fragment, "ImageProvider").commitNow()
        fragment.startActivityForResult(Intent(Intent.ACTION_PICK).setType("image/*"), 1)
    }
}

class PickerFragment : Fragment() {

    var callback: ((Bitmap?) -> Unit)? = null

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val uri = data?.data
        val bitmap = if (resultCode != Activity.RESULT_OK || uri == null) null
            else requireContext().contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        fragmentManager?.beginTransaction()?.remove(this)?.commit()
        callback?.invoke(bitmap)
    }
}
