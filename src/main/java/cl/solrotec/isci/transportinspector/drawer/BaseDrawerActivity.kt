/*
 * Wraps each screen that extends it in a shared navigation drawer and keeps the drawer in step
 * with login state and unread inbox notifications. onCreate builds the drawer layout, swaps the
 * subclass's content layout into its ViewStub, wires the drawer toggle, and routes menu taps to
 * activities through openActivity. Between onStart and onStop it subscribes to the notification
 * stream and turns the unread count into two badges: one in the inbox menu item and one beside the
 * menu icon. The onboarding coach controller calls back through CoachStepListener, and those
 * callbacks hand off to the subclass's refresh hooks. Subclasses supply the content layout and
 * their own position in the drawer menu.
 */
package cl.solrotec.isci.transportinspector.drawer

import agency.tango.android.avatarview.views.AvatarView
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.view.ViewStub
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import cl.solrotec.isci.transportinspector.MainActivity
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents
import cl.solrotec.isci.transportinspector.favourites.FavouriteActivity
import cl.solrotec.isci.transportinspector.gamification.ui.AccountActivity
import cl.solrotec.isci.transportinspector.onboarding.OnboardingActivity
import cl.solrotec.isci.transportinspector.onboarding.OnboardingCoachController
import cl.solrotec.isci.transportinspector.preferences.UserSettingsActivity
import cl.solrotec.isci.transportinspector.pushNotifications.InboxActivity
import cl.solrotec.isci.transportinspector.pushNotifications.NotificationStore
import cl.solrotec.isci.transportinspector.router.RouterActivity
import cl.solrotec.isci.transportinspector.search.SearchActivity
import com.google.android.material.navigation.NavigationView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import java.util.Locale

/**
 * Subclasses must supply getContentLayoutId, getNavigationIndex, refreshContent and refreshBadges;
 * onDrawerOpened and onDrawerClosed are optional hooks.
 */
abstract class BaseDrawerActivity : AppCompatActivity(), OnboardingCoachController.CoachStepListener {

    private var drawerLayout: DrawerLayout? = null
    private var drawerToggle: BadgeDrawerToggle? = null
    private var selectedPosition: Int = 0
    private var navigationView: NavigationView? = null
    /**
     * Login state seen at the last check; refreshAccountState compares against it so the header is
     * rebuilt only when the state changes.
     */
    private var wasLoggedIn: Boolean = false
    private var onboardingHelper: OnboardingCoachController? = null
    /**
     * Set in onStart and disposed in onStop, so there is at most one live subscription while the
     * activity is visible.
     */
    private var pushSubscription: Disposable? = null
    /**
     * Badge beside the menu icon, found in the inflated layout; the inbox menu item has a separate
     * badge of its own.
     */
    private var badgeHolder: View? = null
    private var badgeCount: TextView? = null


    /**
     * Logged-out users are skipped here; updateDrawerHeader hides the avatar for them.
     */
    private fun updateAvatar() {
        if (AccountManager.isLoggedIn()) {
            val headerLayout =
                    navigationView?.getHeaderView(0)
            val imageView: AvatarView? = headerLayout?.findViewById(R.id.drawer_header_user_image)
            val user = AccountManager.getCurrentAccount().user
            user.showAvatar(imageView)
        }
    }

    /**
     * In non-debug builds, hides the developer settings entry in the drawer menu.
     */
    private fun hideDevSettingsIfNeeded() {
        if (!TranSappApplication.isDebugBuild()) {
            navigationView?.menu?.apply {
                val settings = findItem(R.id.navigation_item_dev_settings)
                settings?.apply {
                    isVisible = false
                }

            }
        }
    }

    protected fun startOnboarding() {
        onboardingHelper?.show()
    }

    protected fun finishOnboarding() {
        onboardingHelper?.dismiss()
    }

    protected fun showOnboardingTour() {
        onboardingHelper?.showStepTwo()
    }

