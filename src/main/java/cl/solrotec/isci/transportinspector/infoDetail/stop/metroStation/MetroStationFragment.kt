/*
 * Draws one metro station's card: its name, line badges, express-route colouring and two schedule
 * tables, one for opening and first-train times and one for closing and last-train times. The
 * station arrives through newInstance as a Parcelable argument, is read back in onCreate, and is
 * drawn in onCreateView. Schedule entries, one per day group, are merged into rows keyed by label,
 * so each row holds a weekday, a Saturday and a Sunday column. The rows are then filtered, sorted
 * and handed to ScheduleRowAdapter.
 */
package cl.solrotec.isci.transportinspector.infoDetail.stop.metroStation

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.ScheduleRowAdapter
import cl.solrotec.isci.transportinspector.adapter.ScheduleRowAdapter.ScheduleRow
import cl.solrotec.isci.transportinspector.adapter.ScheduleRowAdapter.ScheduleRowType
import cl.solrotec.isci.transportinspector.avatar.MetroStationData

class MetroStationFragment : Fragment() {
    private var stop: MetroStationData? = null

    private var startScheduleList: RecyclerView? = null
    private var endScheduleList: RecyclerView? = null

    companion object {
        /**
         * Keeps the station in the fragment's arguments under "data", which are restored when the
         * fragment is recreated.
         */
        fun newInstance(stationData: MetroStationData): MetroStationFragment {
            return MetroStationFragment().apply {
                arguments = Bundle().apply {
                    putParcelable("data", stationData)
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Null when the fragment was not built through newInstance; onCreateView then only
        // inflates the layout.
        stop = arguments?.getParcelable("data")
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.metro_detail_fragment, container, false)

        startScheduleList = view.findViewById(R.id.start_schedule_list)
        endScheduleList = view.findViewById(R.id.end_schedule_list)

        // Every station-specific step is skipped when stop is null, leaving the layout's default
        // views, empty lists included.
        stop?.let {
            val stationName = view.findViewById<TextView>(R.id.station_name)
            val stationVariant = view.findViewById<TextView>(R.id.station_type)
            val backgroundImage = view.findViewById<ImageView>(R.id.background_image)
            val rightHalf = view.findViewById<ImageView>(R.id.right_half)
            val leftHalf = view.findViewById<ImageView>(R.id.left_half)
            val espressoLayout = view.findViewById<View>(R.id.espresso_layout)
            val lineImage = view.findViewById<ImageView>(R.id.line_image)
            val line1Layout = view.findViewById<LinearLayout>(R.id.line_1_layout)
            val firstLineCode = view.findViewById<TextView>(R.id.line_1_code)
            val secondLineLayout = view.findViewById<LinearLayout>(R.id.line_2_layout)
            val secondLineCode = view.findViewById<TextView>(R.id.line_2_code)

            stationName.text = it.station.name.uppercase()

            // Each lineData pair holds a line code (first) and a colour string (second);
            // Color.parseColor throws IllegalArgumentException on a malformed colour, and first()
            // throws on an empty list.
            backgroundImage.setColorFilter(Color.parseColor(it.lineData.first().second))

            // By default the line image is hidden and the express layout shown; only expressId 0
            // reverses this, so an unmatched id such as 4 keeps the express layout with its halves
            // and label unchanged.
            lineImage.visibility = View.GONE

            lineImage.setColorFilter(Color.parseColor(it.lineData.first().second))

            espressoLayout.visibility = View.VISIBLE

            // expressId sets the two halves' colours: 1 makes both red, 2 makes both green, and 3
            // makes the right half green and the left half red for a station served by both
            // routes.
            when(it.expressId) {
                0 -> {//Normal
                    rightHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background_white))
                    leftHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.background_white))

                    lineImage.visibility = View.VISIBLE
                    espressoLayout.visibility = View.GONE

                    stationVariant.visibility = View.GONE
                }
                1 -> {
                    rightHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_red))
                    leftHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_red))

                    stationVariant.text = "Estación ruta roja"
                }
                2 -> {
                    rightHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_green))
                    leftHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_green))

                    stationVariant.text = "Estación ruta verde"
                }
                3 -> {
                    rightHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_green))
                    leftHalf.setColorFilter(ContextCompat.getColor(requireContext(), R.color.metro_red))

                    stationVariant.text = "Estación común"
                }
            }

            line1Layout.setBackgroundColor(Color.parseColor(it.lineData[0].second))
            firstLineCode.text = it.lineData[0].first.uppercase()

            // One line hides the second badge, two or more show it, and any line past the second
            // is not drawn; an empty list never gets here because lineData[0] above would already
            // have thrown.
            when(it.lineData.size) {
                1 -> secondLineLayout.visibility = View.GONE
                else -> {
                    secondLineLayout.setBackgroundColor(Color.parseColor(it.lineData[1].second))
                    secondLineCode.text = it.lineData[1].first.uppercase()
                }
            }

            // Both maps use the same keys: "Estación", "Boletería" and each destination name.
            // Because keys repeat across day groups, all days for one label fill a single row
            // object.
            val startMap = HashMap<String, ScheduleRow>()
            val endMap = HashMap<String, ScheduleRow>()

            // For example, a "Lunes a Viernes" entry and a "Sábado" entry that both name
            // destination1 "X" leave startMap["X"] with the weekday first train in schedule1 and
            // Saturday's in schedule2. If destination1 equals destination2, the D2 values win.
            it.schedules.forEach {schedule ->
                val startStation = startMap["Estación"] ?: ScheduleRow(ScheduleRowType.STATION, "Estación", "", "", "")
                val endStation = endMap["Estación"] ?: ScheduleRow(ScheduleRowType.STATION, "Estación", "", "", "")
                val startTicketOffice = startMap["Boletería"] ?: ScheduleRow(ScheduleRowType.TICKET_POINT, "Boletería", "", "", "")
                val endTicketOffice = endMap["Boletería"] ?: ScheduleRow(ScheduleRowType.TICKET_POINT, "Boletería", "", "", "")
                val startD1 = startMap[schedule.destination1] ?: ScheduleRow(ScheduleRowType.TRAIN, schedule.destination1, "", "", "")
                val endD1 = endMap[schedule.destination1] ?: ScheduleRow(ScheduleRowType.TRAIN, schedule.destination1, "", "", "")
                val startD2 = startMap[schedule.destination2] ?: ScheduleRow(ScheduleRowType.TRAIN, schedule.destination2, "", "", "")
                val endD2 = endMap[schedule.destination2] ?: ScheduleRow(ScheduleRowType.TRAIN, schedule.destination2, "", "", "")

                // Exact string match; any value other than the weekday or Saturday label,
                // including a misspelling, fills the third column.
                when(schedule.days) {
                    "Lunes a Viernes" -> {
                        startStation.schedule1 = schedule.stationOpen
                        startTicketOffice.schedule1 = schedule.ticketOfficeOpen
                        startD1.schedule1 = schedule.firstTrainD1
                        startD2.schedule1 = schedule.firstTrainD2
                        endStation.schedule1 = schedule.stationClose
                        endTicketOffice.schedule1 = schedule.ticketOfficeClose
                        endD1.schedule1 = schedule.lastTrainD1
                        endD2.schedule1 = schedule.lastTrainD2
                    }
                    "Sábado" -> {
                        startStation.schedule2 = schedule.stationOpen
                        startTicketOffice.schedule2 = schedule.ticketOfficeOpen
                        startD1.schedule2 = schedule.firstTrainD1
                        startD2.schedule2 = schedule.firstTrainD2
                        endStation.schedule2 = schedule.stationClose
                        endTicketOffice.schedule2 = schedule.ticketOfficeClose
                        endD1.schedule2 = schedule.lastTrainD1
                        endD2.schedule2 = schedule.lastTrainD2
                    }
                    else -> {//Domingo
                        startStation.schedule3 = schedule.stationOpen
                        startTicketOffice.schedule3 = schedule.ticketOfficeOpen
                        startD1.schedule3 = schedule.firstTrainD1
                        startD2.schedule3 = schedule.firstTrainD2
                        endStation.schedule3 = schedule.stationClose
                        endTicketOffice.schedule3 = schedule.ticketOfficeClose
                        endD1.schedule3 = schedule.lastTrainD1
                        endD2.schedule3 = schedule.lastTrainD2
                    }
                }

                // Writing back stores rows created in this iteration; rows that were already
                // present are the same objects and are simply re-put.
                startMap["Estación"] = startStation
                startMap["Boletería"] = startTicketOffice
                startMap[schedule.destination1] = startD1
                startMap[schedule.destination2] = startD2
                endMap["Estación"] = endStation
                endMap["Boletería"] = endTicketOffice
                endMap[schedule.destination1] = endD1
                endMap[schedule.destination2] = endD2
            }

            // Keeps only rows whose weekday column is neither "-" nor empty, so a row with only
            // weekend times is dropped. sortedBy orders the rest by typeName, and because it is
            // stable, ties keep the HashMap's unspecified order.
            startScheduleList?.adapter = ScheduleRowAdapter(startMap.values.toList().filter { schedule ->
                schedule.schedule1 != "-" && schedule.schedule1 != ""
            }.sortedBy { schedule ->
                schedule.typeName
            })

            startScheduleList?.layoutManager = LinearLayoutManager(context)

            // Applies the same weekday-column filter and typeName ordering to the closing and
            // last-train rows.
            endScheduleList?.adapter = ScheduleRowAdapter(endMap.values.toList().filter { schedule ->
                schedule.schedule1 != "-" && schedule.schedule1 != ""
            }.sortedBy { schedule ->
                schedule.typeName
            })

            endScheduleList?.layoutManager = LinearLayoutManager(context)
        }

        // Set outside the stop check, so both lists get this setting even when no station data
        // exists.
        startScheduleList?.isNestedScrollingEnabled = false

        endScheduleList?.isNestedScrollingEnabled = false

        return  view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
