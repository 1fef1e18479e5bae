/*
 * Shows a static screen inflated from fragment_abonnement, with no data loading or listeners;
 * onCreateView calls Utility.setAppLanguage on the context first.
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

/**
 * A simple {@link Fragment} subclass.
 */
public class AbonnementFragment extends Fragment {


    /**
     * The framework needs this no-argument constructor to recreate the fragment after a
     * configuration change or process restart.
     */
    public AbonnementFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Runs before inflation, so any locale change it makes is in place when the layout's
        // resources load.
        Utility.setAppLanguage(getContext());
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_abonnement, container, false);
    }

}
