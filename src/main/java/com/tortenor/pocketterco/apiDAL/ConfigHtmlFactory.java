/*
 * Keeps seven HTML page templates in the app's Preferencias store and refreshes them from the
 * PocketTerço server when the stored last-update date is judged stale. configHtml reads that date
 * under CACHE_CONFIG_HTML and, when Utils.atualizado rejects it, hands off to updatePelaInternet.
 * Online, the first parsed record is written key by key with built-in fallbacks, and only then is
 * the date set to now. Offline, or when the server sends no record, built-in templates are written
 * instead and the date is left alone. Every outcome is reported through
 * ObjetosRetornados.completion(list, error, context): a list with a null error on success, or a
 * null list with a message on failure. forcarAtualizacaoDoConfigHtml only rewrites the date, so
 * the next configHtml call decides again.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.apiDAO.model.ConfigHtml;
import com.tortenor.pocketterco.apiDAO.model.ResponseObjects;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;

/**
 * Implementação da camada DAL das configurações de HTML do app.
 */
public class ConfigHtmlFactory {

    /**
     * Primary path handed to ApiRequestService.executeRequest. limit=1 asks the server for one
     * record, and only the first element of results is ever stored, so more records would be
     * ignored for caching.
     */
    public static final String BASE_QUERY = "/confightml?limit=1";
    /**
     * Second path passed with BASE_QUERY. Which one is tried and when is decided inside
     * ApiRequestService. Both must answer with the same ResponseObjects JSON shape, because a
     * single responseType parses whatever comes back.
     */
    public static final String FALLBACK_QUERY = "/classes/ConfigHtml?limit=1";
    
    /**
     * Preference key for the last-update date only. The seven templates live under this string
     * plus a suffix such as .terco or .liturgia, but those keys are written out as literals
     * further down, so changing this constant moves the date and leaves the templates where they
     * are.
     */
    private static final String CACHE_CONFIG_HTML = "com.tortenor.PocketTerco.cache.ConfigHtml";
    
    /**
     * Gson cannot see generic arguments after erasure, so the anonymous TypeToken subclass
     * captures ResponseObjects<ConfigHtml> as a full Type. It is built once when the class loads
     * and is shared by every parse in onSuccess.
     */
    static final Type responseType = new TypeToken<ResponseObjects<ConfigHtml>>(){}.getType();

    /**
     * Marks the cache for refresh without deleting or changing any stored HTML and without
     * contacting the server. Only the date is written. Whether the next configHtml call then
     * downloads still depends on how Utils.atualizado judges the value from Utils.dataAntiga.
     */
    public static void forcarAtualizacaoDoConfigHtml(Context context){
        Preferencias preferencias = Preferencias.sharedInstance(context);
        // Writes under the same CACHE_CONFIG_HTML key that configHtml reads, so both must keep
        // using the same constant.
        preferencias.setUltimaDataDaAtualizacao(CACHE_CONFIG_HTML, Utils.dataAntiga());
    }

    /**
     * Atualiza a configuração de HTML pela internet quando o cache está desatualizado.
     */
    public static void configHtml(final Context context, final ObjetosRetornados configsRetornados){
        Preferencias preferencias = Preferencias.sharedInstance(context);
        // The date is written only by this class's successful-download path and by
        // forcarAtualizacaoDoConfigHtml. Empty server answers, server errors, failures and offline
        // calls never write it, so after any of those the stale state persists.
        Date data = preferencias.getUltimaDataDaAtualizacao(CACHE_CONFIG_HTML);
        // This class sets no time window of its own. Whether the date counts as current, including
        // what happens when nothing was ever stored, is decided entirely by Utils.atualizado.
        boolean atualizado = Utils.atualizado(data);

        // Stale branch. From here on, every completion call comes from updatePelaInternet or from
        // the request callback it registers, not from this method.
        if (!atualizado){
            updatePelaInternet(context, configsRetornados);
        }
        else{
            // A null callback is accepted on every path in this class. The guard is repeated
            // before each completion call, so callers that only want the side effect on the cache
            // can pass null.
            if (configsRetornados != null){
                // A fresh cache reads and writes nothing and answers with an empty list and a null
                // error. Offline calls and empty server answers send the same pair, so an empty
                // list means no new data, not failure. Only a non-null second argument signals an
                // error.
                configsRetornados.completion(new ArrayList<>(), null, context);
            }
        }
    }

