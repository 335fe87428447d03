/*
 * Runs the remote config step of the splash sequence: it sets a minimum fetch interval and in-app
 * defaults on the Firebase Remote Config instance, then fetches and activates remote values and
 * ends the step. The activity result and permission callbacks are empty because this step uses
 * neither.
 */
package cl.solrotec.isci.transportinspector.splashScreen

import android.app.Activity
import android.content.Intent
import cl.solrotec.isci.transportinspector.R
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings

class RemoteConfigSplashScreen(
        activity: Activity,
        callback: SplashStep.StepCallback
) : SplashStep(activity, callback) {

    override fun start() {
        val remoteConfig = Firebase.remoteConfig
        Firebase.remoteConfig.setConfigSettingsAsync(
                remoteConfigSettings {
                    minimumFetchIntervalInSeconds = 14400 // 4 hours
                }
        )

        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        remoteConfig.fetchAndActivate()
                .addOnCompleteListener {
                    // Runs on success and on failure alike, so a failed fetch still lets the
                    // splash continue with the defaults or earlier activated values.
                    finishStep()
                }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {}

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {}
}
