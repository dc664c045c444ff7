/*
 * Shows the beads of one prayer in a swipeable pager and can link the session to a shared prayer
 * intention. onCreate reads the "terco" extra and calls obtemContasDoTerco, which loads the beads
 * asynchronously and checks the count. It may append a trailing music page before atualizarUI
 * swaps the data in on the UI thread. Selecting a page updates the indicators, sounds, vibration,
 * playback controls and the saved position, and the last page finishes the prayer. The intention
 * state in intencaoSelecionada and mostrouIntencao decides whether to offer an intention, while a
 * single pDialog serves as the loading HUD for every asynchronous step.
 */
package com.tortenor.pocketterco.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.fragment.ContaPageFragment;
import com.tortenor.pocketterco.fragment.ListaContasFragment;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.IntencaoFactory;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.Terco;
import com.tortenor.pocketterco.model.TercoFactory;
import com.tortenor.pocketterco.util.AudioPlayer;
import com.tortenor.pocketterco.util.CircleIndicator;
import com.tortenor.pocketterco.util.PocketToast;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements ListaContasFragment.Listener so the bead list dialog opened by lista_contas can send
 * the chosen position back through returnData.
 */
public class TercoActivity extends AppCompatActivity implements ListaContasFragment.Listener {

    /**
     * Set from the intent in onCreate; every later method assumes it is non-null, because a
     * missing value finishes the activity before the interface is built.
     */
    private Terco terco;

    /**
     * Pages shown by the pager, in order, possibly ending with a Musica page; the adapter and the
     * page listener both index into it, so it must only be replaced together with an adapter
     * refresh.
     */
    private List<ParseObject> contas;
    /**
     * Same beads as contas but typed as ContaDoTerco, so it never contains the music page;
     * refilled in atualizarUI.
     */
    private ArrayList<ContaDoTerco> contasParaCompartilhar;

    private ParseUser usuario;
    /**
     * Intention currently being prayed for, or null; set from an earlier selection or a new one
     * and cleared once the prayer finishes.
     */
    private ParseObject intencaoSelecionada;
    /**
     * Once true, obtemIntencao returns at once, so the user is not offered an intention again in
     * this activity instance.
     */
    private boolean mostrouIntencao;

    /**
     * Last mystery and bead-group size passed to configuraIndicadores, compared on the next call
     * to decide whether an indicator only moves or must be rebuilt.
     */
    private int misterioAnterior = 0;
    private int totalRepeticaoAnterior = 0;

    private ViewPager mPager;
    private PagerAdapter mPagerAdapter;
    private CircleIndicator indicatorMisterios;
    private CircleIndicator indicatorContas;
    private ProgressBar progressBar;
    private ImageButton btnContaAnterior;
    private ImageButton btnContaPosterior;
    private ImageButton btnListaContas;
    private ImageButton btnFavorito;

    private Button btnDenunciar;
    private TextView avisoIntencao;
    private LinearLayout intencaoLayout;
    private MaterialDialog pDialog;
    /**
     * Plays the short bead and end sounds; the music page uses the separate audioPlayerMusica,
     * which is stopped on leaving that page and in onDestroy.
     */
    private AudioPlayer audioPlayer = new AudioPlayer();

    private View playbackControls;
    private ImageButton mPlayPause;
    private TextView mTitle;
    private TextView mSubtitle;
    private ImageButton mClose;
    private TextView mSpeed;

