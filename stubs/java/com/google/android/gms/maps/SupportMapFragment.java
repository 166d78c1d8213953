// Stand-in for Google Play services maps in this project: a fragment holding one GoogleMap and
// showing it in a MapView.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), map);
    }

    @Override
    public void onDestroyView() {
        if (getView() instanceof MapView) {
            ((MapView) getView()).onDestroy();
        }
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }
}
