/*
 * Drawer toggle that swaps in a BadgeDrawable as its arrow icon. The drawable is built with the
 * action bar's themed context, read by reflection, or with the activity when that read fails.
 */
package cl.solrotec.isci.transportinspector.drawer;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.drawerlayout.widget.DrawerLayout;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private BadgeDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout,
                             int openDrawerContentDescRes,
                             int closeDrawerContentDescRes) {
        super(activity, drawerLayout, openDrawerContentDescRes, closeDrawerContentDescRes);
        attachBadge(activity);
    }

    private void attachBadge(Activity activity) {
        Context ctx = getActionBarContext();
        // Falls back to the activity itself, so the badge still gets a context, though not the
        // themed one.
        if (ctx == null) ctx = activity;
        badgeDrawable = new BadgeDrawable(ctx);
        setDrawerArrowDrawable(badgeDrawable);
    }

    // Reads the themed context from the toggle's internal delegate; null when it cannot be reached.
    private Context getActionBarContext() {
        try {
            // Any failure here, such as a renamed private field, a missing method or a null
            // delegate causing a NullPointerException, is caught below and becomes null.
            Field delegateField = ActionBarDrawerToggle.class.getDeclaredField("mActivityImpl");
            delegateField.setAccessible(true);
            Object delegate = delegateField.get(this);
            Method getActionBarThemedContextMethod = delegate.getClass().getDeclaredMethod("getActionBarThemedContext");
            return (Context) getActionBarThemedContextMethod.invoke(delegate);
        } catch (Exception e) {
            return null;
        }
    }
}
