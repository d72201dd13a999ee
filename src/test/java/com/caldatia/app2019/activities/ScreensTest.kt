package com.caldatia.app2019.activities

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.caldatia.app2019.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private fun click(activity: Activity, id: Int): Intent? {
        activity.findViewById<android.view.View>(id).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    private fun assertOpens(intent: Intent?, cls: Class<*>) = assertEquals(cls.name, intent?.component?.className)

    private fun assertPrivacy(activity: Activity) {
        val intent = click(activity, R.id.tvPrivacyPolicy)!!
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(Uri.parse(activity.getString(R.string.privacy)), intent.data)
    }

    @Test
    fun startOpensGenderAndPrivacy() {
        val start = Robolectric.setupActivity(StartActivity::class.java)
        assertOpens(click(start, R.id.btnNext), GenderActivity::class.java)
        assertPrivacy(start)
    }

    @Test
    fun bothGendersOpenSignup() {
        val gender = Robolectric.setupActivity(GenderActivity::class.java)
        assertOpens(click(gender, R.id.btnMale), SignupActivity::class.java)
        assertOpens(click(gender, R.id.btnFemale), SignupActivity::class.java)
        assertFalse(gender.isFinishing)
    }

    @Test
    fun signupBackNextAndPrivacy() {
        val back = Robolectric.setupActivity(SignupActivity::class.java)
        click(back, R.id.ivBack)
        assertTrue(back.isFinishing)

        val signup = Robolectric.setupActivity(SignupActivity::class.java)
        assertPrivacy(signup)
        assertFalse(signup.isFinishing)
        assertOpens(click(signup, R.id.btnNext), AddPhotoActivity::class.java)
        assertTrue(signup.isFinishing)
    }

    @Test
    fun errorBackRestartsAtStart() {
        val error = Robolectric.setupActivity(ErrorActivity::class.java)
        assertOpens(click(error, R.id.btnBack), StartActivity::class.java)
        assertTrue(error.isFinishing)
    }
}
