/*
 * Runnable that shows a short file read/write error toast on the activity held by the given upload
 * task.
 */
package com.oblevan.app.activity

import android.widget.Toast

internal class ChangeImageActivityFileErrorToast(val task: ChangeImageActivity.uploadFile) : Runnable {

    override fun run() {
        Toast.makeText(
            task.activity,
            "Cannot Read/Write File",
            Toast.LENGTH_SHORT
        ).show()

    }
}
