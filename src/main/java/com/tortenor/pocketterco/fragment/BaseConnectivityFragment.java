/*
 * Base fragment that observes the application's connectivity LiveData while its view exists and
 * forwards each non-null value to onConnectivityChanged. Subclasses get this wiring by calling
 * super.onViewCreated.
 */
package com.tortenor.pocketterco.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.tortenor.pocketterco.PocketTercoApplication;

public abstract class BaseConnectivityFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PocketTercoApplication.getConnectivityObserver().isConnected().observe(getViewLifecycleOwner(), isConnected -> {
            if (isConnected != null) {
                onConnectivityChanged(isConnected);
            }
        });
    }

    public abstract void onConnectivityChanged(boolean isConnected);
}
