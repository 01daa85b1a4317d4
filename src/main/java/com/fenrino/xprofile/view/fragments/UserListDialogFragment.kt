/*
 * Shows a list of engaged users handed in through newInstance, with an empty-state text when there
 * are none. Tapping a row navigates from home to the profile screen, passing the user's metadata
 * under "user", where UserProfileFragment reads it, and then closes the dialog.
 */
package com.fenrino.xprofile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.DialogFragment
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import com.fenrino.xprofile.R
import com.fenrino.xprofile.ui.adapters.EngagedUsersAdapter
import com.fenrino.xprofile.viewmodel.MainViewModel
import com.yazilimekibi.instalib.database.models.EngagedUserWithMetadataModel

/** A list of users; a tap opens that user's profile. */
class UserListDialogFragment : DialogFragment() {
    /**
     * Starts empty, and newInstance turns a null list into an empty one, so the adapter and the
     * empty check never receive null.
     */
    private var users: List<EngagedUserWithMetadataModel> = emptyList()
    private var navController: NavController? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.dialog_user_list, container, false)
        view.findViewById<RecyclerView>(R.id.recyclerview_users).adapter = EngagedUsersAdapter(users) { item ->
            navController?.navigate(R.id.action_homeFragment_to_userProfileFragment2, bundleOf("user" to item?.userMetadataModel))
            dismiss()
        }
        // The text is shown only for an empty list; for example, zero users shows it and three
        // users hide it.
        view.findViewById<TextView>(R.id.txt_no_users).visibility = if (users.isEmpty()) View.VISIBLE else View.GONE
        return view
    }

    companion object {
        fun newInstance(users: List<EngagedUserWithMetadataModel>?, navController: NavController, viewModel: MainViewModel) =
            UserListDialogFragment().apply {
                this.users = users.orEmpty()
                this.navController = navController
            }
    }
}
