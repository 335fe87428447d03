/*
 * Subclasses Glide's request builder so that chained option calls keep returning
 * GlideRequestBuilder instead of the superclass type. Each override forwards its arguments to the
 * matching superclass method and casts the result, and a few forward and then return this.
 * Instances are created by GlideRequestManager.a(Class), which passes itself in as the manager.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public class GlideRequestBuilder<TranscodeType> extends com.bumptech.glide.i_2<TranscodeType> implements Cloneable {
    /**
     * Package-private, so instances are built from inside this package, as GlideRequestManager
     * does.
     */
    GlideRequestBuilder(com.bumptech.glide.c glide, com.bumptech.glide.j_2 requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> L() {
        // The cast succeeds only when the superclass returns an object of this runtime type, such
        // as this builder or a copy of it; any other type raises ClassCastException.
        return (GlideRequestBuilder<TranscodeType>) super.L();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> M() {
        return (GlideRequestBuilder<TranscodeType>) super.M();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> N() {
        return (GlideRequestBuilder<TranscodeType>) super.N();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> c() {
        return (GlideRequestBuilder<TranscodeType>) super.c();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> f() {
        return (GlideRequestBuilder<TranscodeType>) super.f();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(boolean b) {
        return (GlideRequestBuilder<TranscodeType>) super.b(b);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> b(int i) {
        return (GlideRequestBuilder<TranscodeType>) super.b(i);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> clone() {
        // Narrows clone's return type so that a copied builder can keep chaining through this
        // class's overrides.
        return (GlideRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(float v) {
        return (GlideRequestBuilder<TranscodeType>) super.a(v);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.engine.j_2 engineOption) {
        return (GlideRequestBuilder<TranscodeType>) super.a(engineOption);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.g_2 glideOption) {
        return (GlideRequestBuilder<TranscodeType>) super.a(glideOption);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Drawable drawable) {
        return (GlideRequestBuilder<TranscodeType>) super.a(drawable);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(int i) {
        return (GlideRequestBuilder<TranscodeType>) super.a(i);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(boolean b) {
        return (GlideRequestBuilder<TranscodeType>) super.a(b);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(int i, int i1) {
        return (GlideRequestBuilder<TranscodeType>) super.a(i, i1);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.f loadOption) {
        return (GlideRequestBuilder<TranscodeType>) super.a(loadOption);
    }

    /**
     * Generic over the option's value type Y, so the compiler checks that value matches the option
     * passed with it.
     */
    @Override
    public <Y> GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.g_2<Y> option, Y value) {
        return (GlideRequestBuilder<TranscodeType>) super.a(option, value);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Class<?> aClass) {
        return (GlideRequestBuilder<TranscodeType>) super.a(aClass);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.resource.bitmap.l_2 resourceOption) {
        return (GlideRequestBuilder<TranscodeType>) super.a(resourceOption);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.load.l_2<Bitmap> bitmapOption) {
        return (GlideRequestBuilder<TranscodeType>) super.a(bitmapOption);
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.q.a<?> other) {
        return (GlideRequestBuilder<TranscodeType>) super.a(other);
    }

    /**
     * The superclass result is discarded and this builder is returned, so no cast can fail here
     * and later calls continue on the same object.
     */
    @Override
    public GlideRequestBuilder<TranscodeType> a(com.bumptech.glide.q.g_2<TranscodeType> listener) {
        super.a(listener);
        return (GlideRequestBuilder<TranscodeType>) this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(Object o) {
        // Same pattern as the listener overload: the superclass call's return value is ignored and
        // this instance is returned.
        super.a(o);
        return (GlideRequestBuilder<TranscodeType>) this;
    }

    @Override
    public GlideRequestBuilder<TranscodeType> a(String s) {
        // Also returns this after forwarding the string, whatever the superclass call returns.
        super.a(s);
        return (GlideRequestBuilder<TranscodeType>) this;
    }
}
