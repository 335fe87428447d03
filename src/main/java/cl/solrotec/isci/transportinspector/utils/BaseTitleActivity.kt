/*
 * Builds a centered, bold, single-line action bar title from each subclass's getTitleText when the
 * options menu is created. The view is stored and read through the open setTitleView and
 * getTitleView, so overriding them changes which view is styled and shown.
 */
package cl.solrotec.isci.transportinspector.utils

import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.Menu
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import cl.solrotec.isci.transportinspector.R

/** Vista padre para las vistas que tienen un título específico. */
abstract class BaseTitleActivity : AppCompatActivity() {
    private var titleView: TextView? = null
    abstract fun getTitleText(): String?
    open fun setTitleView(titleView: TextView?) {
        this.titleView = titleView
    }

    open fun getTitleView(): TextView? {
        return titleView
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // A new TextView is made each time the menu is created, replacing the one stored before.
        setTitleView(TextView(applicationContext))

        getTitleView()?.setTextColor(
                ContextCompat.getColor(this, R.color.gris_medio))
        getTitleView()?.textSize = 16f
        getTitleView()?.maxLines = 1
        getTitleView()?.setTypeface(null, Typeface.BOLD)
        getTitleView()?.ellipsize = TextUtils.TruncateAt.END
        val lp = ActionBar.LayoutParams(
                ActionBar.LayoutParams.WRAP_CONTENT,
                ActionBar.LayoutParams.WRAP_CONTENT, Gravity.CENTER
        )

        getTitleView()?.text = getTitleText()
        supportActionBar?.setCustomView(getTitleView(), lp)
        supportActionBar?.elevation = 0f
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Assigning displayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM alone, so
        // the default title text is not drawn beside the custom view.
        supportActionBar?.displayOptions = ActionBar.DISPLAY_SHOW_CUSTOM

        return true
    }
}
