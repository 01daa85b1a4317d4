/*
 * Shows the intro layout, whose sign-in button opens the login dialog with this activity's
 * MainViewModel. When the dialog reports a successful login, MainActivity starts in a fresh task.
 */
package com.fenrino.xprofile.view.activities

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.lifecycle.ViewModelProvider
import com.fenrino.xprofile.R
import com.fenrino.xprofile.view.fragments.LoginDialogFragment
import com.fenrino.xprofile.viewmodel.MainViewModel

/** The intro for a user who is not signed in: signing in goes on to the dashboard. */
class IntroNewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_intro)
        findViewById<Button>(R.id.btn_sign_in).setOnClickListener {
            LoginDialogFragment.newInstance(ViewModelProvider(this).get(MainViewModel::class.java)) {
                val intent = Intent(this, MainActivity::class.java)
                // NEW_TASK together with CLEAR_TASK removes the intro and anything under it, so
                // Back from the dashboard leaves the app instead of returning here.
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                startActivity(intent)
            }.show(supportFragmentManager, "login")
        }
    }
}
