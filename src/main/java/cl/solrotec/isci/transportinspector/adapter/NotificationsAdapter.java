/*
 * Feeds a RecyclerView with push-notification rows from a list it holds by reference, so removals
 * and insertions made here change the caller's list too. Both row colors are read once from the
 * application context when the adapter is built. Each bind paints the row background by position
 * parity and fills sender, month-name date, title, subtitle and icon. It then tints the icon by
 * read state. A row click reports the notification and its current adapter position to the
 * listener; detachListener clears that listener reference.
 */
package cl.solrotec.isci.transportinspector.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import cl.solrotec.isci.transportinspector.R;
import cl.solrotec.isci.transportinspector.TranSappApplication;
import cl.solrotec.isci.transportinspector.pushNotifications.MessageDateFormatter;
import cl.solrotec.isci.transportinspector.pushNotifications.PushNotification;

import java.util.List;

public class NotificationsAdapter extends RecyclerView.Adapter<NotificationsAdapter.NotificationViewHolder> {

    /**
     * The caller's list, not a copy; setNotifications swaps in another list and redraws every row.
     */
    private List<PushNotification> notifications;
    private NotificationActionListener listener;
    private final int oddRowColor;
    private final int whiteRowColor;

    public interface NotificationActionListener {
        void onAction(PushNotification notification, int position);
    }

    public NotificationsAdapter(List<PushNotification> pushNotifications, NotificationActionListener listener) {
        this.listener = listener;
        this.notifications = pushNotifications;
        // Resolved once here, so binding reuses these two ints instead of looking up resources for
        // each row.
        oddRowColor = TranSappApplication.getAppContext().getResources().getColor(R.color.background_odd_row);
        whiteRowColor = TranSappApplication.getAppContext().getResources().getColor(R.color.background_white);
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }

    public void setNotifications(List<PushNotification> pushNotifications){
        notifications = pushNotifications;
        // The whole list may differ, so no per-item animation is attempted and every visible row
        // is rebound.
        notifyDataSetChanged();
    }

    public void detachListener() {
        this.listener = null;
    }

    @Override
    public NotificationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_notifications, parent, false);

        return new NotificationViewHolder(rowView);
    }

    public List<PushNotification> getNotifications() {
        return notifications;
    }

    @Override
    public void onBindViewHolder(final NotificationViewHolder holder, final int position) {
        holder.bindNotification(position);
    }

    /**
     * The row is removed from the shared list first, then the view is told. The range change
     * rebinds the rows from position onward, because their parity colour and bound position shift:
     * removing row 1 moves the old row 2 to position 1, which must then take the odd colour.
     */
    public void removeNotification(int position) {
        notifications.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    /**
     * Adds to the shared list and animates one inserted row; the rows after it are not rebound
     * here.
     */
    public void insertNotification(PushNotification notification, int position) {
        notifications.add(position, notification);
        notifyItemInserted(position);
    }

    public class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView fromView;
        TextView dateView;
        TextView titleView;
        ImageView iconView;
        TextView subDateView;
        public RelativeLayout foregroundView;

        NotificationViewHolder(View view) {
            super(view);
            fromView = itemView.findViewById(R.id.notification_from);
            dateView = itemView.findViewById(R.id.notification_date);
            titleView = itemView.findViewById(R.id.LblTitulo_notification);
            iconView = itemView.findViewById(R.id.notification_icon);
            subDateView = itemView.findViewById(R.id.bDateSub_notification);
            foregroundView = itemView.findViewById(R.id.view_foreground);
        }

        /**
         * The notification is looked up by the bind-time position. The click instead asks
         * getAdapterPosition, so the index it reports follows any move since this bind.
         */
        void bindNotification(final int position) {
            final PushNotification notification = notifications.get(position);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAction(notification, getAdapterPosition());
                }
            });

            // zebra lines
            if (position % 2 == 1) {
                // Positions 1, 3, 5 and so on take oddRowColor, while 0, 2, 4 take white; both
                // branches set a colour so a recycled row never keeps its old one.
                foregroundView.setBackgroundColor(oddRowColor);
            } else {
                foregroundView.setBackgroundColor(whiteRowColor);
            }

            int iconResourceId = notification.getIconResource();
            fromView.setText(notification.getSender());
            // A new formatter is made on every bind, and the date cell shows only what
            // getMonthName returns for the notification date.
            MessageDateFormatter dateFormatter = new MessageDateFormatter();
            dateView.setText(dateFormatter.getMonthName(notification.getDate()));
            titleView.setText(notification.getTitle());
            iconView.setImageResource(iconResourceId);
            subDateView.setText(notification.getSubtitle());

            // Read notifications get the grey tint and unread ones the prize colour; setting it on
            // both paths clears the tint a recycled holder carried.
            if (notification.isRead()) {
                iconView.setColorFilter(itemView.getContext().getResources().getColor(R.color.grey_message));
            } else {
                iconView.setColorFilter(itemView.getContext().getResources().getColor(R.color.prize_color));
            }
        }
    }
}
