/*
 * Shows the sonores layout after applying the app language and has no other behaviour;
 * onViewCreated only calls through to the superclass.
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

public class SonoresFragment extends Fragment {
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Utility.setAppLanguage(getContext());
        // The view is inflated without attaching it to the container, because the fragment manager
        // adds it itself.
        return inflater.inflate(R.layout.sonores_fragment,container,false);
    }
}
