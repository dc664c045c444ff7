package com.tortenor.pocketterco.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.core.view.MenuProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListAdapter;
import com.afollestad.materialdialogs.simplelist.MaterialSimpleListItem;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.DetalhesActivity;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.adapter.MusicasAdapter;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.model.Audio;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.MusicaFactory;
import com.tortenor.pocketterco.model.ObjetoRetornado;
import com.tortenor.pocketterco.model.PlaylistManager;
import com.tortenor.pocketterco.service.Download;
import com.tortenor.pocketterco.service.DownloadService;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.GeneralSwipeRefreshLayout;
import com.tortenor.pocketterco.util.PocketToast;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.SearchViewCollapsable;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.wdullaer.swipeactionadapter.SwipeActionAdapter;
import com.wdullaer.swipeactionadapter.SwipeDirection;

import io.reactivex.rxjava3.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

/**
 * Fragment com a lista de músicas e sua funcionalidade
 */

public class MusicasFragment extends BaseConnectivityFragment implements
        SearchView.OnQueryTextListener, SearchView.OnCloseListener,
        MusicasAdapter.FilterCompletionListener, FragmentMenuHandler, SearchViewCollapsable {

    /**
     * This is the preferences key for this screen's favorites filter.
     */
    private static final String kMUSICAS = "Musicas";
    private static final int kPERMISSION_REQUEST_CODE = 1;

    private ArrayList<Musica> musicas;
    private ArrayList<Musica> todasAsMusicas;
    private MusicasAdapter musicasAdapter;
    boolean footerViewAdicionada = false;
    private TextView empty, footerTextView;
    private GeneralSwipeRefreshLayout refreshLayout;
    private ListView listView;

    private LinearLayout musicasLayout;
    private MenuProvider menuProvider;
    private MenuItem itemFiltroFavoritos, itemSearch;
    private Musica musicaSelecionada, musicaTocando;
    private SwipeActionAdapter mAdapter;

    private SearchView searchView;
    /**
     * This is the preferences key under which the search text is saved.
     */
    private static final String kSEARCH_QUERY = "SEARCH_MUSICA";

    // Download management
    private boolean mDownloadReceiversRegistered;
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("PocketTerco", "onReceive");
            if (intent == null || intent.getAction() == null) {
                return;
            }

            if (intent.getAction().equals(DownloadService.kACTION_PROGRESS_DOWNLOAD)) {
                Download download = intent.getParcelableExtra("download");
                Audio audio = intent.getParcelableExtra("audio");
                Musica musica = intent.getParcelableExtra("musica");

                // Progress is acted on only while the stored state is BAIXANDO. A progress
                // broadcast that arrives after a cancel has reset the state to BAIXAR is ignored,
                // so the row is not put back into downloading.
                if (musica != null && musica.getEstadoDownload(getContext()).equals("BAIXANDO")) {
                    downloadEmCurso(musica);

                    if (download != null) {
                        // A progress of 100 is not drawn. The row switches to BAIXADO only when
                        // kACTION_DOWNLOAD_ENDED arrives and calls concluiDownload.
                        if (download.getProgress() == 100) {
                            Log.i("PocketTerco", "Download Finalizado");
                        } else {
                            onProgressUpdate(download.getPositionInList(), download.getProgress(), musica.getObjectId());
                            Log.i("PocketTerco", download.toString());
                        }
                    }
                }
            } else if (intent.getAction().equals(DownloadService.kACTION_DOWNLOAD_ENDED)) {
                Bundle resultData = intent.getExtras();
                if (resultData != null) {
                    int result = resultData.getInt("result");
                    Audio audio = resultData.getParcelable("audio");
                    Musica musica = resultData.getParcelable("musica");
                    // RESULT_OK without a Musica extra is still reported to the user as a failure.
                    if (result == Activity.RESULT_OK) {
                        if (musica != null) {
                            concluiDownload(musica);
                            PocketToast.showShortSuccessToast(getActivity(), musica.getTitulo() + " baixado com sucesso!");
                        } else {
                            PocketToast.showShortFailToast(getActivity(), "Ocorreu um erro ao baixar o arquivo.");
                        }
                    } else {
                        if (musica != null) {
                            cancelaDownload(musica);
                        }
                        Toast.makeText(getActivity(), "O Download falhou. Tente novamente.", Toast.LENGTH_LONG).show();
                    }
                }
            } else if (intent.getAction().equals(DownloadService.kACTION_DOWNLOAD_CANCELED)) {
                Audio audio = intent.getParcelableExtra("audio");
                Musica musica = intent.getParcelableExtra("musica");
                if (musica != null) {
                    cancelaDownload(musica);
                    PocketToast.showShortFailToast(getActivity(), "Download de " + musica.getTitulo() + " cancelado.");
                } else {
                    PocketToast.showShortFailToast(getActivity(), "Ocorreu um erro ao baixar o arquivo.");
                }
            }
        }
    };

    private boolean isDataLoaded = false;
    private boolean pendingSearchRestore = false;
    private boolean isConnected = false;

    private View.OnClickListener onClickListenerRecarregar;
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    /**
     * Callback para lidar com mudanças no estado da mídia vindo do MediaController.
     */
    private final MediaControllerCompat.Callback mMediaControllerCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onPlaybackStateChanged(@Nullable PlaybackStateCompat state) {
            if (musicasAdapter != null && state != null) {
                // Only STATE_PLAYING counts as playing. Paused, buffering and every other state
                // show the not-playing icon.
                boolean isTocando = (state.getState() == PlaybackStateCompat.STATE_PLAYING);
                musicasAdapter.setTocando(isTocando);

                // Limpa o ID da música atual se a reprodução parar completamente
                if (state.getState() == PlaybackStateCompat.STATE_STOPPED) {
                    musicasAdapter.setObjectIdDaMusicaTocando(null);
                    musicaTocando = null;
                }
                musicasAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onMetadataChanged(@Nullable MediaMetadataCompat metadata) {
            // Quando não há metadados, significa que a reprodução foi interrompida/finalizada
            if (metadata == null) {
                musicasAdapter.setObjectIdDaMusicaTocando(null);
                musicaTocando = null;
                musicasAdapter.notifyDataSetChanged();
                return;
            }

            String mediaId = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            Musica musicaEncontrada = null;

            if (mediaId != null) {
                // This searches todasAsMusicas rather than the displayed list, so a song hidden by
                // the favorites filter or a search is still recognised as playing. In that case
                // scrollToPlayingMusic finds no position and does not scroll.
                for (Musica m : todasAsMusicas) {
                    if (mediaId.equals(m.getObjectId())) {
                        musicaEncontrada = m;
                        break;
                    }
                }
            }

            if (musicaEncontrada != null) {
                musicasAdapter.setObjectIdDaMusicaTocando(mediaId);
                musicaTocando = musicaEncontrada;
                scrollToPlayingMusic(musicaTocando);
            } else if (mediaId == null) {
                // Não há mais música tocando
                musicasAdapter.setObjectIdDaMusicaTocando(null);
                musicaTocando = null;
            } else {
                // O ID recebido não corresponde a nenhuma música da lista
                Log.w("PocketTerco", "onMetadataChanged: Não foi possível encontrar a música com ID: " + mediaId);
            }

            musicasAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Rola a lista (ListView) para a posição da música atualmente em reprodução.
     */
    private void scrollToPlayingMusic(Musica musicaTocando) {
        if (listView == null || musicasAdapter == null) return;

        int position = musicasAdapter.getPosition(musicaTocando);

        if (position >= 0) {
            // The scroll is posted so it runs after layout, when getHeight() returns the real
            // height.
            listView.post(() -> {
                // Verifica se a música está entre as 5 primeiras para decidir o tipo de scroll
                if (position > 0 && position < 5) {
                    listView.smoothScrollToPosition(0);
                } else {
                    // Deslocamento do topo: metade da altura da lista menos 100px
                    int yOffset = (listView.getHeight() / 2) - 100;
                    listView.smoothScrollToPositionFromTop(position, yOffset, 500);
                }
            });
        }
    }

    /**
     * Chamado pela Activity quando o MediaController está disponível.
     */
    public void onMediaControllerConnected() {
        if (getActivity() != null) {

            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                // Unregistering first keeps repeated calls from onResume and from the Activity
                // from registering the callback twice. A double registration would deliver every
                // event twice.
                mediaController.unregisterCallback(mMediaControllerCallback);
                mediaController.registerCallback(mMediaControllerCallback);

                // Define o estado inicial ao conectar
                MediaMetadataCompat metadata = mediaController.getMetadata();
                if (metadata != null) {
                    musicasAdapter.setObjectIdDaMusicaTocando(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID));
                }

                PlaybackStateCompat state = mediaController.getPlaybackState();
                if (state != null) {
                    musicasAdapter.setTocando(state.getState() == PlaybackStateCompat.STATE_PLAYING);
                }

                musicasAdapter.notifyDataSetChanged(); // Atualiza o adaptador
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_musicas, container, false);
        configuraInterface(v);

        setHasOptionsMenu(true);

        return v;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This only builds the provider. It is attached to the Activity in onFragmentSelected, so
        // selection before onViewCreated adds no menu.
        setupMenu();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // The flag is stored before the isAdded check, so it stays current even without a view.
        // Item clicks read it before starting a download.
        this.isConnected = isConnected;

        if (refreshLayout != null && isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                // The change may be reported off the UI thread. isAdded is checked again because
                // the fragment can detach before the posted block runs.
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        refreshLayout.setEnabled(isConnected);
                    }
                });
            }
        }
    }

    /**
     * Configura o MenuProvider com o filtro de favoritos e a pesquisa usando SearchView.
     */
    private void setupMenu() {

        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, @NonNull MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.oracoes_musicas_menu, menu);

                itemFiltroFavoritos = menu.findItem(R.id.action_favoritos);
                if (itemFiltroFavoritos != null) {
                    // Each time the menu is created, the favorites filter is switched off and the
                    // list is rebuilt in full. The filter does not survive a menu rebuild.
                    removeFiltroFavoritos();
                    defineIconeFiltroFavoritos(itemFiltroFavoritos);
                }

                itemSearch = menu.findItem(R.id.search);
                if (itemSearch != null) {
                    searchView = (SearchView) MenuItemCompat.getActionView(itemSearch);
                    if (searchView != null) {
                        searchView.setQueryHint(getString(R.string.txt_procurar));
                        searchView.setOnQueryTextListener(MusicasFragment.this);
                        searchView.setOnCloseListener(MusicasFragment.this);
                        searchView.post(() -> {
                            if (getActivity() != null) {
                                SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
                                searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
                            }
                        });
                    }

                    Utils.activity = (AppCompatActivity) getActivity();

                    itemSearch.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Search runs over the full list, so an active favorites filter is
                            // turned off before the SearchView opens.
                            if (Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kMUSICAS)) {
                                removeFiltroFavoritos();
                                defineIconeFiltroFavoritos(itemFiltroFavoritos);
                            }

                            searchView.setIconified(false);
                            searchView.requestFocus();
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Clearing the text fires onQueryTextChange(""), which removes the
                            // adapter filter before the saved query is wiped.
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
                Log.d("MENU", "MusicasFragment.MenuProvider.onPrepareMenu");

                // A value of -1 leaves showAsAction untouched, and SHOW_AS_ACTION_NEVER moves the
                // item to the overflow menu.
                updateMenuItem(menu, R.id.search, true, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                updateMenuItem(menu, R.id.action_favoritos, true, MenuItem.SHOW_AS_ACTION_ALWAYS);
                updateMenuItem(menu, R.id.action_produtos, false, -1);
                updateMenuItem(menu, R.id.action_perfil, true, MenuItem.SHOW_AS_ACTION_NEVER);
                updateMenuItem(menu, R.id.action_compartilhar, true, MenuItem.SHOW_AS_ACTION_NEVER);
                updateMenuItem(menu, R.id.action_sobre, true, MenuItem.SHOW_AS_ACTION_NEVER);
            }

            private void updateMenuItem(Menu menu, int itemId, boolean visible, int showAsAction) {
                MenuItem item = menu.findItem(itemId);
                if (item != null) {
                    item.setVisible(visible);
                    if (showAsAction != -1) {
                        item.setShowAsAction(showAsAction);
                    }
                }
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                if (menuItem.getItemId() == R.id.action_favoritos) {
                    // Any open search is closed first, so the favorites toggle works on the full
                    // list and the saved query is empty.
                    if (itemSearch != null && !searchView.isIconified()) {
                        itemSearch.collapseActionView();
                    }
                    mudaFiltroFavoritos(menuItem);
                    return true;
                }
                return false;
            }
        };
    }

    @Override
    public void onFragmentSelected() {
        Log.d("MENU", "MusicasFragment.onFragmentSelected");
        if (menuProvider != null && isAdded()) {
            // Every add here is matched by a remove in onFragmentUnselected.
            requireActivity().addMenuProvider(menuProvider);
        }
    }

    @Override
    public void onFragmentUnselected() {
        Log.d("MENU", "MusicasFragment.onFragmentUnselected");
        // Leaving the tab wipes the saved query, so the search is not restored on return.
        salvaQuerySearch("");

        // Remove o MenuProvider da Activity's MenuHost
        if (menuProvider != null && isAdded()) {
            requireActivity().removeMenuProvider(menuProvider);
        }
    }

    @Override
    public void colapsarSearchViewSeAtivo() {
        // Colapsa a ActionView do item de busca (SearchView)
        if (itemSearch != null && searchView != null && !searchView.isIconified()) {
            itemSearch.collapseActionView();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // clear() cancels an in-flight fetch so its callback cannot reach views that are gone.
        // Unlike dispose(), it keeps the container usable if the view is created again.
        compositeDisposable.clear();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Download broadcasts are received from onResume until onDestroy, so a download that
        // ends in the background still marks its song.
        registerDownloadReceiver();

        if (getActivity() != null && MediaControllerCompat.getMediaController(getActivity()) != null) {
            onMediaControllerConnected();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (getActivity() != null) {
            MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
            if (mediaController != null) {
                mediaController.unregisterCallback(mMediaControllerCallback);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterDownloadReceiver();
        // Destroying the fragment also wipes the saved query.
        salvaQuerySearch("");
    }

    /**
     * Configura os elementos da interface.
     *
     * @param v A view principal do fragmento.
     */
    private void configuraInterface(View v) {
        musicasLayout = (LinearLayout) v.findViewById(R.id.musicas_layout);
        musicas = new ArrayList<>();
        todasAsMusicas = new ArrayList<>();
        // A new view starts with empty lists, so it loads again when selected.
        isDataLoaded = false;

        listView = (ListView) v.findViewById(R.id.listViewMusicas);
        // The adapter holds this exact list instance. Every later change clears and refills
        // musicas in place. Replacing the field with a new list would leave the adapter showing
        // stale data.
        musicasAdapter = new MusicasAdapter(getActivity(), musicas);
        musicasAdapter.setFilterCompletionListener(this);

        mAdapter = new SwipeActionAdapter(musicasAdapter);
        mAdapter.setListView(listView);
        listView.setAdapter(mAdapter);

        mAdapter.addBackground(SwipeDirection.DIRECTION_FAR_LEFT, R.layout.row_bg_left)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_LEFT, R.layout.row_bg_left)
                .addBackground(SwipeDirection.DIRECTION_FAR_RIGHT, R.layout.row_bg_right)
                .addBackground(SwipeDirection.DIRECTION_NORMAL_RIGHT, R.layout.row_bg_right);

        mAdapter.setSwipeActionListener(new SwipeActionAdapter.SwipeActionListener() {
            @Override
            public boolean hasActions(int position, SwipeDirection direction) {
                Musica musicaSwipe = (Musica) mAdapter.getItem(position);

                if (musicaSwipe != null) {
                    final String dlState = musicaSwipe.getEstadoDownload(getContext());
                    // Rows with no download state cannot be swiped in either direction.
                    if (dlState == null || dlState.isEmpty()) {
                        return false;
                    }
                    // Esquerda: Excluir (se estiver "BAIXADO" ou "BAIXANDO")
                    if (direction.isLeft()) {
                        // Swiping left is allowed while the song is downloaded or downloading.
                        // Swiping right is allowed only once it is downloaded.
                        return dlState.equals("BAIXADO") || dlState.equals("BAIXANDO");
                    }
                    // Direita: Favoritar (somente se estiver "BAIXADO")
                    else if (direction.isRight()) {
                        return dlState.equals("BAIXADO");
                    }
                }
                return false;
            }

            @Override
            public boolean shouldDismiss(int position, SwipeDirection direction) {
                // Mantemos false para o item voltar ao lugar
                return false;
            }

            @Override
            public void onSwipe(int[] positionList, SwipeDirection[] directionList) {
                for (int i = 0; i < positionList.length; i++) {
                    SwipeDirection direction = directionList[i];
                    int pos = positionList[i];
                    Musica m = (Musica) mAdapter.getItem(pos);

                    // 1. Deslizar lado esquerdo Rápido: Deletar o arquivo.
                    if (direction == SwipeDirection.DIRECTION_FAR_LEFT) {
                        // A far swipe deletes at once, while a normal swipe asks for confirmation
                        // first.
                        excluirArquivo(m);
                    }
                    // 2. Deslizar lado esquerdo Normal: Menu de Apagar Download com confirmação.
                    else if (direction == SwipeDirection.DIRECTION_NORMAL_LEFT) {
                        confirmaExcluirDownload(m);
                    }
                    // 3. Deslizar lado direito Rápido: Adiciona ou remove música dos favoritos.
                    else if (direction == SwipeDirection.DIRECTION_FAR_RIGHT) {
                        // Both right swipes toggle the favorite. The list is not refiltered, so
                        // with the favorites filter on, an unfavorited row stays visible until the
                        // next filter run.
                        m.setFavorito(getContext(), (m.getFavorito(getContext())) ? false : true);
                        mAdapter.notifyDataSetChanged();
                    }
                    // 4. Deslizar lado direito Normal: Adiciona ou remove música dos favoritos.
                    else if (direction == SwipeDirection.DIRECTION_NORMAL_RIGHT) {
                        m.setFavorito(getContext(), (m.getFavorito(getContext())) ? false : true);
                        mAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        registerForContextMenu(listView);

        onClickListenerRecarregar = view -> obterMusicas();

        empty = (TextView) v.findViewById(R.id.emptyMusicas);
        empty.setText(getString(R.string.msg_nao_ha_dados));
        empty.setOnClickListener(onClickListenerRecarregar);

        footerTextView = new TextView(getContext());
        footerViewAdicionada = false;
        footerTextView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        footerTextView.setPadding(16, 16, 16, 16);
        footerTextView.setTextSize(15.0f);
        footerTextView.setTextColor(getContext().getResources().getColor(R.color.DEFAULT_TEXTCOLOR));
        footerTextView.setTypeface(TypefaceHelper.get(getContext(), "bariol_regular.ttf"));

        AdapterView.OnItemClickListener onItemClickListener = (adapterView, view, i, l) -> {
            musicaSelecionada = (Musica) adapterView.getAdapter().getItem(i);
            // Clicking the footer added by the favorites filter yields a null item, so this check
            // also ignores footer clicks.
            if (musicaSelecionada != null) {
                final String status = musicaSelecionada.getEstadoDownloadComAjuste(getContext());
                switch (status) {
                    case "BAIXAR": {
                        if (isConnected) {
                            downloadMusicaSelecionada();
                        } else {
                            PocketToast.showShortFailToast(getActivity(), getString(R.string.msg_sem_conexao));
                        }
                        break;
                    }
                    case "BAIXADO": {

                        // Tapping the song that is already playing toggles play and pause instead
                        // of restarting it.
                        if (musicaTocando != null && musicaTocando.getObjectId().equals(musicaSelecionada.getObjectId())) {
                            ((MainActivity) getActivity()).playPauseToggle();
                        } else {
                            if (musicaSelecionada.existeArquivoDeAudio(getContext())) {
                                musicaTocando = musicaSelecionada;
                                preparaMusicaParaTocar();

                                Utils.logFirebaseAnalytics(getActivity(), musicaTocando.getObjectId(), musicaTocando.getTitulo(), "musica-play");
                            } else if (!musicaSelecionada.existeArquivoDeAudio(getContext())) {
                                cancelaDownload(musicaSelecionada);
                            }
                        }

                        break;
                    }
                    case "AGUARDANDO":
                    case "BAIXANDO": {
                        new MaterialDialog.Builder(getActivity())
                                .title(R.string.action_cancelar)
                                .content(R.string.msg_confirmar_cancelar_download)
                                .positiveText(R.string.action_cancelar)
                                .positiveColor(ContextCompat.getColor(getContext(), R.color.COR_POMEGRANATE))
                                .onPositive((dialog, which) -> {
                                    // The row is reset locally first. Then the cancel is broadcast
                                    // to the DownloadService.
                                    cancelaDownload(musicaSelecionada);
                                    stopDownload(musicaSelecionada);
                                    dialog.dismiss();
                                }).neutralText(R.string.action_continuar)
                                .onNeutral((dialog, which) -> dialog.dismiss())
                                .show();
                        break;
                    }
                }
            }
        };

        listView.setEmptyView(empty);
        listView.setOnItemClickListener(onItemClickListener);

        refreshLayout = (GeneralSwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayoutMusicas);
        refreshLayout.setOnRefreshListener(this::atualizar);
        // This reports "can scroll up" whenever the list is not at its very top, and then the
        // pull-to-refresh gesture is not handed to the refresh layout. A list with no rows at all
        // is at its top.
        refreshLayout.setOnChildScrollUpListener(() -> listView.getFirstVisiblePosition() > 0 || (listView.getChildAt(0) != null && listView.getChildAt(0).getTop() < 0));
    }

    /**
     * Rola a lista de músicas para a primeira posição.
     */
    public void rolarParaTopo() {
        listView.smoothScrollToPosition(0);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        Musica m = (Musica) listView.getAdapter().getItem(info.position);
        // The favorites filter's footer has no item, so a long press on it opens nothing.
        if (m == null) return;

        MaterialSimpleListAdapter adapter = new MaterialSimpleListAdapter((dialog, index, item) -> {
            // Lógica unificada para o evento de clique, usando a tag para identificar a ação.
            int tag = (int) item.getTag();
            switch (tag) {
                case 0:
                    m.setFavorito(getContext(), (m.getFavorito(getContext())) ? false : true);
                    musicasAdapter.notifyDataSetChanged();
                    break;
                case 1:
                    confirmaExcluirDownload(m);
                    break;
                case 2:
                    abrirMusica(m);
                    break;
                case 3:
                    compartilhar(m);
                    break;
                case 4:
                    compartilharMp3(m);
                    break;
            }
            dialog.dismiss();
        });

        // Long-pressing a song that is not downloaded skips the menu and opens its details.
        if (m.getEstadoDownload(getContext()).equals("BAIXADO")) {

            String txtFavorito = "Adicionar Favorito";
            if (m.getFavorito(getContext())) {
                txtFavorito = "Remover Favorito";
            }

            adapter.add(
                    new MaterialSimpleListItem.Builder(getContext())
                            .content(txtFavorito)
                            .tag(0)
                            .build());
            adapter.add(
                    new MaterialSimpleListItem.Builder(getContext())
                            .content("Apagar Download")
                            .tag(1)
                            .build());
            adapter.add(
                    new MaterialSimpleListItem.Builder(getContext())
                            .content((m.getAlbum().equals(" Salmos Pocket Terço")) ? "Cifra e Ficha Técnica" : "Letra")
                            .tag(2)
                            .build());
            adapter.add(
                    new MaterialSimpleListItem.Builder(getContext())
                            .content("Compartilhar")
                            .tag(3)
                            .build());
            // Sharing the MP3 is offered only when the song allows it.
            if (m.getCompartilhar()) {
                adapter.add(
                        new MaterialSimpleListItem.Builder(getContext())
                                .content("Compartilhar MP3")
                                .tag(4)
                                .build());
            }
            if (getContext() != null) {
                new MaterialDialog.Builder(getContext())
                        .adapter(adapter, null)
                        .show();
            }

        } else {
            abrirMusica(m);
        }
    }

    /**
     * Confirma a exclusão do arquivo de música selecionado.
     *
     * @param m A música a ter seu download excluído.
     */
    private void confirmaExcluirDownload(final Musica m) {
        if (getContext() != null) {
            new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.titulo_excluir))
                    .content(getString(R.string.msg_confirmar_excluir_musica))
                    .positiveText(getString(R.string.action_cancelar))
                    .positiveColorRes(R.color.COR_PRETO)
                    .onPositive((dialog, which) -> dialog.dismiss())
                    .negativeText(R.string.action_excluir_arquivo)
                    .negativeColorRes(R.color.COR_POMEGRANATE)
                    .onNegative((dialog, which) -> {
                        dialog.dismiss();
                        excluirArquivo(m);
                    })
                    .show();
        }
    }

    /**
     * Exclui o arquivo de áudio da música e atualiza o estado.
     *
     * @param m A música a ter o arquivo excluído.
     */
    private void excluirArquivo(Musica m) {
        // Only the stored state is reset here, and the swipe wrapper is refreshed.
        m.setEstadoDownload(getContext(), "BAIXAR");
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Prepara a lista de reprodução interna (PlaylistManager) e inicia a
     * reprodução pela MainActivity.
     */
    private void preparaMusicaParaTocar() {
        if (getActivity() == null || musicasAdapter == null || musicaSelecionada == null)
            return;

        // Obtém a lista atual do adaptador (pode ser a lista completa ou a lista filtrada)
        ArrayList<Musica> listaParaTocar = musicasAdapter.getFilteredItems();

        if (listaParaTocar != null && !listaParaTocar.isEmpty()) {
            // Configura o PlaylistManager com a lista principal/atual
            PlaylistManager.getInstance().setPlaylist(listaParaTocar, musicaSelecionada);

            // Inicia a reprodução através da MainActivity
            MainActivity mainActivity = (MainActivity) getActivity();
            mainActivity.iniciarPlayback();
        }
    }

    /**
     * Remove as configurações de filtro de favoritos.
     */
    private void removeFiltroFavoritos() {
        Preferencias.sharedInstance(getContext()).setFiltroFavoritos(kMUSICAS, false);
    }

    /**
     * Callback chamado quando o usuário submete uma query de busca (pressionar Enter/Search).
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        salvaQuerySearch(query);
        // Returning false lets the SearchView run its default submit handling.
        return false;
    }

    /**
     * Callback chamado a cada alteração de texto na query de busca.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        // Filtering runs asynchronously. The empty-view text is updated later in onFilterComplete.
        musicasAdapter.getFilter().filter(newText);
        salvaQuerySearch(newText);
        return false;
    }

    /**
     * Callback chamado quando a filtragem da lista de músicas é concluída.
     */
    @Override
    public void onFilterComplete(int count, CharSequence constraint) {
        // Se o valor de constraint for uma String não vazia, exibimos mensagem de busca
        if (constraint != null && !constraint.toString().isEmpty()) {
            // The empty text changes only when no rows match. With matches, the empty view is
            // hidden anyway.
            if (count == 0) {
                empty.setText("Nenhuma música encontrada para \"" + constraint + "\"");
                empty.setOnClickListener(null); // Não permite recarregar na busca vazia
            }
        } else {
            // Caso a busca tenha sido limpa (favoritos ou lista completa)
            boolean filtroFavoritos = Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kMUSICAS);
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

    /**
     * Callback chamado quando o SearchView é fechado.
     */
    @Override
    public boolean onClose() {
        if (itemSearch != null) {
            itemSearch.collapseActionView();
        }
        // Returning false lets the SearchView also run its default close behaviour.
        return false;
    }

    /**
     * Salva a query (texto) do SearchView em SharedPreferences.
     */
    private void salvaQuerySearch(String query) {
        Preferencias.sharedInstance(getContext()).setStringValue(kSEARCH_QUERY, query);
    }

    /**
     * Recupera a query (texto) do SearchView salva em SharedPreferences.
     */
    private String recuperaQuerySearch() {
        return Preferencias.sharedInstance(getContext()).getStringValue(kSEARCH_QUERY, "");
    }

    /**
     * Verifica se há uma query de busca salva e a restaura no SearchView.
     */
    public boolean verificaQuerySearch() {
        String query = recuperaQuerySearch();

        // No saved query means nothing to restore. The false result tells the caller that no
        // search was reopened.
        if (query.isEmpty()) {
            return false;
        }

        // The list has not loaded yet. The restore is marked pending, and obterMusicas calls this
        // method again when its data arrives.
        if (todasAsMusicas.isEmpty()) {
            pendingSearchRestore = true;
            return false;
        }

        pendingSearchRestore = false;

        // The 200 ms delay and the later post let the menu and SearchView finish setting up first.
        // Expanding the item runs onMenuItemActionExpand, which turns the favorites filter off.
        // setQuery with submit false still fires onQueryTextChange, so the list is filtered and
        // the query is saved again.
        new Handler().postDelayed(() -> {

            if (searchView != null && itemSearch != null) {

                itemSearch.expandActionView();

                searchView.post(() -> {
                    searchView.setQuery(query, false);
                    searchView.clearFocus();
                });
            }
        }, 200);

        return true;
    }

    /**
     * Alterna o estado do filtro "Favoritos" e atualiza o ícone do menu.
     */
    private void mudaFiltroFavoritos(MenuItem item) {
        boolean filtro = !(Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kMUSICAS));
        Preferencias.sharedInstance(getContext()).setFiltroFavoritos(kMUSICAS, filtro);
        defineIconeFiltroFavoritos(item);
    }

    /**
     * Define o ícone e título do item de menu de favoritos baseado no estado atual
     * do filtro, e aciona a filtragem da lista.
     */
    private void defineIconeFiltroFavoritos(MenuItem item) {
        if (isAdded()) {
            boolean filtro = Preferencias.sharedInstance(getContext()).getFiltroFavoritos(kMUSICAS);
            if (filtro) {
                item.setIcon(R.drawable.ic_menu_favoritos_on);
                item.setTitle(getString(R.string.action_favoritos_on));
            } else {
                item.setIcon(R.drawable.ic_action_favorito_off);
                item.setTitle(getString(R.string.action_favoritos_off));
            }
            // Updating the icon also rebuilds the list, so every caller of this method refilters.
            filtrarMusicasFavoritas(filtro);
        }
    }

    /**
     * Abre a tela de detalhes para a música selecionada.
     *
     * @param m A música a ser aberta.
     */
    private void abrirMusica(Musica m) {

        if (m.getSalmo() != null) {
            abrirDetalhes(m.getObjectId(), m.getTitulo(), m.getSalmo().getTextoParaDetalhes());
        } else {
            String textoCompleto = m.getLetra() + "<br><br>(" + m.getAlbum() + ")";
            abrirDetalhes(m.getObjectId(), m.getTitulo() + " (" + m.getAutor() + ")", textoCompleto);
        }
    }

    /**
     * Inicia a DetalhesActivity com os dados da música.
     *
     * @param objectId ID do objeto (Parse).
     * @param nome     Título/Nome do item.
     * @param texto    Conteúdo completo (letra/texto).
     */
    private void abrirDetalhes(String objectId, String nome, String texto) {
        Intent detalhesOracaoActivity = new Intent(getActivity(), DetalhesActivity.class);

        detalhesOracaoActivity.putExtra("objectId", objectId);
        detalhesOracaoActivity.putExtra("nome", nome);
        detalhesOracaoActivity.putExtra("texto", texto);
        detalhesOracaoActivity.putExtra("tipo", "musica");
        startActivity(detalhesOracaoActivity);
    }

    /**
     * Define o estado da música como "AGUARDANDO" para indicar que o download está na fila.
     *
     * @param m A música a iniciar o download.
     */
    private void iniciaDownload(Musica m) {
        Log.d("AudioPlayer", "MusicaFragment.iniciaDownload");
        m.setEstadoDownload(getContext(), "AGUARDANDO");
        musicasAdapter.notifyDataSetChanged();
    }

    /**
     * Define o estado da música como "BAIXANDO".
     *
     * @param m A música em download.
     */
    private void downloadEmCurso(Musica m) {
        Log.d("AudioPlayer", "MusicaFragment.downloadEmCurso");
        m.setEstadoDownload(getContext(), "BAIXANDO");
    }

    /**
     * Conclui o download e marca como "BAIXADO".
     *
     * @param m A música baixada.
     */
    private void concluiDownload(Musica m) {
        Log.d("AudioPlayer", "MusicaFragment.concluiDownload");
        m.setEstadoDownload(getContext(), "BAIXADO");
        // A freshly downloaded song is marked as not yet viewed.
        m.setVisualizado(getContext(), false);
        musicasAdapter.notifyDataSetChanged();
    }

    /**
     * Cancela o download de uma música e retorna o estado para "BAIXAR".
     *
     * @param m A música a ter o download cancelado.
     */
    private void cancelaDownload(Musica m) {
        Log.d("AudioPlayer", "MusicaFragment.cancelaDownload");
        if (getContext() != null) {
            m.setEstadoDownload(getContext(), "BAIXAR");
            musicasAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Obtém os dados da música atualmente selecionada e inicia o seu download.
     */
    private void downloadMusicaSelecionada() {
        Log.d("AudioPlayer", "MusicaFragment.downloadMusicaSelecionada");

        final Musica musica = musicaSelecionada;
        iniciaDownload(musica);

        // The current adapter position is sent with the request. It comes back in the progress
        // broadcasts and is checked again in onProgressUpdate.
        MusicaFactory.musicaParaBaixar(musicaSelecionada.getObjectId(), musicasAdapter.getPosition(musicaSelecionada), new ObjetoRetornado() {
            @Override
            public void completion(ParseObject objeto, int position, String erro) {
                if (objeto != null) {
                    Musica m = (Musica) objeto;
                    downloadEmCurso(m);
                    startDownload(m, position);
                } else {
                    // A failed lookup returns the row to BAIXAR and shows the error text supplied
                    // by the factory.
                    cancelaDownload(musica);
                    PocketToast.showLongFailToast(getActivity(), erro);
                }
            }
        });
    }

    /**
     * Cria e inicia o serviço de Download.
     *
     * @param m        A música a ser baixada.
     * @param position A posição da música na lista.
     */
    private void startDownload(Musica m, int position) {
        Log.d("AudioPlayer", "MusicaFragment.startDownload");
        if (getActivity() != null) {
            Utils.logFirebaseAnalytics(getActivity(), m.getObjectId(), m.getTitulo(), "musica-download");

            Intent intent = new Intent(getActivity(), DownloadService.class);
            // The Download extra carries the list position that the service echoes back as
            // getPositionInList.
            intent.putExtra("download", new Download(m.getObjectId(), m.getTitulo(), position));
            intent.putExtra("audio", m.toAudio(getContext()));
            intent.putExtra("musica", m);
            getActivity().startService(intent);
        }
    }

    /**
     * Envia um broadcast local para cancelar o download de um Audio/Musica específico.
     *
     * @param m A música cujo download deve ser cancelado.
     */
    private void stopDownload(Musica m) {
        Log.d("AudioPlayer", "MusicaFragment.stopDownload");
        // Any failure while building or sending the cancel broadcast is only logged.
        try {
            if (getActivity() != null) {
                // Cria um broadcast para cancelar a música baixando
                Intent intent = new Intent();
                intent.setAction(DownloadService.kACTION_CANCEL_DOWNLOAD);
                intent.putExtra("audio", m.toAudio(getContext()));
                intent.putExtra("musica", m);

                if (isAdded()) {
                    LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(intent);
                }
            }
        } catch (Exception ex) {
            Log.e("Error:", ex.toString());
        }
    }

    /**
     * Registra o BroadcastReceiver para gerenciar o estado de download.
     */
    private void registerDownloadReceiver() {
        // Unregistering first keeps repeated onResume calls from registering the receiver twice.
        unregisterDownloadReceiver();
        if (getActivity() != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(DownloadService.kACTION_PROGRESS_DOWNLOAD);
            filter.addAction(DownloadService.kACTION_DOWNLOAD_ENDED);
            filter.addAction(DownloadService.kACTION_DOWNLOAD_CANCELED);
            if (isAdded()) {
                LocalBroadcastManager.getInstance(requireContext()).registerReceiver(downloadReceiver, filter);
            }
            mDownloadReceiversRegistered = true;
        }
    }

    /**
     * Desregistra o BroadcastReceiver.
     */
    private void unregisterDownloadReceiver() {
        // The flag makes this safe to call from both registerDownloadReceiver and onDestroy. Only
        // the first call after a register does anything.
        if (mDownloadReceiversRegistered) {
            if (isAdded()) {
                LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(downloadReceiver);
            }
            mDownloadReceiversRegistered = false;
        }
    }

    /**
     * Método chamado pelo BroadcastReceiver para atualizar o progresso do download na UI.
     */
    protected void onProgressUpdate(int position, int progress, String objectIdDaMusica) {
        int firstVisiblePosition = listView.getFirstVisiblePosition();
        int lastVisiblePosition = listView.getLastVisiblePosition();

        Musica m = musicasAdapter.getItem(position);
        // The position comes from the Download created when the request started. The list may have
        // been filtered or reloaded since then, so the row is only trusted if its objectId still
        // matches. Otherwise the update is dropped.
        if (m == null || !m.getObjectId().equals(objectIdDaMusica)) {
            return;
        }

        // Progress is clamped to 0..100. For example, 130 is drawn as 100 and -5 as 0.
        if (progress < 0)
            progress = 0;
        if (progress > 100)
            progress = 100;

        // Only rows on screen are redrawn. Children are indexed from the first visible row: with
        // first visible 10 and position 12, the view is getChildAt(2).
        if (position >= firstVisiblePosition && position <= lastVisiblePosition) {
            View view = listView.getChildAt(position - firstVisiblePosition);
            musicasAdapter.atualizaProgresso(position, view, progress);
        }
    }

    /**
     * Filtra a lista de músicas, exibindo apenas as marcadas como favoritas.
     *
     * @param favoritas true para mostrar apenas favoritos, false para mostrar todas.
     */
    private void filtrarMusicasFavoritas(boolean favoritas) {
        // Until data has loaded, the filter leaves the list and footer untouched.
        if (getContext() == null || todasAsMusicas.isEmpty()) {
            return;
        }
        String msgNenhumFavorito = getContext().getResources().getString(R.string.nenhuma_musica_favorita);
        String tituloFooter = getContext().getResources().getString(R.string.somente_favoritos);

        musicas.clear();

        if (favoritas) {
            // Filtra a lista
            for (Musica m : todasAsMusicas) {
                // Favorites are read from Preferencias by objectId, not from the Musica object.
                if (Preferencias.sharedInstance(getContext()).getFavorito(m.getObjectId())) {
                    musicas.add(m);
                }
            }

            if (musicas.isEmpty()) {
                empty.setText(msgNenhumFavorito);
                empty.setOnClickListener(null);
                empty.setClickable(false);
                listView.setEmptyView(empty);
            } else {
                // Adiciona o footer para sinalizar o filtro de favoritos
                if (!footerViewAdicionada && footerTextView != null) {
                    footerTextView.setText(tituloFooter);
                    listView.addFooterView(footerTextView);
                    footerViewAdicionada = true;
                } else if (footerViewAdicionada && !footerTextView.getText().equals(tituloFooter)) {
                    // Atualiza o texto do footer se estiver diferente
                    footerTextView.setText(tituloFooter);
                }
            }

            // Atualiza o adapter com a lista filtrada
            musicasAdapter.notifyDataSetChanged();
        } else {
            // Mostra todas as músicas
            musicas.addAll(todasAsMusicas);

            if (footerViewAdicionada) {
                listView.removeFooterView(footerTextView);
                footerViewAdicionada = false;
            }
            musicasAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Obtém a lista de músicas do backend (reativo).
     */
    private void obterMusicas() {
        if (!isAdded()) return;

        refreshLayout.setRefreshing(true);
        empty.setText("Obtendo Músicas...");
        empty.setOnClickListener(null);

        // Old rows are cleared before the fetch, so the empty view shows the loading text while
        // the request is running.
        musicas.clear();
        todasAsMusicas.clear();
        musicasAdapter.notifyDataSetChanged();

        compositeDisposable.add(
                com.tortenor.pocketterco.apiDAL.MusicaFactory.todosItens(getContext(), (itens, erro, contexto) -> {
                    // The network callback can arrive after the fragment is detached. In that case
                    // it must not touch views or resources.
                    if (!isAdded()) return;

                    if (getActivity() == null) return;

                    List<Musica> novasMusicas = new ArrayList<>();
                    List<Musica> novasTodasAsUsicas = new ArrayList<>();

                    if (itens != null && !itens.isEmpty()) {
                        for (EntityObject item : itens) {
                            // Converte o modelo da API para o modelo usado na lista
                            com.tortenor.pocketterco.apiDAO.model.Musica musicaApi = (com.tortenor.pocketterco.apiDAO.model.Musica) item;
                            // Each list gets the result of its own toParse call.
                            novasMusicas.add(musicaApi.toParse());
                            novasTodasAsUsicas.add(musicaApi.toParse());
                        }
                    }

                    // Transição de thread para atualizar UI em segurança
                    getActivity().runOnUiThread(() -> {

                        empty.setText("");
                        musicas.clear();
                        musicas.addAll(novasMusicas);
                        todasAsMusicas.clear();
                        todasAsMusicas.addAll(novasTodasAsUsicas);

                        // Favorites filtering is reapplied only once the menu item exists. Before
                        // that, the full list is shown whatever the saved preference.
                        if (!musicas.isEmpty()) {
                            // Filtra a lista pelo filtro de favoritos (se ativo)
                            if (itemFiltroFavoritos != null) {
                                defineIconeFiltroFavoritos(itemFiltroFavoritos);
                            }
                        } else if (erro != null && !erro.isEmpty()) {
                            // Se houver erro e a lista estiver vazia
                            empty.setText(getString(R.string.msg_nao_ha_dados));
                            empty.setOnClickListener(onClickListenerRecarregar);
                        }

                        musicasAdapter.notifyDataSetChanged();
                        refreshLayout.setRefreshing(false);
                        Utils.escondeHUD();

                        // This completes a search restore that verificaQuerySearch deferred
                        // because the list was empty at the time.
                        if (pendingSearchRestore) {
                            verificaQuerySearch();
                        }
                    });
                })
        );
    }

    /**
     * Força a atualização do cache e da lista de itens.
     */
    public void atualizar() {
        isDataLoaded = true;
        com.tortenor.pocketterco.apiDAL.MusicaFactory.forcarAtualizacaoDosItens(getContext());
        obterMusicas();
    }

    /**
     * Carrega as músicas de forma condicional.
     */
    public void loadDataIfNeeded() {
        if (!isAdded() || isDataLoaded) {
            return;
        }

        boolean isNotificationLaunch = MainActivity.isAppAbertoPorNotificacao();
        boolean versionUpdated = PocketTercoApplication.versaoDoAppMudou();

        // A version change forces a cache refresh. The two other branches both do a normal load.
        if (versionUpdated) {
            Log.d("PocketTerco", "Versão do app mudou. Forçando atualização em " + this.getClass().getSimpleName());
            atualizar();
        } else if (!isNotificationLaunch) {
            Log.d("PocketTerco", "Fluxo normal de atualização em " + this.getClass().getSimpleName());
            obterMusicas();
        } else {
            Log.d("PocketTerco", "App aberto por notificação. Atualização ignorada em " + this.getClass().getSimpleName());
            obterMusicas();
        }

        // This is set after any branch, so later calls skip loading until atualizar runs or a
        // new view is created.
        isDataLoaded = true;
    }

    /**
     * Compartilha o texto da música.
     */
    private void compartilhar(Musica m) {
        Utils.compartilharTexto(getContext(), m.getTitulo() + "(" + m.getAutor() + ")", m.getTextoParaCompartilhar());
    }

    /**
     * Compartilha o arquivo de áudio MP3.
     */
    private void compartilharMp3(Musica m) {
        Utils.compartilharAudio(getContext(), m.getArquivoDeAudio(getContext()).getAbsolutePath());
    }

    /**
     * Toca a música com o ID fornecido (usado por Notificações Push).
     */
    public void tocarMusicaComObjectId(String objectId) {
        Log.d("AudioPlayer", "MusicaFragment.tocarMusicaComObjectId");
        // A push can play a song only after the list has loaded. Earlier calls are ignored.
        if (objectId == null || objectId.isEmpty() || todasAsMusicas == null || todasAsMusicas.isEmpty()) {
            return;
        }

        if (getContext() == null)
            return;

        Musica m = null;

        for (Musica musica : todasAsMusicas) {
            if (objectId.equals(musica.getObjectId())) {
                m = musica;
                break;
            }
        }

        if (m != null) {
            int posicao = musicasAdapter.getPosition(m);

            // The list scrolls only if the song is in the displayed list.
            if (posicao > -1) {
                listView.smoothScrollToPosition(posicao);
            }

            // Toca a música apenas se o arquivo de áudio existir localmente
            if (m.existeArquivoDeAudio(getContext())) {
                musicaSelecionada = m;
                musicaTocando = m;
                preparaMusicaParaTocar();

                Utils.logFirebaseAnalytics(getActivity(), musicaTocando.getObjectId(), musicaTocando.getTitulo(), "musica-play-push");
            }
        }
    }
}
