/*
 * Shows the liturgy for a day chosen on a horizontal strip of dates, rendering it as HTML in a
 * WebView inside a pull-to-refresh layout. The selected day is kept in dataDaLiturgia as text.
 * Picking a day, pulling to refresh or becoming visible sends it to
 * LiturgiaViewModel.carregarLiturgia. The ViewModel's LiveData observers then switch the page
 * between a loading notice, a no-liturgy notice and the rendered liturgy. Rendering fills
 * placeholders of an HTML template, read from Preferencias or taken from the built-in default,
 * before LiturgiaRepository.htmlParaLiturgia adds the content. Loads requested before
 * onViewCreated wait in isLoadPending, and the menu provider is attached only while the host
 * reports this page as selected.
 */
package com.tortenor.pocketterco.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuProvider;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SnapHelper;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.activity.MainActivity;
import com.tortenor.pocketterco.activity.ProdutosActivity;
import com.tortenor.pocketterco.adapter.HorizontalCalendarAdapter;
import com.tortenor.pocketterco.apiDAL.LiturgiaRepository;
import com.tortenor.pocketterco.apiDAO.model.Liturgia;
import com.tortenor.pocketterco.model.DateModel;
import com.tortenor.pocketterco.util.CustomWebChromeClient;
import com.tortenor.pocketterco.util.FragmentMenuHandler;
import com.tortenor.pocketterco.util.ObservableWebView;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.tortenor.pocketterco.viewmodel.LiturgiaViewModel;

import java.lang.reflect.Field;
import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Safelist;

/**
 * Gets page-selection callbacks through FragmentMenuHandler and connectivity changes through its
 * base class. It registers itself as listener on the prayer-list dialogs it opens from page links.
 */
