package com.renvaria.personalcloud

import android.widget.TextView
import com.renvaria.personalcloud.ui.LoginActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LoginActivityTest {
    @Test
    fun blankFieldShowsMessage() {
        val a = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        a.findViewById<TextView>(R.id.etUser).text = ""
        a.findViewById<TextView>(R.id.btnLogin).performClick()
        assertEquals("请填写服务器地址、用户名和口令", a.findViewById<TextView>(R.id.tvError).text.toString())
    }
}
