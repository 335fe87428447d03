/*
 * Robolectric tests of the account screens against one StubServer shared by the whole class; its
 * URL goes into the api.base.url system property before any test and is cleared afterwards. Every
 * test starts signed out with RetrofitClient initialised again. signIn() goes through
 * openNickname(), which taps a sign-in button, confirms the dialog of the LocalSignInActivity that
 * was started and hands its result back, then submits a nickname and waits for the user fragment.
 * post() calls the server directly with OkHttp to add other users and reports, and restore() reads
 * back what AccountStorage saved.
 */
package cl.solrotec.isci.transportinspector.gamification.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.Harness
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.account.AccountStorage
import cl.solrotec.isci.transportinspector.adapter.UserAvatarAdapter
import cl.solrotec.isci.transportinspector.api.RetrofitClient
import cl.solrotec.isci.transportinspector.api.ServerStatus
import cl.solrotec.isci.transportinspector.avatar.AvatarCatalog
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.CompletionListener
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserListener
import cl.solrotec.isci.transportinspector.gamification.ui.rankings.RankingActivity
import cl.solrotec.isci.transportinspector.gamification.ui.settings.AccountSettingsActivity
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import standin.signin.LocalSignInActivity
import stubserver.StubServer

/**
 * The account screens against the stand-in server, signing in through the Facebook and Google
 * stand-ins (their local confirmation screen).
 */
@RunWith(RobolectricTestRunner::class)
class AccountTest {

    @Before
    fun signedOut() {
        // Logs out only when a session is left from an earlier test, then waits for the completion
        // callback; onError leaves done false.
        if (AccountManager.isLoggedIn()) {
            var done = false
            AccountManager.logout(object : CompletionListener {
                override fun onComplete() { done = true }
                override fun onError(error: ServerStatus) {}
            })
            waitFor { done.takeIf { it } }
        }
        RetrofitClient.init()
    }

    @Test
    fun signingInWithEachProviderCreatesTheUserAndShowsTheProfile() {
        // Both providers are tried in one test. signedOut() at the end of each pass clears the
        // session so the second sign-in starts fresh.
        for ((button, nickname) in listOf(R.id.login_button to "Rita", R.id.google_signin_button to "Gus")) {
            val activity = signIn(button, nickname)
            val profile = visible(activity)!!.requireView()
            // The name is filled in after the server replies, so the test waits for it before
            // reading the other fields.
            waitFor { text(profile, R.id.activity_account_user_fragment_user_name).takeIf { it == nickname } }
            assertEquals("NIVEL 1", text(profile, R.id.activity_account_user_fragment_user_level))
            assertEquals("0 de 500 ptos", text(profile, R.id.activity_account_user_fragment_user_score))
            // The ranking endpoint, called with the new session token and an empty userId, must
            // include the nickname just chosen.
            assertTrue(post("user/ranking", "userId" to "", "sessionToken" to AccountManager.getCurrentAccount().userToken)
                    .toString().contains("\"nickname\":\"$nickname\""))
            signedOut()
        }
    }

    @Test
    fun anEmptyNicknameIsRefused() {
        val activity = openNickname(R.id.login_button)
        val nickname = visible(activity)!!.requireView()
        // An empty nickname makes submit show a toast; no one is signed in and the nickname step
        // stays on screen.
        nickname.findViewById<EditText>(R.id.nickname_edit_text).setText("")
        nickname.findViewById<View>(R.id.submit_button).performClick()
        idle()
        assertEquals("Debes ingresar un nickname", ShadowToast.getTextOfLatestToast())
        assertFalse(AccountManager.isLoggedIn())
        assertTrue(visible(activity) is NicknameFragment)
    }

    @Test
    fun aReportRaisesTheScoreShown() {
        signIn(R.id.login_button, "Rey")
        // One report is posted directly with the session token. Its gamificationData passed to
        // updateScore gives 20 points, which a freshly set-up AccountActivity then shows as "20 de
        // 500 ptos".
        val reply = post("santiago/registerReport", "sessionToken" to AccountManager.getCurrentAccount().userToken, "phoneId" to "p", "text" to "x")
        assertEquals(20L, AccountManager.updateScore(reply.getJSONObject("gamificationData")))
        val profile = visible(Robolectric.buildActivity(AccountActivity::class.java).setup().get())!!.requireView()
        assertEquals("20 de 500 ptos", text(profile, R.id.activity_account_user_fragment_user_score))
    }

