package cl.solrotec.isci.transportinspector.display

import cl.solrotec.isci.transportinspector.prediction.Prediction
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
     * Appends a prediction with the current local time, skipping it when its stop and route match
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
            // A missing route is written as "-1", so two route-less predictions for the same stop
            // count as a duplicate.
            val lastElementCode = lastElement.first.stop.toJson() + (lastElement.first.route?.code ?: "-1")
            val predElementCode = prediction.stop.toJson() + (prediction.route?.code ?: "-1")

            // Only the last entry is compared, so alternating predictions are all recorded.
            if(!(lastElementCode.equals(predElementCode))){
                entries.add(Pair(prediction, formattedDate))
            }
        }

    }

}
