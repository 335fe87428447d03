/*
 * Shows who confirmed and who declined an Event in two swipeable tabs, each a UserListFragment.
 * onCreate reads the event and flags from the intent and wires a two-page ValidationsPagerAdapter
 * to the ViewPager and TabLayout. It gives each tab a custom view with the vote count and face
 * icon. It then builds both fragments with their user lists and the remainder of votes not
 * attributed to listed users. The inner adapter reads the activity's event and fragment fields
 * directly.
 */
package cl.solrotec.isci.transportinspector.infoDetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.viewpager.widget.ViewPager
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.model.Event
import cl.solrotec.isci.transportinspector.model.UserProfile
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import com.google.android.material.tabs.TabLayout
import java.util.Locale

class UserReportsDetailsActivity : BaseTitleActivity() {

    private var event: Event? = null
    private var isBusStopEvent: Boolean = false
    private var confirmedFragment: UserListFragment? = null
    private var declinedFragment: UserListFragment? = null
    private var pagerAdapter: ValidationsPagerAdapter? = null
    private var tabLayout: TabLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details_report_users)

        // The screen requires extras with an EVENTS parcelable; a missing bundle throws here.
        val bundle = intent.extras!!
        event = bundle.getParcelable<Event>("EVENTS")
        assert(event != null)

        isBusStopEvent = bundle.getBoolean("IS_BUS_STOP_EVENT")
        // Chooses which tab opens first.
        val isConfirmedSelected = bundle.getBoolean("IS_CONFIRMED_SELECTED")
        if (!isBusStopEvent) {
            bundle.getString("MACHINE_ID")
        }

        val viewPager = findViewById<View>(R.id.view_pager) as ViewPager
        pagerAdapter = ValidationsPagerAdapter(supportFragmentManager)
        viewPager.adapter = pagerAdapter
        // Page 0 is confirmations and page 1 declinations, matching the order in getItem() and
        // bindTabView.
        viewPager.currentItem = if (isConfirmedSelected) 0 else 1

        val tabLayout = findViewById<View>(R.id.sliding_tabs) as TabLayout
        // setupWithViewPager creates one tab per adapter page, so the loop below sees two tabs.
        tabLayout.setupWithViewPager(viewPager)

        for (i in 0 until tabLayout.tabCount) {
            val tab = tabLayout.getTabAt(i)
            if (tab != null) {
                // createTabView inflates tab_validations and fills it with the count, colour and
                // icon for that position.
                tab.setCustomView(pagerAdapter?.createTabView(i))
            }
        }
        this.tabLayout = tabLayout

        val confirmedUsers = event?.confirmedVotes
        val confirmationCount = event!!.eventConfirm
        val confirmedMap = event!!.confirmedVotes
        // Example: eventConfirm 10 with listed users holding 3 and 4 votes leaves 3.
        val validationCountLeft = countRemainingUsers(confirmationCount, confirmedMap)
        // getItem() dereferences both fragments with !!, so they must be assigned before the pager asks
        // for a page.
        confirmedFragment = UserListFragment.newInstance(confirmedUsers, validationCountLeft)

        // The declined side mirrors the confirmed computation using eventDecline and
        // declinedVotes.
        val declinedUsers = event?.declinedVotes
        val declinationCount = event!!.eventDecline
        val declinedMap = event!!.declinedVotes
        val invalidationCountLeft = countRemainingUsers(declinationCount, declinedMap)
        declinedFragment = UserListFragment.newInstance(declinedUsers, invalidationCountLeft)

        supportActionBar?.elevation = 0f

        val titleView = findViewById<TextView>(R.id.title)
        titleView.text = "Validaciones"

        findViewById<View>(R.id.close_icon).setOnClickListener { finish() }
    }

    // Part of the total not covered by the votes of the listed users
    private fun countRemainingUsers(total: Int, usersList: ArrayList<UserProfile>): Int {
        var totalCountInList = 0
        for (item in usersList) {
            totalCountInList += item.votes
        }
        // The result can be negative if listed votes exceed the total; an empty list returns the
        // total unchanged.
        return total - totalCountInList
    }

    /**
     * Inner so getItem and bindTabView can read the activity's fragments and event; getCount is
     * fixed at two pages.
     */
    private inner class ValidationsPagerAdapter(fragmentManager: FragmentManager) : FragmentPagerAdapter(fragmentManager) {

        private val pageCount = 2

        override fun getCount(): Int {
            return pageCount
        }

        override fun getItem(position: Int): Fragment {
            if (position == 0) return confirmedFragment!!
            return declinedFragment!!
        }

        fun createTabView(position: Int): View {
            // Inflated with no parent because TabLayout attaches it as the tab's custom view.
            val view = LayoutInflater.from(this@UserReportsDetailsActivity).inflate(R.layout.tab_validations, null)
            bindTabView(position, view)
            return view
        }

        fun bindTabView(position: Int, view: View?) {
            val textView = view?.findViewById<TextView>(R.id.text_view)
            val imageView = view?.findViewById<AppCompatImageView>(R.id.image_view)

            // Positions other than 0 and 1 leave the view untouched.
            when (position) {
                0 -> {
                    // Shows the event's total confirmation count, not just the listed users'
                    // votes.
                    textView?.text = String.format(Locale.getDefault(), "%d", event!!.eventConfirm)
                    textView?.setTextColor(ContextCompat.getColor(this@UserReportsDetailsActivity, R.color.green_confirmation))
                    imageView?.setImageResource(R.drawable.cara_cierto)
                }
                1 -> {
                    textView?.text = String.format(Locale.getDefault(), "%d", event!!.eventDecline)
                    textView?.setTextColor(ContextCompat.getColor(this@UserReportsDetailsActivity, R.color.red_declination))
                    imageView?.setImageResource(R.drawable.cara_falso)
                }
            }
        }
    }

    /**
     * Kept equal to the text set on R.id.title in onCreate.
     */
    override fun getTitleText(): String = "Validaciones"
}
