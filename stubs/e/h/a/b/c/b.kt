// Stand-in for a third-party banner library, reached under its build's short names (e.h.a.b.c.b), which no registry
// serves under them: k title, i text, h duration in ms, j and l text styles, g background colour, m shows the banner
// over the top of the activity (from any thread) and hides it once the duration is over.
package e.h.a.b.c

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

class b(private val activity: Activity) {
    private var title = ""
    private var text = ""
    private var duration = 3000L
    private var titleStyle = 0
    private var textStyle = 0
    private var color = android.R.color.darker_gray

    fun k(title: String) { this.title = title }
    fun i(text: String) { this.text = text }
    fun h(duration: Long) { this.duration = duration }
    fun j(style: Int) { titleStyle = style }
    fun l(style: Int) { textStyle = style }
    fun g(color: Int) { this.color = color }

    fun m() = activity.runOnUiThread {
        val banner = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundResource(color)
            setPadding(32, 48, 32, 32)
        }
        banner.addView(TextView(activity).apply { setTextAppearance(titleStyle); text = title })
        banner.addView(TextView(activity).apply { setTextAppearance(textStyle); text = this@b.text })
        val root = activity.window.decorView as ViewGroup
        root.addView(banner, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        banner.postDelayed({ root.removeView(banner) }, duration)
    }
}
