/*
 * Lists service names for selection. Each row shows the service text and a bus icon whose resource
 * id comes from RouteRepository. Tapping a row passes the service string to the listener inherited
 * from NonNullArrayAdapter, which also provides `items`, `inflater` and `listener`. Row views are
 * reused through a tag-held holder, so only the first bind of a view performs the `findViewById`
 * lookups.
 */
package cl.solrotec.isci.transportinspector.adapter.dialog;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.adapter.NonNullArrayAdapter;
import cl.solrotec.isci.transportinspector.database.RouteRepository;
import cl.solrotec.isci.transportinspector.drawables.ActiveBusView;

public class ServiceSelectionAdapter extends NonNullArrayAdapter<String> {


    public ServiceSelectionAdapter(Context c, ItemSelectListener<String> listener) {
        super(c, R.layout.row_service_selection, listener);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        final ServiceRowHolder holder;

        if (convertView == null) {

            convertView = inflater.inflate(R.layout.row_service_selection, parent, false);

            holder = new ServiceRowHolder();

            holder.titleView = convertView.findViewById(R.id.service_selection_dialog_bus_service);
            holder.busIcon = convertView.findViewById(R.id.service_selection_dialog_bus_image);

            convertView.setTag(holder);

        } else {
            holder = (ServiceRowHolder) convertView.getTag();
        }

        // The service string is both the row text and the value reported on click.
        final String service = items.get(position);

        holder.titleView.setText(service);

        // A repository is created for each bind, using the adapter's context.
        RouteRepository repository = new RouteRepository(getContext());

        repository.getColor(service);
        // The service's icon resource id, read from its first route.
        holder.busIcon.setResourceId(repository.getResourceId(service).blockingFirst());

        // A new listener is set on every bind, so a recycled view reports the service it currently
        // shows, not the one it was created for.
        convertView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemSelected(service);
            }
        });

        return convertView;
    }

    private static class ServiceRowHolder {
        TextView titleView;
        ActiveBusView busIcon;
    }
}
