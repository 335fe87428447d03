/*
 * Shows AvatarCatalog.busAvatars through BusPickerAdapter, which gets the user's level index and
 * current bus avatar. The adapter calls onBusSelected with the picked index, which is sent through
 * UserService.updateAvatars. Only a response whose body has status 200 stores the index on the
 * local account and closes the screen. Any other answer shows settings_not_saved and leaves the
 * screen open for another pick.
 */
package cl.solrotec.isci.transportinspector.gamification.ui.settings

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.adapter.BusPickerAdapter
import cl.solrotec.isci.transportinspector.api.trip.UserService
import cl.solrotec.isci.transportinspector.avatar.AvatarCatalog
import cl.solrotec.isci.transportinspector.model.StatusResponse
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the bus avatars, locked above the user's level; the one picked is saved with user/setting
 * and the screen closes with RESULT_OK.
 */
class AccountBusPickerActivity : BaseTitleActivity(), BusPickerAdapter.BusSelectListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_bus_picker)
        val user = AccountManager.getCurrentAccount()
        if (user == null) {
            finish()
            // Without an account the list is never built, so onBusSelected cannot be reached from
            // it.
            return
        }
        findViewById<RecyclerView>(R.id.bus_list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = BusPickerAdapter(context, AvatarCatalog.busAvatars, this@AccountBusPickerActivity,
                    user.levelIndex, user.busAvatarId)
        }
    }

    override fun onBusSelected(i: Int) {
        // The account is read again at tap time, and the tap is dropped if there is none.
        val user = AccountManager.getCurrentAccount() ?: return
        UserService().updateAvatars(user, i, object : Callback<StatusResponse> {
            override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                // A missing body, as on an HTTP error, counts the same as a non-200 status. It
                // goes to onFailure with a null Throwable, which is why t is nullable.
                if (response.body()?.status != 200) {
                    onFailure(call, null)
                    return
                }
                // The local avatar changes only after the server accepted it, so a failed save
                // keeps the old one.
                user.setBusAvatarId(i)
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(call: Call<StatusResponse>, t: Throwable?) {
                Toast.makeText(this@AccountBusPickerActivity, R.string.settings_not_saved, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun getTitleText(): String = getString(R.string.bus_picker_title)
}
