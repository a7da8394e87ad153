/*
 * Login screen that supplies only its layout; view and data setup do nothing.
 */
package com.zentador.puliapp.screen

import com.zentador.puliapp.R

class LoginActivity : BaseActivity() {
     override fun getLayout() = R.layout.activity_login

     override fun initView() {
     }

     override fun initData() {
     }
}
