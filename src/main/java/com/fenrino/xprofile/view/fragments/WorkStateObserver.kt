/*
 * Ends the shared loading state: when an observed work reaches SUCCEEDED, FAILED or CANCELLED, it
 * posts false to BaseActivity.loadingState. Null infos and unfinished states are ignored, and one
 * instance serves every registration.
 */
package com.fenrino.xprofile.view.fragments

import androidx.lifecycle.Observer
import androidx.work.WorkInfo
import com.fenrino.xprofile.view.activities.BaseActivity

object WorkStateObserver : Observer<WorkInfo> {
    override fun onChanged(workInfo: WorkInfo?) {
        if (workInfo == null) return

        if (workInfo.state == WorkInfo.State.SUCCEEDED || workInfo.state == WorkInfo.State.FAILED || workInfo.state == WorkInfo.State.CANCELLED
        ) {
            BaseActivity.loadingState.postValue(false)
        }
    }
}
