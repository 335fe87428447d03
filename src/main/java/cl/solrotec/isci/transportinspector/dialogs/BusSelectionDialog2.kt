/*
 * Shows a bus-selection dialog with two ways to choose: a list of the realtime buses passed in the
 * arguments, grouped by route, or a typed service name plus an optional license plate. Text in the
 * service field goes to BusSearchController, which debounces it into RouteRepository queries and
 * shows up to four matches; choosing one reveals the plate field. The controller enables the
 * submit button only while a service is chosen and the plate is empty or valid. Submitting fetches
 * the bus through Bus.CREATOR, then after a 200 ms delay closes the dialog and reports the bus to
 * the host activity's BusSelectionListener.
 */
package cl.solrotec.isci.transportinspector.dialogs

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.adapter.ServiceListAdapter
import cl.solrotec.isci.transportinspector.adapter.dialog.BusSelectionAdapter
import cl.solrotec.isci.transportinspector.adapter.dialog.BusSelectionAdapter.BusSelectionListener
import cl.solrotec.isci.transportinspector.avatar.BusIcons
import cl.solrotec.isci.transportinspector.avatar.SearchItem
import cl.solrotec.isci.transportinspector.database.RouteRepository
import cl.solrotec.isci.transportinspector.model.Bus
import cl.solrotec.isci.transportinspector.utils.PlateValidator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import io.reactivex.subjects.PublishSubject
import timber.log.Timber
import java.util.Locale
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

class BusSelectionDialog2 : DialogFragment() {
    /**
     * Route name to buses on that route; stays null until groupBusesByService runs, which happens
     * only when at least one realtime bus was passed in.
     */
    private var busesByService: HashMap<String?, ArrayList<Bus>?>? = null
    private var listener: BusSelectionListener? = null
    var selectedService: SearchItem? = null

    /**
     * Groups buses by route in one pass: the first bus of a route creates its list and later ones
     * are appended, so routes A, B, A give {A: [bus1, bus3], B: [bus2]}. Buses whose route is null
     * fall into the else branch with a null list and are dropped. Because a HashMap is used, key
     * order is not insertion order.
     */
    private fun groupBusesByService(busesList: List<Bus>) {
        val info = HashMap<String?, ArrayList<Bus>?>()

        for (busAux in busesList) {
            val serviceName = busAux.route
            if (serviceName != null && !info.containsKey(serviceName)) {
                val buses = ArrayList<Bus>()
                buses.add(busAux)
                info[serviceName] = buses
            } else {
                val buses = if (serviceName != null) info[serviceName] else null
                buses?.add(busAux)
            }
        }
        busesByService = info
    }

    /**
     * The host must implement BusSelectionListener; any other host fails here with a
     * ClassCastException, so the dialog never runs without a listener.
     */
    override fun onAttach(activity: Context) {
        super.onAttach(activity)
        listener = try {
            activity as BusSelectionListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement NoticeDialogListener")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = AlertDialog.Builder(context)
        val inflater = activity?.layoutInflater
        val dialogView = inflater?.inflate(R.layout.bus_selection_dialog, null)
        builder.setView(dialogView)
        builder.setCancelable(false)
        val dialog = builder.create()

        val args = arguments
        // Missing arguments or a missing list leave busesArray null, which skips the whole list
        // section below.
        val busesArray: ArrayList<Bus>? = args?.getParcelableArrayList("BusSelectionDialog.Bus")

        // Keeps only buses with realtime set; the others never reach the grouped list.
        val buses: ArrayList<Bus>? = busesArray?.let { list ->
            ArrayList<Bus>().apply {
                for (busAux in list) {
                    if (busAux.realtime) {
                        add(busAux)
                    }
                }
            }
        }

        if (!buses.isNullOrEmpty()) {
            dialogView?.findViewById<View?>(R.id.list_view)?.visibility = View.VISIBLE

            groupBusesByService(buses)

            val serviceList = ArrayList<String?>()
            // The list of services follows the map's key order, one entry per distinct non-null
            // route.
            busesByService?.let { serviceList.addAll(it.keys) }

            val adapter = BusSelectionAdapter(
                context,
                serviceList,
                busesByService,
                object : BusSelectionListener {
                    override fun onBusSelected(bus: Bus) {
                        dialog.cancel()
                        listener?.onBusSelected(bus)
                    }

                    override fun onSelectionCleared() {
                        dialog.cancel()
                        listener?.onSelectionCleared()
                    }
                }
            )

            val listView = dialogView?.findViewById<ListView?>(R.id.list_view)
            listView?.setAdapter(adapter)

            // Limit the list to four and a half rows
            if (listView != null && adapter.count > 4) {
                // Measures the first row with unspecified size specs to get its natural height,
                // then sets the list to 4.5 times that height; for example, an 80 px row gives a
                // 360 px list, so a half row hints at scrolling.
                val listItem = adapter.getView(0, null, listView)
                listItem.measure(0, 0)
                val alturaItemList = listItem.measuredHeight.toDouble()
                listView.layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (alturaItemList * 4.5).toInt()
                )
            }
        }

        val submitButton = dialogView?.findViewById<RelativeLayout?>(R.id.send_button)
        val sendText = dialogView?.findViewById<TextView?>(R.id.send_text)
        val progressBar = dialogView?.findViewById<ProgressBar?>(R.id.send_progress)
        val bgDrawable = progressBar?.indeterminateDrawable
        // mutate() gives this progress bar its own drawable state, so the white tint does not
        // change other views that share the same drawable.
        val progressDrawable = bgDrawable?.mutate()
        progressDrawable?.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY)
        progressBar?.indeterminateDrawable = progressDrawable

