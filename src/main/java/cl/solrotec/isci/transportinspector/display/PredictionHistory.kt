package cl.solrotec.isci.transportinspector.display

import cl.solrotec.isci.transportinspector.tracking.metro.prediction.StationPredictor.Prediction
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class PredictionHistory {


    private val entries: MutableList<Pair<Prediction, String>> = mutableListOf()


    private val dateFormat = "yyyy-MM-dd HH:mm:ssZZZ"

    fun clear() {
        entries.clear()
    }

    fun getEntries(): List<Pair<Prediction, String>> {
        return entries
    }

    /**
     * Appends a prediction with the current local time, skipping it when its cell and station match
     * the last entry.
     */
    fun record(prediction: Prediction){
        val lastElement = entries.lastOrNull()

        val dateFormat = SimpleDateFormat(dateFormat, Locale.getDefault())
        val date = Calendar.getInstance().time
        val formattedDate = dateFormat.format(date)

        if(lastElement == null){
            entries.add(Pair(prediction, formattedDate))

        }else{
            // A missing station is written as "-1", so two station-less predictions for the same
            // cell count as a duplicate.
            val lastElementCode = lastElement.first.cellData.toString() + (lastElement.first.stationData?.code ?: "-1")
            val predElementCode = prediction.cellData.toString() + (prediction.stationData?.code ?: "-1")

            // Only the last entry is compared, so alternating predictions are all recorded.
            if(!(lastElementCode.equals(predElementCode))){
                entries.add(Pair(prediction, formattedDate))
            }
        }

    }

}
