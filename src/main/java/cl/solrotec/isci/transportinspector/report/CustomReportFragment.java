/*
 * Fragment where the user writes a text report, may attach an image from the camera or the
 * gallery, and sends it through ReportService. onCreateView wires the buttons and asks for storage
 * permissions. Attaching opens a dialog whose choices start activities with request code 1
 * (camera) or 2 (picker), and onActivityResult decodes the result into a downscaled imageBitmap.
 * Sending encodes that bitmap as base64 JPEG and posts it with the message and the user given to
 * setUser. Whatever the outcome, a toast is shown and the host activity's back button is clicked.
 */
package cl.solrotec.isci.transportinspector.report;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.analytics.AnalyticsEvents;
import cl.solrotec.isci.transportinspector.api.trip.ReportService;
import cl.solrotec.isci.transportinspector.avatar.JsonProvider;
import cl.solrotec.isci.transportinspector.dialogs.ProgressDialogWithCallback;
import cl.solrotec.isci.transportinspector.dialogs.ReportOptionsDialog;
import cl.solrotec.isci.transportinspector.model.StatusResponse;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class CustomReportFragment extends Fragment {
    /**
     * Content URI of the MediaStore row inserted for a camera capture; it is set only on the
     * camera path.
     */
    Uri imageUri;
    private Button detachImageButton;
    private Button attachImageButton;
    private Button sendImageButton;
    private EditText messageInput;
    /**
     * Image to send. Null means no attachment, and the detach button sets it back to null.
     */
    private Bitmap imageBitmap;
    private String reportMessage;
    private TextView attachImageText;
    /**
     * Back button from the host activity's layout, looked up in onCreateView;
     * hideKeyboardAndGoBack clicks it to leave the screen.
     */
    public ImageView backButton;
    /**
     * Kept as a field so that onDestroy can dismiss it if the fragment is destroyed while a send
     * is running.
     */
    private ProgressDialogWithCallback progressDialog;
    /**
     * Passed to registerReport; it stays null unless setUser was called before sending.
     */
    public JsonProvider user;

    /**
     * Called from both send callbacks, whether the report succeeded or failed.
     */
    private void hideKeyboardAndGoBack() {
        Context context = getContext();
        // A detached fragment has no context, so nothing is done.
        if (context == null) return;
        InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(messageInput.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

        // The Timer runs off the UI thread, so the click is posted back through runOnUiThread;
        // the click is skipped if the fragment is no longer attached when it fires.
        Timer buttonTimer = new Timer();
        // The back click fires 200 ms after the keyboard has been asked to hide.
        buttonTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (backButton == null) return;
                        backButton.performClick();
                    }
                });
            }
        }, 200);
    }

    /**
     * Each choice in the dialog starts an activity, and its result arrives in onActivityResult
     * under the request code used here.
     */
    private void showImageSourceDialog() {

        ReportOptionsDialog reportOptionsDialog = new ReportOptionsDialog(getContext());

        View.OnClickListener pickImageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                intent.setType("image/*");
                // setAction replaces ACTION_PICK, and the earlier setType dropped the data URI, so
                // the chooser sends a GET_CONTENT request for any image type.
                intent.setAction(Intent.ACTION_GET_CONTENT);
                // Request code 2 marks a picked image; onActivityResult reads its URI from the
                // returned intent.
                startActivityForResult(Intent.createChooser(intent,
                        getString(R.string.title_to_choose_image_from_mediastore)), 2);
            }
        };

        View.OnClickListener takePhotoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "foto.jpg");
                values.put(MediaStore.Images.Media.DESCRIPTION, "Image captured by camera");
                // imageUri is kept as a field; its file path is stored for reading the photo later
                imageUri = getContext().getContentResolver().insert(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

                // Unlike the imageUri field, the path kept in shared preferences survives the
                // fragment being recreated while the camera app runs; onActivityResult reads it
                // back from the same file and key.
                SharedPreferences sharedPrefs = getContext().getSharedPreferences(
                        "com.google.android.gms.location.activityrecognition.SHARED_PREFERENCES",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putString("selectedImagePath", getImagePath(imageUri))
                        .apply();

                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // Request code 1 marks a camera capture; with EXTRA_OUTPUT set, the camera writes
                // the full photo to imageUri.
                startActivityForResult(intent, 1);
            }
        };

        reportOptionsDialog.setOnCameraClickListener(takePhotoListener);
        reportOptionsDialog.setOnFileClickListener(pickImageListener);
        reportOptionsDialog.show();
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri selectedImageUri = null;
        // A cancelled capture leaves selectedImageUri null, so nothing is decoded and the buttons
        // stay as they were.
        if(requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                SharedPreferences prefs = getContext().getSharedPreferences(
                        "com.google.android.gms.location.activityrecognition.SHARED_PREFERENCES",
                        Context.MODE_PRIVATE);
                String selectedImagePath = prefs.getString("selectedImagePath", null);
                // The photo is opened through a file URI built from the stored path, not through
                // the MediaStore content URI.
                selectedImageUri = Uri.fromFile(new File(selectedImagePath));
                attachImageText.setText(getString(R.string.image_attached_message));
                attachImageButton.setVisibility(View.GONE);
                detachImageButton.setVisibility(View.VISIBLE);
            }

        } else if (requestCode == 2 && resultCode == Activity.RESULT_OK) {

                // The picker returns the content URI of the chosen image in the result intent.
                selectedImageUri = data.getData();
                attachImageText.setText(getString(R.string.image_attached_message));
                attachImageButton.setVisibility(View.GONE);
                detachImageButton.setVisibility(View.VISIBLE);
        }

        if (selectedImageUri != null) {
            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image dimensions and allocates no pixels.
                options.inJustDecodeBounds = true;
                int needScale = 1;
                ParcelFileDescriptor parcelFileDescriptor =
                        getContext().getContentResolver().openFileDescriptor(selectedImageUri, "r");
                FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
                int width = options.outWidth;
                int height = options.outHeight;
                int max = 1024;
                // Both sides are halved until each fits within 1024, doubling needScale each time.
                // Example: 4000x3000 becomes 2000x1500 and then 1000x750, so needScale is 4.
                while(width > max || height > max) {
                    width /= 2;
                    height /= 2;
                    needScale *= 2;
                }
                BitmapFactory.Options options2 = new BitmapFactory.Options();
                options2.inSampleSize = needScale;
                // The same descriptor is decoded again, this time subsampled by inSampleSize,
                // which gives about 1000x750 in the example above.
                imageBitmap = BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options2);
                parcelFileDescriptor.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
            // A photo that could not be read is detached again, as the detach button does.
            if (imageBitmap == null) {
                detachImageButton.callOnClick();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.custom_report_layout, container, false);
        attachImageButton = v.findViewById(R.id.attach_image_button);
        detachImageButton = v.findViewById(R.id.detach_image_button);
        sendImageButton = v.findViewById(R.id.send_image_button);
        messageInput = v.findViewById(R.id.editText);
        attachImageText = v.findViewById(R.id.attach_image_text);

        // Runtime permissions exist only from API 23; on older versions they are granted at
        // install, so no check is made.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int permissionCheck2 = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);

            if(permissionCheck != PackageManager.PERMISSION_GRANTED || permissionCheck2 != PackageManager.PERMISSION_GRANTED) {
                Log.d("CustomReportUploadFrgmt", "requestPermissions");
                // Attaching stays disabled until onRequestPermissionsResult enables it again,
                // whether the permissions are granted or denied.
                attachImageButton.setEnabled(false);
                // Request code 2355 must match the one checked in onRequestPermissionsResult.
                requestPermissions(
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE},
                        2355);
            }
        }

        // The result is null if the activity's layout has no such view; onResume and the delayed
        // click both check for null.
        backButton = getActivity().findViewById(R.id.back_button);

        // The attach and detach buttons show glyphs from an icon font loaded from assets.
        Typeface iconTypeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.icon_font));
        attachImageButton.setTypeface(iconTypeface);
        detachImageButton.setTypeface(iconTypeface);

        attachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showImageSourceDialog();
            }
        });

        detachImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attachImageButton.setVisibility(View.VISIBLE);
                detachImageButton.setVisibility(View.GONE);
                attachImageText.setText(getString(R.string.button_text_to_attach_image));
                // Clearing the bitmap here means the next send goes without an image.
                imageBitmap = null;
            }
        });

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // The send button is enabled only while the message is non-empty; an attached
                // image alone does not enable it.
                if (s.length() > 0) {
                    sendImageButton.setEnabled(true);
                } else {
                    sendImageButton.setEnabled(false);
                }
            }
        });

        sendImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turning off clickable blocks a second tap while this send runs; both callbacks
                // turn it back on.
                sendImageButton.setClickable(false);
                reportMessage = messageInput.getText().toString();

                progressDialog = new ProgressDialogWithCallback(getContext(), R.string.sending_report_message, false);
                progressDialog.show();
                // bitmap64 stays null when no image is attached.
                String bitmap64 = null;
                if (imageBitmap != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    imageBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    byte[] bytes = out.toByteArray();
                    // Flag 0 is Base64.DEFAULT, which breaks the output into lines.
                    bitmap64 = Base64.encodeToString(bytes, 0);
                }
                ReportService reportService = new ReportService();

                TranSappApplication.logDebug(new AnalyticsEvents().customReportEvent());

                reportService.registerReport(reportMessage, bitmap64,"jpeg", user, new Callback<StatusResponse>() {
                    @Override
                    public void onResponse(Call<StatusResponse> call, Response<StatusResponse> response) {
                        sendImageButton.setClickable(true);
                        progressDialog.dismiss();
                        String toastMessage;
                        try {
                            // Success needs both an HTTP success code and a status of 200 in the
                            // body. A null body throws, so the catch shows the error toast
                            // instead.
                            if (response.isSuccessful() && response.body().status == 200) {
                                toastMessage = TranSappApplication.getAppContext().getString(R.string.successful_uploaded_message);
                                Map<String, Object> eventParams = new HashMap<>();
                            } else {
                                toastMessage = TranSappApplication.getAppContext().getString(R.string.error_to_send_report_message);
                            }
                            // Toasts use the application context, which does not depend on the
                            // fragment still being attached.
                            Toast.makeText(TranSappApplication.getAppContext(), toastMessage, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            toastMessage = TranSappApplication.getAppContext().getString(R.string.error_to_send_report_message);
                            Toast.makeText(TranSappApplication.getAppContext(), toastMessage, Toast.LENGTH_SHORT).show();
                        }
                        // Both callbacks leave the screen the same way after the toast is shown.
                        hideKeyboardAndGoBack();
                    }

                    @Override
                    public void onFailure(Call<StatusResponse> call, Throwable t) {
                        Toast.makeText(TranSappApplication.getAppContext(), TranSappApplication.getAppContext().getString(R.string.error_to_send_report_message), Toast.LENGTH_SHORT).show();
                        sendImageButton.setClickable(true);
                        progressDialog.dismiss();
                        hideKeyboardAndGoBack();
                    }
                });
            }
        });

        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if the fragment is destroyed before a send callback has done so.
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.d("CustomReportUploadFrgmt", "onRequestPermissionsResult");
        if (requestCode == 2355) {
            // Only grantResults[0] decides the outcome, and it belongs to WRITE_EXTERNAL_STORAGE,
            // the first permission requested.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("CustomReportUploadFrgmt", "PERMISSION_GRANTED");
                attachImageButton.setEnabled(true);
                attachImageButton.setVisibility(View.VISIBLE);
                detachImageButton.setVisibility(View.GONE);
            } else {
                // On denial, the attach path is closed. The detach button is shown with a listener
                // that does nothing, replacing the one that cleared the image, and the attach
                // label is struck through.
                Log.d("CustomReportUploadFrgmt", "PERMISSION_DENIED");
                attachImageButton.setEnabled(true);
                attachImageButton.setVisibility(View.GONE);
                detachImageButton.setVisibility(View.VISIBLE);
                detachImageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                attachImageText.setPaintFlags(attachImageText.getPaintFlags() |   Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The host activity's back button is made visible each time this fragment resumes.
        if(backButton != null)
            backButton.setVisibility(View.VISIBLE);
    }

    public void setUser(JsonProvider user) {
        this.user = user;
    }

    /**
     * Returns the DATA column, the file path, from the first row for uri, or null when the query
     * gives no cursor.
     */
    private String getImagePath(Uri uri) {
        String filePath = null;
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContext().getContentResolver().query(uri, projection, null, null, null);

        if(cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            filePath = cursor.getString(columnIndex);
            cursor.close();
        }

        return filePath;
    }
}
