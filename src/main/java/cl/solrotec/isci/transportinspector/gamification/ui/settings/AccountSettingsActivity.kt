/*
 * Fills the form from the current account's name, avatar index and local-avatar flag, and offers
 * AvatarCatalog.avatars in a three-column grid. Saving checks the nickname, then sends everything
 * through UserService.updateSettings. Only a body with status 200 copies the values into the
 * in-memory account and the nickname into AccountStorage before closing with RESULT_OK. Any other
 * answer shows a toast and leaves both unchanged.
 */
package cl.solrotec.isci.transportinspector.gamification.ui.settings

import android.app.Activity
import android.os.Bundle
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.account.AccountStorage
import cl.solrotec.isci.transportinspector.adapter.UserAvatarAdapter
import cl.solrotec.isci.transportinspector.api.trip.UserService
import cl.solrotec.isci.transportinspector.avatar.AvatarCatalog
import cl.solrotec.isci.transportinspector.model.StatusResponse
import cl.solrotec.isci.transportinspector.utils.BaseTitleActivity
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Edits the nickname and the user avatar (shown instead of the account photo when the switch is
 * on); saving sends them with user/setting and closes the screen with RESULT_OK.
 */
class AccountSettingsActivity : BaseTitleActivity(), UserAvatarAdapter.AvatarSelectListener {
    /**
     * The chosen avatar index: it starts from the account's, is changed by onAvatarSelected and is
     * read when saving.
     */
    private var avatarId = 0
    /**
     * Assigned in onCreate only after the account check. onAvatarSelected and save are reached
     * only through views bound after that point.
     */
    private lateinit var showAvatar: CompoundButton

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_account_settings)
        val user = AccountManager.getCurrentAccount()
        if (user == null) {
            finish()
            return
        }
        avatarId = user.user.avatarIndex
        val nickname: EditText = findViewById(R.id.nickname_edit_text)
        nickname.setText(user.user.name)
        showAvatar = findViewById(R.id.show_avatar_switch)
        showAvatar.isChecked = user.user.useLocalAvatar
        findViewById<RecyclerView>(R.id.avatar_list).apply {
            layoutManager = GridLayoutManager(context, 3)
            adapter = UserAvatarAdapter(AvatarCatalog.avatars, this@AccountSettingsActivity, user.levelIndex, avatarId)
        }
        findViewById<android.view.View>(R.id.save_button).setOnClickListener {
            val name = nickname.text.toString()
            // The nickname must be 1 to 30 characters. An empty or a 31-character name gets a
            // toast and nothing is sent; a name of only spaces passes.
            if (name.isEmpty() || name.length > 30) {
                Toast.makeText(this, R.string.nickname_invalid, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            save(name)
        }
    }

    private fun save(name: String) {
        val user = AccountManager.getCurrentAccount() ?: return
        // Captured once, so the request and the later local update use the same flag even if the
        // switch moves while waiting.
        val useAvatar = showAvatar.isChecked
        // The account's smart card number is passed back unchanged, since this screen does not
        // edit it.
        UserService().updateSettings(user, avatarId, useAvatar, name, user.user.smartCardNumber, object : Callback<StatusResponse> {
            override fun onResponse(call: Call<StatusResponse>, response: Response<StatusResponse>) {
                // A missing body counts as a failure too, and goes to onFailure with a null
                // Throwable.
                if (response.body()?.status != 200) {
                    onFailure(call, null)
                    return
                }
                // These fields change only after the server accepted, using the values captured
                // when save started.
                user.user.avatarIndex = avatarId
                user.user.useLocalAvatar = useAvatar
                user.user.name = name
                AccountStorage().saveNickname(name)
                setResult(Activity.RESULT_OK)
                finish()
            }

            override fun onFailure(call: Call<StatusResponse>, t: Throwable?) {
                Toast.makeText(this@AccountSettingsActivity, R.string.settings_not_saved, Toast.LENGTH_SHORT).show()
            }
        })
    }

    override fun onAvatarSelected(i: Int) {
        avatarId = i
        // Picking an avatar turns the switch on, because the chosen avatar shows only while it is
        // on. The user can still turn it off before saving.
        showAvatar.isChecked = true
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    override fun getTitleText(): String = getString(R.string.account_settings_title)
}
