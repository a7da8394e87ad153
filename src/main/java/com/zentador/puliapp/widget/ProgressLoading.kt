/*
 * A modal loading spinner. create builds the dialog, sets its layout, centering and light dim, and
 * stores its image view in the companion. showLoading shows the dialog and starts a coroutine that
 * turns that image 45 degrees every 300 ms, and hideLoading stops the loop and dismisses. The job
 * and image view are shared companion fields, so a newer create or show replaces what the loop
 * turns and which job gets cancelled.
 */
package com.zentador.puliapp.widget

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.ImageView
import com.zentador.puliapp.R
import com.zentador.puliapp.utils.scanForActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class ProgressLoading private constructor(context: Context, themeResId: Int) : Dialog(context,
    themeResId
) {

    fun showLoading() {

        val activity = this.context.scanForActivity()
        // Showing only when not already visible keeps a second rotation loop from starting.
        if (activity != null && !activity.isFinishing && !isShowing) {
            super.show()
            // Each step adds 45, so after eight steps (2.4 s) the image is at 360 degrees.
            var value = 45f
            job = GlobalScope.launch {
                delay(300L)
                while (true) {
                    // GlobalScope runs off the main thread, so the view update has to be switched
                    // back to it.
                    withContext(Dispatchers.Main) {
                        loadingView?.rotation = value
                    }
                    value += 45f
                    delay(300L)
                }
            }
        }
    }


    fun hideLoading() {

        val activity = this.context.scanForActivity()
        // The rotation loop stops here, also when a finishing activity's dialog is left open.
        job?.cancel()
        if (activity != null && !activity.isFinishing && isShowing) {
            super.dismiss()
        }

    }

    companion object {

        private var job: Job? = null

        private lateinit var mDialog: ProgressLoading
        var loadingView: ImageView? = null

        fun create(context: Context): ProgressLoading {

            mDialog = ProgressLoading(context, R.style.LightProgressDialog)
            mDialog.setContentView(R.layout.dialog_progress)
            mDialog.setCancelable(true)
            mDialog.setCanceledOnTouchOutside(false)
            // Back closes the dialog without hideLoading: the rotation loop stops with it.
            mDialog.setOnCancelListener { job?.cancel() }
            //设置触摸Dialog外部是否可以取消

            val lp = mDialog.window?.attributes
            lp?.gravity = Gravity.CENTER
            val attributes = mDialog.window?.attributes
            attributes?.dimAmount = 0.2f
            // Assigning the attributes back to the window applies the dim.
            mDialog.window?.attributes = attributes

            loadingView = mDialog.findViewById(R.id.iv_loading)
            return mDialog
        }


    }
}
