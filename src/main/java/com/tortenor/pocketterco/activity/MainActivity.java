/*
 * Hosts the five-tab screen and ties it to login, pushes, the message banner and music playback.
 * onCreate registers the result launchers, builds the banner and tabs, observes connectivity for
 * the offline banner, connects a MediaBrowserCompat to MusicService and handles a push intent;
 * onNewIntent repeats the push handling. Tab fragments sit in a TabsViewModel array used by
 * TabsAdapter, and every call into a tab goes through tabsAdapter.getFragment with a position from
 * 0 to 4. Work needing the pager's layout is posted to viewPager, so the first tab selection runs
 * before a queued push.
 */
package com.tortenor.pocketterco.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.adapter.TabsAdapter;
import com.tortenor.pocketterco.apiDAL.MensagemFactory;
import com.tortenor.pocketterco.apiDAO.model.EntityObject;
import com.tortenor.pocketterco.apiDAO.model.Mensagem;
import com.tortenor.pocketterco.fragment.IntencoesFragment;
import com.tortenor.pocketterco.fragment.LiturgiaFragment;
import com.tortenor.pocketterco.fragment.MusicasFragment;
import com.tortenor.pocketterco.fragment.OracoesFragment;
import com.tortenor.pocketterco.fragment.TercosFragment;
import com.tortenor.pocketterco.model.TabsViewModel;
import com.tortenor.pocketterco.service.MusicService;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.ImageDownloader;
import com.tortenor.pocketterco.util.NotificationActionHandler;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.SearchViewCollapsable;
import com.parse.ParseUser;

import org.json.JSONObject;

import java.io.File;
import java.util.List;

