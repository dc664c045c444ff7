/*
 * Maps the Parse class ConfigHtml, a server-side record holding one HTML page template per content
 * type plus a version number and CSS and JavaScript text. Each getHtml method reads its template
 * field, falls back to another template when that field is null or empty, and passes the result
 * through incluirCssJs. That step replaces the [CSS] and [JS] markers with file names from
 * getLinkCss and getSrcJs, which write the CSS or JS text to a local file named after versao when
 * no file with that name is found. Two built-in templates reference bundled asset files directly
 * instead.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * The annotation ties this subclass to the Parse class name ConfigHtml; the Parse SDK also needs
 * the subclass registered and a public no-argument constructor, which the empty constructor below
 * provides.
 */
@ParseClassName("ConfigHtml")
public class ConfigHtml extends ParseObject {
    //region Constantes
    public static final String HTML_PADRAO_LOCAL = "<!doctype html>\n" +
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

    /**
     * Built-in liturgy page used by getHtmlLiturgia when the server sends no liturgia template.
     * This class leaves markers such as [LEITURA1], [PUBLICIDADE] and [BLOCO_BACKGROUND_COLOR]
     * unfilled, since incluirCssJs only replaces [CSS] and [JS], which this template does not
     * contain. The tabs link to the fragments evangelho, homilia and santo, so they scroll only if
     * the text placed in the matching markers carries those anchors; the support links call
     * window.JSInterface.abreProdutos(), so the hosting WebView must expose an object under that
     * name with that method.
     */
    public static final String HTML_PADRAO_LOCAL_LITURGIA = "<html>\n" +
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

    /**
     * Key prefix ending in a dot; ConfigHtmlFactory pins under a similar name without the dot, so
     * the two strings are not interchangeable.
     */
    public static final String kCONFIG_HTML = "com.tortenor.PocketTerco.cache.ConfigHtml.";
    /**
     * Field names on the Parse object: padrao through liturgia hold page templates, versao is the
     * number that names the cached CSS and JS files, and css and js hold their text.
     */
    public static final String kPADRAO = "padrao";
    public static final String kTERCO = "terco";
    public static final String kNOVENA = "novena";
    public static final String kOUTRO = "outro";
    public static final String kORACAO = "oracao";
    public static final String kMUSICA = "musica";
    public static final String kLIVRO = "livro";
    public static final String kLITURGIA = "liturgia";
    public static final String kVERSAO = "versao";
    public static final String kCSS = "css";
    public static final String kJS = "js";
    //endregion

    public ConfigHtml() {
    }

    /**
     * Reads padrao directly, with no fallback; it is also the fallback for every other getter
     * except getHtmlLiturgia.
     */
    public String getHtmlPadrao(Context contexto) {
        String html = getString(kPADRAO);
        return this.incluirCssJs(contexto, html);
    }

    /**
     * If terco is null or an empty string, padrao is used instead; for example, terco = "" yields
     * the padrao template with [CSS] and [JS] filled in.
     */
    public String getHtmlTerco(Context contexto) {
        String html = getString(kTERCO);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Same fallback rule as getHtmlTerco, keyed by novena.
     */
    public String getHtmlNovena(Context contexto) {
        String html = getString(kNOVENA);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Same fallback rule, keyed by outro.
     */
    public String getHtmlOutro(Context contexto) {
        String html = getString(kOUTRO);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Same fallback rule, keyed by oracao.
     */
    public String getHtmlOracao(Context contexto) {
        String html = getString(kORACAO);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Same fallback rule, keyed by musica.
     */
    public String getHtmlMusica(Context contexto) {
        String html = getString(kMUSICA);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Same fallback rule, keyed by livro.
     */
    public String getHtmlLivro(Context contexto) {
        String html = getString(kLIVRO);

        if (html == null || html.length() == 0) {
            html = getString(kPADRAO);
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * Falls back to the built-in HTML_PADRAO_LOCAL_LITURGIA rather than to padrao, so a liturgy
     * page can be built even when neither liturgia nor padrao is set.
     */
    public String getHtmlLiturgia(Context contexto) {
        String html = getString(kLITURGIA);

        if (html == null || html.length() == 0) {
            html = HTML_PADRAO_LOCAL_LITURGIA;
        }
        return this.incluirCssJs(contexto, html);
    }

    /**
     * The number becomes part of the cached file names through string concatenation, so versao 3
     * gives 3.css and 3.js, and a null value gives null.css and null.js.
     */
    public Number getVersao() {
        return getNumber(kVERSAO);
    }

    public String getCss() {
        return getString(kCSS);
    }

    /**
     * Looks up a saved file named after versao. On a hit it returns whatever path the lookup gave;
     * on a miss (null or empty) it writes getCss() under that name and returns only the bare name.
     * Once the lookup finds the file, the css text is not written again for that versao.
     */
    public String getLinkCss(Context contexto) {
        String linkCss = Utils.obtemCaminhoDoArquivo(contexto, this.getVersao() + ".css");
        if (linkCss == null || linkCss.length() <= 0) {
            Utils.salvarParaArquivo(contexto, this.getCss(), this.getVersao() + ".css");
            linkCss = this.getVersao() + ".css";
        }
        return linkCss;
    }

    public String getJs() {
        return getString(kJS);
    }

    /**
     * Same lookup-or-write steps as getLinkCss, using the js text and a .js name.
     */
    public String getSrcJs(Context contexto) {
        String srcJs = Utils.obtemCaminhoDoArquivo(contexto, this.getVersao() + ".js");
        if (srcJs == null || srcJs.length() <= 0) {
            Utils.salvarParaArquivo(contexto, this.getJs(), this.getVersao() + ".js");
            srcJs = this.getVersao() + ".js";
        }
        return srcJs;
    }

    /**
     * String.replace substitutes every literal occurrence. getLinkCss and getSrcJs both run on
     * every call, even when the template has no [CSS] or [JS] marker, so any getHtml call can
     * write the cached files.
     */
    private String incluirCssJs(Context contexto, String html) {
        html = html.replace("[CSS]", this.getLinkCss(contexto));
        html = html.replace("[JS]", this.getSrcJs(contexto));

        return html;
    }
}
