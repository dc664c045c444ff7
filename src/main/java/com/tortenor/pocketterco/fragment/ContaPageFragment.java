/*
 * Shows one page: either a song's lyrics or a ContaDoTerco entry's text, which create flattens
 * into the arguments bundle. onCreateView builds the title, a scrolling plain-text view and a
 * WebView, all hidden. renderContent then shows the WebView only while connected and when HTML
 * text exists, and plain text otherwise. Connectivity updates from the base class re-render only
 * when the state flips.
 */
package com.tortenor.pocketterco.fragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.ContaDoTerco;
import com.tortenor.pocketterco.model.Musica;
import com.tortenor.pocketterco.model.Oracao;
import com.tortenor.pocketterco.util.CustomWebChromeClient;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseObject;

public class ContaPageFragment extends BaseConnectivityFragment {

    public static final String ARG_PAGE = "page";
    public static final String ARG_TITULO = "titulo";
    public static final String ARG_TEXTO = "texto";
    public static final String ARG_TEXTO_HTML = "textoHtml";
    private int mPageNumber;
    private String mTitulo;
    private String mTexto;
    private String mTextoHtml;
    private WebView htmlTexto;
    private ScrollView scroll;
    private TextView texto;
    /**
     * Connectivity state the content was last rendered for; onConnectivityChanged compares against
     * it to skip repeated renders.
     */
    private boolean isConnected = false;

