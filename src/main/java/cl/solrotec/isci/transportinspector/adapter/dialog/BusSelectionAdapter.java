/*
 * Lists bus services in a dialog so the user can say which bus they are on. Each row is built from
 * the first one or two Bus entries stored under its service key. Tapping a shown plate reports
 * that Bus to the listener. The "don't know" controls fetch a default bus for the service. A typed
 * plate, once PlateValidator accepts it, enables a send button that fetches the bus by plate and
 * service. The adapter tracks a single expanded options panel through `selectedPosition` and
 * `expandedHolder`, so opening one row's options closes the panel that was open before.
 */
package cl.solrotec.isci.transportinspector.adapter.dialog;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.core.content.ContextCompat;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.model.Bus;
import cl.solrotec.isci.transportinspector.utils.PlateValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BusSelectionAdapter extends ArrayAdapter<String> {

    /**
     * Despite the name, each entry is a service string. It is used as the key into `plateMap`.
     */
    private final List<String> plates;
    private final LayoutInflater inflater;
    /**
     * Maps each service to its buses. Every key in `plates` must map to a non-empty list, because
     * `bindRow` reads element 0 without checking.
     */
    private final HashMap<String, ArrayList<Bus>> plateMap;
    private final BusSelectionListener listener;

    /**
     * Adapter position whose options panel is open, or -1 when none is open. It survives view
     * recycling, unlike the holder's views.
     */
    private int selectedPosition = -1;
    /**
     * Holder whose panel is currently open, kept so it can be collapsed when another row is
     * expanded.
     */
    private BusRowHolder expandedHolder = null;

    public BusSelectionAdapter(Context context, ArrayList<String> plates,
                               HashMap<String, ArrayList<Bus>> plateMap, BusSelectionListener listener) {
        super(context, R.layout.row_bus_selection_dialog_bus, plates);

        this.plates = plates;
        this.listener = listener;
        this.plateMap = plateMap;

        // The inflater comes from the context passed in, so rows take that context's theme.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
        return plates.size();
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final BusRowHolder holder;

        // Builds the holder once per inflated view and stores it in the view's tag. Recycled views
        // then skip the `findViewById` lookups.
        if (convertView == null) {

            convertView = inflater.inflate(R.layout.row_bus_selection_dialog_bus, parent, false);

            holder = new BusRowHolder();

            holder.rootView = convertView;
            holder.serviceView = convertView.findViewById(R.id.bus_service);
            holder.routeView = convertView.findViewById(R.id.bus_route);
            holder.busImage = convertView.findViewById(R.id.bus_image);
            holder.moreButton = convertView.findViewById(R.id.more_options_button);
            holder.optionsLayout = convertView.findViewById(R.id.bus_options);
            holder.plate1View = convertView.findViewById(R.id.license_plate_1);
            holder.plate2View = convertView.findViewById(R.id.license_plate_2);
            holder.unknownLayout = convertView.findViewById(R.id.dont_know_layout);
            holder.unknownButton = convertView.findViewById(R.id.dont_know_button);
            holder.plateEditText = convertView.findViewById(R.id.license_plate_edit_text);
            holder.sendButton = convertView.findViewById(R.id.send_button);

            convertView.setTag(holder);

        } else {
            holder = (BusRowHolder) convertView.getTag();

            BusRowHolder expandedHolderLocal = expandedHolder;
        }

        // Ajusta la posición actual en el holder.
        holder.position = position;

        // Se oculta el campo de opciones por defecto.
        holder.optionsLayout.setVisibility(View.GONE);
        // Binding writes every row field each time because `convertView` may still show another
        // service's data.
        bindRow(holder, position);

        // Se asigna el listener para expandir opciones.
        bindOptionsToggle(holder, position);

        // Tinting and the plate watcher depend only on the position and the holder, so their order
        // relative to `bindRow` does not matter.
        tintRow(holder, position);
        attachPlateWatcher(holder, position);

        return convertView;
    }

    private void attachPlateWatcher(BusRowHolder holder, int position) {
        // Re-evaluates the typed text on every edit. The send button is clickable and green only
        // while the text is a valid plate, and it reverts to the "off" colours otherwise.
        holder.plateEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (PlateValidator.isValidPlate(s.toString())) {
                    holder.sendButton.setClickable(true);

                    holder.sendButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.green_button));
                    holder.sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.background_white));
                } else {
                    holder.sendButton.setClickable(false);

                    holder.sendButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.button_color_off));
                    holder.sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.odd_row));
                }
            }
        });
    }

    private void tintRow(BusRowHolder holder, int position) {
        // Odd positions use the odd_row colour and even positions use even_row. This matches the
        // alternation used elsewhere in the list.
        int backgroundColor = position % 2 == 1 ? ContextCompat.getColor(getContext(), R.color.odd_row)
                : ContextCompat.getColor(getContext(), R.color.even_row);

        holder.rootView.setBackgroundColor(backgroundColor);

    }

    /**
     * The click listener closes over this holder and position, so a reused view gets a fresh
     * listener with its current position on every bind.
     */
    private void bindOptionsToggle(final BusRowHolder holder, final int position) {
        OnClickListener l = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on an open row collapses it and clears both tracking fields, which
                // leaves no row expanded.
                if (holder.optionsLayout.getVisibility() == View.VISIBLE) {
                    holder.optionsLayout.setVisibility(View.GONE);
                    selectedPosition = -1;
                    expandedHolder = null;
                } else {

                    // Collapses the previously open row first, so at most one panel is visible
                    // among the bound rows.
                    if (expandedHolder != null) {
                        hideOptions(expandedHolder);
                    }

                    holder.optionsLayout.setVisibility(View.VISIBLE);

                    selectedPosition = position;
                    expandedHolder = holder;
                }

            }
        };

        holder.moreButton.setOnClickListener(l);

        // Restores the panel state from `selectedPosition`. After scrolling, a recycled view shows
        // its panel open only if it now sits at the expanded position.
        if (!isExpanded(position)) {
            holder.optionsLayout.setVisibility(View.GONE);
        } else {
            holder.optionsLayout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isExpanded(int position) {
        return selectedPosition == position;
    }

    private void hideOptions(BusRowHolder holder) {
        holder.optionsLayout.setVisibility(View.GONE);
    }

    private void bindRow(BusRowHolder holder, int position) {

        // `service` keys the map, and the first Bus in its list supplies the route name, the route
        // colour drawable and the direction copied onto fetched buses.
        final String service = plates.get(position);
        final ArrayList<Bus> busList = plateMap.get(service);

        Drawable img = ContextCompat.getDrawable(getContext(), busList.get(0).getRouteColor());

        holder.serviceView.setText(service);
        holder.routeView.setText(busList.get(0).getRoute());
        holder.busImage.setImageDrawable(img);
        // Clears text left from a previous bind. This also fires the plate watcher, which sets the
        // send button to its disabled look.
        holder.plateEditText.setText("");

        // Starts each bind with the send button disabled, matching the empty text field.
        holder.sendButton.setClickable(false);
        holder.sendButton.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.button_color_off));
        holder.sendButton.setTextColor(ContextCompat.getColor(getContext(), R.color.odd_row));

        final String plate1 = busList.get(0).getLicensePlate();
        holder.plate1View.setText(plate1);
        holder.plate1View.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Bus b1 = busList.get(0);
                Log.d("Notification dialog", "Added me to the passenger number");
                listener.onBusSelected(b1);
            }
        });

        holder.unknownLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for a default Bus for this service and reports it asynchronously through
                // `Bus.Listener`. The direction is taken from the row's first bus, since the
                // fetched one is given it here.
                Bus.CREATOR.fetchBusDefault(service, new Bus.Listener() {
                    @Override
                    public void onLoaded(Bus b1) {
                        b1.setDirection(busList.get(0).getDirection());
                        listener.onBusSelected(b1);
                    }
                });

                // Both "don't know" controls are disabled after one tap, so further taps on this
                // row do not start another fetch.
                holder.unknownLayout.setClickable(false);
                holder.unknownButton.setClickable(false);
            }
        });

        // Same action as the layout click above, so the button and its surrounding layout behave
        // alike.
        holder.unknownButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Bus.CREATOR.fetchBusDefault(service, new Bus.Listener() {
                    @Override
                    public void onLoaded(Bus b1) {
                        b1.setDirection(busList.get(0).getDirection());
                        listener.onBusSelected(b1);
                    }
                });

                holder.unknownLayout.setClickable(false);
                holder.unknownButton.setClickable(false);
            }
        });

        holder.sendButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validated again at click time rather than relying only on the button state. The
                // plate is then upper-cased with spaces and hyphens removed before lookup; for
                // example, "ab-cd 12" becomes "ABCD12".
                String plate = holder.plateEditText.getText().toString();
                if (PlateValidator.isValidPlate(plate)) {
                    plate = plate.toUpperCase().replaceAll("[ -]", "");

                    Bus.CREATOR.fetchBus(plate, service, new Bus.Listener() {
                        @Override
                        public void onLoaded(Bus b1) {
                            b1.setDirection(busList.get(0).getDirection());
                            listener.onBusSelected(b1);
                        }
                    });

                    // Disabled right after starting the fetch. It is enabled again when the
                    // watcher sees a later edit that is still valid.
                    holder.sendButton.setClickable(false);
                }
            }
        });

        // With a single bus, the second slot shows a fixed "no license plate" string and gets no
        // click listener of its own in this branch.
        if (busList.size() == 1) {
            holder.plate2View.setText(getContext().getString(R.string.no_license_plate));
        } else {
            final String plate2 = busList.get(1).getLicensePlate();
            holder.plate2View.setText(plate2);
            holder.plate2View.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Bus b1 = busList.get(1);
                    Log.d("Notification dialog", "Added me to the passenger number");
                    listener.onBusSelected(b1);
                }
            });
        }
    }

    /**
     * Receives the chosen Bus, either one already in the list or one fetched by plate or as the
     * service default.
     */
    public interface BusSelectionListener {
        void onBusSelected(Bus bus);

        void onSelectionCleared();
    }

    /**
     * Holds the looked-up views of one row. It is stored in the row view's tag.
     */
    private static class BusRowHolder {
        View rootView;
        TextView serviceView;
        TextView routeView;
        ImageView busImage;
        ImageButton moreButton;
        LinearLayout optionsLayout;
        TextView plate1View;
        TextView plate2View;
        LinearLayout unknownLayout;
        AppCompatImageButton unknownButton;
        EditText plateEditText;
        Button sendButton;
        /**
         * The position is written on every bind, so it always reflects the row the view currently
         * shows.
         */
        int position;
    }
}
