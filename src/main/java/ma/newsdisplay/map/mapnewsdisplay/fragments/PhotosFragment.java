/*
 * Shows a fixed photos layout, applying the app language through Utility just before inflating it.
 * onViewCreated adds nothing beyond the superclass call, and the fragment keeps no state or
 * arguments.
 */
package ma.newsdisplay.map.mapnewsdisplay.fragments;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ma.newsdisplay.map.mapnewsdisplay.R;
import ma.newsdisplay.map.mapnewsdisplay.Utility;

public class PhotosFragment extends Fragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState); }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        return inflater.inflate(R.layout.photos_fragment,container ,false);
    }


}