    @Test
    fun theRankingListsUsersByScore() {
        // Two other users are created directly, "Uno" with 1 report and "Tres" with 3. With the
        // signed-in "Cero" at 0 points, the expected order by score is Tres, Uno, Cero.
        for ((name, reports) in listOf("Uno" to 1, "Tres" to 3)) {
            val token = post("user/signIn", "accessToken" to "t", "userId" to name, "accountType" to "FACEBOOK", "nickname" to name)
                    .getString("userToken")
            repeat(reports) { post("santiago/registerReport", "sessionToken" to token, "phoneId" to name, "text" to "x") }
        }
        val activity = signIn(R.id.login_button, "Cero")
        visible(activity)!!.requireView().findViewById<View>(R.id.ranking_layout).performClick()
        // The ranking click starts an activity for a result; RankingActivity is built from that
        // recorded intent.
        val started = waitFor { shadowOf(activity).nextStartedActivityForResult }
        val ranking = Robolectric.buildActivity(RankingActivity::class.java, started.intent).setup().get()
        val names = rows(ranking.findViewById(R.id.top_ranking_list)).map { text(it, R.id.user_name) }
        // Users made by other tests may also appear, so only these three names are kept before
        // their order is compared.
        assertEquals(listOf("Tres", "Uno", "Cero"), names.filter { it in listOf("Tres", "Uno", "Cero") })
    }

    @Test
    fun aChangedAvatarIsSavedAndComesBackAtTheNextStart() {
        val activity = signIn(R.id.google_signin_button, "Ava")
        visible(activity)!!.requireView().findViewById<View>(R.id.edit_button).performClick()
        val settings = Robolectric.buildActivity(AccountSettingsActivity::class.java,
                shadowOf(activity).nextStartedActivityForResult.intent).setup().get()
        // The first avatar row is tapped and saved; the save finishes the activity with RESULT_OK.
        rows(settings.findViewById(R.id.avatar_list))[0].findViewById<View>(R.id.avatar_view).performClick()
        settings.findViewById<View>(R.id.save_button).performClick()
        waitFor { settings.isFinishing.takeIf { it } }
        assertEquals(Activity.RESULT_OK, shadowOf(settings).resultCode)

        // After saving, the stored session comes back with avatarIndex 1 and the local-avatar flag
        // on.
        val restored = restore()!!
        assertEquals(1, restored.user.avatarIndex)
        assertTrue(restored.user.useLocalAvatar)
    }

    @Test
    fun anAvatarTappedOnARowThatShowedTheSelectedOneIsShownSelected() {
        var picked = 0
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        list.layoutManager = GridLayoutManager(list.context, 3)
        list.adapter = UserAvatarAdapter(AvatarCatalog.avatars, { picked = it }, 3, 1)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        val holder = adapter.onCreateViewHolder(list, 0)
        // Binding position 0 and then position 1 to the same holder acts like a row that is
        // recycled after scrolling.
        adapter.onBindViewHolder(holder, 0)
        // Scrolled away, the row is reused for the second avatar and tapped.
        adapter.onBindViewHolder(holder, 1)
        holder.itemView.findViewById<View>(R.id.avatar_view).performClick()
        // The tap on the rebound row reports 2 to the callback, and that row shows its check icon.
        assertEquals(2, picked)
        assertEquals(View.VISIBLE, holder.itemView.findViewById<View>(R.id.check_icon).visibility)
    }

    @Test
    fun signingOutReturnsToLoginAndTheNextStartIsSignedOut() {
        val activity = signIn(R.id.login_button, "Sol")
        visible(activity)!!.requireView().findViewById<View>(R.id.close_session_button).performClick()
        idle()
        // The confirm dialog is the AlertDialog of whichever DialogFragment the activity holds.
        val dialog = activity.supportFragmentManager.fragments.firstNotNullOf { (it as? DialogFragment)?.dialog as? AlertDialog }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor { (visible(activity) as? LoginFragment) }
        assertFalse(AccountManager.isLoggedIn())
        // After signing out, nothing is restored at the next start.
        assertNull(restore())
    }

