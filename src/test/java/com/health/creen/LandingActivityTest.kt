package com.health.creen

import android.widget.ProgressBar
import com.health.creen.ui.activities.landing.LandingActivity
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LandingActivityTest {
    @Test
    fun startsWithItsSplashLayout() {
        val activity = Robolectric.buildActivity(LandingActivity::class.java).setup().get()
        assertNotNull(activity.findViewById<ProgressBar>(R.id.progressbar))
    }
}
