// Stand-in shared by the Facebook login and Google Sign-In stand-ins (those sign-in services can't be
// reached here): asks the user to confirm a sign-in with the device's local identity and returns it as the
// activity result; cancelling returns RESULT_CANCELED. Needs an <activity> entry in the manifest.
package standin.signin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.UUID;

public class LocalSignInActivity extends Activity {

    public static final String EXTRA_PROVIDER = "standin.signin.PROVIDER";
    public static final String EXTRA_ID = "standin.signin.ID";
    public static final String EXTRA_NAME = "standin.signin.NAME";
    public static final String EXTRA_GIVEN_NAME = "standin.signin.GIVEN_NAME";
    public static final String EXTRA_EMAIL = "standin.signin.EMAIL";
    public static final String EXTRA_TOKEN = "standin.signin.TOKEN";

    private static final String GIVEN_NAME = "Local";
    private static final String NAME = "Local User";

    public static Intent createIntent(Context context, String provider) {
        return new Intent(context, LocalSignInActivity.class).putExtra(EXTRA_PROVIDER, provider);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent identity = localIdentity();
        new AlertDialog.Builder(this)
                .setTitle(getIntent().getStringExtra(EXTRA_PROVIDER))
                .setMessage("Sign in as " + NAME + " (" + identity.getStringExtra(EXTRA_EMAIL) + ")?")
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    setResult(RESULT_OK, identity);
                    finish();
                })
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> {
                    setResult(RESULT_CANCELED);
                    finish();
                })
                .show();
    }

    /** The device's identity, made once and kept; each sign-in gets a new token. */
    private Intent localIdentity() {
        SharedPreferences preferences = getSharedPreferences("standin.signin", MODE_PRIVATE);
        String id = preferences.getString("id", null);
        if (id == null) {
            id = Long.toString(Math.abs(UUID.randomUUID().getMostSignificantBits() % 1_000_000_000_000L));
            preferences.edit().putString("id", id).apply();
        }
        // Each sign-in returns a fresh random UUID as the token, which no service issued or can
        // check, unlike the tokens Facebook login and Google Sign-In return.
        return new Intent()
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_NAME, NAME)
                .putExtra(EXTRA_GIVEN_NAME, GIVEN_NAME)
                .putExtra(EXTRA_EMAIL, "user" + id + "@localhost")
                .putExtra(EXTRA_TOKEN, UUID.randomUUID().toString());
    }
}