    private Musica musica;
    private AudioPlayer audioPlayerMusica = new AudioPlayer();
    /**
     * Pending intention query, kept so onDestroy can cancel it while it is still running.
     */
    ParseQuery<ParseObject> query;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_terco);

        // Get the Intent that started this activity and extract the terço
        Bundle extras = getIntent().getExtras();

        if (extras != null) {

            terco = extras.getParcelable("terco");

            if (terco == null) {
                fechar();
            } else {
                Utils.logFirebaseAnalytics(TercoActivity.this,terco.getObjectId(),terco.getNome(),terco.getTipo());

                obtemContasDoTerco(terco.getObjectId());

                configuraInterface();
            }

        } else {
            fechar();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the music, cancels a running intention query so its callback does not run after
        // destruction, and dismisses the HUD so no dialog stays attached to a dead window.
        super.onDestroy();
        audioPlayerMusica.stop();
        if (query!=null && query.isRunning()){
            query.cancel();
        }
        escondeHUD();
    }

    /**
     * Wires the toolbar and navigation buttons and resets the progress and indicator views to
     * their empty state until the beads arrive.
     */
    private void configuraInterface() {

        ImageButton btnFechar = (ImageButton) findViewById(R.id.fechar_btn);
        btnFechar.setOnClickListener(view -> fechar());

        TextView textViewTitulo = (TextView) findViewById(R.id.titulo);
        textViewTitulo.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));
        textViewTitulo.setText(terco.getNome());

        btnListaContas = (ImageButton) findViewById(R.id.lista_contas_btn);
        btnListaContas.setOnClickListener(view -> lista_contas());

        btnFavorito = (ImageButton) findViewById(R.id.favorito_btn);
        definirImagemComFavorito();

        btnFavorito.setOnClickListener(view -> definirFavorito());

        ImageButton btnCompartilhar = (ImageButton) findViewById(R.id.compartilhar_btn);
        btnCompartilhar.setOnClickListener(v -> compartilhar());

        btnContaAnterior = (ImageButton) findViewById(R.id.conta_anterior_btn);
        btnContaAnterior.setOnClickListener(view -> conta_anterior());

        btnContaPosterior = (ImageButton) findViewById(R.id.conta_posterior_btn);
        btnContaPosterior.setOnClickListener(view -> conta_posterior());

        indicatorMisterios = (CircleIndicator) findViewById(R.id.indicatorMisterios);
        indicatorMisterios.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));

        // Both indicators start GONE so the first configuraIndicadores call goes through the
        // branch that sizes and positions them.
        indicatorMisterios.setVisibility(View.GONE);

        indicatorContas = (CircleIndicator) findViewById(R.id.indicatorContas);
        indicatorContas.setBackgroundColor(ContextCompat.getColor(this, R.color.colorTransparent));

        indicatorContas.setVisibility(View.GONE);

        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        // Max stays 0 until atualizarContasDoAdapter knows the page count.
        progressBar.setMax(0);
        progressBar.setProgress(0);

        configuraPlaybackControls();

        configuraIntencao();
    }

    /**
     * The whole playback bar stays hidden until the music page is selected; play/pause stays
     * hidden until the audio is prepared.
     */
    private void configuraPlaybackControls(){
        playbackControls = findViewById(R.id.playback_controls);
        playbackControls.setVisibility(View.GONE);

        mPlayPause = (ImageButton) findViewById(R.id.play_pause_btn);
        mPlayPause.setEnabled(true);
        mPlayPause.setOnClickListener(view -> playPause());
        mPlayPause.setVisibility(View.GONE);

        mClose = (ImageButton) findViewById(R.id.close);
        mClose.setVisibility(View.GONE);

        mSpeed = (TextView) findViewById(R.id.speed_button);
        mSpeed.setVisibility(View.GONE);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));

        mSubtitle = (TextView) findViewById(R.id.artist);
        mSubtitle.setTypeface(TypefaceHelper.get(this, "bariol_regular.ttf"));
    }
    /**
     * Title, author and the play icon are applied only in the prepared callback, so the play
     * button appears once the player is ready; each selection of the music page prepares the audio
     * again.
     */
    private void configuraMusicaNoPlaybackControl(Musica musica){
        audioPlayerMusica.prepara(this, musica.getArquivoDeAudio(this), mp -> {
            mTitle.setText(musica.getTitulo());
            mSubtitle.setText(musica.getAutor());
            definePlayPauseImage(false);
            mPlayPause.setVisibility(View.VISIBLE);
        });
    }
    /**
     * playPause returns the new playing state; true shows the pause icon and false shows the play
     * icon.
     */
    private void playPause() {
        boolean status = audioPlayerMusica.playPause();
        definePlayPauseImage(status);
    }

    private void definePlayPauseImage(boolean status) {
        if (status) {
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_playback_control_pause));
        } else {
            mPlayPause.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_playback_control_play));
        }
    }

    /**
     * The playback bar and the bead list button are never visible together;
     * escondePlaybackControls restores the button and also stops the music.
     */
    private void mostraPlaybackControls(){
        playbackControls.setVisibility(View.VISIBLE);
        btnListaContas.setVisibility(View.GONE);
    }
    private void escondePlaybackControls(){
        audioPlayerMusica.stop();
        playbackControls.setVisibility(View.GONE);
        btnListaContas.setVisibility(View.VISIBLE);
    }

    /**
     * The banner starts hidden; tapping the notice opens a read-only dialog with the intention
     * text, and the report button is hidden there because this intention was already accepted.
     */
    private void configuraIntencao(){

        intencaoLayout = (LinearLayout) findViewById(R.id.intencao_layout);
        intencaoLayout.setVisibility(View.GONE);

        avisoIntencao = (TextView) findViewById(R.id.aviso_intencao);
        avisoIntencao.setOnClickListener(v -> {

            if (intencaoSelecionada != null) {

                @SuppressLint("InflateParams") MaterialDialog dialogIntencao = new MaterialDialog.Builder(v.getContext())
                        .customView(R.layout.dialog_intencao, false)
                        .backgroundColorRes(R.color.COR_SILVER)
                        .canceledOnTouchOutside(true)
                        .show();
                View view = dialogIntencao.getCustomView();
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.text_intencao);
                    textView.setText(intencaoSelecionada.getString("texto"));
                    Button button = (Button) view.findViewById(R.id.btn_denuncia);
                    button.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Resets both lists and shows the HUD before fetching, then validates the result in the
     * callback before any page is built.
     */
    private void obtemContasDoTerco(String tercoID) {

        contas = new ArrayList<>();
        contasParaCompartilhar = new ArrayList<>();

        mostraHUD(getString(R.string.msg_obtendo_conteudo));

        TercoFactory.contasDoTerco(tercoID, TercoActivity.this, (resultado, erro, context) -> {

            // The callback can arrive after the user left, so nothing touches views or dialogs in
            // that case.
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // With no beads the HUD is closed; an error dialog appears only when there is a
            // non-empty message, and its OK button closes the activity, while with no message the
            // screen simply stays without a pager.
            if (resultado==null || resultado.isEmpty()){
                escondeHUD();
                if (erro!=null && !erro.isEmpty() && !isFinishing() && !isDestroyed()){
                    new MaterialDialog.Builder(TercoActivity.this)
                            .title("Oops...")
                            .content(erro)
                            .positiveText("OK")
                            .onPositive((dialog, which) -> fechar())
                            .show();
                }
                return;
            }

            // A stored count that differs from the rows returned, e.g. 60 expected and 59
            // received, blocks the pager; OK forces a refresh of the stored beads and then closes,
            // so the next opening reloads them.
            if (terco.getTotalDeContas()!=resultado.size()){

                if (isFinishing() || isDestroyed()) {
                    return;
                }

                new MaterialDialog.Builder(TercoActivity.this)
                        .title( "Oops...")
                        .content(getString(R.string.msg_contas_divergentes))
                        .positiveText("OK")
                        .onPositive((dialog, which) -> {
                            TercoFactory.forcarAtualizacaoDasContasDoTerco(terco.getObjectId(),context);
                            fechar();
                        })
                        .show();

                return;
            }

            ArrayList<ParseObject> contasParaExibir = new ArrayList<>();
            ArrayList<ContaDoTerco> contasCompartilhar = new ArrayList<>();
            for ( ParseObject object : resultado ){
                // Every result is cast to ContaDoTerco, so a row of another class would throw
                // here.
                ContaDoTerco conta = (ContaDoTerco) object;
                contasParaExibir.add(conta);
                contasCompartilhar.add(conta);
            }

            // Only "terco" and "novena" get a music page, and only when its audio file already
            // exists locally. It is added after the contas, so contas can mix ContaDoTerco and
            // Musica, while the share list holds contas only.
            if (terco.getTipo().equals("terco") || terco.getTipo().equals("novena")) {
                // ADD MUSICA
                terco.getMusica(context, objMusica -> {
                    if (objMusica != null) {
                        if (objMusica.existeArquivoDeAudio(context))
                            contasParaExibir.add(objMusica);
                    }
                    // In both branches atualizarUI runs exactly once per successful load, after
                    // the optional music page is appended.
                    atualizarUI(context,contasParaExibir, contasCompartilhar);
                });
            } else {
                atualizarUI(context,contasParaExibir, contasCompartilhar);
            }

        });

    }

    /**
     * Runs the swap on the UI thread because it can be reached from a data callback. It then
     * rebuilds the pager, hides the HUD, and checks for an intention only for "terco" or "novena"
     * with a logged-in user.
     */
    private void atualizarUI(Context context, ArrayList<ParseObject> novasContasDoTerco, ArrayList<ContaDoTerco> novasContasDoTercoParaCompartilhar){
        Log.i("PocketTerco","ContasDoTerco: " + novasContasDoTerco.size());
        runOnUiThread(() -> {
            contasParaCompartilhar.clear();
            contasParaCompartilhar.addAll(novasContasDoTercoParaCompartilhar);
            atualizarContasDoAdapter(context, novasContasDoTerco);

            escondeHUD();

            // TERÇO
            this.usuario = ParseUser.getCurrentUser();
            if (this.usuario != null && (this.terco.getTipo().equals("terco") || this.terco.getTipo().equals("novena"))) {
                this.decideObterIntencao(this.usuario, context);
            }
        });
    }

    /**
     * The first call creates the adapter and the page listener; later calls only notify the
     * adapter, which rebuilds all pages because getItemPosition returns POSITION_NONE. Afterwards
     * the saved position is restored and the buttons, progress bar and indicators are set for it.
     */
    private void atualizarContasDoAdapter(Context context, List<ParseObject> novasContasDoTerco){

        contas = new ArrayList<>(novasContasDoTerco);

        // Instantiate a ViewPager and a PagerAdapter.
        if (mPagerAdapter==null) {
            mPager = (ViewPager) findViewById(R.id.pager);
            mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
            mPager.setAdapter(mPagerAdapter);

            mPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {

                    // Position that gets saved; on the last page it becomes 0, so the next opening
                    // starts from the beginning.
                    int indice = position;

                    ParseObject object = contas.get(position);
                    // A music page has no mystery or bead numbers, so both indicators are cleared
                    // and the playback bar takes over.
                    if (object instanceof Musica) {

                        configuraIndicadores(0, 0, 0, 0);

                        musica = (Musica) object;
                        configuraMusicaNoPlaybackControl(musica);
                        mostraPlaybackControls();
                    } else {
                        ContaDoTerco contaDoTerco = (ContaDoTerco) object;
                        // Vibrates for 300 ms only when sound is enabled in the preferences and
                        // the bead itself asks for vibration.
                        if (Preferencias.sharedInstance(context).getTocarSom() && contaDoTerco.getVibrar()) {
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(300);
                        }
                        configuraIndicadores(contaDoTerco.getMisterio(), contaDoTerco.getTotalDeMisterios(), contaDoTerco.getRepeticao(), contaDoTerco.getTotal());
                        escondePlaybackControls();
                    }

                    // When a music page exists it is the last page, so reaching it counts as
                    // finishing the prayer; any other page plays the passage sound when sound is
                    // enabled.
                    if (position != contas.size() - 1) {
                        if (Preferencias.sharedInstance(context).getTocarSom())
                            audioPlayer.play(context, R.raw.passagem_conta);
                    } else {
                        indice = 0;

                        // The end sound and the 500 ms vibration depend on the sound preference,
                        // but finalizouTerco runs either way.
                        if (Preferencias.sharedInstance(context).getTocarSom()) {
                            audioPlayer.play(context, R.raw.fim_terco);
                            ((Vibrator) getSystemService(VIBRATOR_SERVICE)).vibrate(500);
                        }

                        finalizouTerco();
                    }

                    defineVisualizacaoDosBotoesEProgressBar(position);

                    terco.setIndiceParou(context, indice);
                }
            });

        } else {
            // The adapter and listener already exist, so only the data changes; the listener reads
            // the new contas field on the next selection.
            mPagerAdapter.notifyDataSetChanged();
        }

        // The last index is the full bar, e.g. 61 pages give max 60, so page 60 fills it; an empty
        // list keeps max 0.
        progressBar.setMax(!contas.isEmpty() ? contas.size()-1 : 0 );

        int indiceAtual = terco.getIndiceParou(this);

        // A saved position beyond the current list, e.g. 60 when only 40 pages now exist, restarts
        // at 0.
        if (indiceAtual >= contas.size()){
            indiceAtual = 0;
        }
        // ViewPager does not fire onPageSelected when the item equals the current one, e.g. 0 on a
        // fresh pager, so buttons, progress and indicators are set directly below; sounds and
        // finishing are not triggered by this restore.
        mPager.setCurrentItem(indiceAtual);

        defineVisualizacaoDosBotoesEProgressBar(indiceAtual);

        // Guards the empty list, where index 0 has no page.
        if (contas.size() > indiceAtual) {
            ParseObject object = contas.get(indiceAtual);
            if (object instanceof Musica) {
                configuraIndicadores(0, 0, 0, 0);
            } else {
                ContaDoTerco contaDoTerco = (ContaDoTerco) object;
                configuraIndicadores(contaDoTerco.getMisterio(), contaDoTerco.getTotalDeMisterios(), contaDoTerco.getRepeticao(), contaDoTerco.getTotal());
            }
        }
    }

    /**
     * Marks the prayer as viewed. With an intention and a user, it saves the intention as finished
     * and, on success, pins it locally and sends a push to the intention's owner.
     */
    private void finalizouTerco() {
        terco.setVisualizado(TercoActivity.this,true);
        if (intencaoSelecionada != null && usuario != null) {
            mostraHUD("Concluindo oração da intenção...");
            intencaoSelecionada.put("estado","oração concluída");
            intencaoSelecionada.saveInBackground(erro -> {
                escondeHUD();

                if (erro == null && intencaoSelecionada != null) {
                    intencaoSelecionada.pinInBackground("com.tortenor.PocketTerco.cache.IntencaoSelecionadaUsuario");
                    List<ParseUser> usuarios = new ArrayList<>();
                    usuarios.add((ParseUser) intencaoSelecionada.get("usuario"));
                    IntencaoFactory.enviaPushParaUsuarios(usuarios,"O " + terco.getNome() + " terminou de ser rezado por sua intenção.",true,false);
                }
                // The selection is cleared and the banner hidden whatever the save result was.
                intencaoSelecionada = null;
                mostraIntencaoSelecionada();
            });
        }
    }

    /**
     * An intention already in memory is just shown. Otherwise it looks for one already selected by
     * this user, and only if none exists decides whether to offer a new one depending on the
     * connection type.
     */
    private void decideObterIntencao(ParseUser usuario, Context contexto){

        if (intencaoSelecionada == null) {

            IntencaoFactory.intencaoSelecionadaParaUsuario(usuario,contexto, (results, error, context) -> {

                // The callback context may belong to a finished activity; nothing is shown in that
                // case.
                if (!Utils.contextoEstaValido(context)) {
                    return;
                }

                if (results !=null && !results.isEmpty()) {
                    intencaoSelecionada = results.get(0);
                    mostraIntencaoSelecionada();
                } else if (PocketTercoApplication.getConnectivityObserver().isMobile() && terco.getIndiceParou(contexto)==0) {
                    new MaterialDialog.Builder(context)
                            .title(R.string.titulo_intencoes)
                            .content(R.string.msg_confirmar_obter_intencao)
                            .positiveText(R.string.action_sim)
                            .onPositive((dialog, which) -> {
                                dialog.dismiss();
                                obtemIntencao(usuario,context);
                            })
                            .negativeText(R.string.action_nao)
                            .onNegative((dialog, which) -> {
                                mostrouIntencao = true;
                                dialog.dismiss();
                            })
                            .neutralText(R.string.action_fechar)
                            .onNeutral((dialog, which) -> {
                                dialog.dismiss();
                                fechar();
                            })
                            .show();

                } else if (PocketTercoApplication.getConnectivityObserver().isWifi()){
                    obtemIntencao(usuario,context);
                }

            });
        } else {
            mostraIntencaoSelecionada();
        }
    }

    /**
     * Skips when an intention was already shown or refused, or when the user resumes mid-prayer,
     * i.e. the saved position is not 0.
     */
    private void obtemIntencao(ParseUser usuario, Context contexto){
        if (mostrouIntencao || terco.getIndiceParou(contexto)!=0) {
            return;
        }

        if (Utils.contextoEstaValido(contexto)) {
            intencaoSelecionada = null;
            mostraHUD("Buscando Intenção...");
            // The query is stored so onDestroy can cancel it; the HUD is hidden before the context
            // check so it never stays up.
            this.query = IntencaoFactory.selecionaUmaIntencaoParaUsuario(usuario,contexto,(intencoes, error, context) -> {

                escondeHUD();
                if (!Utils.contextoEstaValido(context)) {
                    return;
                }

                // No candidate intention means there is nothing to offer, and the flag stops
                // further attempts in this session.
                if ((intencoes == null || intencoes.isEmpty())) {
                    mostrouIntencao = true;
                    return;
                }

                ParseObject intencao = intencoes.get(0);
                // The dialog cannot be dismissed by touching outside, so the user must accept the
                // intention or postpone it; postponing sets the flag and stops further offers.
                @SuppressLint("InflateParams") MaterialDialog dialogIntencao = new MaterialDialog.Builder(context)
                        .customView(R.layout.dialog_intencao, false)
                        .backgroundColorRes(R.color.COR_CINZA_AZULADO)
                        .canceledOnTouchOutside(false)
                        .positiveText(R.string.action_interceder)
                        .positiveColorRes(R.color.DEFAULT_LIGHTTEXTCOLOR)
                        .onPositive((dialog, which) -> {
                            selecionaIntencao(intencao,usuario,context);
                            dialog.dismiss();
                        })
                        .neutralColorRes(R.color.DEFAULT_TEXTCOLOR)
                        .neutralText(R.string.action_depois)
                        .onNeutral((dialog, which) -> {
                            mostrouIntencao = true;
                            dialog.dismiss();
                        })
                        .show();
                View view = dialogIntencao.getCustomView();
                if (view != null) {
                    TextView textView = (TextView) view.findViewById(R.id.text_intencao);
                    // The blank lines appended keep the text clear of the report button in the
                    // custom layout.
                    textView.setText(intencao.getString("texto") + "\n\n");
                    btnDenunciar = (Button) view.findViewById(R.id.btn_denuncia);

                    btnDenunciar.setOnClickListener(v -> denunciar(intencao,usuario,context,dialogIntencao));
                }
            });
        }
    }

    /**
     * Asks for confirmation before reporting. On confirm, both dialogs close, and whatever the
     * outcome of the report, obtemIntencao runs again to offer another intention under its usual
     * conditions.
     */
    private void denunciar(ParseObject intencao, ParseUser usuario, Context contexto, MaterialDialog dialogDaIntencao){
        if (!Utils.contextoEstaValido(contexto)) {
            return;
        }

        new MaterialDialog.Builder(contexto)
                .title(R.string.titulo_denunciar)
                .content(R.string.msg_confirmar_denunciar_intencao)
                .positiveText(R.string.action_denunciar)
                .positiveColorRes(R.color.COR_POMEGRANATE)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    dialogDaIntencao.dismiss();
                    mostraHUD("Enviando denúncia...");

                    IntencaoFactory.denunciaIntencao(intencao, usuario, erro -> {
                        escondeHUD();
                        obtemIntencao(usuario,contexto);
                    });
                })
                .negativeColorRes(R.color.COR_PRETO)
                .negativeText(R.string.action_cancelar)
                .onNegative((dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Asks before committing. On start, this intention becomes the selection and the user is added
     * to its intercessor list without duplicates, and the prayer name and state are set before
     * saving.
     */
    private void selecionaIntencao(ParseObject intencao, ParseUser usuario, Context contexto){
        if (!Utils.contextoEstaValido(contexto)) {
            return;
        }
        new MaterialDialog.Builder(contexto)
                .title(R.string.titulo_intencoes)
                .content(R.string.msg_confirmar_iniciar_intencao)
                .positiveText(R.string.action_comecar)
                .onPositive((dialog, which) -> {
                    dialog.dismiss();
                    mostraHUD("Unindo corações...");
                    intencaoSelecionada = intencao;
                    intencaoSelecionada.addUnique("intercessores",usuario);
                    intencaoSelecionada.put("tipoIntercessao",terco.getNome());
                    intencaoSelecionada.put("estado","em oração");
                    intencaoSelecionada.saveInBackground(erro -> {

                        escondeHUD();
                        // On success the record is pinned locally, the owner gets a push and the
                        // banner appears. On failure the selection is dropped and mostrouIntencao
                        // is reset, so a later obtemIntencao call may offer an intention again.
                        if (erro == null && intencaoSelecionada!= null) {
                            intencaoSelecionada.pinInBackground("com.tortenor.PocketTerco.cache.IntencaoSelecionadaUsuario");

                            List<ParseUser> usuarios = new ArrayList<>();
                            usuarios.add((ParseUser) intencaoSelecionada.get("usuario"));
                            IntencaoFactory.enviaPushParaUsuarios(usuarios,"Alguém está rezando o " + terco.getNome() + " por sua intenção!",true,true);
                            mostraIntencaoSelecionada();
                        } else {
                            intencaoSelecionada = null;
                            mostrouIntencao = false;
                        }
                    });
                })
                .negativeText(R.string.action_depois)
                .onNegative((dialog, which) -> {
                    mostrouIntencao = true;
                    dialog.dismiss();
                })
                .show();
    }

    /**
     * Always marks the intention as shown; the banner is visible exactly when a selection exists.
     */
    private void mostraIntencaoSelecionada(){
        mostrouIntencao = true;
        intencaoLayout.setVisibility(intencaoSelecionada != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Turns 1-based mystery and bead numbers into 0-based indicator positions. An indicator is
     * shown only for a number above 0 and a total above 1; e.g. mystery 3 of 5 puts the dot at
     * position 2 of 5. The music page passes zeros, which hides and clears both indicators.
     */
    private void configuraIndicadores(int misterio, int totalDeMisterios, int repeticao, int totalRepeticao) {

        if (misterio > 0 && totalDeMisterios > 1) {

            if (indicatorMisterios.getVisibility() == View.GONE) {
                indicatorMisterios.setSemViewPager(misterio-1,totalDeMisterios);
                indicatorMisterios.mudaPosicao(misterio-1);
                indicatorMisterios.setVisibility(View.VISIBLE);
            } else {
                // A visible mystery indicator only moves when the mystery changes; its total is
                // set only when it first becomes visible.
                if (misterio!=misterioAnterior) {
                    indicatorMisterios.mudaPosicao(misterio-1);
                }
            }

            misterioAnterior = misterio;

        } else {
            indicatorMisterios.setVisibility(View.GONE);
            indicatorMisterios.setSemViewPager(0,0);
        }

        if (repeticao > 0 && totalRepeticao > 1) {

            if (indicatorContas.getVisibility() == View.GONE) {
                indicatorContas.setSemViewPager(repeticao-1,totalRepeticao);
                indicatorContas.mudaPosicao(repeticao-1);
                indicatorContas.setVisibility(View.VISIBLE);
            } else {
                // A different group size rebuilds the bead dots, e.g. moving from a group of 10 to
                // a group of 3; otherwise only the position moves.
                if (totalRepeticaoAnterior!=totalRepeticao) {
                    indicatorContas.setSemViewPager(repeticao-1,totalRepeticao);
                    indicatorContas.mudaPosicao(repeticao-1);
                } else {
                    indicatorContas.mudaPosicao(repeticao-1);
                }
            }

            totalRepeticaoAnterior = totalRepeticao;

        } else {
            indicatorContas.setVisibility(View.GONE);
            indicatorContas.setSemViewPager(0,0);
        }

    }

    /**
     * Next/previous rely on ViewPager keeping the index within the page range, and the buttons are
     * hidden at the ends.
     */
    private void conta_posterior() {
        mPager.setCurrentItem(mPager.getCurrentItem() + 1);
    }

    private void conta_anterior() {
        mPager.setCurrentItem(mPager.getCurrentItem() - 1);
    }

    private void fechar() {
        this.finish();
    }

    /**
     * mPager is null until the beads have loaded, so the button does nothing before that; the list
     * dialog receives the current position and reports a selection through returnData.
     */
    private void lista_contas(){

        if (mPager != null) {
            ListaContasFragment fragment = ListaContasFragment.create(terco.getObjectId(),mPager.getCurrentItem());
            fragment.setListener(this);

            fragment.show(getSupportFragmentManager(), "ListaContasFragment");
        }
    }

    /**
     * Hides "previous" on the first page and "next" on the last; with a single page both are
     * hidden.
     */
    private void defineVisualizacaoDosBotoesEProgressBar(int position){
        if (position == 0) {
            btnContaAnterior.setVisibility(View.GONE);
        } else {
            btnContaAnterior.setVisibility(View.VISIBLE);
        }

        if (position == contas.size()-1) {
            btnContaPosterior.setVisibility(View.GONE);
        } else {
            btnContaPosterior.setVisibility(View.VISIBLE);
        }

        progressBar.setProgress(position);
    }

    /**
     * The message uses the value read before toggling, so a prayer that was a favorite shows the
     * "removed" message.
     */
    private void definirFavorito() {
        boolean isFavorito = terco.getFavorito(this);
        terco.setFavorito(this,!isFavorito);

        definirImagemComFavorito();

        String msg = getString(isFavorito ? R.string.msg_removido_dos_favoritos : R.string.msg_adicionado_aos_favoritos);

        PocketToast.showShortToast(this,msg,PocketToast.kINFO);
    }

    /**
     * The content description tells what a tap will do next: remove when the prayer is a favorite,
     * add when it is not.
     */
    private void definirImagemComFavorito() {
        boolean isFavorito = terco.getFavorito(this);
        if (isFavorito) {
            btnFavorito.setImageResource(R.drawable.ic_action_favorito_on);
            btnFavorito.setContentDescription(getString(R.string.msg_removido_dos_favoritos));
        } else {
            btnFavorito.setImageResource(R.drawable.ic_action_favorito_off);
            btnFavorito.setContentDescription(getString(R.string.msg_adicionado_aos_favoritos));
        }
    }

    /**
     * Keeps a single HUD dialog; when one is already showing only its text changes, so overlapping
     * steps do not stack dialogs. Nothing is shown while the activity is finishing.
     */
    public void mostraHUD(String msg) {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        if (pDialog !=null && pDialog. isShowing()) {

            pDialog.setContent(msg);
            return;
        }

        pDialog = new MaterialDialog.Builder(this)
                .title(R.string.msg_aguarde)
                .content(msg)
                .progress(true, 0)
                .canceledOnTouchOutside(false)
                .cancelable(false)
                .show();
    }
    /**
     * Does nothing when no HUD is showing, so callbacks can call it unconditionally.
     */
    public void escondeHUD() {
        if (pDialog !=null && pDialog. isShowing()) {
            pDialog.dismiss();
        }
    }

    @Override
    public void returnData(int result)
    {
        Log.i("PocketTerco",String.valueOf(result));
        mPager.setCurrentItem(result);
    }

    /**
     * Builds the share text from the prayer name and its share link, then passes it to the system
     * share flow through Utils.
     */
    private void compartilhar() {
        String shareBody =  "Estou rezando '" + terco.getNome() + "' com o Pocket Terço e me lembrei de você!\n" +
                "\n" +
                "Toque no link para abrir:\n" +
                terco.getLinkParaCompartilhar() + "\n" +
                "\n" +
                "Compartilhado com Pocket Terço para Android";

        Utils.compartilharTexto(this,terco.getNome(),shareBody);
    }

    /**
     * Builds one ContaPageFragment per entry in contas, keeping only the current fragment resumed.
     */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Guards against a pager request past the end while contas is being replaced.
            if (position >= contas.size()) {
                return null;
            }
            return ContaPageFragment.create(position, contas.get(position));
        }

        @Override
        public int getCount() {
            return contas.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    }
}
