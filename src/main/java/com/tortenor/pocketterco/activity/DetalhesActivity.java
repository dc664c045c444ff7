package com.tortenor.pocketterco.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.util.TypefaceHelper;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.model.Oracao;
import com.tortenor.pocketterco.util.CachingWebViewClient;
import com.tortenor.pocketterco.util.CustomWebChromeClient;
import com.tortenor.pocketterco.util.PocketToast;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;

/**
 * DetalhesActivity - Visualização de detalhes de música ou oração
 *
 * Recebe (via Intent extras):
 * - objectId (ID do item)
 * - nome (título da música/oração)
 * - texto (texto em formato legacy com colchetes)
 * - tipo ("musica" ou "oracao")
 *
 * O texto HTML, se houver, é lido de Preferencias (Oracao.kTEXTO_HTML) e limpo em seguida; a tela
 * recriada (ex.: ao girar) o lê do estado salvo.
 *
 * Exibe:
 * - Título do item
 * - Texto: usa textoHtml (renderizado em WebView) ou texto plain (renderizado em TextView)
 * - Botão de favoritar (toggle)
 * - Botão de compartilhar
 *
 * Ao abrir um item, ele é marcado como visualizado em Preferencias.
 */
public class DetalhesActivity extends AppCompatActivity {
    private String objectId;       // ID único do item (música ou oração)
    private String nome;           // Título do item a ser exibido
    private String texto;          // Texto em formato legacy com colchetes/tags para formatação simples
    private String textoHtml;      // Texto em HTML para renderização em WebView (se disponível)
    private String tipo;           // Tipo do item: "oracao" ou "musica" (define template e link de compartilhamento)

    private ImageButton btnFavorito;  // Botão de favoritar/desfavorizar (toggle)

