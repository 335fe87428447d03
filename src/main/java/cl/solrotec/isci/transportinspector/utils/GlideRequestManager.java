/*
 * Subclasses Glide's request manager so that its builder-returning methods hand out
 * GlideRequestBuilder, and so that request options reach the superclass as GlideRequestOptions.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class GlideRequestManager extends com.bumptech.glide.j_2 {
    public GlideRequestManager(com.bumptech.glide.c glide, com.bumptech.glide.n.h_2 lifecycle, com.bumptech.glide.n.m_2 treeNode, Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public GlideRequestBuilder<Bitmap> b() {
        return (GlideRequestBuilder<Bitmap>) super.b();
    }

    @Override
    public GlideRequestBuilder<Drawable> c() {
        return (GlideRequestBuilder<Drawable>) super.c();
    }

    @Override
    protected void b(com.bumptech.glide.q.h_2 requestOptions) {
        // Options of any other type are passed into a fresh GlideRequestOptions through its a(...)
        // overload, so super.b always receives a GlideRequestOptions.
        if (requestOptions instanceof GlideRequestOptions) {
            super.b(requestOptions);
        } else {
            super.b(new GlideRequestOptions().a(requestOptions));
        }
    }

    @Override
    public <ResourceType> GlideRequestBuilder<ResourceType> a(
            Class<ResourceType> resourceClass) {
        // Builds the builder directly, passing the inherited fields b and c along with this
        // manager. The casts in b(), c() and a(String) succeed only if the superclass obtains its
        // builders through this override.
        return new GlideRequestBuilder<>(b, this, resourceClass, c);
    }

    @Override
    public synchronized GlideRequestManager a(com.bumptech.glide.q.h_2 requestOptions) {
        super.a(requestOptions);
        return (GlideRequestManager) this;
    }

    @Override
    public GlideRequestBuilder<Drawable> a(String url) {
        return (GlideRequestBuilder<Drawable>) super.a(url);
    }
}
