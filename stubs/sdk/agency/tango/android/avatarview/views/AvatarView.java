// Stand-in for the avatar view library (not served by the package registry): a plain ImageView.
package agency.tango.android.avatarview.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AvatarView extends ImageView {
    public AvatarView(Context context) {
        super(context);
    }

    public AvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
