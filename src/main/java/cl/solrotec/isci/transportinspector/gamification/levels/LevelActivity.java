/*
 * Screen that shows the levels layout and replaces the action bar title with a custom "Niveles"
 * text view, with the up arrow enabled.
 */
package cl.solrotec.isci.transportinspector.gamification.levels;

import android.os.Bundle;
import android.view.Menu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;

public class LevelActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title view is built here, when the options menu is created, instead of in onCreate.
        TextView customTitle = new TextView(getApplicationContext());

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);

        customTitle.setLayoutParams(params);
        customTitle.setText("Niveles");
        customTitle.setTextColor(ContextCompat.getColor(this, R.color.onyx));
        // The single-argument setTextSize takes the size in scaled pixels.
        customTitle.setTextSize(18);

        // getSupportActionBar is null when the theme has no action bar, and then the custom title
        // and up arrow are skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(customTitle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // Returning true lets the menu be shown.
        return true;
    }
}
