package cl.solrotec.isci.transportinspector.adapter

import android.widget.FrameLayout
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import cl.solrotec.isci.transportinspector.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScheduleRowAdapterTest {

    @Test
    fun inflatesAndBindsTheScheduleRow() {
        val row = ScheduleRowAdapter.ScheduleRow(ScheduleRowAdapter.ScheduleRowType.TRAIN, "Tren", "06:00", "07:00", "23:00")
        val adapter = ScheduleRowAdapter(listOf(row))
        val parent = FrameLayout(RuntimeEnvironment.getApplication())

        val holder = adapter.onCreateViewHolder(parent, 0)
        adapter.onBindViewHolder(holder, 0)

        assertEquals("Tren", holder.itemView.findViewById<TextView>(R.id.row_label).text.toString())
        assertEquals("06:00", holder.itemView.findViewById<TextView>(R.id.schedule1).text.toString())
        assertEquals("23:00", holder.itemView.findViewById<TextView>(R.id.schedule3).text.toString())
    }
}
