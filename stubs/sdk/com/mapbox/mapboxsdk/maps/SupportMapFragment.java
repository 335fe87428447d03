// Stand-in for the Mapbox Maps SDK 9 SupportMapFragment (the SDK is not served and its renderer can't run
// here): a fragment whose view is a MapView built from the options in its arguments.
package com.mapbox.mapboxsdk.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.utils.MapFragmentUtils;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private MapView map;
    private final List<OnMapReadyCallback> pendingCallbacks = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new MapView(inflater.getContext(), MapFragmentUtils.resolveArgs(getArguments()));
        for (OnMapReadyCallback callback : pendingCallbacks) {
            map.getMapAsync(callback);
        }
        pendingCallbacks.clear();
        return map;
    }

    /**
     * Only destroy reaches the MapView; the SDK fragment forwards every lifecycle step.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (map != null) map.onDestroy();
        map = null;
    }

    /** Before the view exists the callback waits for it. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            pendingCallbacks.add(callback);
        } else {
            map.getMapAsync(callback);
        }
    }
}
