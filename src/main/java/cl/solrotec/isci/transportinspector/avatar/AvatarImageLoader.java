/*
 * Shows an avatar in an AvatarView, either by loading a URI through Glide or by setting a drawable
 * resource directly.
 */
package cl.solrotec.isci.transportinspector.avatar;

import agency.tango.android.avatarview.AvatarPlaceholder;
import agency.tango.android.avatarview.views.AvatarView;

import android.util.Log;

import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class AvatarImageLoader {

    /**
     * Passed together with the caller's name to AvatarPlaceholder, which Glide shows until the URI
     * has loaded.
     */
    private String placeholder = "-";

    /**
     * The request is tied to the view's context. The picture is center-cropped to fill the view.
     */
    public void loadFromUri(AvatarView avatarView, @Nullable String uri, String name) {
        Log.d("GlideImageLoader", "uri: " + uri);
        Glide.with(avatarView.getContext())
                .load(uri)
                .apply(RequestOptions.placeholderOf(new AvatarPlaceholder(name, placeholder)))
                .apply(RequestOptions.centerCropTransform())
                .into(avatarView);
    }

    /**
     * Sets the resource directly on the view without going through Glide.
     */
    public void showResource(AvatarView avatarView, int drawable){
        avatarView.setImageResource(drawable);
    }

}
