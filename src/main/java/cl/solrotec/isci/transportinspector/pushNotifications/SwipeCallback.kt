/*
 * Adapts ItemTouchHelper swipes to SwipeListener. onMove always returns false, so dragging never
 * reorders rows, and onSwiped passes on the direction along with the holder's adapter position.
 */
package cl.solrotec.isci.transportinspector.pushNotifications

import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

/**
 * Reports swiped rows to the listener; rows are not dragged.
 */
class SwipeCallback(dragDirs: Int, swipeDirs: Int, private val listener: SwipeListener) :
    ItemTouchHelper.SimpleCallback(dragDirs, swipeDirs) {

    interface SwipeListener {
        fun onItemSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int, position: Int)
    }

    override fun onMove(recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean = false

    override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {
        // The position is read when the swipe happens and can be RecyclerView.NO_POSITION (-1) if
        // the holder no longer has a bound row.
        listener.onItemSwiped(viewHolder, direction, viewHolder.adapterPosition)
    }
}
