/*
 * Shows a screen holding only the settings title, built in code by titleView with no layout file.
 */
package com.fenrino.xprofile.view.activities

import android.os.Bundle
import com.fenrino.xprofile.R
import com.fenrino.xprofile.view.fragments.titleView

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(titleView(this, R.string.settings_title))
    }
}