    /**
     * Chooses between a network request and the offline fallback. Online, each outcome below ends
     * in a completion call with either the parsed list or an error message. Offline, no request is
     * made and completion is called directly on the caller's thread before this method returns.
     */
    private static void updatePelaInternet(Context context, final ObjetosRetornados configsRetornados){
        // Boolean.TRUE.equals treats a null value as false. An unknown connectivity state
        // therefore takes the offline branch instead of throwing on unboxing.
        if (Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())){
            // Both query paths go to the shared ApiRequestService instance. The anonymous callback
            // captures context and configsRetornados, so both stay reachable for as long as the
            // callback object is held.
            ApiRequestService.getInstance().executeRequest(BASE_QUERY, FALLBACK_QUERY, new ApiRequestCallback() {
                @Override
                public void onSuccess(String responseString, String serverUrl) {
                    try {
                        // Gson returns null for null or empty input. The configsRetornado.error
                        // read below then throws NullPointerException, and the catch turns it into
                        // the processing-error message. Malformed JSON ends up in the same catch
                        // through a Gson parse exception.
                        ResponseObjects<ConfigHtml> configsRetornado = Utils.getGSON().fromJson(responseString, responseType);

                        // A non-null error field wins over any results in the same response.
                        // Nothing is saved and the date is not advanced, so the next configHtml
                        // call tries the server again.
                        if (configsRetornado.error != null) {
                            if (configsRetornados != null) {
                                configsRetornados.completion(null, "Erro no servidor PocketTerço", context);
                            }
                            return;
                        }

                        // Null and empty results both go to the defaults branch. Only a non-empty
                        // list counts as real data.
                        if (configsRetornado.results != null && !configsRetornado.results.isEmpty()) {
                            // Only the first record is stored, which matches limit=1. Any further
                            // records are not written to preferences but are still passed to the
                            // callback below.
                            ConfigHtml configHtml = configsRetornado.results.get(0);
                            // Templates are written before the date. If saving throws, the date
                            // update is skipped and the catch reports an error, so the cache stays
                            // stale and is fetched again. Setting the date first would mark a
                            // half-written cache as current.
                            salvarConfigHtmlNasPreferencias(context, configHtml);

                            Preferencias preferencias = Preferencias.sharedInstance(context);
                            // Stored with the device clock at the moment the save finished.
                            // Utils.atualizado judges later calls against this value.
                            preferencias.setUltimaDataDaAtualizacao(CACHE_CONFIG_HTML, new Date());

                            if (configsRetornados != null) {
                                // Hands back the whole parsed list, not just the record that was
                                // stored.
                                configsRetornados.completion(configsRetornado.results, null, context);
                            }
                        } else {
                            // Example: a response whose results list is empty replaces all seven
                            // stored templates, including ones downloaded earlier, with the
                            // built-in text. The date is not touched, so the following configHtml
                            // call goes to the server again instead of trusting these defaults.
                            salvarConfigHtmlPadraoNasPreferencias(context);
                            if (configsRetornados != null) {
                                // Reported as success with an empty list, the same signal as a
                                // fresh cache.
                                configsRetornados.completion(new ArrayList<>(), null, context);
                            }
                        }

                    } catch (Exception e) {
                        // Logs the exception message together with the raw response body, so a
                        // payload that could not be handled can be inspected. Any exception in the
                        // try block lands here, including ones from saving or from Preferencias,
                        // and the caller gets a null list with the processing-error message.
                        Log.e("PocketTerco", "Erro ao processar ConfigHtml: " + e.getMessage() + " " + responseString);
                        if (configsRetornados != null) {
                            configsRetornados.completion(null, "Erro ao processar os dados do PocketTerço", context);
                        }
                    }
                }

                @Override
                public void onFailure(Exception e) {
                    // Failure reported by ApiRequestService before any body was handled. Nothing
                    // is stored and the date is unchanged. The caller gets a null list with the
                    // access-failure message.
                    Log.e("PocketTerco", "Falha ao buscar ConfigHtml: " + e.getMessage());
                    if (configsRetornados != null) {
                        configsRetornados.completion(null, "Falha ao tentar acessar o servidor PocketTerço", context);
                    }
                }
            });
        }
        else{
            // Offline, the built-in defaults are written only when no template was stored yet, so
            // HTML downloaded earlier is kept. The caller is told success with an empty list. The
            // date is left as it was, so the first call made with a connection still goes to the
            // server.
            if (Preferencias.sharedInstance(context).getStringValue("com.tortenor.PocketTerco.cache.ConfigHtml.terco", null) == null) {
                // This writes all seven keys, not just .terco. The single .terco check therefore
                // stands for the whole set.
                salvarConfigHtmlPadraoNasPreferencias(context);
            }
            if (configsRetornados != null){
                // Same empty-list, null-error answer as a fresh cache, even though nothing was
                // fetched.
                configsRetornados.completion(new ArrayList<>(), null, context);
            }
        }
    }

    /**
     * Saves one downloaded ConfigHtml as seven separate string preferences. Each getter receives
     * the context, and a value that comes back null or empty is replaced by the built-in template
     * for that page, so each key ends up holding non-empty HTML. Writes happen one key at a time.
     * An exception partway leaves the earlier keys updated and the later ones as they were.
     */
    private static void salvarConfigHtmlNasPreferencias(Context context, ConfigHtml configHtml){
        Preferencias preferencias;

        // The literal is CACHE_CONFIG_HTML plus .terco. The offline branch in updatePelaInternet
        // reads this exact string to decide whether anything was stored yet, so renaming it here
        // changes that check too.
        String key = "com.tortenor.PocketTerco.cache.ConfigHtml.terco";
        // Whatever the getter returns is stored as is. This class does no validation and no
        // placeholder substitution.
        String value = configHtml.getHtmlTerco(context);
        // This is an isEmpty check, not a blank check, so a value made only of spaces or newlines
        // is stored as the template.
        if (value == null || value.isEmpty()){
            value = "<!doctype html>\n" +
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
        }
        preferencias = Preferencias.sharedInstance(context);
        // Overwrites any earlier value under the key, whether it was downloaded or a default.
        preferencias.setStringValue(key, value);

        // .novena key. It follows the same flow as .terco with the same generic fallback text.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.novena";
        value = configHtml.getHtmlNovena(context);
        // Same null-or-empty rule as above. Whitespace counts as content.
        if (value == null || value.isEmpty()){
            // The three @font-face rules share one family name and differ only by weight or style.
            // The body declares a single family, and bold or italic text in the content still
            // picks the matching font file.
            value = "<!doctype html>\n" +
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
        }
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .livro key, with the same flow and the same generic fallback.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.livro";
        value = configHtml.getHtmlLivro(context);
        if (value == null || value.isEmpty()){
            // The viewport meta tag sizes the page to the device width at scale 1, and the body
            // text is fixed at 16pt. This text is identical to the other generic fallbacks and to
            // the .livro default in the other method.
            value = "<!doctype html>\n" +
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
        }
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .outro key, with the same flow and the same generic fallback.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.outro";
        value = configHtml.getHtmlOutro(context);
        if (value == null || value.isEmpty()){
            // Same generic template. Only [CONTEUDO] marks where page content goes, inside the
            // body and before the shared script tag.
            value = "<!doctype html>\n" +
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
        }
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .liturgia key. Unlike the generic pages, its fallback has no [CONTEUDO] token. It has
        // one token per section instead, from [ANTES_DA_LEITURA1] through [SANTO_DO_DIA], plus
        // [PUBLICIDADE] and [BLOCO_BACKGROUND_COLOR].
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.liturgia";
        value = configHtml.getHtmlLiturgia(context);
        if (value == null || value.isEmpty()){
            // The tabs link to #evangelho, #homilia and #santo, but the template defines no
            // elements with those ids. The HTML put in place of the section tokens has to carry
            // them for the tabs to scroll. Each support link calls
            // window.JSInterface.abreProdutos(), which works only if the page host exposes an
            // object by that name, and return false stops the '#' navigation. Unlike the generic
            // templates, the viewport here turns off user zoom.
            value = "<html>\n" +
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
        }
        // Same single-key overwrite as the other pages.
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .oracao key, with the same flow and the same generic fallback.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.oracao";
        value = configHtml.getHtmlOracao(context);
        if (value == null || value.isEmpty()){
            // Same generic template as .terco and the default written for .oracao in
            // salvarConfigHtmlPadraoNasPreferencias.
            value = "<!doctype html>\n" +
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
        }
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .musica key. It is the last of the seven, so a failure before this point leaves it
        // holding its previous value.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.musica";
        value = configHtml.getHtmlMusica(context);
        if (value == null || value.isEmpty()){
            // Same generic template. Both places that hold this text have to change together.
            value = "<!doctype html>\n" +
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
        }
        // After this write, every key has been set from either the server value or its fallback.
        Preferencias.sharedInstance(context).setStringValue(key, value);
    }

    /**
     * Writes the built-in default for all seven pages unconditionally, overwriting whatever was
     * stored before. It runs when the server returns no config and when the device is offline with
     * no template stored yet. Its keys and strings mirror salvarConfigHtmlNasPreferencias.
     */
    private static void salvarConfigHtmlPadraoNasPreferencias(Context context){
        Preferencias preferencias;

        // These key literals must match those in salvarConfigHtmlNasPreferencias and the .terco
        // literal read in the offline branch, because each place looks the cache up by these exact
        // strings.
        String key = "com.tortenor.PocketTerco.cache.ConfigHtml.terco";
        // Example: if .terco holds a downloaded template and the server later answers with an
        // empty results list, that template is replaced by this text. Any downloaded changes are
        // gone until a later call gets a record from the server.
        String value = "<!doctype html>\n" +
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
        preferencias = Preferencias.sharedInstance(context);
        // Writes through the same Preferencias singleton that configHtml and the offline check
        // read.
        preferencias.setStringValue(key, value);

        // .novena default, the same generic text.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.novena";
        value = "<!doctype html>\n" +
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
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .livro default, the same generic text.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.livro";
        value = "<!doctype html>\n" +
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
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .outro default, the same generic text.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.outro";
        value = "<!doctype html>\n" +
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
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .liturgia default. It carries the section tokens, tab anchors and support links
        // described for the .liturgia fallback in salvarConfigHtmlNasPreferencias, and its text
        // matches that fallback exactly.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.liturgia";
        value = "<html>\n" +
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
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .oracao default, the same generic text.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.oracao";
        value = "<!doctype html>\n" +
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
        Preferencias.sharedInstance(context).setStringValue(key, value);

        // .musica default, the last key written.
        key = "com.tortenor.PocketTerco.cache.ConfigHtml.musica";
        value = "<!doctype html>\n" +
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
        // Nothing here touches the CACHE_CONFIG_HTML date. Calling this method never makes the
        // cache count as current, so the next online configHtml call still reaches the server.
        Preferencias.sharedInstance(context).setStringValue(key, value);
    }
}
