/*
 * Supplies a ViewPager with five tabs, each a BaseConnectivityFragment built on demand. Titles,
 * icons and switch cases all use the same position index, so the three must stay aligned; the tab
 * count comes from the icon array. Built fragments are cached in fragmentos until the pager
 * destroys that page, which lets callers reach a live fragment through getFragment.
 */
package com.tortenor.pocketterco.adapter;

import android.content.Context;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.fragment.BaseConnectivityFragment;
import com.tortenor.pocketterco.fragment.IntencoesFragment;
import com.tortenor.pocketterco.fragment.LiturgiaFragment;
import com.tortenor.pocketterco.fragment.MusicasFragment;
import com.tortenor.pocketterco.fragment.OracoesFragment;
import com.tortenor.pocketterco.fragment.TercosFragment;

public class TabsAdapter extends FragmentStatePagerAdapter {

    private Context context;
    private FragmentManager fragmentManager;
    private String[] titulos = {"Pocket Terço", "Liturgia", "Intenções", "Orações", "Músicas"};
    private int[] icones = {R.drawable.ic_tab_tercos, R.drawable.ic_tab_liturgia
                                , R.drawable.ic_tab_intencoes, R.drawable.ic_tab_oracoes
                                , R.drawable.ic_tab_musicas};
    int viewPagerId;

    private SparseArray<Fragment> fragmentos;

    public TabsAdapter(FragmentManager fm, Context c, int viewPagerId) {
        super(fm);
        fragmentManager = fm;
        context = c;
        this.viewPagerId = viewPagerId;
        fragmentos = new SparseArray<>();
    }

    @Override
    public Fragment getItem(int position) {
        // Returns the cached fragment if this position is still alive; otherwise a new one is
        // built and cached. A position outside 0 to 4 yields null.
        if (fragmentos.get(position) != null) {
            return fragmentos.get(position);
        }
        BaseConnectivityFragment fragment = null;
        switch (position) {
            case 0:
                fragment = new TercosFragment();
                break;
            case 1:
                fragment = new LiturgiaFragment();
                break;
            case 2:
                fragment = new IntencoesFragment();
                break;
            case 3:
                fragment = new OracoesFragment();
                break;
            case 4:
                fragment = new MusicasFragment();
                break;
        }
        if (fragment != null) {
            fragmentos.put(position, fragment);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
        // Drops the cache entry, so getFragment returns null for that position and the next
        // getItem builds a fresh fragment.
        fragmentos.remove(position);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titulos[position];
    }

    public int getDrawableId(int position) {
        return icones[position];
    }

    @Override
    public int getCount() {
        // Five, from icones. getPageTitle indexes titulos with the same positions, so titulos
        // needs as many entries.
        return icones.length;
    }

    public Fragment getFragment(int posicao) {
        return fragmentos.get(posicao);
    }

    public SparseArray<Fragment> getFragmentos() {
        return fragmentos;
    }

    /**
     * Replaces the whole cache, so getItem rebuilds any position missing from the new array, and
     * then asks the pager to refresh.
     */
    public void setFragmentos(SparseArray<Fragment> fragmentos) {
        this.fragmentos = fragmentos;
        notifyDataSetChanged();
    }
}
