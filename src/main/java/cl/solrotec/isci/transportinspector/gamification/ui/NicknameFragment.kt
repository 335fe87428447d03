/*
 * Lets the user choose a nickname and logs into the TranSapp account with it, using the current
 * Session. onAttach requires the host context to implement OnTranSappLoginListener. onCreateView
 * shows the session's avatar, fills the field with a saved nickname and, on submit, checks the
 * length, shows a spinner and calls AccountManager.login with a UserListener. A successful login
 * notifies the host through onTranSappLogin, while an error closes the spinner and shows a toast
 * for some error codes. Without a current session, the host activity is finished and the bare view
 * is returned.
 */
package cl.solrotec.isci.transportinspector.gamification.ui

import agency.tango.android.avatarview.views.AvatarView
import android.app.ProgressDialog
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.Fragment
import cl.solrotec.isci.transportinspector.R
import cl.solrotec.isci.transportinspector.TranSappApplication
import cl.solrotec.isci.transportinspector.account.AccountManager
import cl.solrotec.isci.transportinspector.user.ranking.RankedUser
import cl.solrotec.isci.transportinspector.account.session.Session
import cl.solrotec.isci.transportinspector.api.ServerStatus
import cl.solrotec.isci.transportinspector.gamification.ui.callbacks.UserListener

class NicknameFragment : Fragment() {

    private var loginListener: OnTranSappLoginListener? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            // A context that does not implement the interface makes this cast throw, and it is
            // thrown again with a message naming the context.
            loginListener = context as OnTranSappLoginListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("$context must implement OnTranSappLoginListener")
        }

    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.activity_account_nickname_fragment,
                container, false)

        val avatarView: AvatarView = view.findViewById(R.id.user_image)

        val activeSession = Session.getCurrent()
        // With no session, the avatar and the submit listener are never set up, so the returned
        // view does nothing.
        if (activeSession == null) {
            activity?.finish()
            return view
        }

        activeSession.showAvatar(avatarView)

        val buttonNickSubmit: View = view.findViewById(R.id.submit_button)
        val editTextNick: EditText = view.findViewById(R.id.nickname_edit_text)

        val preferences = TranSappApplication.loadDefaultPreferences()
        // Pre-fills the field from this preference key, or leaves it empty when the key is absent.
        editTextNick.setText(preferences.getString("Gamification Saved Nickname", ""))

        buttonNickSubmit.setOnClickListener {
            val nickname = editTextNick.text.toString()
            // The check uses the String length, so a 30-character nickname is sent and a
            // 31-character one is rejected with a toast.
            if (nickname.isEmpty()) {
                Toast.makeText(context, "Debes ingresar un nickname", Toast.LENGTH_SHORT).show()
            } else if (nickname.length > 30) {
                Toast.makeText(context, "Ingresa un nick con menos de 30 caracteres", Toast.LENGTH_SHORT).show()
            } else {
                val progressDialog = ProgressDialog(activity)
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
                progressDialog.setMessage("Iniciando Sesión")
                // Touching outside cannot close the spinner, which stays until one of the listener
                // callbacks dismisses it.
                progressDialog.setCanceledOnTouchOutside(false)
                progressDialog.show()

                val user = object : UserListener {
                    override fun onUserLoaded(account: RankedUser) {
                        // The host is notified before the spinner is dismissed.
                        loginListener?.onTranSappLogin()

                        progressDialog.dismiss()
                    }

                    override fun onError(error: ServerStatus) {
                        // The spinner is dismissed only while the activity is alive and not
                        // finishing.
                        if (activity != null && !activity!!.isFinishing) {
                            progressDialog.dismiss()
                        }
                        // A toast appears only for codes 0, 1, 400 and 404, and any other code
                        // closes the spinner without a message. The application context lets the
                        // toast show even if the fragment has been detached.
                        if (error.code == 0 || error.code == 404 ||
                                error.code == 1 || error.code == 400
                        ) {
                            Toast.makeText(TranSappApplication.getAppContext(), "No se pudo iniciar sesión con TranSapp",
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }

                // Returns at once, and the outcome arrives later through the user listener above.
                AccountManager.login(user, nickname, activeSession)
            }
        }

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    interface OnTranSappLoginListener {
        /**
         * Called when AccountManager reports the user as loaded after a nickname submit.
         */
        fun onTranSappLogin()
    }

    companion object
}
