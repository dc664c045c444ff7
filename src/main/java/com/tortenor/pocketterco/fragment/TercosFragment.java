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
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.AudioTercoActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.TercoActivity;
import com.tortenor.pocketterco.adapter.EtiquetasAdapter;
import com.tortenor.pocketterco.adapter.TercosAdapter;
import com.tortenor.pocketterco.apiDAL.ConfigHtmlFactory;
import com.tortenor.pocketterco.apiDAL.EtiquetaFactory;
import com.tortenor.pocketterco.apiDAL.MensagemFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Etiqueta;
import com.tortenor.pocketterco.model.Produto;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;
import com.tortenor.pocketterco.util.AudioPlayer;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.SearchViewCollapsable;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.ArrayList;

public class TercosFragment extends BaseConnectivityFragment implements SearchView.OnQueryTextListener, SearchView.OnCloseListener, TercosAdapter.FilterCompletionListener, FragmentMenuHandler, SearchViewCollapsable {

    /**
     * True only while footerTextView is attached to listView, so filtrarTercosComEtiqueta attaches
     * the footer at most once and removes it only when it is attached.
     */
    boolean footerViewAdicionada = false;
    /**
     * Preferencias key for the current search text; it is reset to "" when the search collapses,
     * when the fragment is unselected and in onDestroy, and verificaQuerySearch reads it to
     * restore a search.
     */
    public static final String kSEARCH_QUERY = "SEARCH_TERCO";
    private AudioPlayer audioPlayer = new AudioPlayer();
    /**
     * Stays false until the first obterTercos callback finishes, so onResume and atualizar do not
     * start a second load while the one begun in onCreateView is still pending.
     */
    private boolean podeAtualizarAposPrimeiraExecucao = false;
    private SearchView searchView;
    private MenuItem itemSearch;
    private MenuItem itemFiltroFavoritos;
    private RecyclerView etiquetasRecyclerView;
    /**
     * Same list instance the EtiquetasAdapter was built with; obterEtiquetas refills it in place
     * and then notifies the adapter.
     */
    private ArrayList<Etiqueta> etiquetas;
    private EtiquetasAdapter etiquetasAdapter;
    private ArrayList<Terco> tercos, todosOsTercos;
    private TercosAdapter tercosAdapter;
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private TextView empty;
    private TextView footerTextView;
    /**
     * Attached to the empty view only while the generic no-data message is shown; it is removed
     * for loading and no-match messages so tapping them does not start a reload.
     */
    private View.OnClickListener onClickListenerRecarregar;
    /**
     * Preferencias key for the selected tag name; Etiqueta.ETIQUETA_TUDO means no tag filter.
     */
    public static final String kETIQUETA_SELECIONADA = "com.tortenor.pocketterco.etiquetaSelecionada";
    /**
     * Built in setupMenu; added to the activity when the fragment is selected and removed when it
     * is unselected.
     */
    private MenuProvider menuProvider;
    /**
     * Set when onFragmentSelected runs before setupMenu has built the provider, so setupMenu
     * registers it as soon as it exists.
     */
    private boolean addMenuProviderLate = false;


    public TercosFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("MENU", "TercosFragment.onCreateView");
        final View rootView = inflater.inflate(R.layout.fragment_tercos, container, false);