    /**
     * If the drawer is open, a back press only closes it; otherwise it falls through to normal
     * back handling.
     */
    override fun onBackPressed() {
        if (!closeDrawerIfOpen()) {
            super.onBackPressed()
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        drawerToggle?.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before any views exist, so subclasses must return their index without touching
        // views.
        selectedPosition = getNavigationIndex()
        val baseLayout = FrameLayout(this)
        val baseInflater = layoutInflater
        // The drawer layout is inflated into a plain FrameLayout root; the coach controller gets
        // this same root so it can draw over the whole screen.
        baseInflater.inflate(R.layout.navigation_drawer, baseLayout)
        onboardingHelper =
                OnboardingCoachController(this, baseInflater, baseLayout, this)

        setContentView(baseLayout)
        // setContentView has to run before this lookup; the stub is then replaced by the
        // subclass's own content layout.
        val stub = baseLayout.findViewById<ViewStub>(R.id.layout_stub)
        stub.apply {
            layoutResource = this@BaseDrawerActivity.getContentLayoutId()
            inflate()
        }

        drawerLayout = baseLayout.findViewById(R.id.drawer_layout)
        // These come from the activity's view tree, so they resolve in either the drawer layout or
        // the subclass's content layout.
        badgeHolder = findViewById(R.id.badge_holder)
        badgeCount = findViewById(R.id.badge_count)
        drawerToggle = object : BadgeDrawerToggle(
                this,
                drawerLayout,
                R.string.drawer_open,
                R.string.drawer_close
        ) {
            // Account state is refreshed before the drawer finishes opening, so the header shows
            // the current login.
            override fun onDrawerOpened(drawerView: View) {
                refreshAccountState()
                TranSappApplication.logDebug(AnalyticsEvents().openDrawerEvent())
                super.onDrawerOpened(drawerView)
                this@BaseDrawerActivity.onDrawerOpened()
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
                this@BaseDrawerActivity.onDrawerClosed()
            }
        }
        navigationView = baseLayout.findViewById(R.id.nav_view)
        if (!TranSappApplication.isDebugBuild()) {
            navigationView?.menu?.apply {
                val settings = findItem(R.id.navigation_item_dev_settings)
                settings?.apply {
                    isVisible = false
                }

            }
        }
        // Each tap checks the tapped item and returns true, which keeps it shown as selected;
        // items not listed below do nothing.
        navigationView?.setNavigationItemSelectedListener { menuItem ->
            menuItem.isChecked = true
            when (menuItem.itemId) {
                R.id.navigation_item_map -> {
                    // Skips reopening when the current screen reported index 2 from
                    // getNavigationIndex.
                    if (2 != selectedPosition) {
                        openActivity(MainActivity::class.java)
                    }
                }
                R.id.navigation_item_search -> {
                    TranSappApplication.logDebug(AnalyticsEvents().openSearchEvent())
                    openActivity(SearchActivity::class.java)
                }
                R.id.navigation_item_router -> {
                    TranSappApplication.logDebug(AnalyticsEvents().openRouterEvent())
                    openActivity(RouterActivity::class.java)
                }
                R.id.navigation_item_favourite -> {
                    TranSappApplication.logDebug(AnalyticsEvents().openFavouritesEvent())
                    openActivity(FavouriteActivity::class.java)
                }
                R.id.navigation_item_user_settings -> {
                    openActivity(UserSettingsActivity::class.java)
                }
                R.id.navigation_item_inbox -> {
                    TranSappApplication.logDebug(AnalyticsEvents().openInboxEvent())
                    openActivity(InboxActivity::class.java)
                }
                R.id.navigation_item_account -> {
                    // Skips reopening when the current screen reported index 0.
                    if (selectedPosition != 0) {
                        openActivity(AccountActivity::class.java)
                    }
                }
                R.id.navigation_item_onboarding -> {
                    TranSappApplication.logDebug(AnalyticsEvents().openOnboardingEvent())
                    openActivity(OnboardingActivity::class.java)
                }
                R.id.navigation_item_rate -> {
                    TranSappApplication.logDebug(AnalyticsEvents().rateAppEvent())
                    // Opens a fixed store URL in an external app through launchUrl, not inside
                    // this app.
                    launchUrl("https://play.google.com/store/apps/details?id=cl.solrotec.isci.transportinspector&hl=es")
                }
                else -> {
                }
            }
            true
        }
        // Registers the toggle so that its onDrawerOpened and onDrawerClosed overrides above get
        // called.
        drawerToggle?.apply {
            drawerLayout?.addDrawerListener(this)
        }
        val menuIcon = findViewById<ImageView>(R.id.menu_icon)
        menuIcon.setOnClickListener {
            drawerLayout?.openDrawer(GravityCompat.START)
        }
        // Sets the starting point for refreshAccountState's change check.
        wasLoggedIn = AccountManager.isLoggedIn()
        hideDevSettingsIfNeeded()
        updateDrawerHeader()
    }

    /**
     * Only the drawer toggle handles option items; any item it doesn't handle is reported as not
     * handled.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return drawerToggle?.onOptionsItemSelected(item) == true
    }

    override fun onPostCreate(savedInstanceState: Bundle?) {
        super.onPostCreate(savedInstanceState)
        // Syncs the toggle icon after restored state is applied, so the icon matches whether the
        // drawer is open.
        drawerToggle?.apply {
            syncState()
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a tour finished on another screen is cleared here.
        onboardingHelper?.removeIfFinished()
        selectedPosition = getNavigationIndex()
        // getItem takes a position, not an id, so the index from getNavigationIndex must match
        // this screen's place in the menu order.
        navigationView?.menu?.getItem(selectedPosition)?.isChecked = true
        updateAvatar()
        pushSubscription = NotificationStore
                .instance
                .notificationsStream
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { t ->
                    val count: Int = if (t.isEmpty()) {
                        0
                    } else {
                        t.listIterator(t.size).run {
                            var count = 0
                            while (hasPrevious()) {
                                if (!previous().isRead) {
                                    count++
                                }
                            }
                            count
                        }
                    }
                    updateInboxBadge(count)
                }
    }

    override fun onStop() {
        // Disposing here pairs with the subscription made in onStart, so a hidden screen stops
        // updating its badges.
        pushSubscription?.dispose()
        super.onStop()
    }


    protected abstract fun getNavigationIndex(): Int

    /**
     * Coach step one leads to the subclass's badge refresh; step two leads to its content refresh.
     */
    override fun onStepOneCompleted() {
        refreshBadges()
    }
    protected abstract fun refreshContent()
    override fun onStepTwoCompleted() {
        refreshContent()
    }

    protected abstract fun refreshBadges()
    /**
     * Subclasses can call this to pick up a login or logout that happened on another screen.
     */
    protected fun refreshAccountState() {
        val loggedIn = AccountManager.isLoggedIn()
        if (wasLoggedIn != loggedIn) {
            wasLoggedIn = loggedIn
            updateDrawerHeader()
        }
    }

    /**
     * Returns true only when the drawer was open and has just been closed, which lets
     * onBackPressed consume the press.
     */
    protected fun closeDrawerIfOpen(): Boolean {
        if (drawerLayout != null && drawerLayout?.isDrawerOpen(GravityCompat.START) == true) {
            drawerLayout?.closeDrawer(GravityCompat.START)
            return true
        }
        return false
    }

    /**
     * Rebuilds the header and account menu item from the current login state: logged in shows the
     * name, avatar and account title; logged out hides both and shows the log-in title and lock
     * icon.
     */
    protected fun updateDrawerHeader() {
        val menuItem: MenuItem? = navigationView?.menu?.findItem(R.id.navigation_item_account)
        val baseHeaderView = navigationView?.getHeaderView(0)
        val versionInfo : TextView? = baseHeaderView?.findViewById(R.id.code_version)
        versionInfo?.apply {
            // The version label is a fixed string set on each header update.
            text = "Versi\u00f3n 4.0.5"
        }
        if (AccountManager.isLoggedIn()) {
            menuItem?.setTitle(R.string.my_account)
            menuItem?.icon = ContextCompat.getDrawable(this, R.drawable.ic_account_circle_24dp)
            val headerText: TextView? = baseHeaderView?.findViewById(R.id.drawer_header_user_name)
            headerText?.apply {
                val account = AccountManager.getCurrentAccount()
                val user = account.user.name
                text = user
            }
            headerText?.visibility = View.VISIBLE
            val imageView: AvatarView? = baseHeaderView?.findViewById(R.id.drawer_header_user_image)
            val user = AccountManager.getCurrentAccount().user
            user.showAvatar(imageView)
            imageView?.visibility = View.VISIBLE
        } else {
            menuItem?.setTitle(R.string.log_in)
            menuItem?.icon = ContextCompat.getDrawable(this, R.drawable.ic_lock_24dp)
            baseHeaderView?.findViewById<View>(R.id.drawer_header_user_name)?.visibility = View.GONE
            baseHeaderView?.findViewById<View>(R.id.drawer_header_user_image)?.visibility = View.GONE
        }
    }

    protected abstract fun getContentLayoutId(): Int

    protected open fun onDrawerOpened() {}

    protected open fun onDrawerClosed() {}

    protected fun openMenu() {
        drawerLayout?.openDrawer(GravityCompat.START)
    }

    protected fun openProfile() {
        openActivity(AccountActivity::class.java)
    }

    protected fun openSettings() {
        openActivity(UserSettingsActivity::class.java)
    }

    /**
     * Closes the drawer after starting the activity, so the drawer is shut when the user returns
     * to this screen.
     */
    protected fun openActivity(activityClass: Class<*>) {
        val intent = Intent(this, activityClass)
        startActivity(intent)
        drawerLayout?.closeDrawer(GravityCompat.START)
    }

    companion object {
        var INDEX: Int = 2
            private set
    }

    /**
     * A count of 0 hides both badges. From 1 to 99 the number is shown using the default locale.
     * At 100 or more both badges read "99+".
     */
    private fun updateInboxBadge(count: Int) {
        val badgeLabel: TextView? = navigationView?.menu
                ?.findItem(R.id.navigation_item_inbox)
                ?.actionView
                ?.findViewById(R.id.counter_number)
        if (count == 0) {
            badgeLabel?.visibility = View.GONE
            badgeHolder?.visibility =  View.GONE
        } else {
            badgeLabel?.visibility = View.VISIBLE
            badgeHolder?.visibility = View.VISIBLE
            if (count < 100) {
                badgeCount?.text = String.format(Locale.getDefault(), "%d", count)
                badgeLabel?.text = String.format(Locale.getDefault(), "%d", count)
            } else {
                badgeCount?.text = "99+"
                badgeLabel?.text = "99+"
            }
        }
    }

    /**
     * Sends an ACTION_VIEW intent with the parsed URI, so any app that handles that link can open
     * it.
     */
    private fun launchUrl(url: String) {
        val uri = Uri.parse(url)
        startActivity(Intent(Intent.ACTION_VIEW, uri))
    }


}