        val currentContext = context
        // Everything below requires a Context; without one, the dialog has no search, plate check,
        // submit or close handling.
        if (currentContext != null) {
            // Starts with the disabled colours, matching the controller's initial lastEnabled of
            // false, so the first transition to ready repaints the button.
            submitButton?.setBackgroundColor(ContextCompat.getColor(currentContext, R.color.button_color_off))
            sendText?.setTextColor(ContextCompat.getColor(currentContext, R.color.odd_row))

            val licenseBusImage = dialogView?.findViewById<ImageView?>(R.id.bus_image)
            val licenseServiceEdit = dialogView?.findViewById<EditText?>(R.id.service_edit_text)
            val licensePlateEdit = dialogView?.findViewById<EditText?>(R.id.license_plate_edit_text)
            val searchList = dialogView?.findViewById<RecyclerView?>(R.id.search_list)
            val searchCard = dialogView?.findViewById<CardView?>(R.id.search_card)
            searchList?.setLayoutManager(LinearLayoutManager(currentContext))

            // One controller is shared by both text watchers and the submit listener, so service
            // choice, plate validity and button state live in one place.
            val searchController = BusSearchController(
                this, submitButton, currentContext, searchList,
                licenseServiceEdit, licensePlateEdit, licenseBusImage,
                sendText, searchCard
            )

            if (licenseServiceEdit != null) {
                licenseServiceEdit.addTextChangedListener(
                    ServiceTextWatcher(
                        searchController, submitButton, sendText,
                        dialogView, progressBar, dialog
                    )
                )
            }

            if (licensePlateEdit != null) {
                licensePlateEdit.addTextChangedListener(
                    PlateTextWatcher(
                        searchController, submitButton, sendText,
                        dialogView, progressBar, dialog
                    )
                )
            }

            val clickListener = SubmitClickListener(
                searchController, currentContext, licenseServiceEdit, licensePlateEdit, this,
                submitButton, sendText, dialogView, progressBar, dialog
            )
            submitButton?.setOnClickListener(clickListener)

            // Closing by hand is reported to the host as a cleared selection.
            dialogView?.findViewById<View?>(R.id.close_dialog)?.setOnClickListener {
                dialog.cancel()
                listener?.onSelectionCleared()
            }
            dialog.setCanceledOnTouchOutside(true)
        }

