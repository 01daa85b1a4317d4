/*
 * Offers two ways past a locked feature, and each one closes the dialog first. The premium button
 * passes the billing manager's premium check, true or false, to onResult. The other button runs
 * onUnlock. Both callbacks are supplied through newInstance.
 */
package com.fenrino.xprofile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import com.fenrino.xprofile.App
import com.fenrino.xprofile.R

/** The lock on a premium feature: premium reports whether the user is premium; the other button unlocks it by an ad. */
class UnlockDialogFragment : DialogFragment() {
    /**
     * The default ignores the result, so a dialog built without newInstance does nothing on a
     * premium tap.
     */
    private var onResult: (Boolean) -> Unit = {}
    private var onUnlock: () -> Unit = NoOpAction

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_unlock, container, false)
        view.findViewById<Button>(R.id.btn_premium).setOnClickListener {
            dismiss()
            // The check runs on every tap and is handed straight to the caller; this dialog keeps
            // no record of it.
            onResult(App.premiumManager.subscriptions().isPremium(requireContext()))
        }
        view.findViewById<Button>(R.id.btn_watch_ad).setOnClickListener {
            dismiss()
            onUnlock()
        }
        return view
    }

    companion object {
        fun newInstance(onResult: (Boolean) -> Unit, onUnlock: () -> Unit) = UnlockDialogFragment().apply {
            this.onResult = onResult
            this.onUnlock = onUnlock
        }
    }
}
