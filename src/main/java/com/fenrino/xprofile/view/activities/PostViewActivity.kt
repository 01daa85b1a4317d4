/*
 * Looks up a post in the instalib repository by the shortcode extra and fills the post layout with
 * its image and its like and comment counts.
 */
package com.fenrino.xprofile.view.activities

import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import com.fenrino.xprofile.R
import com.fenrino.xprofile.utils.loadImage
import com.yazilimekibi.instalib.InstalibSDK

/** Shows the post named by the "postShortcode" extra. */
class PostViewActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_post_view)
        // If the repository has no such post, the method returns after setContentView and leaves
        // the layout's default contents.
        val post = InstalibSDK.repository.getPost(intent.getStringExtra("postShortcode")) ?: return
        findViewById<ImageView>(R.id.img_post).loadImage(post.display_url)
        // The counts go through format strings, so the label comes from resources with the number
        // substituted into it.
        findViewById<TextView>(R.id.txt_post_likes).text = getString(R.string.post_likes, post.like_count)
        findViewById<TextView>(R.id.txt_post_comments).text = getString(R.string.post_comments, post.comment_count)
    }
}
