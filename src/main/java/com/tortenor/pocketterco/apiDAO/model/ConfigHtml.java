/*
 * Holds HTML page templates read as a configuration record, one per content kind, and turns them
 * into pages that point at local CSS and JS files. Each getHtml method picks its own template,
 * falls back when that field is null or empty, and passes the result to incluirCssJs. That helper
 * swaps the [CSS] and [JS] markers for file names from getLinkCss and getSrcJs. Those two write
 * the css and js text to files named after versao whenever such a file is not found. So versao,
 * css and js should be set before any getHtml call.
 */
package com.tortenor.pocketterco.apiDAO.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Utils;

import java.util.Date;

public class ConfigHtml extends EntityObject {
    public static final String kCONFIG_HTML = "com.tortenor.PocketTerco.cache.ConfigHtml.";
    /**
     * These key strings equal the names of the matching template fields below (terco, outro,
     * musica and so on).
     */
    public static final String kTERCO = "terco";
    public static final String kOUTRO = "outro";
    public static final String kMUSICA = "musica";
    public static final String kORACAO = "oracao";
    public static final String kNOVENA = "novena";
    public static final String kLIVRO = "livro";
    public static final String kLITURGIA = "liturgia";

    /**
     * Built-in page with [TITULO], [BACKGROUND_COLOR], [TEXT_COLOR] and [CONTEUDO] markers that
     * loads fonts, CSS and JS from the app's assets. This class fills none of those markers. It
     * has no [CSS] or [JS] marker, so incluirCssJs would leave it unchanged.
     */
    public static final String HTML_PADRAO_LOCAL = "<!doctype html>\n<html lang=\"en\">\n  <head>\n    <meta charset=\"utf-8\">\n    <meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n    <title>[TITULO]</title>\n    <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n    <style>\n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n        @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n\n        html, body {\n            background-color: [BACKGROUND_COLOR];\n            color: [TEXT_COLOR];\n            font-family: Georgea;\n            font-size: 16pt;\n        }\n        </style>\n  </head>\n  <body>[CONTEUDO]\n    <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n  </body>\n</html>\n\n";
    /**
     * Built-in liturgy page that getHtmlLiturgia uses when the liturgia field is empty. It has one
     * marker per section, from [ANTES_DA_LEITURA1] down to [SANTO_DO_DIA], plus [PUBLICIDADE] and
     * colour markers, and callers must fill all of them. Its links call
     * window.JSInterface.abreProdutos(), so the WebView that shows it needs a JavaScript interface
     * registered under that name.
     */
    public static final String HTML_PADRAO_LOCAL_LITURGIA = "<html>\n    <head>\n        <meta charset=\"utf-8\">\n        <meta name='viewport' content='width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=no'>\n        <meta http-equiv='Content-Language' content='pt-br'>\n        <title>[TITULO]</title>\n        <link href=\"file:///android_asset/css/0.css\" rel=\"stylesheet\" crossorigin=\"anonymous\">\n        <style>\n            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgia.ttf\"); } \n            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiab.ttf\"); font-weight: bold; } \n            @font-face {font-family: Georgea; src: url(\"file:///android_asset/fonts/georgiai.ttf\"); font-style: italic; }\n\n            html, body {\n                background-color: [BACKGROUND_COLOR];\n                color: [TEXT_COLOR];\n                font-family: Georgea;\n                font-size: 16pt;\n            }\n            strong, b {\n                color: [TEXT_COLOR];\n                font-family: Georgea;\n                font-size: 16pt;\n            }\n            strong:after {\n                content: ' ';\n            }\n            p {\n                text-align: justify;\n                text-justify: distribute;\n                -webkit-text-justify: distribute;\n                margin: 0px;\n                -webkit-hyphens: auto;\n                -ms-hyphens: auto;\n                hyphens: auto;\n            }\n            .bloco {\n                background-color: transparent;\n                border-top: 0px solid #ecf0f1;\n                border-left: 0px solid #ecf0f1;\n                border-right: 0px solid #ecf0f1;\n                border-bottom: 0px solid #ecf0f1;\n                margin: 15px 0px 0px 0px;\n                padding-top: 10px;\n                padding-bottom: 10px;\n            }\n            .bloco-link {\n                background-color: rgba(0, 0, 0, .85);\n                border: 0px solid black;\n                margin-top: 5px;\n                margin-bottom: 5px;\n                border-radius: 5px;\n                font-family: HelveticaNeue;\n                font-style: normal;\n                font-size: 10pt;\n                padding: 5px;\n                text-align: center;\n            }\n            .tab {\n                background-color: #bdc3c7;\n                border: 1px solid #bdc3c7;\n                text-align: center;\n                margin: 2px;\n                border-radius: 5px;\n                display: inline;\n                padding: 5px;\n                font-family: HelveticaNeue;\n                font-style: normal;\n                font-size: 10pt;\n            }\n            .tabs {\n                width: 100%; text-align: center; margin: 8px 0px 4px 0px; display: flex; justify-content: space-between;\n            }\n            a {\n                color: [TEXT_COLOR];\n                text-decoration: none;\n            }\n            .a_escuro {\n                color: [BLOCO_BACKGROUND_COLOR];\n                text-decoration: none;\n            }\n            hr {\n                border: 1px solid #7f8c8d;\n            }\n        </style>\n    </head>\n    <body>\n        <div class='bloco-link'><a href='#' onclick='window.JSInterface.abreProdutos(); return false;' style='color: #A0A0A0;'>Ajude o Pocket Terço</a></div>\n        [PUBLICIDADE]\n        <div class='tabs'>\n        <div class='tab' style='width: 33%'><a href='#evangelho' class='a_escuro'>Evangelho</a></div>\n        <div class='tab' style='width: 33%'><a href='#homilia' class='a_escuro'>Homilia</a></div>\n        <div class='tab' style='width: 33%'><a href='#santo' class='a_escuro'>Santo do dia</a></div>\n        </div>\n        [ANTES_DA_LEITURA1]\n        [LEITURA1]\n        [SALMO]\n        [SALMO_YOUTUBE]\n        [LEITURA2]\n        [ANTES_DO_EVANGELHO]\n        [EVANGELHO]\n        [DEPOIS_DO_EVANGELHO]\n        [TITULO_HOMILIA]\n        [TEXTO_HOMILIA]\n        [REFLEXAO]\n        [SANTO_DO_DIA]\n        <div class='bloco-link'><a href='#' onclick='window.JSInterface.abreProdutos(); return false;' style='color: #A0A0A0;'>Ajude o Pocket Terço</a></div>\n        <script src=\"file:///android_asset/js/0.js\" crossorigin=\"anonymous\"></script>\n    </body>\n</html>\n\n";
    
