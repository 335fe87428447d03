/*
 * Offers two ways to attach a picture to a report, picking a file or using the camera, in a custom
 * dialog with no title. The caller sets onFileClickListener and onCameraClickListener, through the
 * setters or the public fields, before the user can tap. onCreate inflates the layout, applies the
 * icon font to the buttons and label, and wires each area to call its listener and then dismiss.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cl.solrotec.isci.transportinspector.R;

public class ReportOptionsDialog extends Dialog {

    /**
     * Kept for loading the icon font asset and its name string in onCreate.
     */
    private final Context context;

    public View imageLayout;
    public View cameraLayout;

    public View.OnClickListener onCameraClickListener;
    public View.OnClickListener onFileClickListener;

    public void setOnCameraClickListener(View.OnClickListener onCameraClickListener) {
        this.onCameraClickListener = onCameraClickListener;
    }

    public void setOnFileClickListener(View.OnClickListener onFileClickListener) {
        this.onFileClickListener = onFileClickListener;
    }

    public ReportOptionsDialog(Context context) {
        super(context);

        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature has to run before setContentView; the platform throws if it is
        // called after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.custom_report_dialog);

        imageLayout = findViewById(R.id.image_layout);
        cameraLayout = findViewById(R.id.camera_layout);

        TextView textView = findViewById(R.id.clip_image);
        Button button = findViewById(R.id.file_button);
        Button buttonCamera = findViewById(R.id.camera_button);

        // The same icon font is applied to both buttons and the label so that their text is drawn
        // as glyphs from that font.
        button.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.icon_font)));
        buttonCamera.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.icon_font)));
        textView.setTypeface(Typeface.createFromAsset(context.getAssets(), context.getString(R.string.icon_font)));

        // Clicks are set on the surrounding layouts rather than on the buttons, and the listener
        // is called without a null check, so it must be set before any tap; the dialog closes
        // after the listener returns.
        imageLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFileClickListener.onClick(v);
                dismiss();
            }
        });

        cameraLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCameraClickListener.onClick(v);
                dismiss();
            }
        });
    }
}
