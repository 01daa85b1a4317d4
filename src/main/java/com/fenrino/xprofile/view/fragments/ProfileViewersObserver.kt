/*
 * Writes the profile viewer count into txt_profile_viewers_count inside the view given at
 * construction, each time a list arrives. Premium users see the size, including 0; others see the
 * size only when it is above 0 and "?" otherwise. A null view means no text changes.
 */
package com.fenrino.xprofile.view.fragments

import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.fenrino.xprofile.R
import com.fenrino.xprofile.appStorage
import com.yazilimekibi.instalib.database.models.StalkerCandidateWithMetadataModel

class ProfileViewersObserver(
    private val view: View?
    )
    : Observer<List<StalkerCandidateWithMetadataModel>> {
    override fun onChanged(t: List<StalkerCandidateWithMetadataModel>?) {
        showProfileViewersCount(t)
    }

    fun showProfileViewersCount(list: List<StalkerCandidateWithMetadataModel>?) {
        if(appStorage().getBoolean("IS_USER_PREMIUM", false)) {
            view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text = list?.size?.toString()
        }else{
            view?.findViewById<TextView>(R.id.txt_profile_viewers_count)?.text = if ((list?.size ?: 0) > 0) list?.size?.toString() else "?"
        }
    }
}
