/*
 * Final screen after an account is closed. Tapping tvFinish opens CodeLoginActivity and finishes
 * this screen, so Back from login does not land here again.
 */
package com.zentador.puliapp.screen.closeAccount

import android.content.Intent
import android.view.View
import com.zentador.puliapp.R
import com.zentador.puliapp.screen.BaseActivity
import com.zentador.puliapp.screen.login.CodeLoginActivity

class CloseAccountSuccessActivity : BaseActivity() {
    override fun initView() {
        findViewById<View>(R.id.tvFinish).setOnClickListener {
            startActivity(Intent(this, CodeLoginActivity::class.java))
            finish()
        }
    }

    override fun getLayout(): Int {
        return R.layout.activity_close_account_success
    }

    override fun initData() {
    }
}