        // Created before the adapter so that the adapter and obterEtiquetas share one list.
        etiquetas = new ArrayList<>();
        etiquetasRecyclerView = rootView.findViewById(R.id.filtroListView);
        // Hidden until obterEtiquetas receives a non-empty list.
        etiquetasRecyclerView.setVisibility(View.GONE);
        etiquetasRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        etiquetasAdapter = new EtiquetasAdapter(getContext(), etiquetas, (etiquetaSelecionada, posicao) -> {
            String etiquetaAGuardar = etiquetaSelecionada;
            // Clicking the tag that is already stored switches to ETIQUETA_TUDO; for example, with
            // "X" stored, clicking "X" stores ETIQUETA_TUDO and shows all items again.
            if (etiquetaSelecionada.equals(Preferencias.sharedInstance(getContext()).getStringValue(kETIQUETA_SELECIONADA, ""))) {
                // ao clicar novamente sobre a etiqueta, ela será des-selecionada...
                etiquetaAGuardar = Etiqueta.ETIQUETA_TUDO;
            }
            // Stored before filtering so that menu creation and later reloads reapply the same
            // tag; setSelecionado returns the index used to scroll the bar, and the list is
            // scrolled back to its first row.
            Preferencias.sharedInstance(getContext()).setStringValue(kETIQUETA_SELECIONADA, etiquetaAGuardar);
            filtrarTercosComEtiqueta(etiquetaAGuardar);
            int indexTag = etiquetasAdapter.setSelecionado(etiquetaAGuardar);
            smoothToPosition(indexTag);
            rolarParaTopo();
        });

        etiquetasRecyclerView.setAdapter(etiquetasAdapter);

        tercos = new ArrayList<>();
        todosOsTercos = new ArrayList<>();
        listView = rootView.findViewById(R.id.listViewTercos);
        // The adapter reads the same tercos list that this fragment refills, so every change must
        // be followed by notifyDataSetChanged.
        tercosAdapter = new TercosAdapter(getActivity(), tercos, this);
        // Reports each search result count to onFilterComplete, which chooses the empty-view
        // message.
        tercosAdapter.setFilterCompletionListener(this); // para controlar a mensagem de nenhum item encontrado
        listView.setAdapter(tercosAdapter);

        onClickListenerRecarregar = (v -> {
            obterTercos();
        });

        empty = rootView.findViewById(R.id.empty);
        empty.setText(getString(R.string.msg_nao_ha_dados));
        empty.setOnClickListener(onClickListenerRecarregar);

        // The footer is built in code and attached only while a tag or favorites filter shows a
        // non-empty subset.
        footerTextView = new TextView(getContext());
        footerViewAdicionada = false;
        footerTextView.setGravity(Gravity.CENTER);
        footerTextView.setPadding(16, 16, 16, 16);
        footerTextView.setTextSize(15);
        footerTextView.setTextColor(getContext().getResources().getColor(R.color.DEFAULT_TEXTCOLOR));
        footerTextView.setTypeface(TypefaceHelper.get(getContext(), "bariol_regular.ttf"));

        // ListView shows the empty view whenever its adapter has no rows, so the text set on it
        // serves as the loading, no-data and no-match message.
        listView.setEmptyView(empty);

        listView.setOnItemClickListener((parent, item, position, id) -> {
            // With a footer attached, ListView wraps the adapter, and the footer row returns the
            // data passed to addFooterView, which is null here; the null check keeps a tap on the
            // footer from opening anything.
            Object objeto = parent.getAdapter().getItem(position);
            // nem sempre estará retornando um objeto Terco. Há filtros acima (favoritos, tags) que
            // podem exibir alguma mensagem no footer da listView. Nestes casos não quero nada abrindo
            // vários alerts sucessivamente...
            if (objeto != null) {
                Terco terco = (Terco) objeto;
                confirmaSeDesejaContinuar(terco, false);
            }
        });
        // Configurando a bolinha do refresh
        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        // A pull-to-refresh runs forcarAtualizar, which calls each factory's forcarAtualizacao
        // method before loading, instead of a plain obterTercos.
        refreshLayout.setOnRefreshListener(this::forcarAtualizar);
        boolean aberto_por_notificacao = MainActivity.isAppAbertoPorNotificacao();
        // All three branches call obterTercos and differ only in the log text, so the first load
        // always starts here.
        if (PocketTercoApplication.versaoDoAppMudou()) {
            Log.d("PocketTerco", "Versão do app mudou. Forçando atualização em " + getClass().getSimpleName());
            obterTercos();
        } else if (!aberto_por_notificacao) {
            Log.d("PocketTerco", "Fluxo normal de atualização em " + getClass().getSimpleName());
            obterTercos();
        } else {
            Log.d("PocketTerco", "App aberto por notificação. Carregando Terços do cache em " + getClass().getSimpleName());
            obterTercos();
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Log.d("MENU", "TercosFragment.onViewCreated");
        // Built only once the view exists, because the provider callbacks use etiquetasAdapter,
        // the recycler view and the list.
        setupMenu();
    }