/**
 * Tela principal: as cinco abas (TabsAdapter), o menu, a faixa de mensagens e o controle da
 * música tocada pela aba Músicas (MusicService).
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Checked together with an "action" extra equal to "logoff" in the profile launcher; any other
     * result from the profile screen is ignored.
     */
    static final int kRESULTADO_PERFIL_LOGOFF = 20001;

    /**
     * True when this screen was created by a notification tap. Cleared once that push is handled,
     * so the tabs load normally afterwards.
     */
    private static boolean appAbertoPorNotificacao = false;

    private ViewPager viewPager;
    private TabsAdapter tabsAdapter;
    private LinearLayout slidingTabLayout;
    /**
     * Position last passed to selecionaAba; onPageSelected reads it before it is overwritten to
     * reach the outgoing tab, and onResume uses it for the search query.
     */
    private int abaSelecionada = 0;

    private FrameLayout frameMensagens;
    private ImageView imageViewMensagem;
    private TextView textViewMensagem;
    private TextView textViewOfflineBanner;

    /**
     * Created and connected in onCreate and disconnected in onDestroy; the controller methods
     * below do nothing until its connection callback has run.
     */
    private MediaBrowserCompat mediaBrowser;

    private ActivityResultLauncher<Intent> loginActivityResultLauncher;
    private ActivityResultLauncher<Intent> perfilActivityResultLauncher;

    /**
     * Stays true from onCreate until executaPush runs, including while the tabs are being built.
     */
    public static boolean isAppAbertoPorNotificacao() {
        return appAbertoPorNotificacao;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Read before the tabs are built, because the fragments ask for it while loading.
        appAbertoPorNotificacao = NotificationActionHandler.ACTION_EXECUTE_PUSH.equals(getIntent().getAction());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // O tema já tem action bar, então a toolbar do layout não é usada.
        findViewById(R.id.toolbar).setVisibility(View.GONE);

        // LoginActivity returns RESULT_OK both after a login and after a signup, so both refresh
        // the tabs.
        loginActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        atualizaAposMudancaDeUsuario();
                    }
                });

        perfilActivityResultLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // The null check on the data Intent lets the extra be read without a null
                    // dereference when the profile screen returns no Intent.
                    if (result.getResultCode() == kRESULTADO_PERFIL_LOGOFF && result.getData() != null
                            && "logoff".equals(result.getData().getStringExtra("action"))) {
                        logoff();
                    }
                });

        configuraMensagens();
        configuraAbas(savedInstanceState);

        textViewOfflineBanner = findViewById(R.id.textViewOfflineBanner);
        // Observed with this activity as owner, so updates stop when it is destroyed; a null value
        // leaves the banner as the layout has it.
        PocketTercoApplication.getConnectivityObserver().isConnected().observe(this, conectado -> {
            if (conectado != null) {
                textViewOfflineBanner.setVisibility(conectado ? View.GONE : View.VISIBLE);
            }
        });

        // The connection is asynchronous; the media controller is set only later, in
        // connectionCallback.onConnected.
        mediaBrowser = new MediaBrowserCompat(this, new ComponentName(this, MusicService.class), connectionCallback, null);
        mediaBrowser.connect();

        // Only an ACTION_EXECUTE_PUSH intent does anything here.
        trataIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes later getIntent calls see this push instead of the one that
        // launched the activity.
        setIntent(intent);
        trataIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebuilds the menu so the bell shows the current unread state. That also collapses an
        // open search, so the selected tab restores its saved query.
        invalidateOptionsMenu();
        // The fragment may still be null before the pager has built it; instanceof is then false
        // and nothing runs.
        Fragment fragment = tabsAdapter.getFragment(abaSelecionada);
        if (fragment instanceof TercosFragment) {
            ((TercosFragment) fragment).verificaQuerySearch();
        } else if (fragment instanceof OracoesFragment) {
            ((OracoesFragment) fragment).verificaQuerySearch();
        } else if (fragment instanceof MusicasFragment) {
            ((MusicasFragment) fragment).verificaQuerySearch();
        }
    }

    @Override
    protected void onDestroy() {
        // After disconnecting, getSessionToken returns null because isConnected is false.
        mediaBrowser.disconnect();
        super.onDestroy();
    }

    /***********************************************************************
     * 	Abas
     **********************************************************************/
    private void configuraAbas(Bundle savedInstanceState) {
        viewPager = findViewById(R.id.viewPager);
        slidingTabLayout = findViewById(R.id.slidingTabLayout);

        tabsAdapter = new TabsAdapter(getSupportFragmentManager(), this, R.id.viewPager);
        // The adapter keeps its fragments in the view model's array, which survives recreation.
        TabsViewModel tabsViewModel = new ViewModelProvider(this).get(TabsViewModel.class);
        // The adapter takes the array before any restored instances are put into the view model.
        tabsAdapter.setFragmentos(tabsViewModel.getFragmentos());
        if (savedInstanceState != null) {
            // After a recreation the FragmentManager has restored the tabs, and the pager uses
            // those instances without calling getItem, so they replace the old ones in the array.
            SparseArray<Fragment> restaurados = new SparseArray<>();
            // Fragments that map to -1 are skipped; each tab fragment goes to the position its
            // type maps to.
            for (Fragment fragment : getSupportFragmentManager().getFragments()) {
                int posicao = posicaoDoFragmento(fragment);
                if (posicao > -1) {
                    restaurados.put(posicao, fragment);
                }
            }
            tabsViewModel.setFragmentos(restaurados);
        }

        // Every tab stays alive: each one adds its menu only while selected and loads its data
        // only when first selected.
        viewPager.setOffscreenPageLimit(tabsAdapter.getCount() - 1);
        viewPager.setAdapter(tabsAdapter);

        LayoutInflater inflater = LayoutInflater.from(this);
        Typeface typeface = TypefaceHelper.get(this, "bariol_regular.ttf");
        // One custom tab view per page, each with zero width and weight 1, so the five tabs share
        // the strip's width equally.
        for (int i = 0; i < tabsAdapter.getCount(); i++) {
            View tab = inflater.inflate(R.layout.tab_view, slidingTabLayout, false);
            TextView texto = tab.findViewById(R.id.text_item_tab);
            texto.setText(tabsAdapter.getPageTitle(i));
            texto.setTypeface(typeface);
            ImageView icone = tab.findViewById(R.id.imageView);
            icone.setImageResource(tabsAdapter.getDrawableId(i));
            final int posicao = i;
            tab.setOnClickListener(v -> {
                // Tapping the tab already shown scrolls its content to the top; tapping another
                // one changes the page, which fires onPageSelected.
                if (viewPager.getCurrentItem() == posicao) {
                    rolarParaTopo(tabsAdapter.getFragment(posicao));
                } else {
                    viewPager.setCurrentItem(posicao);
                }
            });
            slidingTabLayout.addView(tab, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
        }

        // The fragments exist only after the pager's first layout, so the first selection and the
        // page listener wait for it.
        viewPager.post(() -> {
            // Selects the page the pager currently shows, so the highlighted tab and the
            // fragment's selection callbacks match it.
            selecionaAba(viewPager.getCurrentItem());
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // abaSelecionada still holds the outgoing position here, so that tab collapses
                    // its search and drops its menu before the new tab is selected.
                    Fragment anterior = tabsAdapter.getFragment(abaSelecionada);
                    if (anterior instanceof SearchViewCollapsable) {
                        ((SearchViewCollapsable) anterior).colapsarSearchViewSeAtivo();
                    }
                    if (anterior instanceof FragmentMenuHandler) {
                        ((FragmentMenuHandler) anterior).onFragmentUnselected();
                    }
                    selecionaAba(position);
                }
            });
        });
    }

    /**
     * Only the child at posicao is marked selected. The Tercos tab gets just onFragmentSelected;
     * Liturgia is told it became visible and the other three tabs load their data if they have not
     * yet.
     */
    private void selecionaAba(int posicao) {
        abaSelecionada = posicao;
        for (int i = 0; i < slidingTabLayout.getChildCount(); i++) {
            slidingTabLayout.getChildAt(i).setSelected(i == posicao);
        }

        Fragment fragment = tabsAdapter.getFragment(posicao);
        if (fragment instanceof FragmentMenuHandler) {
            ((FragmentMenuHandler) fragment).onFragmentSelected();
        }
        if (fragment instanceof LiturgiaFragment) {
            ((LiturgiaFragment) fragment).onFragmentBecameVisible();
        } else if (fragment instanceof IntencoesFragment) {
            ((IntencoesFragment) fragment).loadDataIfNeeded();
        } else if (fragment instanceof OracoesFragment) {
            ((OracoesFragment) fragment).loadDataIfNeeded();
        } else if (fragment instanceof MusicasFragment) {
            ((MusicasFragment) fragment).loadDataIfNeeded();
        }
    }

    /**
     * A null fragment or one of another type does nothing.
     */
    private void rolarParaTopo(Fragment fragment) {
        if (fragment instanceof TercosFragment) {
            ((TercosFragment) fragment).rolarParaTopo();
        } else if (fragment instanceof LiturgiaFragment) {
            ((LiturgiaFragment) fragment).rolarParaTopo();
        } else if (fragment instanceof IntencoesFragment) {
            ((IntencoesFragment) fragment).rolarParaTopo();
        } else if (fragment instanceof OracoesFragment) {
            ((OracoesFragment) fragment).rolarParaTopo();
        } else if (fragment instanceof MusicasFragment) {
            ((MusicasFragment) fragment).rolarParaTopo();
        }
    }

    /**
     * Same order as TabsAdapter.getItem. -1 for fragments that are not tabs.
     */
    private int posicaoDoFragmento(Fragment fragment) {
        if (fragment instanceof TercosFragment) return 0;
        if (fragment instanceof LiturgiaFragment) return 1;
        if (fragment instanceof IntencoesFragment) return 2;
        if (fragment instanceof OracoesFragment) return 3;
        if (fragment instanceof MusicasFragment) return 4;
        return -1;
    }

    /***********************************************************************
     * 	Notificações (push)
     **********************************************************************/
    private void trataIntent(Intent intent) {
        // The two extras may be null: executaPush maps a null view to -1 and treats a null
        // objectId as only a tab switch.
        if (intent != null && NotificationActionHandler.ACTION_EXECUTE_PUSH.equals(intent.getAction())) {
            final String view = intent.getStringExtra(NotificationActionHandler.EXTRA_VIEW);
            final String objectId = intent.getStringExtra(NotificationActionHandler.EXTRA_OBJECT_ID);
            // Posted so that it runs after the first selection of the tabs.
            viewPager.post(() -> executaPush(view, objectId));
        }
    }

    /**
     * Singular and plural names lead to the same tab, for example both "oracao" and "oracoes" give
     * 3; null or any other name gives -1.
     */
    private int posicaoDaView(String view) {
        if (view == null) return -1;
        switch (view) {
            case "terco":
            case "tercos":
                return 0;
            case "liturgia":
                return 1;
            case "intencao":
            case "intencoes":
                return 2;
            case "oracao":
            case "oracoes":
                return 3;
            case "musica":
            case "musicas":
                return 4;
        }
        return -1;
    }

    /**
     * Selects the tab of the push and, for a terco, prayer or song, opens the item once the tab's
     * list has something in it (those fragments ignore the call before their list has loaded).
     */
    private void executaPush(String view, final String objectId) {
        // Cleared first, even when the view turns out unknown, so from here on the tabs load
        // normally.
        appAbertoPorNotificacao = false;
        int posicao = posicaoDaView(view);
        if (posicao < 0) {
            Log.d("PocketTerco", "Push com view desconhecida: " + view);
            return;
        }
        // Switching without animation still fires onPageSelected, which selects the tab and asks
        // it to load.
        viewPager.setCurrentItem(posicao, false);

        final Fragment fragment = tabsAdapter.getFragment(posicao);
        // Without an objectId, or while the fragment has no view yet, the push ends with the tab
        // switch.
        if (objectId == null || objectId.isEmpty() || fragment == null || fragment.getView() == null) {
            return;
        }
        // Each of the three fragments keeps its list under a different id; Liturgia and Intencoes
        // have no item to open and return here.
        int idDaLista;
        if (fragment instanceof TercosFragment) {
            idDaLista = R.id.listViewTercos;
        } else if (fragment instanceof OracoesFragment) {
            idDaLista = R.id.listView;
        } else if (fragment instanceof MusicasFragment) {
            idDaLista = R.id.listViewMusicas;
        } else {
            return;
        }
        ListView lista = fragment.getView().findViewById(idDaLista);
        final ListAdapter adapter = lista.getAdapter();
        // With items already in the list the item opens now; otherwise the observer waits for the
        // first change that brings items and removes itself, so it opens the item once.
        if (adapter.getCount() > 0) {
            abreObjetoDoPush(fragment, objectId);
        } else {
            adapter.registerDataSetObserver(new DataSetObserver() {
                @Override
                public void onChanged() {
                    if (adapter.getCount() > 0) {
                        adapter.unregisterDataSetObserver(this);
                        // Posted so the fragment finishes filling its lists first.
                        viewPager.post(() -> abreObjetoDoPush(fragment, objectId));
                    }
                }
            });
        }
    }

    /**
     * The call goes to the tab's own lookup by objectId: open a terco, open a prayer, or play a
     * song.
     */
    private void abreObjetoDoPush(Fragment fragment, String objectId) {
        if (fragment instanceof TercosFragment) {
            ((TercosFragment) fragment).abrirTercoComObjectId(objectId);
        } else if (fragment instanceof OracoesFragment) {
            ((OracoesFragment) fragment).abrirOracaoComObjectId(objectId);
        } else if (fragment instanceof MusicasFragment) {
            ((MusicasFragment) fragment).tocarMusicaComObjectId(objectId);
        }
    }

    /***********************************************************************
     * 	Mensagens
     **********************************************************************/
    private void configuraMensagens() {
        // Looked up once here; the banner is then shown or hidden only by mostraMensagem.
        frameMensagens = findViewById(R.id.frame_mensagens);
        imageViewMensagem = findViewById(R.id.imageViewMensagem);
        textViewMensagem = findViewById(R.id.textViewMensagem);
        textViewMensagem.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
    }

    /**
     * Only the list reaches mostraMensagem; errorMessage and context are not read.
     */
    public void atualizaMensagens() {
        // The callback may come twice (cache, then server) and off the UI thread.
        MensagemFactory.mensagens(this, (objetos, errorMessage, context) -> runOnUiThread(() -> mostraMensagem(objetos)));
    }

    /**
     * Shows the first message (newest first) meant for this user and not yet viewed; with none,
     * hides the banner. A failure (null list) leaves the banner as it is.
     */
    private void mostraMensagem(List<? extends EntityObject> objetos) {
        // Null leaves whatever message is already on screen.
        if (objetos == null) {
            return;
        }
        Mensagem mensagemAMostrar = null;
        // The first message that passes both checks wins. The cast expects every object from
        // MensagemFactory to be a Mensagem.
        for (EntityObject objeto : objetos) {
            Mensagem mensagem = (Mensagem) objeto;
            if (mensagem.deveMostrar() && !mensagem.getVisualizado(this)) {
                mensagemAMostrar = mensagem;
                break;
            }
        }
        // Reached when every message was already viewed or none is meant for this user.
        if (mensagemAMostrar == null) {
            frameMensagens.setVisibility(View.GONE);
            return;
        }

        // Copied to a final variable so the click listener can capture it.
        final Mensagem mensagem = mensagemAMostrar;
        textViewMensagem.setText(mensagem.getTexto());

        // The image comes from the local cache; when it is not there yet it is downloaded for the
        // next time and the layout's icon stays.
        if (mensagem.getUrlImagem() != null && !mensagem.getUrlImagem().isEmpty()) {
            // The cached file path is derived from the URL, and its existence decides between
            // showing it and downloading it.
            File imagem = ImageDownloader.getFileImageFromUrl(this, mensagem.getUrlImagem());
            if (imagem.exists()) {
                imageViewMensagem.setImageURI(Uri.fromFile(imagem));
            } else {
                ImageDownloader.downloadImage(this, mensagem.getUrlImagem());
            }
        }

        // Marking the message viewed before running its action means the next atualizaMensagens
        // skips it and can show the next one.
        frameMensagens.setOnClickListener(v -> {
            mensagem.setVisualizado(this, true);
            frameMensagens.setVisibility(View.GONE);
            // A acao has the same form as a notification's data: "url" or "view" with "objectId".
            if (mensagem.getAcao() != null) {
                try {
                    // The action is rebuilt as a JSONObject from its text; a parse or action
                    // failure is only logged and the banner stays hidden.
                    NotificationActionHandler.executeAction(this, new JSONObject(mensagem.getAcao().toString()));
                } catch (Exception e) {
                    Log.e("PocketTerco", "Ação da mensagem inválida: " + e.getMessage());
                }
            }
        });
        frameMensagens.setVisibility(View.VISIBLE);
    }

    /***********************************************************************
     * 	Menu
     **********************************************************************/
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflated once; onPrepareOptionsMenu runs again on each invalidateOptionsMenu, as called
        // from onResume.
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // When the menu has no bell item nothing changes; otherwise the unread flag from
        // Preferencias chooses the icon.
        MenuItem itemNotificacoes = menu.findItem(R.id.action_notificacoes);
        if (itemNotificacoes != null) {
            itemNotificacoes.setIcon(Preferencias.sharedInstance(this).hasUnreadNotifications()
                    ? R.drawable.ic_notifications_bell_unread : R.drawable.ic_notifications_bell);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_produtos) {
            // The menu opens the products screen with a null "sku" extra.
            abreProdutos(null);
            return true;
        } else if (id == R.id.action_perfil) {
            // A logged-in user goes to the profile, whose logoff result is handled by
            // perfilActivityResultLauncher; anyone else goes to login.
            if (ParseUser.getCurrentUser() != null) {
                perfilActivityResultLauncher.launch(new Intent(this, PerfilActivity.class));
            } else {
                abreLogin();
            }
            return true;
        } else if (id == R.id.action_compartilhar) {
            SobreActivity.compartilharApp(this);
            return true;
        } else if (id == R.id.action_sobre) {
            startActivity(new Intent(this, SobreActivity.class));
            return true;
        } else if (id == R.id.action_notificacoes) {
            startActivity(new Intent(this, NotificacoesActivity.class));
            return true;
        }
        // Other items belong to the selected tab's menu provider.
        return super.onOptionsItemSelected(item);
    }

    public void abreProdutos(String sku) {
        Intent intent = new Intent(this, ProdutosActivity.class);
        intent.putExtra("sku", sku);
        startActivity(intent);
    }

    /***********************************************************************
     * 	Login
     **********************************************************************/
    public void abreLogin() {
        // A RESULT_OK from this screen reloads the tabs through atualizaAposMudancaDeUsuario.
        loginActivityResultLauncher.launch(new Intent(this, LoginActivity.class));
    }

    public void logoff() {
        // The callback refreshes the tabs whatever e holds.
        ParseUser.logOutInBackground(e -> atualizaAposMudancaDeUsuario());
    }

    /**
     * After a login or a logoff the intentions tab switches layout and reloads, and the tercos
     * reload (some are released by the login).
     */
    private void atualizaAposMudancaDeUsuario() {
        // Positions 2 and 0 match posicaoDoFragmento; the instanceof checks also skip a tab that
        // has not been built yet.
        Fragment intencoes = tabsAdapter.getFragment(2);
        if (intencoes instanceof IntencoesFragment) {
            ((IntencoesFragment) intencoes).defineVisualizacao();
            ((IntencoesFragment) intencoes).atualizar();
        }
        Fragment tercos = tabsAdapter.getFragment(0);
        if (tercos instanceof TercosFragment) {
            ((TercosFragment) tercos).atualizar();
        }
    }

    /***********************************************************************
     * 	Música
     **********************************************************************/
    private final MediaBrowserCompat.ConnectionCallback connectionCallback = new MediaBrowserCompat.ConnectionCallback() {
        // Runs after the connect in onCreate; the controller is attached to this activity, so
        // getMediaController returns it from then on, and the Musicas tab at position 4 is told it
        // can use it.
        @Override
        public void onConnected() {
            MediaControllerCompat mediaController = new MediaControllerCompat(MainActivity.this, mediaBrowser.getSessionToken());
            MediaControllerCompat.setMediaController(MainActivity.this, mediaController);
            Fragment musicas = tabsAdapter.getFragment(4);
            if (musicas instanceof MusicasFragment) {
                ((MusicasFragment) musicas).onMediaControllerConnected();
            }
        }
    };

    /**
     * Null before the connection completes and after onDestroy disconnects.
     */
    public MediaSessionCompat.Token getSessionToken() {
        return mediaBrowser.isConnected() ? mediaBrowser.getSessionToken() : null;
    }

    /**
     * Plays what PlaylistManager holds as current.
     */
    public void iniciarPlayback() {
        // ContextCompat starts a foreground service on Android 8.0 and later and a plain service
        // below that.
        Intent intent = new Intent(this, MusicService.class);
        intent.setAction(MusicService.kACTION_PLAY_FROM_MANAGER);
        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * STATE_PLAYING pauses; any other state, or no state at all, plays. Without a controller
     * nothing happens.
     */
    public void playPauseToggle() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController != null) {
            PlaybackStateCompat estado = mediaController.getPlaybackState();
            if (estado != null && estado.getState() == PlaybackStateCompat.STATE_PLAYING) {
                mediaController.getTransportControls().pause();
            } else {
                mediaController.getTransportControls().play();
            }
        }
    }

    /**
     * Does nothing until the media browser has connected and set the controller.
     */
    public void pause() {
        MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(this);
        if (mediaController != null) {
            mediaController.getTransportControls().pause();
        }
    }
}
