/*
 * Final subclass of Glide's request options whose overrides forward to the superclass and narrow
 * the return type, so chained calls stay typed as GlideRequestOptions. GlideRequestManager wraps
 * any other options in an instance of this class before handing them on.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

public final class GlideRequestOptions extends com.bumptech.glide.q.h_2 implements Cloneable {
  @Override
  public GlideRequestOptions K() {
    super.K();
    return (GlideRequestOptions) this;
  }

  @Override
  public GlideRequestOptions L() {
    // The cast assumes the superclass hands back this object or another instance of this same
    // class; any other type raises ClassCastException.
    return (GlideRequestOptions) super.L();
  }

  @Override
  public GlideRequestOptions M() {
    return (GlideRequestOptions) super.M();
  }

  @Override
  public GlideRequestOptions N() {
    return (GlideRequestOptions) super.N();
  }

  @Override
  public GlideRequestOptions c() {
    return (GlideRequestOptions) super.c();
  }

  @Override
  public GlideRequestOptions f() {
    return (GlideRequestOptions) super.f();
  }

  @Override
  public GlideRequestOptions clone() {
    // Narrows clone's return type so that copies chain through this class's overrides.
    return (GlideRequestOptions) super.clone();
  }

  @Override
  public GlideRequestOptions b(boolean b) {
    return (GlideRequestOptions) super.b(b);
  }

  @Override
  public GlideRequestOptions b(int i) {
    return (GlideRequestOptions) super.b(i);
  }

  @Override
  public GlideRequestOptions b() {
    return (GlideRequestOptions) super.b();
  }

  @Override
  public GlideRequestOptions a(float v) {
    return (GlideRequestOptions) super.a(v);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.load.engine.j_2 engineOption) {
    return (GlideRequestOptions) super.a(engineOption);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.g_2 glideOption) {
    return (GlideRequestOptions) super.a(glideOption);
  }

  @Override
  public GlideRequestOptions a(Drawable drawable) {
    return (GlideRequestOptions) super.a(drawable);
  }

  @Override
  public GlideRequestOptions a(int i) {
    return (GlideRequestOptions) super.a(i);
  }

  @Override
  public GlideRequestOptions a(boolean b) {
    return (GlideRequestOptions) super.a(b);
  }

  @Override
  public GlideRequestOptions a(int i, int i1) {
    return (GlideRequestOptions) super.a(i, i1);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.load.f loadOption) {
    return (GlideRequestOptions) super.a(loadOption);
  }

  @Override
  public <Y> GlideRequestOptions a(com.bumptech.glide.load.g_2<Y> option, Y value) {
    // Y ties the option to its value type, so a mismatched value fails to compile.
    return (GlideRequestOptions) super.a(option, value);
  }

  @Override
  public GlideRequestOptions a(Class<?> aClass) {
    return (GlideRequestOptions) super.a(aClass);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.load.resource.bitmap.l_2 resourceOption) {
    return (GlideRequestOptions) super.a(resourceOption);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.load.l_2<Bitmap> bitmapOption) {
    return (GlideRequestOptions) super.a(bitmapOption);
  }

  @Override
  public GlideRequestOptions a(com.bumptech.glide.q.a<?> other) {
    // GlideRequestManager.b calls this to carry foreign options into a new GlideRequestOptions;
    // the superclass result is cast back to this class.
    return (GlideRequestOptions) super.a(other);
  }
}
