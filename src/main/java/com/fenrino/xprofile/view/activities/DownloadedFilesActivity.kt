/*
 * Shows a screen holding only the downloads title, built in code by titleView instead of from a
 * layout.
 */
package com.fenrino.xprofile.view.activities

import android.os.Bundle
import com.fenrino.xprofile.R
import com.fenrino.xprofile.view.fragments.titleView

class DownloadedFilesActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(titleView(this, R.string.downloads_title))
    }
}
