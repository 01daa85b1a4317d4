/*
 * Shows a dialog that reads a cookie typed by the user and passes it to
 * MainViewModel.loginWithCookie, observing the result while the dialog's view lives. A null result
 * shows a failure message. Any other result closes the dialog and runs the callback given to
 * newInstance. Both the view model and the callback come from newInstance, not from fragment
 * arguments.
 */
package com.fenrino.xprofile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.fenrino.xprofile.R
import com.fenrino.xprofile.viewmodel.MainViewModel

/** Signs in with an Instagram session cookie. */
class LoginDialogFragment : DialogFragment() {
    /**
     * This is lateinit and set only by newInstance, so a fragment created any other way throws on
     * its first login click.
     */
    private lateinit var viewModel: MainViewModel
    private var onLoggedIn: () -> Unit = NoOpAction

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_login, container, false)
        val message = view.findViewById<TextView>(R.id.txt_login_message)
        view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            val cookie = view.findViewById<EditText>(R.id.edt_cookie).text.toString().trim()
            // Input made only of spaces is trimmed to empty and stops here, so no login is
            // attempted.
            if (cookie.isEmpty()) {
                message.setText(R.string.login_cookie_empty)
                return@setOnClickListener
            }
            viewModel.loginWithCookie(cookie).observe(viewLifecycleOwner, Observer {
                if (it == null) {
                    message.setText(R.string.login_failed)
                } else {
                    // The dialog is closed before the callback runs, so it is gone by the time the
                    // next screen starts.
                    dismiss()
                    onLoggedIn()
                }
            })
        }
        return view
    }

    companion object {
        fun newInstance(viewModel: MainViewModel, onLoggedIn: () -> Unit) = LoginDialogFragment().apply {
            this.viewModel = viewModel
            this.onLoggedIn = onLoggedIn
        }
    }
}
