/*
 * Supplies images for Html text shown in a TextView. Each image source gets an empty drawable at
 * once, and Glide fills it asynchronously. When Glide reports a placeholder, an error image or a
 * loaded bitmap, the drawable stores it and scales it down to the TextView's width, keeping the
 * aspect ratio. It then reassigns the TextView's text so the layout picks up the new bounds.
 */
package cl.solrotec.isci.transportinspector.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.Log;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.SizeReadyCallback;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.request.transition.Transition;

public class HtmlImageGetter implements Html.ImageGetter {

    private Context context;
    private TextView textView;

    HtmlImageGetter(Context context, TextView textView) {
        this.context = context;
        this.textView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        // Html needs a Drawable synchronously, so this one is returned before the load finishes
        // and is resized later from Glide's callbacks.
        ResizingDrawable resizingDrawable = new ResizingDrawable();
        Glide.with(context)
                .asBitmap()
                .load(source)
                .into((Target<Bitmap>) resizingDrawable)
        ;

        return resizingDrawable;
    }

    private class ResizingDrawable extends BitmapDrawable implements Target<Bitmap> {

        protected Drawable drawable;

        ResizingDrawable() {
            // The 1x1 bitmap only satisfies the BitmapDrawable constructor; draw is overridden, so
            // this bitmap is never painted.
            super(context.getResources(), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        }

        private void fitDrawable(Drawable bitmapDrawable) {
            drawable = bitmapDrawable;
            int width = bitmapDrawable.getIntrinsicWidth();
            int height = bitmapDrawable.getIntrinsicHeight();
            Log.d("URLImageParser", "height: " + bitmapDrawable.getIntrinsicHeight());
            Log.d("URLImageParser", "width: " + bitmapDrawable.getIntrinsicWidth());
            Log.d("URLImageParser", "maxWidth: " + textView.getMeasuredWidth());

            int maxWidth = textView.getMeasuredWidth();

            // The image shrinks only when it is wider than the TextView; for example, 2000x1000
            // with maxWidth 1000 gets height 1000*1000/2000 = 500. If the TextView is not measured
            // yet, maxWidth is 0 and any positive width gives 0x0 bounds.
            if (width > maxWidth) {
                int newHeight = (height * maxWidth) / width;
                bitmapDrawable.setBounds(0, 0, maxWidth, newHeight);
                setBounds(0, 0, maxWidth, newHeight);
            } else {
                bitmapDrawable.setBounds(0, 0, width, height);
                setBounds(0, 0, width, height);
            }
            // Setting the same text again makes the TextView lay out its spans again, so this
            // drawable's new bounds take effect.
            textView.setText(textView.getText());
        }

        @Override
        public void onLoadStarted(Drawable placeholder) {
            if (placeholder != null) {
                fitDrawable(placeholder);
            }
        }

        @Override
        public void onLoadFailed(Drawable errorDrawable) {
            if (errorDrawable != null) {
                fitDrawable(errorDrawable);
            }
        }

        @Override
        public void draw(Canvas canvas) {
            // Nothing is drawn until one of the callbacks has stored a drawable through
            // fitDrawable.
            if (drawable != null) {
                drawable.draw(canvas);
            }
        }

        @Override
        public void onLoadCleared(Drawable placeholder) {
            if (placeholder != null) {
                fitDrawable(placeholder);
            }
        }

        @Override
        public void getSize(SizeReadyCallback cb) {
            // Posting runs the size query later on the TextView's message queue rather than inside
            // this call, when the view may not have its size yet.
            textView.post(new Runnable() {
                @Override
                public void run() {
                    cb.onSizeReady(textView.getWidth(), textView.getHeight());
                }
            });
        }

        @Override
        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
            Log.d("URLImageParser", "bitmap height: " + resource.getHeight());
            Log.d("URLImageParser", "bitmap width: " + resource.getWidth());

            fitDrawable(
                    new BitmapDrawable(
                            context.getResources(),
                            resource
                    )
            );
        }

        @Override
        public void onDestroy() {

        }

        @Override
        public void removeCallback(SizeReadyCallback cb) {

        }

        @Override
        public void setRequest(Request request) {

        }

        @Override
        public Request getRequest() {
            return null;
        }

        @Override
        public void onStart() {

        }

        @Override
        public void onStop() {

        }
    }
}
