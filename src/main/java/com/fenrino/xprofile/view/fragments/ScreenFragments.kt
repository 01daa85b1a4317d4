/*
 * Holds three screen fragments. One fills the profile layout from a user model passed in its
 * arguments; the other two show only a title through titleView.
 */
package com.fenrino.xprofile.view.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.fenrino.xprofile.R
import com.fenrino.xprofile.utils.loadImage
import com.yazilimekibi.instalib.database.models.InstaUserMetadataModel

/** Shows the user handed under "user". */
class UserProfileFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_user_profile, container, false)
        // A missing bundle or a missing "user" key gives null, which leaves both texts empty and
        // passes a null url to loadImage. A value of another type makes the cast throw.
        val user = arguments?.getSerializable("user") as InstaUserMetadataModel?
        view.findViewById<ImageView>(R.id.img_profile).loadImage(user?.profile_pic_url)
        view.findViewById<TextView>(R.id.txt_username).text = user?.username
        view.findViewById<TextView>(R.id.txt_full_name).text = user?.full_name
        return view
    }
}

class GraphicsFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        titleView(requireContext(), R.string.insights_title)
}

class SearchFragment : BaseFragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        titleView(requireContext(), R.string.search_title)
}
