package com.oblevan.app

import com.oblevan.app.activity.LoginWithMobileActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    @Before
    fun backend() {
        Host.backend()
    }

    @Test
    fun startWithoutTokenOpensLogin() {
        val host = Host().launch().wait(1.0)
        assertEquals(LoginWithMobileActivity::class.java, host.activity.javaClass)
    }
}