public class LiturgiaFragment extends BaseConnectivityFragment 
        implements ListaOracoesFragment.Listener, FragmentMenuHandler {

    /**
     * Bundle key that keeps the selected day across recreation; onSaveInstanceState writes it and
     * onCreate reads it.
     */
    private static final String kDATA_DA_LITURGIA = "dataDaLiturgia";

    // Modelo de HTML padrão para a liturgia, usado quando não há um em cache
    private static final String HTML_PADRAO_LITURGIA =
            "<html>\n" +
            "    <head>\n" +
            "        <meta charset=\"utf-8\">\n" +
            "        <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>\n" +
            "        <meta http-equiv='Content-Language' content='pt-br'>\n" +
            "        <title>[TITULO]</title>\n" +
            "        <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n" +
            "        <style>\n" +
            "            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n" +
            "            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n" +
            "            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n" +
            "\n" +
            "            html, body {\n" +
            "                background-color: [BACKGROUND_COLOR];\n" +
            "                color: [TEXT_COLOR];\n" +
            "                font-family: Georgea;\n" +
            "                font-size: 16pt;\n" +
            "            }\n" +
            "            strong, b {\n" +
            "                color: [TEXT_COLOR];\n" +
            "                font-family: Georgea;\n" +
            "                font-size: 16pt;\n" +
            "            }\n" +
            "            strong:after {\n" +
            "                content: ' ';\n" +
            "            }\n" +
            "            p {\n" +
            "                text-align: justify;\n" +
            "                text-justify: distribute;\n" +
            "                -webkit-text-justify: distribute;\n" +
            "                margin: 0px;\n" +
            "                -webkit-hyphens: auto;\n" +
            "                -ms-hyphens: auto;\n" +
            "                hyphens: auto;\n" +
            "            }\n" +
            "            .bloco {\n" +
            "                background-color: transparent;\n" +
            "                border-top: 0px solid #ecf0f1;\n" +
            "                border-left: 0px solid #ecf0f1;\n" +
            "                border-right: 0px solid #ecf0f1;\n" +
            "                border-bottom: 0px solid #ecf0f1;\n" +
            "                margin: 15px 0px 0px 0px;\n" +
            "                padding-top: 10px;\n" +
            "                padding-bottom: 10px;\n" +
            "            }\n" +
            "            .bloco-link {\n" +
            "                background-color: rgba(0, 0, 0, .85);\n" +
            "                border: 0px solid black;\n" +
            "                margin-top: 5px;\n" +
            "                margin-bottom: 5px;\n" +
            "                border-radius: 5px;\n" +
            "                font-family: HelveticaNeue;\n" +
            "                font-style: normal;\n" +
            "                font-size: 10pt;\n" +
            "                padding: 5px;\n" +
            "                text-align: center;\n" +
            "            }\n" +
            "            .tab {\n" +
            "                background-color: #bdc3c7;\n" +
            "                border: 1px solid #bdc3c7;\n" +
            "                text-align: center;\n" +
            "                margin: 2px;\n" +
            "                border-radius: 5px;\n" +
            "                display: inline;\n" +
            "                padding: 5px;\n" +
            "                font-family: HelveticaNeue;\n" +
            "                font-style: normal;\n" +
            "                font-size: 10pt;\n" +
            "            }\n" +
            "            .tabs {\n" +
            "                width: 100%; text-align: center; margin: 8px 0px 4px 0px; display: flex; justify-content: space-between;\n" +
            "            }\n" +
            "            a {\n" +
            "                color: [TEXT_COLOR];\n" +
            "                text-decoration: none;\n" +
            "            }\n" +
            "            .a_escuro {\n" +
            "                color: [BLOCO_BACKGROUND_COLOR];\n" +
            "                text-decoration: none;\n" +
            "            }\n" +
            "            hr {\n" +
            "                border: 1px solid #7f8c8d;\n" +
            "            }\n" +
            "        </style>\n" +
            "    </head>\n" +
            "    <body>\n" +
            "        <div class='bloco-link'><a href='#' onclick='window.JSInterface.abreProdutos(); return false;' style='color: #A0A0A0;'>Ajude o Pocket Terço</a></div>\n" +
            "        [PUBLICIDADE]\n" +
            "        <div class='tabs'>\n" +
            "        <div class='tab' style='width: 33%'><a href='#evangelho' class='a_escuro'>Evangelho</a></div>\n" +
            "        <div class='tab' style='width: 33%'><a href='#homilia' class='a_escuro'>Homilia</a></div>\n" +
            "        <div class='tab' style='width: 33%'><a href='#santo' class='a_escuro'>Santo do dia</a></div>\n" +
            "        </div>\n" +
            "        [ANTES_DA_LEITURA1]\n" +
            "        [LEITURA1]\n" +
            "        [SALMO]\n" +
            "        [SALMO_YOUTUBE]\n" +
            "        [LEITURA2]\n" +
            "        [ANTES_DO_EVANGELHO]\n" +
            "        [EVANGELHO]\n" +
            "        [DEPOIS_DO_EVANGELHO]\n" +
            "        [TITULO_HOMILIA]\n" +
            "        [TEXTO_HOMILIA]\n" +
            "        [REFLEXAO]\n" +
            "        [SANTO_DO_DIA]\n" +
            "        <div class='bloco-link'><a href='#' onclick='window.JSInterface.abreProdutos(); return false;' style='color: #A0A0A0;'>Ajude o Pocket Terço</a></div>\n" +
            "        <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n" +
            "    </body>\n" +
            "</html>\n" +
            "\n";

    // Modelo de HTML padrão para mensagens, usado quando não há um em cache
    private static final String HTML_PADRAO_ORACAO =
            "<!doctype html>\n" +
            "<html lang=\"en\">\n" +
            "  <head>\n" +
            "    <meta charset=\"utf-8\">\n" +
            "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n" +
            "    <title>[TITULO]</title>\n" +
            "    <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n" +
            "    <style>\n" +
            "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n" +
            "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n" +
            "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n" +
            "\n" +
            "        html, body {\n" +
            "            background-color: [BACKGROUND_COLOR];\n" +
            "            color: [TEXT_COLOR];\n" +
            "            font-family: Georgea;\n" +
            "            font-size: 16pt;\n" +
            "        }\n" +
            "        </style>\n" +
            "  </head>\n" +
            "  <body>[CONTEUDO]\n" +
            "    <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n" +
            "  </body>\n" +
            "</html>\n" +
            "\n";

    // View components
    private TextView titulo;
    /**
     * WebView with a scroll-change callback; it is created in configuraWebview and stays null
     * until onCreateView inflates the layout.
     */
    private ObservableWebView webview;
    /**
     * Its spinner follows the ViewModel's loading flag and is stopped again in onPageFinished;
     * onConnectivityChanged disables it while offline.
     */
    private SwipeRefreshLayout pullRefreshLayout;

    // Calendar slider stuff
    private RecyclerView mRecyclerView;
    /**
     * One entry per day on the strip, cleared and refilled by setCalender and passed to the
     * adapter's setData.
     */
    private List<DateModel> mInputDates;
    private DateFormatSymbols mDateFormatSymbols;
    /**
     * Created once and kept, so a rebuild of the strip reuses it with fresh data.
     */
    private HorizontalCalendarAdapter mHorizontalCalendarAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Width of one strip item, subtracted from the RecyclerView width in pixels to center an item
     * in smoothToPosition.
     */
    int larguraItemCalendario = 56;
    /**
     * Index in mInputDates of the day equal to dataDaLiturgia when the strip was built; the
     * "today" menu action scrolls back to it. If no day on the strip matches, it keeps its old
     * value, which starts at 0.
     */
    int positionToday = 0;
    /**
     * Set in onViewCreated once the ViewModel and observers exist, because loadDataIfNeeded needs
     * both; onFragmentBecameVisible checks it first.
     */
    boolean isViewReady = false;
    /**
     * Records a visibility event that came before the view was ready; onViewCreated clears it and
     * runs the deferred load once.
     */
    boolean isLoadPending = false;

    // ViewModel and data
    private LiturgiaViewModel viewModel;
    /**
     * Selected day as text. It is compared with year-month-day strings built from the strip and
     * with the first ten characters of the loaded liturgy's ISO date, so all three must share that
     * form.
     */
    private String dataDaLiturgia;
    /**
     * Last real liturgy delivered by the ViewModel. The unavailable placeholder is never stored
     * here, so sharing keeps using the previous real one, and the field is null until the first
     * one arrives.
     */
    private Liturgia liturgia;
    /**
     * Last state from onConnectivityChanged; it is read when the WebView is configured and passed
     * to the HTML builder.
     */
    private boolean isConnected = false;
    
    // Menu handling
    private MenuProvider menuProvider;
    private MenuItem itemLiturgiaDeHoje;

    /**
     * A new instance starts on the current day; after recreation the saved day is restored,
     * falling back to the current day if the key is absent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String dataPadrao = Utils.dataParaParseCloud(new Date());
        dataDaLiturgia = (savedInstanceState != null) ?
                savedInstanceState.getString(kDATA_DA_LITURGIA, Utils.dataParaParseCloud(new Date())) :
                dataPadrao;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(kDATA_DA_LITURGIA, dataDaLiturgia);
    }

    /**
     * Returns no view when the WebView is unavailable, so none of the fields set below exist in
     * that case. Otherwise it builds the date strip, title, pull-to-refresh and WebView, in that
     * order.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Antes de inflar o layout, verifica se o WebView está disponível de forma síncrona.
        if (!PocketTercoApplication.isWebViewAvailable()) {
            // Usar Handler para garantir que a execução ocorra na thread principal após a inicialização do Fragment.
            new Handler(Looper.getMainLooper()).post(() -> {
                // The posted block runs later, so the fragment may already be detached, and the
                // dialog needs an attached context.
                if (isAdded()) {
                    new AlertDialog.Builder(requireContext())
                        .setTitle("WebView Necessário")
                        .setMessage("Este aplicativo requer WebView para funcionar corretamente. " +
                                    "Por favor, ative ou instale o WebView nas configurações do sistema.")
                        .setPositiveButton("Ir para Configurações", (dialog, which) -> {
                            // Opens the system settings page of the WebView package; the flag lets
                            // it start as a separate task.
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(android.net.Uri.parse("package:com.google.android.webview"));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            try {
                                startActivity(intent);
                            } catch (Exception e) {
                                Intent fallbackIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                fallbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(fallbackIntent);
                            }
                            // Both buttons end the process and the dialog cannot be cancelled, so
                            // the user cannot dismiss it and keep using the app.
                            android.os.Process.killProcess(android.os.Process.myPid());
                        })
                        .setNegativeButton("Sair", (dialog, which) -> {
                            android.os.Process.killProcess(android.os.Process.myPid());
                        })
                        .setCancelable(false)
                        .show();
                }
            });
            return null; // Não infla o layout.
        }
        
        View view = inflater.inflate(R.layout.fragment_liturgia, container, false);

        // Inicializa o slider de data
        Calendar startDate = Calendar.getInstance();
        startDate.add(Calendar.DATE, -15);
        Calendar endDate = Calendar.getInstance();
        endDate.add(Calendar.DATE, 30);
        // The range actually shown comes from setCalender, which builds 60 days around the current
        // date.
        configuraHorizontalCalendar(view, startDate, endDate);

        // Configura o título
        titulo = view.findViewById(R.id.titulo);
        // The title uses a bundled font loaded through TypefaceHelper; the empty text and neutral
        // background stay until a liturgy is written.
        Typeface tf = TypefaceHelper.get(getContext(), "bariol_regular.ttf");
        titulo.setTypeface(tf);
        titulo.setText("");
        titulo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT_HTML));

        // Configura o pull-to-refresh
        pullRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        // A pull always asks the ViewModel again for the selected day, passing true for the flag
        // that loadDataIfNeeded fills with whether the app version changed. The isAdded check
        // guards the requireContext call.
        pullRefreshLayout.setOnRefreshListener(() -> {
            if (isAdded()) {
                viewModel.carregarLiturgia(dataDaLiturgia, true, requireContext());
            }
        });

        // Configura WebView
        configuraWebview(view);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The ViewModel is scoped to this fragment, so its LiveData, including the last liturgy,
        // outlives view recreation; this lets loadDataIfNeeded skip a reload for the same day.
        viewModel = new ViewModelProvider(this).get(LiturgiaViewModel.class);
        // Observers are bound to the view lifecycle, so they are attached again for each new view
        // and stop with it.
        setupObservers();
        isViewReady = true;
        
        if (isLoadPending) {
            isLoadPending = false;
            loadDataIfNeeded();
        }
        // Only builds the provider; onFragmentSelected adds it to the activity.
        setupMenu();
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Stored even while there is no view, so configuraWebview later sees the latest state.
        this.isConnected = isConnected;
        if (pullRefreshLayout != null && isAdded()) {
            Activity activity = getActivity();
            if (activity != null) {
                // Posting to the UI thread lets this run from whatever thread delivers the change.
                // isAdded is checked again because the fragment can detach before the posted block
                // runs.
                activity.runOnUiThread(() -> {
                    if (isAdded()) {
                        pullRefreshLayout.setEnabled(isConnected);
                    }
                });
            }
        }
    }

    private void setupMenu() {
        // Inflates this fragment's items, then in onPrepareMenu pins its two actions to the
        // toolbar and hides two items of other fragments. findItem returns null for a missing id,
        // so the prepared menu must contain all four ids.
        menuProvider = new MenuProvider() {
            @Override
            public void onCreateMenu(@NonNull Menu menu, MenuInflater menuInflater) {
                menuInflater.inflate(R.menu.liturgia_menu, menu);
            }

            @Override
            public void onPrepareMenu(@NonNull Menu menu) {
                Log.d("MENU", "LiturgiaFragment.MenuProvider.onPrepareMenu");
                // Exibe os itens específicos da Liturgia
                menu.findItem(R.id.action_liturgia_hoje).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menu.findItem(R.id.action_compartilhar_liturgia).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // Esconde itens de outros fragments
                menu.findItem(R.id.action_produtos).setVisible(false);
                menu.findItem(R.id.action_compartilhar).setVisible(false);
            }

            @Override
            public boolean onMenuItemSelected(@NonNull MenuItem menuItem) {
                int id = menuItem.getItemId();
                // Scrolls the strip back to positionToday and highlights that row through the
                // adapter; this branch does not change dataDaLiturgia itself.
                if (id == R.id.action_liturgia_hoje) {
                    smoothToPosition(positionToday);
                    HorizontalCalendarAdapter calendarAdapter = (HorizontalCalendarAdapter) mRecyclerView.getAdapter();
                    calendarAdapter.setmRowIndex(positionToday);
                    return true;
                } else if (id == R.id.action_compartilhar_liturgia) {
                    compartilharLiturgia();
                    return true;
                }
                // Returning false leaves other ids to other providers and the activity.
                return false;
            }
        };
    }

    @Override
    public void onFragmentSelected() {
        Log.d("MENU", "LiturgiaFragment.onFragmentSelected");
        // menuProvider is null before onViewCreated, so an earlier selection adds nothing. Adding
        // and removing must stay paired with onFragmentUnselected so the items appear only while
        // this page is selected.
        if (menuProvider != null && isAdded()) {
            requireActivity().addMenuProvider(menuProvider);
        }
    }

    @Override
    public void onFragmentUnselected() {
        Log.d("MENU", "LiturgiaFragment.onFragmentUnselected");
        if (menuProvider != null && isAdded()) {
            requireActivity().removeMenuProvider(menuProvider);
        }
    }

    /**
     * With the view ready, a load runs unless the app was opened from a notification and its
     * version is unchanged. Before that point the request is only flagged, and the deferred path
     * calls loadDataIfNeeded without the notification check.
     */
    public void onFragmentBecameVisible() {
        if (isViewReady) {
            // Se o app foi aberto por notificação e a versão não mudou, não recarrega
            if (MainActivity.isAppAbertoPorNotificacao() && !PocketTercoApplication.versaoDoAppMudou()) {
                return; // Não recarrega
            }
            // Caso contrário, carrega a liturgia da data selecionada
            loadDataIfNeeded();
        } else {
            isLoadPending = true;
        }
    }

    private void setupObservers() {
        // A value of true shows the loading notice in the page as well as the spinner. A value of
        // false only stops the spinner and leaves the page to the liturgy or error observer.
        viewModel.isLoading.observe(getViewLifecycleOwner(), isLoading -> {
            if (isLoading != null) {
                pullRefreshLayout.setRefreshing(isLoading);
                if (isLoading) {
                    escreveMensagemObtendoLiturgia();
                }
            }
        });

        viewModel.liturgia.observe(getViewLifecycleOwner(), novaLiturgia -> {
            if (novaLiturgia != null) {
                // A liturgy whose title equals this text, ignoring case, stands for a day without
                // content. It shows the no-liturgy notice and is not kept in the liturgia field.
                if ("Liturgia indisponível".equalsIgnoreCase(novaLiturgia.titulo)) {
                    escreveMensagemSemLiturgia();
                } else {
                    this.liturgia = novaLiturgia;
                    escreveLiturgia(this.liturgia);
                }
            }
        });

        viewModel.error.observe(getViewLifecycleOwner(), erro -> {
            // Null or empty error values are ignored, so only a non-empty message replaces the
            // page.
            if (erro != null && !erro.isEmpty()) {
                escreveMensagemSemLiturgia();
            }
        });
    }

    public void rolarParaTopo() {
        // Needs the view; webview is null before onCreateView and whenever no view was created.
        webview.scrollTo(0, 0);
    }

    private void configuraWebview(View view) {
        webview = view.findViewById(R.id.webview);
        // JavaScript must be on for the template's onclick handlers, which call the bridge
        // registered below under the name JSInterface, so the template text and this name must
        // match.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setBuiltInZoomControls(false);
        webview.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT_HTML));
        JavaScriptInterface jsi = new JavaScriptInterface(getActivity());
        webview.addJavascriptInterface(jsi, "JSInterface");
        // Passing true clears disk-cached files as well as the in-memory cache.
        webview.clearCache(true);

        webview.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (url.contains("rosary-app.example")) {
                    super.onPageStarted(view, url, favicon);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Uri uri = Uri.parse(url);
                if (uri.getScheme().contains("appptopen")) {
                    String host = uri.getHost();
                    String path = uri.getPath();
                    if (host.equals("oracao")) {
                        ListaOracoesFragment listaOracoes = ListaOracoesFragment.create(path.substring(1));
                        // Registers this fragment as the dialog's listener, which is what
                        // returnData is there for.
                        listaOracoes.setListener(LiturgiaFragment.this);
                        listaOracoes.show(getActivity().getSupportFragmentManager(), "ListaOracoesFragment");
                    }
                    return true;
                }
                Utils.abreLinkForaDoApp(getContext(), url, false, null);
                return true;
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Loading has finished, so the spinner stops whichever HTML was loaded.
                if (pullRefreshLayout != null) {
                    pullRefreshLayout.setRefreshing(false);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return super.shouldOverrideUrlLoading(view, request);
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
            }

        });

        // Only logs scroll positions.
        webview.setOnScrollChangedCallback((x, y) -> Log.i("PocketTerco", x + " - " + y));

        CustomWebChromeClient customWebChromeClient = new CustomWebChromeClient(getActivity());
        webview.setWebChromeClient(customWebChromeClient);

        // Shows the no-liturgy notice at once when offline; an observer result later replaces it.
        if (!isConnected) {
            escreveMensagemSemLiturgia();
        }
    }

    /**
     * Reads whether the app version changed and the ViewModel's current liturgy. It asks for a new
     * liturgy only when nothing is loaded or the loaded one belongs to another day. viewModel must
     * already exist, so this cannot run before onViewCreated.
     */
    public void loadDataIfNeeded() {
        boolean versaoDoAppMudou = PocketTercoApplication.versaoDoAppMudou();
        Liturgia liturgiaEmMemoria = viewModel.liturgia.getValue();

        if (liturgiaEmMemoria == null) {
            // Cenário 1: Não há liturgia carregada ainda. Carrega a data selecionada.
            Log.d("PocketTerco", "Nenhuma liturgia em memória. Carregando para a data: " + dataDaLiturgia);
            if (isAdded()) {
                viewModel.carregarLiturgia(dataDaLiturgia, versaoDoAppMudou, requireContext());
            }
        } else {
            // Cenário 2: Já existe uma liturgia carregada.
            // Compara a data solicitada com a data da liturgia em memória.
            String dataDaLiturgiaEmMemoria = Utils.dataToISOString(liturgiaEmMemoria.data).substring(0, 10);

            if (dataDaLiturgia.equals(dataDaLiturgiaEmMemoria)) {
                // Cenário 2a: A data é a mesma. Nenhuma ação é necessária, a UI já está correta.
                Log.d("PocketTerco", "A liturgia para " + dataDaLiturgia + " já está sendo exibida. Carregamento ignorado.");
            } else {
                // Cenário 2b: A data mudou. Carrega a nova liturgia.
                Log.d("PocketTerco", "Data mudou. Carregando para a nova data: " + dataDaLiturgia);
                if (isAdded()) {
                    viewModel.carregarLiturgia(dataDaLiturgia, versaoDoAppMudou, requireContext());
                }
            }
        }
    }

    /**
     * Builds 2 × noOfDays entries, from noOfDays days before the current date up to noOfDays − 1
     * days after. With 30 that gives 60 entries, and index 30 is the current day.
     */
    private void setCalender(int noOfDays) {
        Calendar baseCalendar = Calendar.getInstance();
        Date baseDate = new Date();

        // Initialize Array
        if (mInputDates != null) mInputDates.clear();
        if (mInputDates == null) mInputDates = new ArrayList<>();

        for (int i = -1 * noOfDays; i < noOfDays; i++) {
            // Each pass restarts from the same instant, so offsets count from now and do not add
            // up.
            baseCalendar.setTime(baseDate);
            baseCalendar.add(Calendar.DATE, i);
            DateModel dateModel = new DateModel();
            dateModel.day = baseCalendar.get(Calendar.DATE);
            // DateFormatSymbols arrays are indexed by the Calendar constants: weekday names by
            // DAY_OF_WEEK from 1 to 7, month names by MONTH from 0 to 11.
            dateModel.dayOfWeek = titleCase(getDateFormatSymbols().getShortWeekdays()[baseCalendar.get(Calendar.DAY_OF_WEEK)]);
            dateModel.month = titleCase(getDateFormatSymbols().getMonths()[baseCalendar.get(Calendar.MONTH)]);
            dateModel.year = baseCalendar.get(Calendar.YEAR);
            // One-based month for the year-month-day text built when a day is tapped.
            dateModel.monthNumber = baseCalendar.get(Calendar.MONTH) + 1;

            dateModel.isSunday = (baseCalendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY);

            mInputDates.add(dateModel);

            // Marks the entry matching the selected day, which is not necessarily the current
            // date, for example after a restored selection.
            if (Utils.datasIguais(baseCalendar.getTime(), dataDaLiturgia)) {
                positionToday = mInputDates.size() - 1;
            }
        }

        configureDataCalendar();
        smoothToPosition(positionToday);
    }

    /**
     * Waits 10 ms so the RecyclerView has been measured, then scrolls at once to place the item in
     * the middle. A width of 1080 and the 56-wide item give an offset of (1080 − 56) / 2 = 512.
     */
    private void smoothToPosition(int position) {
        mRecyclerView.postDelayed(() -> {
            int leftItemOffset = (mRecyclerView.getWidth() - larguraItemCalendario) / 2;
            ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(position, leftItemOffset);
        }, 10);
    }

    private void configureDataCalendar() {
        // horizontal orientation
        if (mLinearLayoutManager == null) {
            // The manager is created once and reused on rebuilds.
            mLinearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        }
        mRecyclerView.setLayoutManager(mLinearLayoutManager);
        mRecyclerView.setHasFixedSize(true);

        // data adapter
        if (mHorizontalCalendarAdapter == null) mHorizontalCalendarAdapter = new HorizontalCalendarAdapter();

        // attachToRecyclerView throws when a fling listener is already set, so on a rebuild the
        // new helper only replaces the fling listener.
        SnapHelper helper = new LinearSnapHelper();
        if (mRecyclerView.getOnFlingListener() == null) {
            helper.attachToRecyclerView(mRecyclerView);
        }
        else {
            mRecyclerView.setOnFlingListener(helper);
        }

        mHorizontalCalendarAdapter.setData(mInputDates, positionToday);
        // Turns a tapped entry into year-month-day text with a two-digit month and day; for
        // example, month 3 and day 5 give "-03-05" after the year. Tapping the day already
        // selected changes nothing.
        mHorizontalCalendarAdapter.setOnDateSelectListener((dateModel, position) -> {
            String selectedDate = new StringBuilder()
                    .append(dateModel.year).append("-")
                    .append(String.format("%02d", dateModel.monthNumber)).append("-")
                    .append(String.format("%02d", dateModel.day)).toString();
            if (!dataDaLiturgia.equals(selectedDate)) {
                dataDaLiturgia = selectedDate;
                loadDataIfNeeded();
                smoothToPosition(position);
            }
        });
        mRecyclerView.setAdapter(mHorizontalCalendarAdapter);
    }

    /**
     * Created lazily for the default locale and then cached for the fragment's life.
     */
    private DateFormatSymbols getDateFormatSymbols() {
        if (mDateFormatSymbols == null) {
            mDateFormatSymbols = new DateFormatSymbols(Locale.getDefault());
        }
        return mDateFormatSymbols;
    }

    /**
     * Keeps only the first three characters and upper-cases them, so "março" becomes "MAR". Null
     * or empty input is returned as is.
     */
    private String titleCase(String date) {
        if (date == null || date.isEmpty()) return date;
        if (date.length() > 3) date = date.substring(0, 3);
        return date.toUpperCase();
    }

    private void configuraHorizontalCalendar(View view, Calendar startDate, Calendar endDate) {
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // Uses 30 days on each side of the current date, as traced in setCalender.
        setCalender(30);
    }

    private void compartilhar(String texto) {
        Utils.compartilharTexto(getContext(), null, texto);
    }

    /**
     * Shares the text LiturgiaRepository builds from the last real liturgy; liturgia stays null
     * until the observer has stored one.
     */
    private void compartilharLiturgia() {
        Utils.compartilharTexto(getActivity(),
                "",
                LiturgiaRepository.mensagemParaTwitter(liturgia));
    }

    /**
     * Fills the title bar and the page for one liturgy. It is skipped when the fragment is
     * detached, because every step needs a context.
     */
    private void escreveLiturgia(Liturgia liturgia) {
        if (!isAdded()) return;

        // Keeps only the part before the first " - " when that separator is not at the start, so
        // "Monday - Week 2" shows "Monday". With the separator at index 0, or no separator, the
        // full title is kept.
        if (liturgia.titulo.indexOf(" - ") > 0) {
            titulo.setText(liturgia.titulo.substring(0, liturgia.titulo.indexOf(" - ")));
        } else {
            titulo.setText(liturgia.titulo);
        }

        // Title colors come from the repository for this particular liturgy.
        titulo.setTextColor(ContextCompat.getColor(getContext(), LiturgiaRepository.corDoTituloDaLiturgia(liturgia)));
        titulo.setBackgroundColor(ContextCompat.getColor(getContext(), LiturgiaRepository.corDaLiturgia(liturgia)));
        // Masking with 0xFFFFFF drops alpha and %06x pads to six hex digits, so 0xFF0A0B0C becomes
        // "#0a0b0c" for CSS.
        String corTextoHtml = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_LIGHTTEXTCOLOR) & 0xFFFFFF);
        String corFundoHtml = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT) & 0xFFFFFF);
        String corBloco = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_BLOCO_HTML) & 0xFFFFFF);

        // html with custom css
        String text_html_from_server = Preferencias.sharedInstance(getContext()).getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.liturgia", HTML_PADRAO_LITURGIA);
        // [TITULO] receives the shortened title shown above, not the full one.
        String html = text_html_from_server.replace("[TITULO]", titulo.getText()).replace("[TEXT_COLOR]", corTextoHtml).replace("[BACKGROUND_COLOR]", corFundoHtml).replace("[BLOCO_BACKGROUND_COLOR]", corBloco);
        html = LiturgiaRepository.htmlParaLiturgia(html, liturgia, corTextoHtml, corBloco, isConnected);

        // The string resource serves as both base URL and history URL; asset links in the template
        // are absolute file URLs.
        webview.loadDataWithBaseURL(getString(R.string.pocketterco_url), html, "text/html", null, getString(R.string.pocketterco_url));

        // Logs through Utils using the field, which the observer assigned just before this call.
        Utils.logFirebaseAnalytics(getActivity(), this.liturgia.objectId, this.liturgia.titulo, "liturgia");
    }

    /**
     * Replaces the page with a notice and resets the title bar to its empty, neutral state.
     */
    private void escreveMensagemSemLiturgia() {
        if (isAdded()) {
            String html = montaHtmlParaMensagemNaLituriga("Liturgia não disponível para esta data. Escolha outra data ou deslize para baixo para atualizar.");
            webview.loadDataWithBaseURL(getString(R.string.pocketterco_url), html, "text/html", null, getString(R.string.pocketterco_url));
            titulo.setText("");
            titulo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT_HTML));
        }
    }

    /**
     * Same layout as the no-liturgy notice, shown while the ViewModel reports loading.
     */
    private void escreveMensagemObtendoLiturgia() {
        if (isAdded()) {
            String html = montaHtmlParaMensagemNaLituriga("Obtendo a Liturgia...");
            webview.loadDataWithBaseURL(getString(R.string.pocketterco_url), html, "text/html", null, getString(R.string.pocketterco_url));
            titulo.setText("");
            titulo.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT_HTML));
        }
    }

    /**
     * Wraps a notice in a rounded, centered box that is placed into the prayer template's
     * [CONTEUDO]; [TITULO] gets the notice text itself.
     */
    private String montaHtmlParaMensagemNaLituriga(String texto) {
        // HTML sem personalizar se não tem contexto
        if (getContext() == null) {
            // Without a context neither the colors nor the cached template can be read, so fixed
            // colors and bare HTML are used.
            return "<html><body><p><div style='font-family: Georgea; text-align:center; font-size: 90%; color:#FFFFFF; background-color:#404040; border-radius: 10px; padding: 24px; margin: 24px;'>" + texto + "</div></p></body></html>";
        }
        String corTextoHtml = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_LIGHTTEXTCOLOR) & 0xFFFFFF);
        String corFundoHtml = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT) & 0xFFFFFF);
        String corBloco = String.format("#%06x", ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_BLOCO_HTML) & 0xFFFFFF);

        // html with custom css
        String text_html_from_server = Preferencias.sharedInstance(getContext()).getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.oracao", HTML_PADRAO_ORACAO);
        text_html_from_server = text_html_from_server.replace("[TITULO]", texto).replace("[TEXT_COLOR]", corTextoHtml).replace("[BACKGROUND_COLOR]", corFundoHtml);

        String html = "<div style='font-family: Georgea; text-align:center; font-size: 90%; color:" + corTextoHtml + "; background-color:" + corBloco + "; border-radius: 10px; padding: 24px; margin: 24px;'>" + texto + "</div>";
        html = "<p>" + html + "</p>";
        html = text_html_from_server.replace("[CONTEUDO]", html);
        return html;
    }

    @Override
    public void returnData(int result) {

    }

    /**
     * Its public methods are exposed to page scripts as window.JSInterface. The WebView calls them
     * on a background thread, not the UI thread.
     */
    private class JavaScriptInterface {
        private Activity activity;

        public JavaScriptInterface(Activity activiy) {
            activity = activiy;
        }

        @JavascriptInterface
        public void abreProdutos() {
            Intent intent = new Intent(getContext(), ProdutosActivity.class);
            startActivity(intent);
        }

        /**
         * Shares one section of the current liturgy as plain text; texto names the section. It
         * does nothing while no real liturgy has been stored.
         */
        @JavascriptInterface
        public void compartilhar(String texto) {
            if (liturgia == null) return;

            // The liturgy date goes through Utils.toUTC with the default zone before formatting,
            // and the result is used in both the title and the link.
            String dataFormatada = Utils.dataFormatada(new Date(Utils.toUTC(liturgia.data.getTime(), TimeZone.getDefault())));
            String url = "https://rosary-app.example/liturgia/" + dataFormatada;
            // This local titulo shadows the outer TextView field for the rest of the method.
            String titulo = "Liturgia do dia " + dataFormatada + "<br>" + liturgia.titulo;

            String texto_formatado;

            switch (texto) {
                // Psalm text, plus a video link when a non-empty video id exists.
                case "salmo":
                    texto_formatado = liturgia.salmo;
                    if (liturgia.salmoYoutube != null && liturgia.salmoYoutube.length() > 0) {
                        texto_formatado += "<br><br>Ouça este Salmo no Youtube: https://youtu.be/" + liturgia.salmoYoutube;
                    }
                    break;
                // Homily title wrapped in asterisks, with emphasis tags turned into underscores.
                case "textoHomilia":
                    texto_formatado = "*" + liturgia.tituloHomilia + "*<br><br>" +
                            liturgia.textoHomilia.replaceAll("<em>", "_").replaceAll("</em>", "_");
                    break;
                // Saint of the day, which also swaps the link for the saints page.
                case "santoDoDiaOriginal":
                    texto_formatado = liturgia.santoDoDiaOriginal;
                    url = "https://rosary-app.example/santos/";
                    break;
                // Other names are read by reflection. getField finds only public fields, a null
                // value becomes empty text, and an unknown name logs an error and shares nothing.
                default: {
                    try {
                        Field field = Liturgia.class.getField(texto);
                        Object conteudo = field.get(liturgia);
                        texto_formatado = (conteudo != null ? conteudo.toString() : "");
                    } catch (NoSuchFieldException|IllegalAccessException ex) {
                        Log.e("PocketTerco", "Erro de reflexão ao obter propriedade '" + texto + "'", ex);
                        return;
                    }
                    break;
                }
            }

            // Line breaks are removed before parsing so that only br and p tags decide where the
            // shared text breaks; superscript elements are dropped with their content.
            Document doc = Jsoup.parse(texto_formatado.replaceAll("\\n|\\r|\\r\\n", ""));
            for (Element sup : doc.select("sup")) {
                sup.remove();
            }
            // Homily tables are dropped along with their content.
            if (texto.equals("textoHomilia")) {
                for (Element tabela : doc.select("table")) {
                    tabela.remove();
                }
            }

            // With only p and br allowed, clean strips every other tag but keeps its text.
            Safelist whitelist = new Safelist();
            whitelist.addTags("p");
            whitelist.addTags("br");

            texto_formatado = Jsoup.clean(doc.html(), whitelist).replaceAll("\\n|\\r|\\r\\n", "");

            titulo = titulo.replaceAll("<br>", "\n");
            // Turns markup into line breaks, so "<p>A<br>B</p>" becomes "A\nB\n".
            texto_formatado = texto_formatado.replaceAll("<br>", "\n").replaceAll("<p>", "").replaceAll("</p>", "\n");
            // The cleaned HTML can still carry &nbsp; entities, which would show up literally in
            // the plain-text share.
            texto_formatado = texto_formatado.replaceAll("&nbsp;", " ");

            // The title is the subject. The body is the title, a blank line, the section text,
            // then the attribution and the link.
            Utils.compartilharTexto(getContext(),
                    titulo,
                    titulo + "\n\n" + texto_formatado + "\n\n" + "Compartilhado com App Pocket Terço para Android\n" + url);
        }
    }
}