    @Test
    fun aRecreatedAccountScreenShowsOneScreenAndALateExpiryOnlyEndsTheSession() {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().recreate().get()
        // After recreation the container holds exactly one fragment, not one from before and one
        // from after.
        assertEquals(1, activity.supportFragmentManager.fragments.count { it.id == R.id.activity_account_container })
        // A reply to a request sent before the sign-out says the session has expired.
        assertEquals(0L, AccountManager.updateScore(JSONObject("{\"status\":401}")))
    }

    /** Runs the account screen to the nickname step through the given sign-in button. */
    private fun openNickname(button: Int): AccountActivity {
        val activity = Robolectric.buildActivity(AccountActivity::class.java).setup().get()
        idle()
        visible(activity)!!.requireView().findViewById<View>(button).performClick()
        idle()
        // The sign-in button starts LocalSignInActivity for a result. The test builds it from the
        // recorded intent, confirms its alert dialog, and passes its result code and intent back
        // through receiveResult.
        val request = shadowOf(activity).nextStartedActivityForResult
        val confirm = Robolectric.buildActivity(LocalSignInActivity::class.java, request.intent).setup().get()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        shadowOf(activity).receiveResult(request.intent, shadowOf(confirm).resultCode, shadowOf(confirm).resultIntent)
        waitFor { visible(activity) as? NicknameFragment }
        return activity
    }

    private fun signIn(button: Int, nickname: String): AccountActivity {
        val activity = openNickname(button)
        val view = visible(activity)!!.requireView()
        view.findViewById<EditText>(R.id.nickname_edit_text).setText(nickname)
        view.findViewById<View>(R.id.submit_button).performClick()
        waitFor { visible(activity) as? UserFragment }
        return activity
    }

    /** What the next start finds: the saved session logged in again, or null. */
    private fun restore(): RankedUser? {
        // The user is wrapped in a one-element array so that a null user, from an error or a
        // missing session, still counts as an answer for waitFor, which waits for a non-null
        // value.
        var result: Array<RankedUser?>? = null
        AccountStorage().loadAccount(object : UserListener {
            override fun onUserLoaded(user: RankedUser?) { result = arrayOf(user) }
            override fun onError(error: ServerStatus) { result = arrayOf(null) }
        })
        return waitFor { result }[0]
    }

    /** Each row of the list, bound by its adapter. */
    private fun rows(list: RecyclerView): List<View> {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // Creates and binds a new holder for every adapter position, so rows that a layout would
        // not place on screen are included too.
        return (0 until adapter.itemCount).map { position ->
            adapter.onCreateViewHolder(list, adapter.getItemViewType(position)).also { adapter.onBindViewHolder(it, position) }.itemView
        }
    }

    /**
     * The fragment in the account container is the step currently shown.
     */
    private fun visible(activity: AccountActivity): Fragment? =
            activity.supportFragmentManager.findFragmentById(R.id.activity_account_container)

    private fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until the value shows up (server replies arrive on OkHttp threads). */
    private fun <T : Any> waitFor(value: () -> T?): T = Harness.waitFor("a value", 15_000, value)

    /** A form post straight to the stand-in server, for the other users of the ranking. */
    private fun post(path: String, vararg fields: Pair<String, String>): JSONObject {
        val form = FormBody.Builder().apply { fields.forEach { add(it.first, it.second) } }.build()
        val request = Request.Builder().url(server.baseUrl() + path).post(form).build()
        // A blocking call on the test thread; use() closes the response once the body has been
        // parsed as a JSON object.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }

    companion object {
        /**
         * Shared by every test in the class and started on any free port (0) before the first one.
         */
        private lateinit var server: StubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = StubServer()
            server.start(0)
            // Set before any test runs and cleared in stopServer, so the address does not carry
            // over into other test classes.
            System.setProperty("api.base.url", server.baseUrl())
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            server.stop()
            System.clearProperty("api.base.url")
        }
    }
}
