/*
 * Keeps fragments keyed by int inside an androidx ViewModel, so the same map survives
 * configuration changes of its owner.
 */
package com.tortenor.pocketterco.model;

import android.util.SparseArray;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModel;

public class TabsViewModel extends ViewModel {

    private final SparseArray<Fragment> fragmentos = new SparseArray<>();

    public SparseArray<Fragment> getFragmentos() {
        return fragmentos;
    }

    /**
     * Copies the entries into the existing final array rather than replacing it, so arrays
     * returned earlier by getFragmentos see the new contents.
     */
    public void setFragmentos(SparseArray<Fragment> fragmentos) {
        this.fragmentos.clear();
        for (int i = 0; i < fragmentos.size(); i++) {
            this.fragmentos.put(fragmentos.keyAt(i), fragmentos.valueAt(i));
        }
    }
}