        return dialog
    }

    private class SubmitClickListener(
        private val controller: BusSearchController,
        private val context: Context,
        private val serviceEdit: EditText?,
        private val plateEdit: EditText?,
        private val owner: BusSelectionDialog2,
        private val submitButton: RelativeLayout?,
        private val sendText: TextView?,
        private val rootView: View?,
        private val progressBar: ProgressBar?,
        private val dialog: AlertDialog
    ) : View.OnClickListener {
        /**
         * While the button is disabled, a click only explains what is missing, checking the
         * service before the plate, and nothing is sent.
         */
        override fun onClick(v: View) {
            if (!controller.wasEnabled) {
                if (!controller.serviceSelected) {
                    Toast.makeText(context, R.string.bus_selection_warning_service, Toast.LENGTH_SHORT).show()
                } else if (!controller.plateValid) {
                    Toast.makeText(context, R.string.bus_selection_warning_plate, Toast.LENGTH_SHORT).show()
                }
                return
            }

            val serviceName = serviceEdit?.text.toString()

            // Also requires a service chosen from the results, not just typed text; otherwise
            // selectedService is still null.
            if (serviceName.isEmpty() || owner.selectedService == null) {
                Toast.makeText(context, R.string.bus_selection_warning_service, Toast.LENGTH_SHORT).show()
                return
            }

            val service = owner.selectedService ?: return
            // Detaching the owner means later clicks on search results no longer overwrite
            // selectedService while the fetch is running.
            controller.owner = null

            val licensePlateStr = plateEdit?.text.toString()
            // Uppercases the plate and strips spaces and hyphens, so "ab-12 34" becomes "AB1234".
            val licensePlate = licensePlateStr.uppercase(Locale.getDefault()).replace("[ -]".toRegex(), "")
            val backendLic = if (licensePlate.isEmpty()) WILDCARD_LICENSE_PLATE else licensePlate.uppercase(Locale.getDefault())

            // Swaps the label for the spinner and makes the button unclickable so the same request
            // cannot be sent twice.
            sendText?.visibility = View.GONE
            progressBar?.visibility = View.VISIBLE
            submitButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.button_color_off))
            submitButton?.isClickable = false

            // Hides the keyboard before the result arrives; any failure here is ignored because it
            // does not affect the request.
            try {
                val inputManager = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                inputManager.hideSoftInputFromWindow(v.windowToken, 0)
            } catch (ignored: Exception) {
            }

            // Sends the normalised plate, or WILDCARD_LICENSE_PLATE when none was typed, together
            // with the chosen service's label.
            Bus.CREATOR.fetchBus(backendLic, service.label, object : Bus.Listener {
                override fun onLoaded(bus: Bus) {
                    owner.scheduleBusSelection(dialog, bus)
                }
            })
        }
    }

    /**
     * A Timer runs the task on its own background thread after 200 ms. If the fragment has been
     * detached by then, nothing is reported. Otherwise the cancel and the callback are posted to
     * the UI thread, because dialogs and views must be touched there.
     */
    private fun scheduleBusSelection(dialog: Dialog, selectedBus: Bus) {
        val timerAux = Timer()
        timerAux.schedule(object : TimerTask() {
            override fun run() {
                if (activity == null) return
                val activity = requireActivity()
                activity.runOnUiThread(Runnable {
                    dialog.cancel()
                    listener?.onBusSelected(selectedBus)
                })
            }
        }, 200)
    }

    /**
     * Owns the search pipeline and the two flags that decide whether the submit button is enabled;
     * the dialog's watchers and submit listener read and write it.
     */
    class BusSearchController(
        var owner: BusSelectionDialog2?,
        private val submitButton: RelativeLayout?,
        private val context: Context,
        private val resultsList: RecyclerView?,
        private val serviceEdit: EditText?,
        private val plateEdit: EditText?,
        private val busImage: ImageView?,
        private val sendText: TextView?,
        private val searchCard: CardView?
    ) {
        /**
         * Receives each trimmed service query; the pipeline in init consumes it.
         */
        private val queryInput: PublishSubject<String> = PublishSubject.create<String>()

        /**
         * Cached enabled state, so updateButtonState repaints only on a change, and the submit
         * listener reads it through wasEnabled.
         */
        private var lastEnabled = false
        var serviceSelected = false
        /**
         * Defaults to true because an empty plate is accepted; every assignment recomputes the
         * button state.
         */
        var plateValid: Boolean = true
            set(value) {
                field = value
                updateButtonState()
            }

        // Skips the results of the search triggered by writing a chosen service into the edit text
        private var suppressNextSearch = false

        // Last query that passed the distinct filter and went to the repository
        @Volatile
        private var lastQuery: String? = null

        private fun isReady(): Boolean {
            return serviceSelected && plateValid
        }

        /**
         * Repaints only on a transition between ready and not ready; repeated calls with the same
         * readiness do nothing.
         */
        private fun updateButtonState() {
            val nowEnabled = isReady()
            if (nowEnabled == lastEnabled) return
            lastEnabled = nowEnabled

            if (nowEnabled) {
                submitButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.green_button))
                sendText?.setTextColor(ContextCompat.getColor(context, R.color.background_white))
            } else {
                submitButton?.setBackgroundColor(ContextCompat.getColor(context, R.color.button_color_off))
                sendText?.setTextColor(ContextCompat.getColor(context, R.color.odd_row))
            }
        }

        val wasEnabled: Boolean
            get() = lastEnabled

        init {
            val repository = RouteRepository(context)

            // Debounce waits for a 300 ms pause in typing, and distinctUntilChanged drops a query
            // equal to the previous one. lastQuery is recorded before the lowercased query goes to
            // the repository. Results are delivered on the main thread because showResults touches
            // views. An error is logged, and, as with any Rx stream, it ends the subscription.
            queryInput
                .debounce(300, TimeUnit.MILLISECONDS)
                .distinctUntilChanged()
                .doOnNext { query -> lastQuery = query }
                .flatMap { query ->
                    repository.getSummaries(query.lowercase(Locale.getDefault()))
                }
                .map { services -> services }
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { services -> showResults(services) },
                    { err -> Timber.e(err, "Failed to get search results") }
                )
        }

        /**
         * Any new result set, empty or not, clears serviceSelected, so editing the service text
         * after a choice disables submit until a service is chosen again.
         */
        private fun showResults(services: List<SearchItem>) {
            // Consumes the flag set in onServiceClick, so the search caused by writing the chosen
            // label back into the field does not reopen the results.
            if (suppressNextSearch) {
                suppressNextSearch = false
                return
            }

            // With no matches, the plate field comes back and the results card hides.
            if (services.isEmpty()) {
                plateEdit?.visibility = View.VISIBLE
                searchCard?.visibility = View.GONE
                serviceSelected = false
                updateButtonState()
                return
            } else {
                searchCard?.visibility = View.VISIBLE
                plateEdit?.visibility = View.GONE
                serviceSelected = false
                updateButtonState()
            }

            // Shows at most the first four matches.
            val adapter = ServiceListAdapter(services.take(4), object : ServiceListAdapter.OnServiceClickListener {
                override fun onServiceClick(service: SearchItem) {
                    // setText below fires the service watcher and searches the trimmed label. If
                    // that equals lastQuery, distinctUntilChanged drops it and no result arrives,
                    // so the flag stays false. For example, typing "21" and choosing "210" sets
                    // the flag, while typing "210" and choosing "210" leaves it clear.
                    suppressNextSearch = service.label?.trim() != lastQuery
                    serviceEdit?.setText(service.label)
                    owner?.selectedService = service
                    busImage?.setImageResource(BusIcons.getBusActiveIcon(service.level))
                    plateEdit?.visibility = View.VISIBLE
                    searchCard?.visibility = View.GONE
                    serviceSelected = true
                    updateButtonState()
                    plateEdit?.requestFocus()
                }
            })

            resultsList?.setAdapter(adapter)
        }

        /**
         * Trimming makes "10 " and "10" the same query, so distinctUntilChanged drops the repeat.
         */
        fun search(query: String) {
            queryInput.onNext(query.trim())
        }
    }

    /**
     * Sends each change of the service text to the controller's debounced search.
     */
    inner class ServiceTextWatcher(innerListener: BusSearchController, private val layout: RelativeLayout?, private val sendText: TextView?, private val view: View?, private val bar: ProgressBar?, private val dialog: AlertDialog?) :
        SearchTextWatcher(innerListener) {
        override fun onQueryChanged(query: String) {
            innerListener.search(query)
        }
    }

    /**
     * Empty text counts as valid because the plate is optional; any other text must pass
     * PlateValidator. The assignment triggers the controller's button update.
     */
    inner class PlateTextWatcher(innerListener: BusSearchController, private val layout: RelativeLayout?, private val sendText: TextView?, private val view: View?, private val bar: ProgressBar?, private val dialog: AlertDialog?) :
        SearchTextWatcher(innerListener) {
        override fun onQueryChanged(query: String) {
            innerListener.plateValid = (query.isEmpty() || PlateValidator.isValidPlate(query))
        }
    }

    /**
     * Hands the full text to onQueryChanged after every edit, so each subclass decides what a
     * change means; the before and during callbacks are left empty.
     */
    abstract inner class SearchTextWatcher(val innerListener: BusSearchController) :
        TextWatcher {
        private val repository = RouteRepository(context!!)

        override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(s: Editable) {
            onQueryChanged(s.toString())
        }

        abstract fun onQueryChanged(query: String)
    }

    companion object {
        /**
         * Sent to Bus.CREATOR.fetchBus as the plate when the user leaves the plate field empty.
         */
        private const val WILDCARD_LICENSE_PLATE = "DUMMYLPT"
    }
}