    public Date createdAt;
    public Date updatedAt;
    public String objectId;

    /**
     * Names the cached asset files: versao 7 gives 7.css and 7.js.
     */
    public int versao;
    /**
     * Fallback template for every kind except liturgia. It must be non-null, because the getters
     * call String.replace on it whenever their own field is empty.
     */
    public String padrao;
    public String terco;
    public String outro;
    public String oracao;
    public String novena;
    public String liturgia;
    public String musica;
    public String livro;
    /**
     * Raw stylesheet and script text, which getLinkCss and getSrcJs write to disk.
     */
    public String css;
    public String js;

    public ConfigHtml() {
    }
    
    public String getHtmlPadrao(Context contexto) {
        return incluirCssJs(contexto, padrao);
    }

    public String getHtmlTerco(Context contexto) {
        // An empty string counts the same as null here, so a blank terco still gives the padrao
        // page. The same test is used by the novena, outro, oracao, musica and livro getters.
        return incluirCssJs(contexto, terco == null || terco.isEmpty() ? padrao : terco);
    }

    public String getHtmlNovena(Context contexto) {
        return incluirCssJs(contexto, novena == null || novena.isEmpty() ? padrao : novena);
    }

    public String getHtmlOutro(Context contexto) {
        return incluirCssJs(contexto, outro == null || outro.isEmpty() ? padrao : outro);
    }

    public String getHtmlOracao(Context contexto) {
        return incluirCssJs(contexto, oracao == null || oracao.isEmpty() ? padrao : oracao);
    }

    public String getHtmlMusica(Context contexto) {
        return incluirCssJs(contexto, musica == null || musica.isEmpty() ? padrao : musica);
    }

    public String getHtmlLivro(Context contexto) {
        return incluirCssJs(contexto, livro == null || livro.isEmpty() ? padrao : livro);
    }

    public String getHtmlLiturgia(Context contexto) {
        // Unlike the other kinds, liturgia falls back to the built-in HTML_PADRAO_LOCAL_LITURGIA,
        // not to padrao.
        return incluirCssJs(contexto, liturgia == null || liturgia.isEmpty() ? HTML_PADRAO_LOCAL_LITURGIA : liturgia);
    }

    /**
     * Boxes the int, so getVersao() + ".css" joins text rather than adding numbers: versao 3
     * yields "3.css".
     */
    public Number getVersao() {
        return versao;
    }

    public String getCss() {
        return css;
    }

    /**
     * Asks Utils for the stored path of <versao>.css. On null or empty, it saves css under that
     * name and then returns the bare file name instead of a path. A new versao therefore looks up
     * a file that has not been written yet.
     */
    public String getLinkCss(Context contexto) {
        String caminhoArquivo = Utils.obtemCaminhoDoArquivo(contexto, getVersao() + ".css");
        if (caminhoArquivo == null || caminhoArquivo.isEmpty()) {
            Utils.salvarParaArquivo(contexto, getCss(), getVersao() + ".css");
            caminhoArquivo = getVersao() + ".css";
        }
        return caminhoArquivo;
    }

    public String getJs() {
        return js;
    }

    /**
     * Same lookup-then-save flow as getLinkCss, here for the js text and the file <versao>.js.
     */
    public String getSrcJs(Context contexto) {
        String caminhoArquivo = Utils.obtemCaminhoDoArquivo(contexto, getVersao() + ".js");
        if (caminhoArquivo == null || caminhoArquivo.isEmpty()) {
            Utils.salvarParaArquivo(contexto, getJs(), getVersao() + ".js");
            caminhoArquivo = getVersao() + ".js";
        }
        return caminhoArquivo;
    }

    /**
     * Both file lookups run on every call, even when the template holds neither marker, so each
     * getHtml call may touch storage. The parameter shadows the padrao field: it holds whatever
     * template the caller chose.
     */
    private String incluirCssJs(Context contexto, String padrao) {
        return padrao
            .replace("[CSS]", getLinkCss(contexto))
            .replace("[JS]", getSrcJs(contexto));
    }
}
