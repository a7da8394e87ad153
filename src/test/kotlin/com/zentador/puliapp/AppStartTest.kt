package com.zentador.puliapp

import android.app.Activity
import com.zentador.puliapp.core.PuLiApp
import com.zentador.puliapp.screen.login.CodeLoginActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

/** Starts the app as Android does and prints the screen it reaches (the README's start command). */
class AppStartTest : AppTest() {
    @Test
    fun startsTheApp() {
        assertTrue(app is PuLiApp)
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<out Activity>
        Robolectric.buildActivity(launcher, launch).setup()
        var next: String? = null
        waitFor { nextStarted()?.component?.className?.also { next = it } != null }
        println("The app started ${launcher.simpleName}, which opened ${next}")
        // Signed out, the splash goes on to the login screen.
        assertEquals(CodeLoginActivity::class.java.name, next)
    }
}
