/*
 * Reads two UserProfile lists from the starting intent under topRankingKey and userRankingKey. It
 * binds the first to a horizontal list and the second to a vertical one. The screen closes at once
 * when no account is signed in.
 */
package cl.solrotec.isci.transportinspector.gamification.ui.rankings

import android.os.Bundle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.adapter.RankingAdapter
import cl.solrotec.isci.transportinspector.adapter.TopRankingAdapter
import cl.solrotec.isci.transportinspector.model.UserProfile
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity

/**
 * The ranking sent by user/ranking: the top users, then the users around the signed-in one, whose
 * row is highlighted.
 */
class RankingActivity : BaseTitleActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ranking)
        val user = AccountManager.getCurrentAccount()
        if (user == null) {
            finish()
            // finish() does not end onCreate, so the return keeps the lists from being built
            // without an account.
            return
        }
        // A missing extra becomes an empty list instead of null, so that list simply shows
        // nothing.
        val top = intent.getParcelableArrayListExtra<UserProfile>(topRankingKey) ?: ArrayList()
        val near = intent.getParcelableArrayListExtra<UserProfile>(userRankingKey) ?: ArrayList()

        findViewById<RecyclerView>(R.id.top_ranking_list).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = TopRankingAdapter(context, top)
        }
        findViewById<RecyclerView>(R.id.ranking_list).apply {
            layoutManager = LinearLayoutManager(context)
            // The adapter gets the signed-in user so it can mark that user's row among the nearby
            // entries.
            adapter = RankingAdapter(context, near, user.user)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun getTitleText(): String = getString(R.string.ranking_title)

    companion object {
        // Whoever starts this screen must put both lists under these keys as
        // ArrayList<UserProfile> extras.
        const val topRankingKey = "ranking_top"
        const val userRankingKey = "ranking_near"
    }
}
