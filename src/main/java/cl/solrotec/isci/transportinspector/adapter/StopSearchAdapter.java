/*
 * Search-result list of stops, built on NonNullArrayAdapter. Each row shows a stop's display name
 * and name in a bold font, with separator lines in a color given as a string. Rows are reused
 * through a holder stored in the view tag. Clicking a row passes its stop to the selection
 * listener.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.database.room.model.Stop;

public class StopSearchAdapter extends NonNullArrayAdapter<Stop> {
    private int lineColor;

    private static class StopViewHolder {
        View bottomLine;
        View rootView;
        TextView subtitleText;
        View topLine;
        TextView titleText;

        private StopViewHolder() {
        }
    }

    public StopSearchAdapter(Context context, ItemSelectListener<Stop> listener, String color) {
        super(context, R.layout.row_search_bus_stop, listener);
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse, so a bad
        // color fails at construction time.
        this.lineColor = Color.parseColor(color);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        StopViewHolder holder;
        // The font and line colors are set only when a row is first inflated, because they are the
        // same for every row. A reused view keeps them, and only the per-stop text and the click
        // target are set again.
        if (convertView == null) {
            convertView = this.inflater.inflate(R.layout.row_search_bus_stop, parent, false);
            holder = new StopViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.title);
            holder.subtitleText = (TextView) convertView.findViewById(R.id.subtitle);
            holder.topLine = convertView.findViewById(R.id.top_line);
            holder.bottomLine = convertView.findViewById(R.id.bottom_line);
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), getContext().getString(R.string.roboto_bold_font));
            holder.titleText.setTypeface(font);
            holder.subtitleText.setTypeface(font);
            holder.rootView = convertView;
            holder.topLine.setBackgroundColor(this.lineColor);
            holder.bottomLine.setBackgroundColor(this.lineColor);
            convertView.setTag(holder);
        } else {
            holder = (StopViewHolder) convertView.getTag();
        }
        final Stop stop = this.items.get(position);
        holder.titleText.setText(stop.getDisplayName());
        holder.subtitleText.setText(stop.getName());
        // The listener is replaced on every bind, so a reused row reports its current stop and not
        // the one it showed before.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StopSearchAdapter.this.listener.onItemSelected(stop);
            }
        });
        // Values 4 and 0 are View.INVISIBLE and View.VISIBLE, so the space is kept. The first row
        // hides its top line and the last row hides its bottom line. With a single item both lines
        // are hidden.
        if (position == 0) {
            holder.topLine.setVisibility(4);
        } else {
            holder.topLine.setVisibility(0);
        }
        if (position == this.items.size() - 1) {
            holder.bottomLine.setVisibility(4);
        } else {
            holder.bottomLine.setVisibility(0);
        }
        return convertView;
    }
}