    /**
     * Lifecycle: Inicialização da Activity
     *
     * Processa dados passados via Intent, marca como visualizado,
     * configura UI e preenche conteúdo.
     */
    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_detalhes);

        // Extrair extras da Intent recebida
        Intent intent = getIntent();
        Bundle args = null;
        if (intent != null) {
            args = intent.getExtras();
        }

        // Without extras there is nothing to show, so the activity finishes and returns before any
        // view is touched.
        if (args == null) {
            fechar();
            return;
        }

        // Deconstrói os dados
        this.objectId = args.getString("objectId");
        this.nome = args.getString("nome");
        this.texto = args.getString("texto", ""); // a prayer in HTML alone has no texto
        this.textoHtml = savedInstanceState != null ? savedInstanceState.getString(Oracao.kTEXTO_HTML) : Preferencias.sharedInstance(this).getStringValue(Oracao.kTEXTO_HTML, "");
        // The HTML is read first and then reset to an empty string. Without fresh HTML stored
        // before the next opening, that opening falls back to the legacy text. Swapping these two
        // lines would always read an empty value.
        Preferencias.sharedInstance(this).setStringValue(Oracao.kTEXTO_HTML, ""); // removendo da preferencias para não ficar fixo nas próximas vezes
        this.tipo = args.getString("tipo");

        // Registrar visualização no Firebase Analytics
        Utils.logFirebaseAnalytics(this, objectId, nome, tipo);

        // Marcar como visualizado nas preferências
        Preferencias.sharedInstance(this).setVisualizado(objectId, true);

        // Configurar botão fechar
        ImageButton btnFechar = findViewById(R.id.fechar_btn);
        btnFechar.setOnClickListener(v -> fechar());

        // Configurar botão favoritar (toggle)
        btnFavorito = findViewById(R.id.favorito_btn);
        // The icon is set from the stored state before the click listener is attached, so the
        // first render already matches the preferences.
        definirImagemComFavorito();
        btnFavorito.setOnClickListener(v -> definirFavorito());

        // Configurar botão compartilhar
        ImageButton btnCompartilhar = findViewById(R.id.compartilhar_btn);
        btnCompartilhar.setOnClickListener(v -> compartilhar());

        // Limpar HTML do título (remover tags e escapar quebras de linha)
        if ((nome != null) && (!nome.isEmpty())) {
            // Asterisks are removed and every line-ending style (CRLF, CR or LF) becomes <br>
            // before the HTML is stripped. A null or empty name becomes "".
            nome = nome.replace("*", "").replaceAll("\\r\\n|\\r|\\n", "<br>");
            nome = Utils.stripHtml(nome);
        }
        else {
            nome = "";
        }

        // Configurar TextView do título
        TextView txtTitulo = findViewById(R.id.titulo);
        txtTitulo.setTypeface(TypefaceHelper.get(this, "bariol_bold.ttf"));
        txtTitulo.setText(nome);

        // Ocultar scroll de texto legacy (será usado se textoHtml vazio)
        ScrollView svTexto = findViewById(R.id.scrollTexto);
        svTexto.setVisibility(View.GONE);

        // Ocultar TextView de texto legacy (será usado se textoHtml vazio)
        TextView txtTexto = findViewById(R.id.texto);
        txtTexto.setVisibility(View.GONE);

        // Configurar WebView para texto HTML
        WebView wvTextoHtml = findViewById(R.id.textoHtml);
        WebSettings webSettings = wvTextoHtml.getSettings();
        webSettings.setJavaScriptEnabled(true);        // Habilitar JavaScript
        webSettings.setAllowFileAccess(true);          // Permitir acesso a arquivos (file:///android_asset/)
        webSettings.setDomStorageEnabled(true);        // Habilitar DOM Storage
        wvTextoHtml.setWebViewClient(new CachingWebViewClient(this));
        wvTextoHtml.setWebChromeClient(new CustomWebChromeClient(this));
        WebView.setWebContentsDebuggingEnabled(true); // Debug remoto habilitado
        // The WebView starts hidden like the legacy views. Exactly one of the two paths below
        // makes its views visible.
        wvTextoHtml.setVisibility(View.GONE);

        // Se houver HTML disponível, usar WebView; caso contrário, usar TextView legacy
        if((textoHtml != null) && (!textoHtml.isEmpty()))
        {
            wvTextoHtml.setVisibility(View.VISIBLE);

            // Gerar cores em formato HEX para injeção no template HTML
            String textColor = String.format("#%06x",
                    ContextCompat.getColor(this, R.color.DEFAULT_LIGHTTEXTCOLOR) & 0xffffff);
            String bgColor = String.format("#%06x",
                    ContextCompat.getColor(this, R.color.DEFAULT_BACKGROUNDCOLOR_TEXT) & 0xffffff);

            // Carregar template HTML genérico baseado no tipo
            String htmlGenerico = (!this.tipo.equals("oracao")) ? "musica" : "oracao";
            // A template cached under the type-specific key takes priority. Otherwise this
            // built-in default is used, which has the same four placeholders.
            String html = Preferencias.sharedInstance(this).getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml." + htmlGenerico,
                    "<!doctype html>\n<html lang=\"en\">\n  <head>\n    <meta charset=\"utf-8\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n    <title>[TITULO]</title>\n    <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n    <style>\n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n\n        html, body {\n            background-color: [BACKGROUND_COLOR];\n            color: [TEXT_COLOR];\n            font-family: Georgea;\n            font-size: 16pt;\n        }\n        </style>\n  </head>\n  <body>[CONTEUDO]\n    <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n  </body>\n</html>\n\n");

            // Substituir placeholders do template
            String pathBase = "https://" + getPackageName();
            html = html.replace("[TITULO]", this.nome);
            // The content is inserted before the colour placeholders are replaced. A literal
            // "[TEXT_COLOR]" or "[BACKGROUND_COLOR]" inside the content is therefore replaced too.
            html = html.replace("[CONTEUDO]", this.textoHtml);
            html = html.replace("[TEXT_COLOR]", textColor);
            html = html.replace("[BACKGROUND_COLOR]", bgColor);

            // Carregar HTML no WebView com base URL e encoding
            wvTextoHtml.loadDataWithBaseURL(pathBase, html, "text/html", "UTF-8", null);
        }
        else // usando o método antigo, se o HTML mais novo não estiver disponível no cache
        {
            svTexto.setVisibility(View.VISIBLE);

            // Configurar e renderizar TextView legacy
            txtTexto.setVisibility(View.VISIBLE);
            escreveTexto(txtTexto, texto);
        }
    }

    /**
     * Guarda o texto HTML para a tela recriada (ex.: ao girar), pois a preferência já foi limpa.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Oracao.kTEXTO_HTML, textoHtml);
    }

    /**
     * Renderiza texto com formatação simples (colchetes -> span)
     *
     * Usado como fallback quando textoHtml não está disponível.
     * Processa texto com colchetes para dar destaque/cor diferente.
     */
    private void escreveTexto(TextView txtTexto, String texto) {
        String temp = "";
        Spanned tempS = null;

        // Processar texto: trocar colchetes por span estilizado e quebras de linha por <br>
        if ((texto != null) && (!texto.isEmpty())) {
            // Every "[" opens a span and every "]" closes one. For example, "Pai [refrão]" becomes
            // "Pai <span ...>refrão</span>". Unbalanced brackets produce unmatched tags.
            temp = texto.replace("[", "<span style='color:#9C7B3E; font-size: 90%;'>");
            temp = temp.replace("]", "</span>");
            temp = temp.replaceAll("\\r\\n|\\r|\\n", "<br>");
            tempS = Utils.stripHtmlSpanned(temp);
        }

        // Configurar tipografia e renderizar
        txtTexto.setTypeface(TypefaceHelper.get(this, "georgia.ttf"));
        // tempS stays null only when texto is null or empty, and then the empty temp string is
        // shown.
        if(tempS != null)
            txtTexto.setText(tempS);
        else
            txtTexto.setText(temp);
        txtTexto.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Fecha a activity
     */
    private void fechar() {
        finish();
    }

    /**
     * Toggle favorito: marca/desmarca um item como favorito nas preferências
     * e atualiza o ícone do botão
     */
    private void definirFavorito() {
        // Toggles by writing the negation of the current value. The toast below uses the value
        // from before the toggle, so !favorito means the item was just added.
        boolean favorito = Preferencias.sharedInstance(this).getFavorito(objectId);
        Preferencias.sharedInstance(this).setFavorito(objectId, !favorito);
        definirImagemComFavorito();
        PocketToast.showShortToast(this,
                (!favorito) ? getString(R.string.msg_adicionado_aos_favoritos) : getString(R.string.msg_removido_dos_favoritos),
                PocketToast.kINFO);
    }

    /**
     * Atualiza ícone do botão favorito baseado no estado atual
     */
    private void definirImagemComFavorito() {
        // The content description follows the state, so the announced text matches the icon.
        if(Preferencias.sharedInstance(this).getFavorito(objectId)) {
            btnFavorito.setImageResource(R.drawable.ic_action_favorito_on);
            btnFavorito.setContentDescription(getString(R.string.msg_adicionado_aos_favoritos));
        }
        else {
            btnFavorito.setImageResource(R.drawable.ic_action_favorito_off);
            btnFavorito.setContentDescription(getString(R.string.msg_removido_dos_favoritos));
        }
    }

    /**
     * Compartilha o item como texto
     */
    private void compartilhar() {
        // Uses nome as already cleaned in onCreate, never the raw extra.
        String msg = "'" + this.nome + "'\n\n" +
                     "Acesse essa " + ((this.tipo.equals("oracao")) ? "oração: https://share.example/o/" : "música: https://share.example/m/") + this.objectId +
                     "\n\n" + ((this.texto.contains("<br>")) ? Utils.stripHtml(this.texto) : this.texto) +
                     "\n\nCompartilhado com Pocket Terço para Android\n" +
                     "https://app.example";
        Utils.compartilharTexto(this, this.nome, msg);
    }
}
