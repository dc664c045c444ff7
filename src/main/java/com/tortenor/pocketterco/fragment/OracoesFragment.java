/*
 * Shows the prayer list with a search box and a favorites toggle in the options menu. A load
 * starts from loadDataIfNeeded or atualizar, which call obterOracoes; its callback fills
 * todasAsOracoes with the full result and oracoes, the list the adapter shows. The favorites flag
 * and the search text are kept in Preferencias. defineIconeFiltroFavoritos updates the icon and
 * then rebuilds oracoes from todasAsOracoes. A saved search can be restored by
 * verificaQuerySearch, which waits through pendingSearchRestore while no data is loaded yet. The
 * menu provider is built in onViewCreated, but the host activity adds and removes it only through
 * onFragmentSelected and onFragmentUnselected.
 */
package com.tortenor.pocketterco.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.DetalhesActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.adapter.OracoesAdapter;
import com.tortenor.pocketterco.apiDAL.ConfigHtmlFactory;
import com.tortenor.pocketterco.apiDAL.OracaoFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.SearchViewCollapsable;
import com.tortenor.pocketterco.util.Utils;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;

/**
 * Fragment que exibe a lista de orações.
 */
public class OracoesFragment extends BaseConnectivityFragment
        implements SearchView.OnQueryTextListener,
        SearchView.OnCloseListener,
        OracoesAdapter.FilterCompletionListener,
        FragmentMenuHandler, SearchViewCollapsable {

    /**
     * Wraps oracoes, and its filter reports results back to onFilterComplete, which sets the
     * empty-state text.
     */
    private OracoesAdapter oracoesAdapter;
    /**
     * The same instance is handed to the adapter, so it is cleared and refilled in place, followed
     * by notifyDataSetChanged, instead of being reassigned.
     */
    private ArrayList<Oracao> oracoes;
    private ListView listView;

    /**
     * Footer note shown under the list while the favorites filter is on and at least one favorite
     * matches.
     */
    private TextView footerTextView;

    private MenuItem itemFiltroFavoritos;
    private MenuItem itemSearch;
    private SearchView searchView;
    private TextView empty;
    /**
     * A ListView footer must be attached once and detached once, so this flag records whether
     * footerTextView is currently attached.
     */
    boolean footerViewAdicionada = false;

    /**
     * Holds the OracaoFactory subscription. clear() in onDestroyView disposes it but leaves the
     * container usable for the next view.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Full result of the last fetch and the source for the favorites filter and for lookup by
     * objectId. While it is empty, filtrarOracoesFavoritas and abrirOracaoComObjectId return
     * without acting.
     */
    private ArrayList<Oracao> todasAsOracoes;

    /**
     * Set on the empty view only when the no-data message is shown, and set to null for the other
     * messages, so tapping the message reloads only in that state.
     */
    private View.OnClickListener onClickListenerRecarregar;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Built once per view in setupMenu, and its callbacks run only while the activity has it
     * registered.
     */
    private MenuProvider menuProvider;
    /**
     * Set by both atualizar() and loadDataIfNeeded(), so loadDataIfNeeded() runs at most once
     * until the fragment or its view is recreated.
     */
    private boolean isDataLoaded = false;
    /**
     * Set when a saved query exists but todasAsOracoes is still empty; obterOracoes' UI callback
     * then calls verificaQuerySearch again.
     */
    private boolean pendingSearchRestore = false;
    private boolean isConnected = false;

    /**
     * Preferencias key for the persisted search text.
     */
    private static final String kSEARCH_QUERY = "SEARCH_ORACAO";
    /**
     * Key passed to get/setFiltroFavoritos, so this list keeps its own favorites flag.
     */
    private static final String kORACOES = "Oracoes";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_oracoes, container, false);

        // Each new view starts with fresh lists, and the adapter created below binds to this new
        // oracoes instance.
        oracoes = new ArrayList<>();
        todasAsOracoes = new ArrayList<>();
        // A new view starts with empty lists, so it loads again when selected.
        isDataLoaded = false;

        listView = view.findViewById(R.id.listView);
        oracoesAdapter = new OracoesAdapter(getActivity(), oracoes);
        oracoesAdapter.setFilterCompletionListener(this);
        listView.setAdapter(oracoesAdapter);


        // Tapping the empty message runs atualizar, the same forced reload as swipe-to-refresh.
        onClickListenerRecarregar = v -> atualizar();

        empty = (TextView) view.findViewById(R.id.empty);
        empty.setText(getString(R.string.msg_nao_ha_dados));
        empty.setOnClickListener(onClickListenerRecarregar);

        // The footer is created here but not attached. footerViewAdicionada is reset because the
        // ListView and the footer are new.
        footerTextView = new TextView(getContext());
        footerViewAdicionada = false;
        footerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        footerTextView.setPadding(16, 16, 16, 16);
        footerTextView.setTextSize(15);
        footerTextView.setTextColor(getContext().getResources().getColor(R.color.DEFAULT_TEXTCOLOR));
        footerTextView.setTypeface(TypefaceHelper.get(getContext(), "bariol_regular.ttf"));


        // The ListView shows the empty TextView whenever the adapter reports zero items.
        listView.setEmptyView(empty);
        listView.setOnItemClickListener((parent, view1, position, id) -> {
            // The item is read through the ListView's adapter, which accounts for the footer. A
            // footer added with addFooterView(view) has null data, so footer taps return null and
            // are skipped.
            Oracao oracao = (Oracao) parent.getAdapter().getItem(position);
            if (oracao != null) {
                abrirOracao(oracao);
            }
        });

        refreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setOnRefreshListener(this::atualizar);

        MainActivity.isAppAbertoPorNotificacao();


        return view;
    }


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupMenu();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // The value is stored, and the swipe gesture is disabled while offline so a reload cannot
        // be started.
        this.isConnected = isConnected;
        if (refreshLayout != null && isAdded()) {
            // Executar na thread de UI
            Activity activity = getActivity();
            if (activity != null) {
                activity.runOnUiThread(() -> {
                    // Checked again inside the runnable because the fragment may detach before the
                    // posted code runs.
                    if (isAdded()) {
                        refreshLayout.setEnabled(isConnected);
                    }
                });
            }
        }
    }

    private void setupMenu() {
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.oracoes_musicas_menu, menu);

                // Favoritos
                itemFiltroFavoritos = menu.findItem(R.id.action_favoritos);
                if (itemFiltroFavoritos != null) {

                    // Each menu creation turns the favorites flag off, and the next call applies
                    // that state, restoring the full list.
                    removeFiltroFavoritos();

                    defineIconeFiltroFavoritos(itemFiltroFavoritos);
                }

                // SearchView
                itemSearch = menu.findItem(R.id.search);
                if (itemSearch != null) {
                    // Expects the item's action view to be an androidx SearchView.
                    searchView = (SearchView) itemSearch.getActionView();
                    if (searchView != null) {
                        searchView.setQueryHint(getString(R.string.txt_procurar));
                        searchView.setOnQueryTextListener(OracoesFragment.this);
                        searchView.setOnCloseListener(OracoesFragment.this);
                        // The searchable info is set in a posted runnable, and the activity is
                        // checked again there because the fragment may have detached in the
                        // meantime.
                        searchView.post(() -> {
                            if (getActivity() != null) {
                                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                            }
                        });
                    }

                    // Stores the host activity in the static Utils.activity field.
                    Utils.activity = (AppCompatActivity) getActivity();
                    itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Opening search turns the favorites filter off and rebuilds the full
                            // list, so the text filter runs over every prayer.
                            if (Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kORACOES)) {
                                removeFiltroFavoritos();
                                defineIconeFiltroFavoritos(itemFiltroFavoritos);
                            }
                            // Opens the text field and focuses it; returning true lets the
                            // expansion go ahead.
                            searchView.setIconified(false);
                            searchView.requestFocus();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Setting an empty query fires onQueryTextChange, which resets the
                            // adapter filter. The keyboard is then hidden, the saved query erased,
                            // and the list scrolled back to the top.
                            searchView.setQuery("", false);
                            searchView.clearFocus();
                            Utils.esconderTeclado(getContext());
                            salvaQuerySearch("");
                            rolarParaTopo();
                            return true;
                        }
                    });
                }
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                Log.d("MENU", "OracoesFragment.MenuProvider.onPrepareMenu");

                // These findItem results are used without null checks, so the menu resource must
                // contain every one of these ids.
                MenuItem itemSearch = menu.findItem(R.id.search);
                itemSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

                MenuItem itemFiltroFavoritos = menu.findItem(R.id.action_favoritos);
                itemFiltroFavoritos.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                // The products entry is hidden on this screen, and profile, share and about are
                // moved to the overflow menu.
                menu.findItem(R.id.action_produtos).setVisible(false);
                menu.findItem(R.id.action_perfil).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.findItem(R.id.action_compartilhar).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                menu.findItem(R.id.action_sobre).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);

            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_favoritos) {
                    // An open search is collapsed first so its collapse handler clears the query
                    // before the favorites filter is toggled.
                    if (itemSearch != null && (!searchView.isIconified())) {
                        itemSearch.collapseActionView();
                    }
                    mudaFiltroFavoritos(menuItem);
                    return true;
                }
                // Returning false leaves other menu items to the activity or to other providers.
                return false;
            }
        };
    }

    @Override
    public void onFragmentSelected() {
        Log.d("MENU", "OracoesFragment.onFragmentSelected");
        if (menuProvider != null && isAdded()) {
            // Adding the provider makes the host rebuild the options menu, which runs onCreateMenu
            // again and resets the favorites flag.
            requireActivity().addMenuProvider(menuProvider);
        }
    }

    @Override
    public void onFragmentUnselected() {
        Log.d("MENU", "OracoesFragment.onFragmentUnselected");
        // Clears the saved query so returning to this screen does not restore an old search.
        salvaQuerySearch("");
        if (menuProvider != null && isAdded()) {
            requireActivity().removeMenuProvider(menuProvider);
        }
    }

    @Override
    public void colapsarSearchViewSeAtivo() {
        // Acts only when the search field is open, meaning it is not iconified.
        if (itemSearch != null
                && searchView != null && !searchView.isIconified()) {
            itemSearch.collapseActionView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        compositeDisposable.clear();
    }

    private void removeFiltroFavoritos() {
        // Persists the favorites flag as off. It does not touch the icon or the list; callers
        // follow with defineIconeFiltroFavoritos for that.
        Preferencias.sharedInstance(getContext()).setFiltroFavoritos(kORACOES, false);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        salvaQuerySearch(query);
        // Returning false lets the SearchView carry out its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filter.filter runs asynchronously, and the result reaches onFilterComplete. The text is
        // also saved on every keystroke so it can be restored.
        oracoesAdapter.getFilter().filter(newText);
        salvaQuerySearch(newText);
        return false;
    }

    @Override
    public void onFilterComplete(int count, CharSequence constraint) {
        // With a query and zero matches, a query such as "ave" shows: Nenhuma oração encontrada
        // para "ave", and tapping does nothing. When there are matches, the text is left unchanged
        // because the list covers it.
        if (constraint != null && !constraint.toString().isEmpty()) {
            if (count == 0) {
                empty.setText("Nenhuma oração encontrada para \"" + constraint + "\"");
                empty.setOnClickListener(null);
            }
        } else {
            // É a lista normal (sem filtro de busca). Verifica se é favoritos.
            boolean filtroFavoritos = Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kORACOES);
            // With no query, an empty list shows the no-favorites text if the filter is on.
            // Otherwise it shows the tap-to-reload no-data text.
            if (count == 0) {
                if (filtroFavoritos) {
                    empty.setText(getString(R.string.nenhum_favorito));
                    empty.setOnClickListener(null);
                } else {
                    empty.setText(getString(R.string.msg_nao_ha_dados));
                    empty.setOnClickListener(onClickListenerRecarregar);
                }
            }
        }
    }

    @Override
    public boolean onClose() {
        if (itemSearch != null) {
            itemSearch.collapseActionView();
        }
        // Collapses the menu item so its collapse handler resets the query. Returning false keeps
        // the SearchView's default close behavior.
        return false;
    }

    private void salvaQuerySearch(String newText) {
        Preferencias.sharedInstance(getContext()).setStringValue(kSEARCH_QUERY, newText);
    }

    private String recuperaQuerySearch() {
        return Preferencias.sharedInstance(getContext()).getStringValue(kSEARCH_QUERY, "");
    }

    /**
     * Returns true only when a restore was scheduled. It returns false when no query is saved or
     * when the restore is deferred until data arrives.
     */
    public boolean verificaQuerySearch() {
        String query = recuperaQuerySearch();

        if (query.isEmpty()) {
            return false;
        }

        if (todasAsOracoes.isEmpty()) {
            pendingSearchRestore = true;
            return false;
        }

        pendingSearchRestore = false;

        // The Handler uses the calling thread's looper, and the restore runs 200 ms later with a
        // check that the menu views exist.
        new Handler().postDelayed(() -> {
            if (searchView != null && itemSearch != null) {
                // Expanding goes through onMenuItemActionExpand, which turns favorites off.
                // setQuery with submit false then filters through onQueryTextChange, and
                // clearFocus drops the keyboard.
                itemSearch.expandActionView();
                searchView.post(() -> {
                    searchView.setQuery(query, false);
                    searchView.clearFocus();
                });
            }
        }, 200);

        return true;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Rebinds the rows each time the fragment resumes, so anything read at bind time reflects
        // current data.
        oracoesAdapter.notifyDataSetChanged();
    }

    public void rolarParaTopo() {
        listView.smoothScrollToPosition(0);
    }

    private void mudaFiltroFavoritos(MenuItem item) {
        // Flips the persisted flag; defineIconeFiltroFavoritos then reads it back and refilters
        // the list.
        boolean novoFiltro = !Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kORACOES);
        Preferencias.sharedInstance(getContext()).setFiltroFavoritos(kORACOES, novoFiltro);
        defineIconeFiltroFavoritos(item);
    }

    private void defineIconeFiltroFavoritos(MenuItem item) {
        // Returns early when detached, because getString and Preferencias need an attached
        // context.
        if (!isAdded()) return;
        boolean filtroFavoritos = Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kORACOES);
        if (filtroFavoritos) {
            item.setIcon(R.drawable.ic_menu_favoritos_on);
            item.setTitle(getString(R.string.action_favoritos_on));
        } else {
            item.setIcon(R.drawable.ic_action_favorito_off);
            item.setTitle(getString(R.string.action_favoritos_off));
        }
        // Every icon update also rebuilds oracoes. Callers such as menu creation and the load
        // callback rely on this to reapply the filter.
        filtrarOracoesFavoritas(filtroFavoritos);
    }

    private void abrirOracao(Oracao oracao) {
        Intent intent = new Intent(getActivity(), DetalhesActivity.class);
        intent.putExtra("objectId", oracao.getObjectId());
        intent.putExtra("nome", oracao.getNome());
        intent.putExtra("texto", oracao.getTexto());
        // The HTML text goes through Preferencias under "textoHtml" instead of an intent extra,
        // and each open overwrites the previous value.
        Preferencias.sharedInstance(getContext()).setStringValue("textoHtml", oracao.getTextoHtml());
        intent.putExtra("tipo", "oracao");
        startActivity(intent);
    }

    private void filtrarOracoesFavoritas(boolean mostrarSomenteFavoritas) {
        // Before the first load nothing is rebuilt, and the list stays as it is.
        if (getContext() == null || todasAsOracoes.isEmpty()) return;

        String mensagemNenhumFavorito = getContext().getResources().getString(R.string.nenhum_favorito);
        String mensagemSomenteFavoritos = getContext().getResources().getString(R.string.somente_favoritos);

        // Cleared in place so the adapter keeps the same backing list.
        oracoes.clear();

        if (mostrarSomenteFavoritas) {
            for (Oracao oracao : todasAsOracoes) {
                // Favorite status is looked up per item by objectId from Preferencias.
                if (Preferencias.sharedInstance(getContext()).getFavorito(oracao.getObjectId())) {
                    oracoes.add(oracao);
                }
            }
            if (oracoes.isEmpty()) {
                // Nenhum favorito encontrado
                empty.setText(mensagemNenhumFavorito);
                empty.setOnClickListener(null);
                empty.setClickable(false);
                listView.setEmptyView(empty);
            } else {
                // Adiciona footer apenas uma vez
                if (!footerViewAdicionada && footerTextView != null) {
                    footerTextView.setText(mensagemSomenteFavoritos);
                    listView.addFooterView(footerTextView);
                    footerViewAdicionada = true;
                } else if (footerViewAdicionada && !footerTextView.getText().equals(mensagemSomenteFavoritos)) {
                    footerTextView.setText(mensagemSomenteFavoritos);
                }
            }
            oracoesAdapter.notifyDataSetChanged();
        } else {
            // Mostrar todas as orações
            oracoes.addAll(todasAsOracoes);
            // Turning the filter off detaches the footer and restores every prayer.
            if (footerViewAdicionada) {
                listView.removeFooterView(footerTextView);
                footerViewAdicionada = false;
            }
            oracoesAdapter.notifyDataSetChanged();
        }
    }


    private void obtemConfigHtmlOracao() {
        // The callback discards its arguments; the call runs only for its side effects.
        ConfigHtmlFactory.configHtml(getContext(), (configs, erro, context) -> {});
    }

    private void obterOracoes() {
        if (!isAdded()) return;
        // Shows the spinner and a loading message, and disables tap-to-reload while the request is
        // pending.
        refreshLayout.setRefreshing(true);
        empty.setText(getString(R.string.msg_obtendo_conteudo));
        empty.setOnClickListener(null);

        obtemConfigHtmlOracao();

        // The subscription is kept so onDestroyView can dispose it if the view goes away first.
        compositeDisposable.add(OracaoFactory.todosItens(getContext(), (entities, erro, context) -> {
            // The result may arrive after the fragment detached; in that case it is dropped.
            if (!isAdded()) return;
            final ArrayList<Oracao> oracoesTemp = new ArrayList<>();
            final ArrayList<Oracao> todasAsOracoesTemp = new ArrayList<>();
            if (entities != null && !entities.isEmpty()) {
                for (EntityObject object : entities) {
                    // Casts each entity, so the factory must return Oracao instances.
                    Oracao oracao = (Oracao) object;
                    oracoesTemp.add(oracao);
                    todasAsOracoesTemp.add(oracao);
                }
            }

            Activity activity = getActivity();
            if (activity != null) {
                // List and view changes are moved to the UI thread and rechecked for attachment
                // there.
                activity.runOnUiThread(() -> {
                    if (!isAdded()) return;
                    empty.setText("");
                    oracoes.clear();
                    oracoes.addAll(oracoesTemp);
                    todasAsOracoes.clear();
                    todasAsOracoes.addAll(todasAsOracoesTemp);
                    // With data, the current favorites state is reapplied through the icon update.
                    // With no data and an error, the tap-to-reload message is shown. With no data
                    // and no error, the text stays blank.
                    if (!oracoesTemp.isEmpty()) {
                        if (itemFiltroFavoritos != null) {
                            defineIconeFiltroFavoritos(itemFiltroFavoritos);
                        }
                    } else if (erro != null && !erro.isEmpty()) {
                        empty.setText(getString(R.string.msg_nao_ha_dados));
                        empty.setOnClickListener(onClickListenerRecarregar);
                    }
                    oracoesAdapter.notifyDataSetChanged();
                    refreshLayout.setRefreshing(false);
                    Utils.escondeHUD();
                    // Finishes a search restore that verificaQuerySearch deferred because the list
                    // was empty.
                    if (pendingSearchRestore) {
                        verificaQuerySearch();
                    }
                });
            }
        }));
    }

    public void atualizar() {
        // Set before the fetch so a later loadDataIfNeeded does nothing.
        isDataLoaded = true;
        // Both forced-refresh requests are made before obterOracoes starts its fetch.
        OracaoFactory.forcarAtualizacaoDosItens(getContext());
        ConfigHtmlFactory.forcarAtualizacaoDoConfigHtml(getContext());
        obterOracoes();
    }

    public void loadDataIfNeeded() {
        // Runs at most once per view, because isDataLoaded is reset only in onCreateView.
        if (!isAdded() || isDataLoaded) return;

        // Verifica se o app foi aberto por notificação
        boolean isAppAbertoPorNotificacao = MainActivity.isAppAbertoPorNotificacao();

        // Se a versão do app mudou, sempre atualiza
        if (PocketTercoApplication.versaoDoAppMudou()) {
            Log.d("PocketTerco", "Versão do app mudou. Forçando atualização em " + getClass().getSimpleName());
            atualizar();
        } else {
            if (!isAppAbertoPorNotificacao) {
                Log.d("PocketTerco", "Fluxo normal de atualização em " + getClass().getSimpleName());
                obterOracoes();
            } else {
                Log.d("PocketTerco", "App aberto por notificação. Atualização ignorada em " + getClass().getSimpleName());
                obterOracoes();
            }
        }
        isDataLoaded = true;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        salvaQuerySearch("");
    }

    public void abrirOracaoComObjectId(String objectId) {

        // Empty or null ids, and calls made before the list is loaded, return silently, so the
        // caller must wait for data.
        if (objectId == null || objectId.isEmpty()) {
            return;
        }

        if (todasAsOracoes == null || todasAsOracoes.isEmpty() || getContext() == null) {
            return;
        }

        Oracao oracaoEncontrada = null;
        // A linear search that takes the first prayer with a matching objectId.
        for (Oracao oracao : todasAsOracoes) {
            if (objectId.equals(oracao.getObjectId())) {
                oracaoEncontrada = oracao;
                break;
            }
        }

        if (oracaoEncontrada != null) {
            // The position comes from the adapter's current, possibly filtered contents and is -1
            // when the item is hidden. In that case the prayer still opens, but the list does not
            // scroll.
            int position = oracoesAdapter.getPosition(oracaoEncontrada);
            if (position > -1) {
                listView.smoothScrollToPosition(position);
            }
            abrirOracao(oracaoEncontrada);
        }
    }
}
