package com.dorvovik.carry

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.util.TypedValue
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  /**
   * Clears the link PushDeepLink holds, so a link from one launch does not reach another test.
   */
  @After
  fun resetHeld() = PushDeepLink.resetHeldForTests()

  @Test
  fun launchFromAPushComesUpInTheBootThemeOnTheTasksLink() {
    val launch = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
      .setAction(Intent.ACTION_MAIN)
      .putExtra("taskId", "task-7")

    // setup drives create, start and resume, so the intent has been rewritten by the time the
    // asserts run.
    val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()

    val info = activity.packageManager.getActivityInfo(ComponentName(activity, MainActivity::class.java), 0)
    assertEquals(R.style.BootTheme, info.themeResource)
    val background = TypedValue()
    // With resolveRefs true, the theme's window background resolves to the id of the color it
    // points at.
    activity.theme.resolveAttribute(android.R.attr.windowBackground, background, true)
    assertEquals(R.color.bootsplash_background, background.resourceId)

    assertEquals(Intent.ACTION_VIEW, activity.intent.action)
    assertEquals(Uri.parse("carry://task/task-7"), activity.intent.data)
    // Robolectric's default screen is a phone, which is held in portrait.
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
  }
}
