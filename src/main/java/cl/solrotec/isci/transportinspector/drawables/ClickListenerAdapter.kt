/*
 * Wraps a Kotlin function as a View.OnClickListener and passes the clicked view straight to it.
 */
package cl.solrotec.isci.transportinspector.drawables

import android.view.View

internal class ClickListenerAdapter(private val listener: (View) -> Unit) : View.OnClickListener {
    override fun onClick(view: View) {
        listener(view)
    }
}