    /**
     * Turns pull-to-refresh off while offline. The callback may arrive off the main thread, so the
     * view change is posted to the UI thread and isAdded is checked again, because the fragment
     * can detach before the runnable runs.
     */
    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Garantir que refreshLayout, que é uma view, não seja nulo
        if (refreshLayout == null || !isAdded()) {
            return;
        }

        // Obter a Activity de forma segura
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(() -> {
                // Verificar novamente no UI thread
                if (!isAdded()) {
                    return;
                }
                refreshLayout.setEnabled(isConnected);
            });
        }
    }

    /**
     * Builds the provider but registers it here only when onFragmentSelected ran first; otherwise
     * onFragmentSelected registers it later.
     */
    private void setupMenu() {
        Log.d("MENU", "TercosFragment.setupMenu");
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                Log.d("MENU", "TercosFragment.MenuProvider.onCreateMenu");
                menuInflater.inflate(R.menu.tercos_menu, menu);

                itemSearch = menu.findItem(R.id.search);
                if (itemSearch != null) {
                    searchView = (SearchView) itemSearch.getActionView();

                    if (searchView != null) {
                        searchView.setQueryHint(getString(R.string.txt_procurar));
                        searchView.setOnQueryTextListener(TercosFragment.this);
                        searchView.setOnCloseListener(TercosFragment.this);
                        // O post será adicionado à fila de mensagens da MainLooper, o que permite que a IU continue respondendo durante o tempo de espera da execução.
                        searchView.post(() -> {
                            // The posted runnable can run after the fragment detaches, so the
                            // activity is checked before the SearchManager lookup.
                            if (getActivity() != null) {
                                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                            }
                        });
                        itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                            @Override
                            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                                // Expanding hides the tag bar and resets the list to all items, so
                                // a search covers everything loaded and not just the selected tag.
                                configuraEtiquetasParaAbrirOuFecharPesquisa(false);
                                searchView.setIconified(false);
                                searchView.requestFocus();
                                return true;
                            }

                            @Override
                            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                                // Collapsing clears the text and focus, restores the tag bar and
                                // its stored filter, hides the keyboard, clears the stored query
                                // and scrolls to the top.
                                searchView.setQuery("", false);
                                searchView.clearFocus();
                                configuraEtiquetasParaAbrirOuFecharPesquisa(true);
                                Utils.esconderTeclado(getContext());
                                salvaQuerySearch("");
                                rolarParaTopo();
                                return true;
                            }
                        });
                    }
                }

                // Each time the menu is inflated, the stored tag, or ETIQUETA_TUDO by default, is
                // selected, centred and applied again.
                String etiquetaAGuardar = Preferencias.sharedInstance(getContext()).getStringValue(kETIQUETA_SELECIONADA, Etiqueta.ETIQUETA_TUDO);
                int indexTag = etiquetasAdapter.setSelecionado(etiquetaAGuardar);
                smoothToPosition(indexTag);
                filtrarTercosComEtiqueta(etiquetaAGuardar);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                Log.d("MENU", "TercosFragment.MenuProvider.onMenuItemSelected");
                // Returning false leaves item handling to the activity and any other providers.
                return false; // Não processar mais esse evento
            }

            @Override
            public void onPrepareMenu(Menu menu) {
                Log.d("MENU", "TercosFragment.MenuProvider.onPrepareMenu");

                MenuItem menuSearch         = menu.findItem(R.id.search);
                MenuItem menuProdutos = menu.findItem(R.id.action_produtos);
                if (menuSearch != null) {
                    menuSearch.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                }
                if (menuProdutos != null) {
                    menuProdutos.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                }

                MenuItem menuPerfil         = menu.findItem(R.id.action_perfil);
                MenuItem menuCompartilhar   = menu.findItem(R.id.action_compartilhar);
                MenuItem menuSobre          = menu.findItem(R.id.action_sobre);

                if (menuPerfil != null) { menuPerfil.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); }
                if (menuCompartilhar != null) { menuCompartilhar.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); }
                if (menuSobre != null) { menuSobre.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER); }
            }
        };

        // The flag is cleared even when the fragment is not attached, so a late registration is
        // tried only once.
        if (addMenuProviderLate) {
            if (isAdded()) {  // Verifica se o Fragment está anexado
                requireActivity().addMenuProvider(menuProvider);
            }
            addMenuProviderLate = false;
        }
    }

    // chamado quando este fragmento é selecionado
    @Override
    public void onFragmentSelected() {
        Log.d("MENU", "TercosFragment.onFragmentSelected");
        // With no provider yet, the request is deferred through addMenuProviderLate instead of
        // being dropped.
        if (menuProvider != null) {
            if (isAdded()) {  // Verifica se o Fragment está anexado
                requireActivity().addMenuProvider(menuProvider);
            }
        } else {
            Log.e("MENU", "TercosFragment.onFragmentSelected - menuProvider é nulo");
            addMenuProviderLate = true;
        }
    }

    // Quando o fragment não está mais selecionado, remova o provider
    @Override
    public void onFragmentUnselected() {
        Log.d("MENU", "TercosFragment.onFragmentUnselected");
        // Clearing the stored query here means verificaQuerySearch finds nothing to restore after
        // the user switches away.
        salvaQuerySearch("");
        if (menuProvider != null && isAdded()) { // Verifica se o Fragment está anexado
            requireActivity().removeMenuProvider(menuProvider);
        }
    }

    @Override
    public void colapsarSearchViewSeAtivo() {
        // Only an expanded search is collapsed; the collapse listener then does the cleanup.
        if (itemSearch != null && searchView != null) {
            if (!searchView.isIconified()) {
                itemSearch.collapseActionView();
            }
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submitting only stores the text, since filtering already happens on each change;
        // returning false leaves the default submit handling to SearchView.
        salvaQuerySearch(query);
        return false;
    }


    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the adapter's current rows, which are already narrowed by tag unless the search
        // expansion reset them; the result arrives in onFilterComplete.
        tercosAdapter.getFilter().filter(newText);
        salvaQuerySearch(newText);
        return false;
    }

    // Esse método é chamado pelo TercosAdapter. Ele monitora o digitado pelo usuário no Search e apresenta os tercos que serão exibidos
    @Override
    public void onFilterComplete(int resultCount, CharSequence query) {
        // With text typed and zero results, for example "abc", the empty view reads Nenhum item
        // encontrado para "abc" and cannot be tapped. An empty query restores the default message
        // and the reload tap, and a non-empty result leaves the text unchanged because the list is
        // not empty.
        if (query != null && !query.toString().isEmpty()) {
            if (resultCount == 0) {
                empty.setText("Nenhum item encontrado para \"" + query + "\"");
                empty.setOnClickListener(null);
            }
        } else {
            empty.setText(getString(R.string.msg_nao_ha_dados));
            empty.setOnClickListener(onClickListenerRecarregar);
        }
    }

    @Override
    public boolean onClose() {
        // Collapsing the item runs the collapse listener, so closing with the X button gets the
        // same cleanup as the back arrow; returning false keeps SearchView's own close behaviour.
        if (itemSearch != null) {
            itemSearch.collapseActionView();
        }
        return false;
    }

    private void salvaQuerySearch(String query) {
        Preferencias.sharedInstance(getContext()).setStringValue(kSEARCH_QUERY, query);
    }

    private String recuperaQuerySearch() {
        return Preferencias.sharedInstance(getContext()).getStringValue(kSEARCH_QUERY, "");
    }

    /**
     * When a query is stored, it expands the search item after 200 ms on the current thread's
     * handler, then sets the text without submitting and clears focus. It returns true only in
     * that case, so the caller can tell whether a search is being restored.
     */
    public boolean verificaQuerySearch() {
        final String query = recuperaQuerySearch();
        if (!query.isEmpty()) {
            new Handler().postDelayed(() -> {
                if (searchView != null && itemSearch != null) {
                    itemSearch.expandActionView();
                    searchView.post(() -> {
                        searchView.setQuery(query, false);
                        searchView.clearFocus();
                        // The expand listener has already hidden the tags; they are hidden again
                        // after the text is set.
                        configuraEtiquetasParaAbrirOuFecharPesquisa(false); // esconde as etiquetas durante a pesquisa
                    });
                }
            }, 200);
            return true;
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The reload on resume runs only after the first load finished, since onCreateView already
        // started one.
        if (podeAtualizarAposPrimeiraExecucao) {
            obterTercos();
        }
    }

    /**
     * When showing, the selection, scroll and filter are posted until after the bar is laid out,
     * so smoothToPosition can read a measured width. When hiding, the list goes back to all items.
     */
    public void configuraEtiquetasParaAbrirOuFecharPesquisa(boolean monstrarEtiquetas) {
        if (etiquetasRecyclerView != null) {
            if (monstrarEtiquetas) {
                String etiquetaAGuardar = Preferencias.sharedInstance(getContext()).getStringValue(kETIQUETA_SELECIONADA, Etiqueta.ETIQUETA_TUDO);
                etiquetasRecyclerView.setVisibility(View.VISIBLE);
                etiquetasRecyclerView.post(() -> {
                    int indexTag = etiquetasAdapter.setSelecionado(etiquetaAGuardar);
                    smoothToPosition(indexTag);
                    filtrarTercosComEtiqueta(etiquetaAGuardar);
                });
            } else {
                etiquetasRecyclerView.setVisibility(View.GONE);
                filtrarTercosComEtiqueta(Etiqueta.ETIQUETA_TUDO);
            }
        }
    }

    // este metodo não abre o alert perguntando se deseja continuar. Outro método pode chamar este método após confirmar em alert.
    private void abrirTerco(Terco terco) {
        ((MainActivity)getActivity()).pause();
        Intent intent;
        intent = new Intent(getActivity(), TercoActivity.class);

        intent.putExtra("terco", terco);
        startActivity(intent);

        if (Preferencias.sharedInstance(getContext()).getTocarSom()) {
            audioPlayer.play(getContext(), R.raw.abrir_terco);
        }
    }

    /**
     * Like abrirTerco, but it also passes MainActivity's session token and plays no sound.
     */
    private void abrirAudioTerco(Terco terco) {
        ((MainActivity)getActivity()).pause();
        Intent intent;
        intent = new Intent(getActivity(), AudioTercoActivity.class);

        intent.putExtra("terco", terco);
        intent.putExtra("token", ((MainActivity)getActivity()).getSessionToken());
        startActivity(intent);
    }


    /**
     * When the item has a saved position above 0, for example 5, a dialog offers restart, which
     * sets the position to 0 before opening, continue, which opens as is, or cancel. With position
     * 0 it opens directly. audioTerco picks the audio screen.
     */
    public void confirmaSeDesejaContinuar(final Terco terco, final boolean audioTerco) {
        if (terco.getIndiceParou(getContext()) > 0) {
            new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.action_continuar))
                    .content(getString(R.string.msg_terco_deseja_continuar))
                    .positiveText(getString(R.string.action_reiniciar))
                    .positiveColorRes(R.color.COR_POMEGRANATE)
                    .onPositive((dialog, which) -> {
                        dialog.dismiss();
                        terco.setIndiceParou(getContext(), 0);
                        if (audioTerco) {
                            abrirAudioTerco(terco);
                        } else {
                            abrirTerco(terco);
                        }
                    })
                    .negativeText(R.string.action_continuar)
                    .negativeColorRes(R.color.COR_NEPHRITIS)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                        if (audioTerco) {
                            abrirAudioTerco(terco);
                        } else {
                            abrirTerco(terco);
                        }
                    })
                    .neutralText(R.string.action_cancelar)
                    .neutralColorRes(R.color.COR_PRETO)
                    .onNeutral((dialog, which) -> dialog.dismiss())
                    .show();
        } else {
            if (audioTerco) {
                abrirAudioTerco(terco);
            } else {
                abrirTerco(terco);
            }
        }
    }

    private void obtemConfigHtmls() {
        // The callback is empty, so only what ConfigHtmlFactory.configHtml does on its own matters
        // here.
        ConfigHtmlFactory.configHtml(getContext(), (result, errormsg, context) -> {

        });
    }

    /**
     * Returns at once when detached, because it calls getString and touches views. It shows the
     * spinner and loading text, starts the config, tag and message requests, then loads items; the
     * callback checks attachment both before and inside the UI-thread runnable.
     */
    private void obterTercos() {
        if (!isAdded()) {
            return;
        }

        refreshLayout.setRefreshing(true);
        // The empty view cannot be tapped while loading, so repeated taps cannot start overlapping
        // loads.
        empty.setText(getString(R.string.msg_obtendo_conteudo));
        empty.setOnClickListener(null);
        empty.setClickable(false);

        obtemConfigHtmls();
        obterEtiquetas();

        MainActivity activity = (MainActivity)getActivity();
        if (activity != null) {
            activity.atualizaMensagens();
        }

        TercoFactory.todosOsTercos(getContext(), (resultList, errormsg, context) -> {
            if (isAdded()) {
                Activity activity1 = getActivity();
                if (activity1 != null) {
                    activity1.runOnUiThread(() -> {
                        if (isAdded()) {
                            // Both lists are replaced only when the result is non-empty; an empty
                            // result keeps whatever was shown before.
                            if (resultList != null && !resultList.isEmpty()) {
                                tercos.clear();
                                todosOsTercos.clear();
                                for (ParseObject object : resultList) {
                                    Terco terco = (Terco) object;
                                    Produto produto = terco.getProduto();
                                    // Items tied to a Produto are kept only when it is purchased;
                                    // for example, three results with one unpurchased product
                                    // leave two items in both lists.
                                    if (produto == null || produto.getComprado(context)) {
                                        tercos.add(terco);
                                        todosOsTercos.add(terco);
                                    }
                                }
                                // The stored tag filter is reapplied after each load, so a reload
                                // keeps the user's tag selection.
                                String etiquetaAGuardar = Preferencias.sharedInstance(getContext()).getStringValue(kETIQUETA_SELECIONADA, Etiqueta.ETIQUETA_TUDO);
                                int indexTag = etiquetasAdapter.setSelecionado(etiquetaAGuardar);
                                smoothToPosition(indexTag);
                                filtrarTercosComEtiqueta(etiquetaAGuardar);
                                Log.i("PocketTerco", "Terco: " + tercos.size());
                                tercosAdapter.notifyDataSetChanged();

                            } else if (errormsg != null && !errormsg.isEmpty()) {
                                empty.setText(getString(R.string.msg_nao_ha_dados));
                                empty.setOnClickListener(onClickListenerRecarregar);
                                empty.setClickable(true);
                            }
                            // Runs for every outcome, so the spinner always stops and later
                            // onResume and atualizar calls are allowed to reload.
                            refreshLayout.setRefreshing(false);
                            podeAtualizarAposPrimeiraExecucao = true;
                            Utils.escondeHUD();
                        }
                    });
                }
            }
        });
    }


    private void obterEtiquetas() {
        // Only checks attachment before posting; the posted runnable does not check it again.
        EtiquetaFactory.todasAsEtiquetas(getContext(), 0, (listresult, errorString, context) -> {
            if (!isAdded()) return;
            requireActivity().runOnUiThread(() -> {
                if (listresult != null && !listresult.isEmpty()) {
                    etiquetas.clear();
                    // The two built-in entries for all items and favorites always come first,
                    // followed by the tags in the order loaded.
                    etiquetas.add(Etiqueta.etiquetaTudo());
                    etiquetas.add(Etiqueta.etiquetaFavoritos());
                    for (EntityObject object : listresult) {
                        Etiqueta etiqueta = (Etiqueta)object;
                        etiquetas.add(etiqueta);
                    }
                    etiquetasRecyclerView.setVisibility(View.VISIBLE);
                } else if (errorString == null) {
                    etiquetas.clear();
                    etiquetasRecyclerView.setVisibility(View.GONE);
                }
                etiquetasAdapter.notifyDataSetChanged();
            });
        });
    }


    /**
     * Does nothing when detached or before any item has loaded. ETIQUETA_TUDO restores all items
     * and removes the footer; favorites keeps items whose getFavorito is true, and any other name
     * keeps items with possuiEtiqueta. An empty subset shows a no-match message in the empty view,
     * and a non-empty one shows an explanation in the footer.
     */
    private void filtrarTercosComEtiqueta(String enviarSomenteDaEtiqueta) {
        if (isAdded() && !todosOsTercos.isEmpty()) {
            if (enviarSomenteDaEtiqueta.equals(Etiqueta.ETIQUETA_TUDO)) {
                tercos.clear();
                tercos.addAll(todosOsTercos);
                if (footerViewAdicionada) {
                    listView.removeFooterView(footerTextView);
                    footerViewAdicionada = false;
                }
                tercosAdapter.notifyDataSetChanged();
            } else {

                String mensagemNenhumItem = getContext().getResources().getString(R.string.nenhum_favorito);
                String mensagemSomenteItem = getContext().getResources().getString(R.string.somente_favoritos_etiqueta);

                tercos.clear();

                if (enviarSomenteDaEtiqueta.equals(Etiqueta.ETIQUETA_FAVORITOS)) {
                    for (Terco terco : todosOsTercos) {
                        if (terco.getFavorito(getContext())) {
                            tercos.add(terco);
                        }
                    }
                } else {
                    // Tag messages are built from the name; for tag "X" matching 2 of 10 items,
                    // tercos holds 2 and the footer begins "Mostrando apenas os itens com a
                    // etiqueta X.".
                    mensagemNenhumItem = "Nenhum item com a etiqueta " + enviarSomenteDaEtiqueta;
                    mensagemSomenteItem = "Mostrando apenas os itens com a etiqueta " + enviarSomenteDaEtiqueta + ".\nSelecione a etiqueta '" + Etiqueta.ETIQUETA_TUDO + "' para mostrar todos";
                    for (Terco terco : todosOsTercos) {
                        if (terco.possuiEtiqueta(enviarSomenteDaEtiqueta)) {
                            tercos.add(terco);
                        }
                    }
                }
                // The adapter is notified before the empty check, so the ListView sees the new row
                // count before the empty view text is set.
                tercosAdapter.notifyDataSetChanged();
                if (tercos.isEmpty()) {
                    empty.setText(mensagemNenhumItem);
                    empty.setOnClickListener(null);
                    empty.setClickable(false);
                    listView.setEmptyView(empty);
                } else {
                    // An attached footer only gets new text when the message differs, which avoids
                    // a second addFooterView.
                    if (!footerViewAdicionada && footerTextView != null) {
                        footerTextView.setText(mensagemSomenteItem);
                        listView.addFooterView(footerTextView);
                        footerViewAdicionada = true;
                    } else if (footerViewAdicionada && !footerTextView.getText().equals(mensagemSomenteItem)) {
                        footerTextView.setText(mensagemSomenteItem);
                    }
                }
            }
        }
    }

    // rola a lista de etiquetas para deixar a etiqueta selecionada no meio da largura
    private void smoothToPosition(final int indexTag) {
        // Waits 10 ms, then places the item at offset half the bar's width; a bar 1080 pixels wide
        // gives an offset of 540.
        etiquetasRecyclerView.postDelayed(() -> {
            int middleWindow = etiquetasRecyclerView.getWidth() / 2;
            ((LinearLayoutManager) etiquetasRecyclerView.getLayoutManager()).scrollToPositionWithOffset(indexTag, middleWindow);
        }, 10);
    }

    @Override
    public void onDestroy() {
        // Clears the HUD and the stored query and stops any playing sound before the fragment is
        // released.
        Utils.escondeHUD();
        salvaQuerySearch("");
        if (audioPlayer != null) {
            audioPlayer.stop();
        }
        super.onDestroy();
    }

    public void forcarAtualizar() {
        // Calls each factory's forcarAtualizacao method first, so the obterTercos that follows
        // goes through them; the 0 matches the argument obterEtiquetas passes.
        MensagemFactory.forcarAtualizacaoDosItens(getContext());
        TercoFactory.forcarAtualizacaoDosTercos(getContext());
        ConfigHtmlFactory.forcarAtualizacaoDoConfigHtml(getContext());
        EtiquetaFactory.forcarAtualizacaoDosItens(getContext(), 0);
        obterTercos();
    }

    public void atualizar() {
        // Callers that refresh from outside get a no-op until the first load has finished.
        if (podeAtualizarAposPrimeiraExecucao) {
            obterTercos();
        }
    }

    public void rolarParaTopo() {
        // Posted with a 10 ms delay so the scroll runs after the adapter change has been applied
        // to the list.
        listView.postDelayed(() -> listView.smoothScrollToPosition(0), 10);
    }

    public void abreProdutos(String sku) {
        ((MainActivity)getActivity()).abreProdutos(sku);
    }

    /**
     * A null item is ignored. With no current ParseUser, a dialog offers to open login through
     * MainActivity; otherwise the item opens directly, without the continue prompt.
     */
    public void abreTercoComLogin(Terco terco) {
        if (terco != null) {
            if (ParseUser.getCurrentUser() == null) {
                new MaterialDialog.Builder(getContext())
                        .title(R.string.titulo_cadastre_se)
                        .content(R.string.msg_terco_liberado_com_login)
                        .iconRes(R.drawable.ic_coracao).limitIconToDefaultSize() // vai cuidar automaticamente do tamanho do icone
                        .positiveText(getContext().getString(R.string.ok))
                        .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    ((MainActivity)getActivity()).abreLogin();
                })
                .negativeText(R.string.action_cancelar)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
            } else {
                abrirTerco(terco);
            }
        }
    }

    public void abrirTercoComObjectId(String ObjectId) {
        if (ObjectId != null && !ObjectId.isEmpty() && todosOsTercos != null && !todosOsTercos.isEmpty() && getContext() != null) {
            Terco tercoEncontrado = null;
            for (Terco tercoPesquisado : todosOsTercos) {
                if (ObjectId.equals(tercoPesquisado.getObjectId())) {
                    tercoEncontrado = tercoPesquisado;
                    break;
                }
            }
            if (tercoEncontrado != null) {
                // A position of -1 or lower, as when the item is filtered out of the adapter,
                // skips the scroll, but the continue prompt is still shown.
                int posicaoDoTerco = tercosAdapter.getPosition(tercoEncontrado);
                if (posicaoDoTerco > -1) {
                    listView.smoothScrollToPosition(posicaoDoTerco);
                }
                confirmaSeDesejaContinuar(tercoEncontrado, false);
            }
        }
    }

}
