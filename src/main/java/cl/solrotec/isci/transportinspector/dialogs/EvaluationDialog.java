/*
 * Asks the user to rate a finished trip on five buttons and sends the rating to the server.
 * onCreateDialog reads the arguments bundle: MODE_KEY picks the heading text and image, and
 * TYPE_KEY chooses between a bus question naming the service and a metro question.
 * BUS_TO_EVALUATE_TOKEN_KEY supplies the trip token in both cases. Each button sends a fixed value
 * from 11 to 15 through TripService for buses or TripClient for metro, then dismisses the dialog.
 */
package cl.solrotec.isci.transportinspector.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.api.ResponseCallback;
import cl.solrotec.isci.transportinspector.api.trip.TripClient;
import cl.solrotec.isci.transportinspector.api.trip.TripService;

public class EvaluationDialog extends DialogFragment {


    /**
     * Metro ratings go through TripClient with no callback here, so no result is shown to the
     * user.
     */
    private void submitMetroEvaluation(int evaluationValue , String token){
        TripClient tripClient = new TripClient();
        tripClient.submitEvaluation(token,evaluationValue);

    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.dialog_evaluation_question, null);

        // The caller must set the arguments bundle before showing the dialog; the reads below use
        // it without a null check.
        Bundle bundle = getArguments();

        int mode = bundle.getInt("MODE_KEY");
        final String TYPE_BUS="TYPE_BUS";
        String type =  bundle.getString("TYPE_KEY");
        TextView questionTitle = dialogView.findViewById(R.id.question_title);
        TextView questionDes = dialogView.findViewById(R.id.title_text);
        ImageView image = dialogView.findViewById(R.id.title_image);
        // Modes 0, 1 and 2 share the bus trip-ended heading, 3 shows the arrival heading and 4 the
        // metro heading; any other mode keeps the layout's default text and image.
        switch (mode){
            case 0:
            case 2:
            case 1:{
                questionDes.setText("HAS TERMINADO TU VIAJE");
                image.setImageResource(R.drawable.btn_bajar_bus_clean);
                break;
            }
            case 3:{
                questionDes.setText("HAS LLEGADO A TU DESTINO");
                image.setImageResource(R.drawable.ic_notifications_active_black_24dp);
                break;
            }
            case 4:{
                questionDes.setText("HAS TERMINADO TU VIAJE");
                image.setImageResource(R.drawable.btn_bajar_metro_clean);
                break;
            }
        }

        final String service;
        final String nfcToken;
        // Only the exact string TYPE_BUS selects the bus question; a missing or different type
        // falls through to the metro branch, which reads only the token.
        if (TYPE_BUS.equals(type)){
            service = bundle.getString("BUS_TO_EVALUATE_SERVICE_KEY");
            nfcToken = bundle.getString("BUS_TO_EVALUATE_TOKEN_KEY");
            // The service code is placed into the string resource and the result is parsed as
            // HTML, so markup in the resource is shown styled.
            String formatted = String.format(getResources().getString(R.string.evaluation_question_title), service);
            questionTitle.setText(formatHtml(formatted));
        }else{
            nfcToken = bundle.getString("BUS_TO_EVALUATE_TOKEN_KEY");
            questionTitle.setText("¿Como evalúas tu viaje en metro?");
        }


        builder.setView(dialogView);
        final AlertDialog dialog = builder.create();
        // Repeats the test above as a final local so that the click handlers can read it.
        final boolean isBusAvaluation = "TYPE_BUS".equals(type);
        // Buttons 1 to 5 send values 11 to 15; for example, a tap on evaluation_3 sends 13
        // together with the trip token.
        bindEvaluationButton(R.id.evaluation_1, 11, dialogView, nfcToken, dialog, isBusAvaluation);
        bindEvaluationButton(R.id.evaluation_2, 12, dialogView, nfcToken, dialog, isBusAvaluation);
        bindEvaluationButton(R.id.evaluation_3, 13, dialogView, nfcToken, dialog, isBusAvaluation);
        bindEvaluationButton(R.id.evaluation_4, 14, dialogView, nfcToken, dialog, isBusAvaluation);
        bindEvaluationButton(R.id.evaluation_5, 15, dialogView, nfcToken, dialog, isBusAvaluation);
        return dialog;
    }

    private CharSequence formatHtml(String formatted) {
        CharSequence source;
        // The fromHtml overload that takes flags exists only from API 24 (N); older devices use
        // the single-argument form, and flag 0 is the legacy mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            source = Html.fromHtml(formatted, 0);
        } else {
            source = Html.fromHtml(formatted);
        }

        return source;
    }

    private void bindEvaluationButton(int iconButtonResource, final int evaluationValue, View view, final String token, final Dialog dialog, final boolean isBusEvaluation) {
        View evaluationButton = view.findViewById(iconButtonResource);
        evaluationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isBusEvaluation) {
                    submitBusEvaluation(evaluationValue, token);
                } else {
                    submitMetroEvaluation(evaluationValue, token);
                }

                // The dialog is dismissed as soon as the request starts, without waiting for the
                // server's answer.
                dialog.dismiss();
            }
        });
    }

    private void submitBusEvaluation(int eval,String token){
        TripService tripService = new TripService();
        // The response text is shown as a toast through the application context, which still works
        // after this dialog has gone; onFailure does nothing, so a failed request shows no
        // message.
        tripService.evaluateTrip(token, eval, new ResponseCallback<String>() {
            @Override
            public void onResponse(String response) {
                Context context = TranSappApplication.getAppContext();
                Toast.makeText(context,response, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure() {

            }
        });

    }
}