    /**
     * Songs contribute only title and lyrics, so they never have HTML and always render as plain
     * text. Anything that is not a Musica is cast to ContaDoTerco. For those, the linked Oracao's
     * text and HTML take precedence over the entry's own when the Oracao is present.
     */
    public static ContaPageFragment create(int pageNumber, ParseObject conta) {
        ContaPageFragment fragment = new ContaPageFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_PAGE, pageNumber);
        if (conta instanceof Musica) {
            Musica musica = (Musica) conta;
            args.putString(ARG_TITULO, musica.getTitulo());
            args.putString(ARG_TEXTO, musica.getLetra());
        } else {
            ContaDoTerco contaDoTerco = (ContaDoTerco) conta;
            Oracao oracao = contaDoTerco.getOracao();
            String texto = (oracao != null) ? oracao.getTexto() : contaDoTerco.getTexto();
            String textoHtml = (oracao != null) ? oracao.getTextoHtml() : contaDoTerco.getTextoHtml();
            args.putString(ARG_TITULO, contaDoTerco.getTitulo());
            args.putString(ARG_TEXTO, texto);
            args.putString(ARG_TEXTO_HTML, textoHtml);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Depends on the bundle set by create, which the framework restores when it recreates the
        // fragment; without it getArguments() returns null.
        mPageNumber = getArguments().getInt(ARG_PAGE);
        mTitulo = getArguments().getString(ARG_TITULO);
        mTexto = getArguments().getString(ARG_TEXTO);
        mTextoHtml = getArguments().getString(ARG_TEXTO_HTML);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout containing a title and body text.
        ViewGroup rootView = (ViewGroup) inflater
                .inflate(R.layout.fragment_conta_page, container, false);

        // Set the title view to show the title.
        TextView tituloView = (TextView) rootView.findViewById(R.id.conta_titulo);
        tituloView.setTypeface(TypefaceHelper.get(getActivity(), "georgiab.ttf"));
        tituloView.setText(mTitulo);

        scroll = (ScrollView) rootView.findViewById(R.id.scroll_conta_texto);
        // Content views start hidden; renderContent makes either the scroll and text pair or the
        // WebView visible.
        scroll.setVisibility(View.GONE);
        texto = (TextView) rootView.findViewById(R.id.conta_texto);
        texto.setVisibility(View.GONE);
        htmlTexto = (WebView) rootView.findViewById(R.id.conta_texto_html);
        htmlTexto.setVisibility(View.GONE);
        WebSettings webSettings = htmlTexto.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setDomStorageEnabled(true);
        htmlTexto.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                                                    String url) {
                // Every link the page tries to follow is passed to Utils.abreLinkForaDoApp, and
                // returning true keeps the WebView itself from navigating away from the text.
                Utils.abreLinkForaDoApp(ContaPageFragment.this.getContext(), url, false, null);
                return true;
            }
        });
        CustomWebChromeClient chromeClient = new CustomWebChromeClient(getActivity());
        htmlTexto.setWebChromeClient(chromeClient);

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Reads the current value once so the first render matches it. The observer registered by
        // super.onViewCreated may later deliver the same value, which onConnectivityChanged then
        // ignores. A null value counts as offline.
        Boolean isNetworkAvailable = PocketTercoApplication.getConnectivityObserver().isConnected().getValue();
        isConnected =  (isNetworkAvailable != null && isNetworkAvailable);
        renderContent();
    }

    private void renderContent() {
        if (getView() == null) {
            return;
        }
        // Plain text is used when offline, or when there is no HTML, as on every Musica page.
        if (!isConnected || mTextoHtml == null || mTextoHtml.isEmpty()) {
            htmlTexto.setVisibility(View.GONE);
            scroll.setVisibility(View.VISIBLE);
            texto.setVisibility(View.VISIBLE);
            // Every CRLF, CR or LF is turned into <br> before Utils.stripHtml, e.g. "a\r\nb"
            // becomes "a<br>b". mTexto must be non-null here.
            texto.setText(Utils.stripHtml(mTexto.replaceAll("\\r\\n|\\r|\\n", "<br>")));
            texto.setMovementMethod(new ScrollingMovementMethod());
        } else {
            scroll.setVisibility(View.GONE);
            texto.setVisibility(View.GONE);
            htmlTexto.setVisibility(View.VISIBLE);
            // The mask drops the alpha byte so six hex digits remain; a colour int of 0xFF333333
            // formats as "#333333" for the CSS.
            String textColor = String.format(
                    "#%06x",
                    ContextCompat.getColor(getContext(), R.color.DEFAULT_LIGHTTEXTCOLOR) & 0x00FFFFFF
            );
            String backgroundColor = String.format(
                    "#%06x",
                    ContextCompat.getColor(getContext(), R.color.DEFAULT_BACKGROUNDCOLOR_TEXT) & 0x00FFFFFF
            );
            // A template cached in preferences under this key is used when present. Otherwise the
            // built-in page below, with its [TITULO], [CONTEUDO], [TEXT_COLOR] and
            // [BACKGROUND_COLOR] placeholders, is used.
            String htmlString = Preferencias.sharedInstance(getContext()).getStringValue(
                    "com.tortenor.PocketTerco.cache.ConfigHtml.terco",
                    "<!doctype html>\n<html lang=\"en\">\n  <head>\n    <meta charset=\"utf-8\">\n"
                    + "    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                    + "    <title>[TITULO]</title>\n"
                    + "    <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n"
                    + "    <style>\n"
                    + "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n"
                    + "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n"
                    + "        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n\n"
                    + "        html, body {\n"
                    + "            background-color: [BACKGROUND_COLOR];\n"
                    + "            color: [TEXT_COLOR];\n"
                    + "            font-family: Georgea;\n"
                    + "            font-size: 16pt;\n"
                    + "        }\n"
                    + "        </style>\n"
                    + "  </head>\n"
                    + "  <body>[CONTEUDO]\n"
                    + "    <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n"
                    + "  </body>\n"
                    + "</html>\n\n");
            // Each placeholder is replaced everywhere it occurs, with the title and HTML inserted
            // as is. mTitulo must be non-null because String.replace rejects a null replacement.
            htmlString = htmlString.replace("[TITULO]", mTitulo)
                    .replace("[CONTEUDO]", mTextoHtml)
                    .replace("[TEXT_COLOR]", textColor)
                    .replace("[BACKGROUND_COLOR]", backgroundColor);
            // Builds an https base URL from the package name, which becomes the page's origin and
            // the base that relative URLs resolve against.
            String baseURL = "https://" + getContext().getPackageName();
            htmlTexto.loadDataWithBaseURL(baseURL, htmlString,"text/html", "UTF-8", null);
        }
    }

    public int getPageNumber() {
        return mPageNumber;
    }

    @Override
    public void onConnectivityChanged(boolean isConnected) {
        // Re-renders only when the state differs from the last one rendered, so repeated identical
        // values don't reload the WebView.
        if (this.isConnected != isConnected) {
            this.isConnected = isConnected;
            renderContent();
        }
    }
}
