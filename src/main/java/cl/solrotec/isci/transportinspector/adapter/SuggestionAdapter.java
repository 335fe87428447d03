/*
 * Shows search results as suggestion rows through NonNullArrayAdapter, using the inflater, items
 * and listener it provides. It follows the view-holder pattern: a row's views are looked up once
 * when it is created, kept in its tag, and refilled on every getView call. Tapping either the
 * whole row or its check icon sends the same SearchResult to listener.onItemSelected.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.drawables.icon.IconDrawable;
import cl.solrotec.isci.transportinspector.drawables.icon.NextIconDrawable;
import cl.solrotec.isci.transportinspector.search.SearchResult;

public class SuggestionAdapter extends NonNullArrayAdapter<SearchResult> {

    public SuggestionAdapter(Context context, ItemSelectListener<SearchResult> listener) {
        super(context, R.layout.row_suggestion, listener);
    }

    /**
     * Builds a fresh next-arrow drawable with a green background and no fill; getView calls it on
     * every bind, so rows never share one drawable.
     */
    public Drawable createCheckIcon() {
        IconDrawable nextIcon = new NextIconDrawable(getContext());
        nextIcon.setBackgroundColorRes(R.color.green_button);
        nextIcon.setFilled(false);
        return nextIcon;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        SuggestionViewHolder viewHolder;
        // A null convertView means a new row, which is inflated and set up here; otherwise the
        // holder stored in its tag is reused.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_suggestion, parent, false);
            viewHolder = new SuggestionViewHolder();

            viewHolder.titleView = convertView.findViewById(R.id.suggestion_title);
            viewHolder.subtitleView = convertView.findViewById(R.id.suggestion_subtitle);
            viewHolder.iconView = convertView.findViewById(R.id.suggestion_icon);
            viewHolder.checkIconView = convertView.findViewById(R.id.check_icon);
            // The bold font is loaded from assets once per newly created row, not on every bind,
            // and is used for both title and subtitle.
            Typeface typeface =
                    Typeface.createFromAsset(
                            getContext().getAssets(),
                            getContext().getString(R.string.roboto_bold_font));
            viewHolder.titleView.setTypeface(typeface);
            viewHolder.subtitleView.setTypeface(typeface);
            viewHolder.rootView = convertView;

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (SuggestionViewHolder) convertView.getTag();
        }

        // The result is fetched for this position on every call, so a reused row shows the current
        // item.
        final SearchResult result = items.get(position);
        viewHolder.titleView.setText(result.getTitle());
        viewHolder.subtitleView.setText(result.getSubtitle());
        viewHolder.iconView.setImageDrawable(result.getIcon());
        viewHolder.checkIconView.setImageDrawable(createCheckIcon());

        // Both click handlers are replaced on every bind, so a recycled row reports its current
        // result and not the one it first showed.
        viewHolder.checkIconView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemSelected(result);
                    }
                });

        viewHolder.rootView.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onItemSelected(result);
                    }
                });

        return convertView;
    }

    /**
     * Holds the looked-up views plus the row root, which carries the row-wide click handler.
     */
    private static class SuggestionViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView, checkIconView;
        View rootView;
    }
}
