/*
 * Lists the accounts held by the instalib repository, using the generic ItemAdapter with the user
 * row layout, and offers a button to add another account. Either action closes the dialog and then
 * calls the matching callback from newInstance. A tapped row passes its AppUserModel to onSelect.
 */
package com.fenrino.xprofile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.RecyclerView
import com.fenrino.xprofile.R
import com.fenrino.xprofile.ui.adapters.ItemAdapter
import com.fenrino.xprofile.utils.loadImage
import com.yazilimekibi.instalib.InstalibSDK
import com.yazilimekibi.instalib.database.models.AppUserModel

/** The signed-in accounts: a tap selects one; the button adds another. */
class UserChangeDialogFragment : DialogFragment() {
    private var onAddAccount: () -> Unit = NoOpAction
    /**
     * Takes a nullable user to match the click type of ItemAdapter.
     */
    private var onSelect: (AppUserModel?) -> Unit = {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_user_change, container, false)
        // The account list is read once, when the view is created, so accounts added while the
        // dialog is open appear only the next time it opens.
        view.findViewById<RecyclerView>(R.id.recyclerview_accounts).adapter =
            ItemAdapter(InstalibSDK.repository.getAppUsers(), R.layout.item_user, { row, user ->
                row.findViewById<ImageView>(R.id.img_user).loadImage(user.profilePictureUrl)
                row.findViewById<TextView>(R.id.txt_username).text = user.userName
            }) {
                // The dialog is dismissed before onSelect runs, so it is already closing when the
                // caller acts on the chosen account.
                dismiss()
                onSelect(it)
            }
        view.findViewById<Button>(R.id.btn_add_account).setOnClickListener {
            dismiss()
            onAddAccount()
        }
        return view
    }

    companion object {
        fun newInstance(onAddAccount: () -> Unit, onSelect: (AppUserModel?) -> Unit) = UserChangeDialogFragment().apply {
            this.onAddAccount = onAddAccount
            this.onSelect = onSelect
        }
    }
}
