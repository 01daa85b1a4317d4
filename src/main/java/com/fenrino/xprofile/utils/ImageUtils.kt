package com.fenrino.xprofile.utils

import android.widget.ImageView
import com.bumptech.glide.Glide

/** Loads the image at [url]; the view's own image stays while it loads or when it can't be had. */
fun ImageView.loadImage(url: String?) {
    Glide.with(this).load(url).placeholder(drawable).error(drawable).into(this)
}
