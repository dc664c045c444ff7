/*
 * Fetches one day's Liturgia record as an RxJava Maybe from either a local database cache or a
 * network request, and turns a Liturgia into theme colors, an HTML page and a short share message.
 * getLiturgiaDoDia parses the requested date and builds two sources. The cache source is gated by
 * a per-day timestamp kept in Preferencias. The network source parses the JSON reply with Gson and
 * writes the result back through salvaResponseNoCache. The two sources are concatenated in an
 * order set by the force flag. Both the read and write paths build the Preferencias key with
 * montaChaveCacheLiturgiaDoDia, so they must produce the same day string. htmlParaLiturgia fills
 * bracketed placeholders in a caller-supplied template with HTML fragments built from the record's
 * fields.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.tortenor.pocketterco.R;
import com.tortenor.pocketterco.apiDAO.model.Liturgia;
import com.tortenor.pocketterco.apiDAO.model.ResponseObject;
import com.tortenor.pocketterco.service.ApiRequestCallback;
import com.tortenor.pocketterco.service.ApiRequestService;
import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.google.common.reflect.TypeToken;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;
import io.reactivex.rxjava3.schedulers.Schedulers;

import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class LiturgiaRepository {
    public static final String BASE_QUERY = "/liturgia";
    /**
     * Prefix of the Preferencias key that records when a given day's liturgy was last saved; the
     * day string is appended to it.
     */
    private static final String kCACHE_LITURGIA = "com.example.PocketTerco.cache.Liturgia";
    public static final String[] fields = {"objectId", "createdAt", "updatedAt", "data",
            "titulo", "contador", "cor", "leitura1Original", "leitura1",
            "salmo", "leitura2", "evangelhoOriginal", "evangelho",
            "tituloHomilia", "reflexaoCNBB", "tituloAudioHomilia",
            "textoAudioHomilia", "audioHomilia"};


    /**
     * Built once from an anonymous TypeToken subclass so that the generic argument Liturgia
     * survives erasure and Gson can deserialize ResponseObject<Liturgia> with typed fields.
     */
    static final Type responseType = new TypeToken<ResponseObject<Liturgia>>(){}.getType();

    /**
     * The key is the prefix plus the day string exactly as given, so the same day written in two
     * different formats would be tracked under two separate keys.
     */
    private static String montaChaveCacheLiturgiaDoDia(String dia) {
        return kCACHE_LITURGIA + dia;
    }


    // MARK: Busca Liturgia do Dia

    public Maybe<Liturgia> getLiturgiaDoDia(String dateString, boolean forcarAtualizacao, Context context) { // "yyyy-MM-dd"

        // Expects dateString in "yyyy-MM-dd" form; a string that cannot be parsed returns
        // Maybe.error at once, before any cache or network work. The returned Maybe emits at most
        // one Liturgia, completes empty when neither source yields one, and does its work on the
        // io scheduler.
        Date date;

        try {
            date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(dateString);
        } catch (ParseException e) {
            Log.i("PocketTerco", "Data inválida: " + dateString);
            return Maybe.error(e);
        }

        // Date.getYear gives the year minus 1900 and Date.UTC expects the same, so this is
        // midnight UTC of the calendar day parsed in local time. The cache lookup uses this
        // instant as the day key, so a saved record's date must map to the same value to be found.
        long utcTimeInMilliseconds = Date.UTC(date.getYear(), date.getMonth(), date.getDate(), 0, 0, 0);

        Log.i("PocketTerco", "Data requisitada: " + dateString);

        // A cached row for that day is emitted only if its per-day timestamp in Preferencias
        // passes Utils.atualizado; a stale or missing timestamp turns a found row into an empty
        // result, which lets the concatenation below move on to the other source.
        Maybe<Liturgia> cacheSource = PocketTercoApplication.cacheDatabase.liturgiaDAO()
                .findLiturgiaPorDia(utcTimeInMilliseconds)
                .filter(liturgia -> {
                    boolean valid = Utils.atualizado(Preferencias.sharedInstance(context).getUltimaDataDaAtualizacao(montaChaveCacheLiturgiaDoDia(dateString)));
                    Log.i("PocketTerco", "Cache válido? " + valid);
                    return valid;
                });

        // defer postpones the connectivity check to subscription time, so whether the network is
        // tried depends on the state when the returned Maybe is subscribed, not when this method
        // was called.
        Maybe<Liturgia> networkSource = Maybe.defer(() -> {
            // The observed value is compared with Boolean.TRUE, so a null connectivity value
            // counts as offline and yields an empty Maybe.
            if (!Boolean.TRUE.equals(PocketTercoApplication.getConnectivityObserver().isConnected().getValue())) {
                Log.i("PocketTerco", "Não há internet. Retornando um Maybe vazio.");
                return Maybe.empty();
            }

            // Bridges the callback-based request into the Maybe: each request ends in exactly one
            // of onSuccess, onComplete or onError.
            return Maybe.create(emitter -> {
                ApiRequestCallback callback = new ApiRequestCallback() {
                    @Override
                    public void onSuccess(String responseString, String requestQueryString) {
                        try {
                            ResponseObject<Liturgia> response = Utils.getGSON().fromJson(responseString, responseType);

                            // The record may arrive under either results or result; results wins
                            // when both are set.
                            Liturgia result = response.results != null ? response.results : response.result;

                            if (result != null) {
                                // Subscribing runs the save action on this callback's thread. The
                                // database insert is handed to the io scheduler, while the
                                // Preferencias timestamp is written before the emit below. The
                                // emit does not wait for the insert to finish.
                                salvaResponseNoCache(result).subscribe();
                                Log.i("PocketTerco", "Sucesso ao parsear o JSON: " + result.toString());
                                emitter.onSuccess(result);
                            } else {
                                Log.i("PocketTerco", "A API retornou um objeto nulo: " + responseString);
                                // A reply without a record completes empty instead of erroring, so
                                // in the network-first order the cache source still gets its turn.
                                emitter.onComplete();
                            }
                        } catch (Exception e) {
                            Log.i("PocketTerco", "Erro ao parsear o JSON: " + e.getMessage());
                            // Any exception while parsing or reading the reply ends the Maybe with
                            // an error, including one raised by a null response object from Gson.
                            // An error stops the concatenation, so in the network-first order the
                            // cache is not consulted after a bad reply.
                            emitter.onError(e);
                        }
                    }

                    @Override
                    public void onFailure(Exception error) {
                        Log.i("PocketTerco", "A chamada de API falhou: " + error.getMessage());
                        // Transport failures behave like parse errors: the Maybe errors rather
                        // than falling back to the cache.
                        emitter.onError(error);
                    }
                };

                // The query is built by getBaseQuery from the parsed Date, not from the raw
                // dateString.
                ApiRequestService.getInstance().executeRequest(getBaseQuery(date), null, callback);
            });
        });


        // Forced refresh puts the network first. The cache is used only when the network source
        // completes empty, for example when offline or when the reply has no record. firstElement
        // takes the first emission and disposes the rest, so the cache is never read after a
        // network success.
        if (forcarAtualizacao) {
            Log.i("PocketTerco", "Forçando a atualização da Liturgia. Rede primeiro.");
            return networkSource.concatWith(cacheSource).firstElement().subscribeOn(Schedulers.io());
        }
        Log.i("PocketTerco", "Buscando a Liturgia. Cache primeiro.");
        // Default order: a valid cached row ends the search without any request; otherwise the
        // network source is subscribed.
        return cacheSource.concatWith(networkSource).firstElement().subscribeOn(Schedulers.io());
    }

    // MARK: Salva Liturgia no Cache

    private Completable salvaResponseNoCache(Liturgia r) {
        // The action runs synchronously on whichever thread subscribes. Only the database insert
        // is moved to the io scheduler, so this Completable completes without waiting for the
        // insert.
        return Completable.fromAction(() -> {
            PocketTercoApplication.cacheDatabase.liturgiaDAO()
                    .insertAll(List.of(r))
                    .subscribeOn(Schedulers.io())
                    .subscribe();

            Log.i("PocketTerco", "Response salvo no Cache: " + r.toString());

            // The key's day part is the first ten characters of Utils.dataToISOString for the
            // record's date. getLiturgiaDoDia reads the key using the caller's dateString, so the
            // cached row is judged valid only when these two strings agree.
            String dataString = Utils.dataToISOString(r.data).substring(0, 10);
            // Stores the current time as that day's last-update moment, which is the value the
            // cache filter in getLiturgiaDoDia checks.
            Preferencias.sharedInstance(PocketTercoApplication.getContext()).setUltimaDataDaAtualizacao(montaChaveCacheLiturgiaDoDia(dataString), new Date());
        });
    }

    /**
     * Produces BASE_QUERY followed by a date query parameter whose text comes from
     * Utils.dataParaParseCloud.
     */
    public static String getBaseQuery(Date data) {
        return BASE_QUERY + "?date=" + Utils.dataParaParseCloud(data);
    }


    /**
     * Returns the text color drawn on top of the background chosen by corDaLiturgia: black on
     * white, and white on every other recognized color. Matching is by substring on the lowercased
     * name and the first match wins, so "Roxo" gives white text here and a purple background
     * there. A null or unrecognized name falls back to black, which pairs with the white
     * background corDaLiturgia returns in that case.
     */
    public static int corDoTituloDaLiturgia(Liturgia liturgia) {
        if (liturgia.cor == null)
            return R.color.COR_LITURGIA_PRETO;
        String cor = liturgia.cor.toLowerCase();
        if (cor.contains("branc"))
            return R.color.COR_LITURGIA_PRETO;
        if (cor.contains("azul"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("rosa"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("rox"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("vermelh"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("verde"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("pret"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("our"))
            return R.color.COR_LITURGIA_BRANCO;
        return R.color.COR_LITURGIA_PRETO;
    }

    /**
     * Maps the free-text color name to a color resource by lowercase substring tests in a fixed
     * order. A name mentioning two colors takes the earlier test, so a name containing both
     * "branc" and "verde" maps to white. Null or unmatched names also give white.
     */
    public static int corDaLiturgia(Liturgia liturgia) {
        if (liturgia.cor == null)
            return R.color.COR_LITURGIA_BRANCO;
        String cor = liturgia.cor.toLowerCase();
        if (cor.contains("branc"))
            return R.color.COR_LITURGIA_BRANCO;
        if (cor.contains("azul"))
            return R.color.COR_LITURGIA_AZUL;
        if (cor.contains("rosa"))
            return R.color.COR_LITURGIA_ROSA;
        if (cor.contains("rox"))
            return R.color.COR_LITURGIA_ROXO;
        if (cor.contains("vermelh"))
            return R.color.COR_LITURGIA_VERMELHO;
        if (cor.contains("verde"))
            return R.color.COR_LITURGIA_VERDE;
        if (cor.contains("pret"))
            return R.color.COR_LITURGIA_PRETO;
        if (cor.contains("our"))
            return R.color.COR_LITURGIA_DOURADO;
        return R.color.COR_LITURGIA_BRANCO;
    }

    /**
     * abreTabs and fechaTabs bracket a row of tab cells; every abreTabs call in this class is
     * followed by a matching fechaTabs.
     */
    private static String abreTabs() {
        return "<div class='tabs'>";
    }

    private static String fechaTabs() {
        return "</div>";
    }

    /**
     * Builds one tab cell whose link uses the app's oracao scheme path with the type string
     * appended as given. The width is a CSS width, so two cells at "50%" fill one row.
     */
    private static String botaoParaAbrirOracoes(String nomeNoBotao, String tipoComNomeOficial, String larguraDoBotao) {
        return "<div class='tab' style='width: "+larguraDoBotao+"'><a href='appptopen://oracao/"+tipoComNomeOficial+"' class='a_escuro'>" +
                "<span style='font-family: Arial; font-size: 120%; color: #000000; font-weight: bold;'>" +
                "" + nomeNoBotao +
                "</span>" +
                "</a></div>";
    }

    /**
     * Passes the stored time through Utils.toUTC with the device's default time zone;
     * htmlParaLiturgia uses the result for the date shown in the notice about an unpublished
     * homily.
     */
    public static Date dataDaLiturgia(Liturgia liturgia) {
        return new Date(Utils.toUTC(liturgia.data.getTime(), TimeZone.getDefault()));
    }


    /**
     * padding-bottom 56.25% is 9/16 of the width, and the absolutely positioned iframe fills that
     * box, so the player keeps a 16:9 ratio at any width. The id is placed into the embed URL path
     * as given.
     */
    private static String incorporaVideoYoutube(final String youtubeId) {
        return "<div style='position:relative; padding-bottom:56.25%;'>" +
                "<iframe id='player' style='width:100%; height:100%; position:absolute; left:0px; top:0px;' type='text/html' " +
                "src='https://www.youtube.com/embed/" + youtubeId + "?enablejsapi=1&playsinline=1&rel=0&origin=https://origin.example' " +
                "frameborder='0' allowfullscreen allow='fullscreen;'></iframe></div>";
    }

    /**
     * Replaces each literal placeholder everywhere it occurs in the template. Any section whose
     * field is null or empty contributes an empty string, so its placeholder simply disappears.
     * corTexto and corDeFundo are inserted into inline CSS styles. When carregarConteudoDaInternet
     * is false, the advertising block and both embedded videos are left out and the saint section
     * is trimmed.
     */
    public static String htmlParaLiturgia(String HTML, Liturgia liturgia, String corTexto, String corDeFundo, boolean carregarConteudoDaInternet) {
        // Every boxed section is wrapped between these two strings; the Gloria block below writes
        // the same closing tags inline instead of using fimTabela.
        String inicioTabela = "<p><div style='font-family: Arial; font-size: 80%; color:" + corTexto + "; background-color:" + corDeFundo + "; border-radius: 10px; padding: 8px; margin-top: 4px;'>";
        String fimTabela = "</div></p>";

        String santoDoDia = "";
        String publicidade = "";
        String antesDaLeitura1 = "";

        if (carregarConteudoDaInternet) {
            // The record's advertising HTML is inserted as is, and only when online content is
            // allowed.
            if (liturgia.publicidadeAndroid != null && !liturgia.publicidadeAndroid.isEmpty()) {
                publicidade = "<div>" + liturgia.publicidadeAndroid + "</div>";
            }
        }

        if (liturgia.memoriaFacultativa != null && !liturgia.memoriaFacultativa.isEmpty()) {
            // Whether or not the optional memorial is present, the section starts with a line
            // break, so the tab row that follows is spaced the same way.
            antesDaLeitura1 += "<br>" + inicioTabela + "<b style='font-family: Arial; color:" + corTexto + ";'>Memória facultativa</b><br>" + liturgia.memoriaFacultativa + fimTabela + "<br>";
        } else {
            antesDaLeitura1 += "<br>";
        }

        // Botão "Ordinário da Missa" e "Orações Eucarísticas"
        antesDaLeitura1 += LiturgiaRepository.abreTabs();
        // The same pair of prayer buttons is added again after the offertory section, so the
        // reader can reach them from both places.
        antesDaLeitura1 += LiturgiaRepository.botaoParaAbrirOracoes("Ordinário da Missa", "ordinario", "50%");
        antesDaLeitura1 += LiturgiaRepository.botaoParaAbrirOracoes("Orações Eucarísticas", "oração eucarística", "50%");
        antesDaLeitura1 += LiturgiaRepository.fechaTabs();
        antesDaLeitura1 += "<br>";

        if (liturgia.antifonaDeEntrada != null && !liturgia.antifonaDeEntrada.isEmpty())
            antesDaLeitura1 += inicioTabela + "<b style='font-family: Arial; color:" + corTexto + ";'>Antífona de entrada</b><br>"+liturgia.antifonaDeEntrada + fimTabela;

        // gloria and credo are Boolean objects, so a null value is treated like false and the
        // fixed text is left out.
        if (liturgia.gloria != null && liturgia.gloria) {
            antesDaLeitura1 += inicioTabela +
                    "<b style='font-family: Arial; color:" + corTexto + "'>Glória</b><br>" +
                    "Glória a Deus nas alturas,<br>" +
                    "e paz na terra aos homens por Ele amados.<br>" +
                    "Senhor Deus, rei dos céus,<br>" +
                    "Deus Pai todo-poderoso.<br>" +
                    "Nós vos louvamos,<br>" +
                    "nós vos bendizemos,<br>" +
                    "nós vos adoramos,<br>" +
                    "nós vos glorificamos,<br>" +
                    "nós vos damos graças<br>" +
                    "por vossa imensa glória.<br>" +
                    "Senhor Jesus Cristo, Filho Unigênito, <br>" +
                    "Senhor Deus, Cordeiro de Deus,<br>" +
                    "Filho de Deus Pai.<br>" +
                    "Vós que tirais o pecado do mundo,<br>" +
                    "tende piedade de nós.<br>" +
                    "Vós que tirais o pecado do mundo,<br>" +
                    "acolhei a nossa súplica.<br>" +
                    "Vós que estais à direita do Pai,<br>" +
                    "tende piedade de nós.<br>" +
                    "Só Vós sois o Santo,<br>" +
                    "só vós, o Senhor,<br>" +
                    "só vós, o Altíssimo,<br>" +
                    "Jesus Cristo,<br>" +
                    "com o Espírito Santo,<br>" +
                    "na glória de Deus Pai.<br>" +
                    "<i>Amém.</i></div></p>";
        }

        if (liturgia.oracaoDoDia != null && !liturgia.oracaoDoDia.isEmpty())
            antesDaLeitura1 += inicioTabela+"<b style='font-family: Arial; color:" + corTexto + "'>Coleta</b><br>" + liturgia.oracaoDoDia+ fimTabela;

        String leitura1String = "";
        if (liturgia.leitura1Original != null && !liturgia.leitura1Original.isEmpty()) {
            leitura1String = "<div class='bloco' id='leitura1'>"+
                    "<hr>"+liturgia.leitura1Original.replace("text-align: left;", "")+"</div>";
            leitura1String += LiturgiaRepository.abreTabs();
            // The share link passes the Liturgia field name as a string to
            // window.JSInterface.compartilhar. It returns false so the '#' href does not navigate.
            // Each share button in this method follows this pattern with the field name of its own
            // section.
            leitura1String += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"leitura1Original\"); return false;' class='a_escuro'>Compartilhar a Primeira Leitura</a></div>";
            leitura1String += LiturgiaRepository.fechaTabs();
        }

        String salmoString = "";
        if (liturgia.salmo != null && !liturgia.salmo.isEmpty()) {
            salmoString = "<div class='bloco' id='salmo'>"+
                    "<hr>"+liturgia.salmo+"</div>";
            salmoString += LiturgiaRepository.abreTabs();
            salmoString += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"salmo\"); return false;' class='a_escuro'>Compartilhar o Salmo</a></div>";
            salmoString += LiturgiaRepository.fechaTabs();
        }

        String salmoYoutube = "";
        if (carregarConteudoDaInternet) {
            if (liturgia.salmoYoutube != null && !liturgia.salmoYoutube.isEmpty()) {
                // The psalm video is built only when online content is allowed and an id is
                // present, and it goes to its own placeholder after the psalm text.
                salmoYoutube = "<div class='bloco'>"+inicioTabela + LiturgiaRepository.incorporaVideoYoutube(liturgia.salmoYoutube) + fimTabela+"</div>";
            }
        }

        String leitura2String = "";
        if (liturgia.leitura2 != null && !liturgia.leitura2.isEmpty()) {
            leitura2String = "<div class='bloco' id='leitura2'>"+
                    "<hr>"+liturgia.leitura2.replace("text-align: left;", "")+"</div>";
            leitura2String += LiturgiaRepository.abreTabs();
            leitura2String += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"leitura2\"); return false;' class='a_escuro'>Compartilhar a Segunda Leitura</a></div>";
            leitura2String += LiturgiaRepository.fechaTabs();
        }

        // The 'evangelho' anchor is written in every case. With online content and a linkMissa id,
        // the video box is added after the anchor rather than in place of it.
        String antesDoEvangelho = "<br><a name='evangelho'></a><hr>";
        if (carregarConteudoDaInternet) {
            if (liturgia.linkMissa != null && !liturgia.linkMissa.isEmpty())
                antesDoEvangelho = "<br><a name='evangelho'></a><hr>" + inicioTabela + LiturgiaRepository.incorporaVideoYoutube(liturgia.linkMissa) + fimTabela;
        }
        // Headings in the fetched antiphon may be styled white; they are recolored to corTexto so
        // they stay readable on the chosen background.
        if (liturgia.antifonaDoEvangelho != null && !liturgia.antifonaDoEvangelho.isEmpty())
            antesDoEvangelho += inicioTabela+liturgia.antifonaDoEvangelho.replace("<b style='color:white;'>", "<b style='color:"+corTexto+"'>")+fimTabela;

        String evangelhoString = "";
        if (liturgia.evangelhoOriginal != null && !liturgia.evangelhoOriginal.isEmpty()) {
            evangelhoString = "<div class='bloco'>"+
                    liturgia.evangelhoOriginal.replace("text-align: left;", "")+"</div>";
            evangelhoString += LiturgiaRepository.abreTabs();
            evangelhoString += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"evangelhoOriginal\"); return false;' class='a_escuro'>Compartilhar o Evangelho</a></div>";
            evangelhoString += LiturgiaRepository.fechaTabs();

        }

        String antesDoOfertorio = "<br><hr>";
        // The two buttons switch between the two creed panels through mudaGuia. The ids they pass
        // must match the div ids below, and the ativa class marks the button and panel that are
        // visible at first.
        if (liturgia.credo != null && liturgia.credo) { // Credo dos Apóstolos e Credo Niceno

            antesDoOfertorio += inicioTabela + "<b style='font-family: arial; color:" + corTexto + "'>Profissão de fé</b><br><br>";

            antesDoOfertorio += "<div class=\"guias\">";
            antesDoOfertorio += "<button class=\"tablinks tablinksCredo ativa\" style=\"width: 50%;\" onclick=\"mudaGuia(this, 'simbolo-apostolos', 'Credo');\">Símbolo dos Apóstolos</button>";
            antesDoOfertorio += "<button class=\"tablinks tablinksCredo\" style=\"width: 50%;\" onclick=\"mudaGuia(this, 'simbolo-niceno', 'Credo');\">Símbolo Niceno-constantinopolitano</button>";
            antesDoOfertorio += "</div>";
            antesDoOfertorio += "<br>";

            antesDoOfertorio += "<div id=\"simbolo-apostolos\" class=\"guia guiaCredo ativa\">";
            antesDoOfertorio += "<span style=\"color: #9C7B3E; font-size: 90%;\">Símbolo dos Apóstolos</span><br>" +
                    "Creio em Deus Pai todo-poderoso,<br>" +
                    "Criador do céu e da terra.<br>" +
                    "E em Jesus Cristo, seu único Filho, nosso Senhor,<br>" +
                    "<span style='color: #9C7B3E; font-size: 90%;'>" +
                    "Às palavras seguintes, até" +
                    "</span> " +
                    "<span style='font-size: 90%;'>Virgem Maria</span><span style='color: #9C7B3E; font-size: 90%;'>, todos se inclinam." +
                    "</span><br>" +
                    "<i>que foi concebido pelo poder do Espírito Santo,<br>" +
                    "nasceu da Virgem Maria</i>,<br>" +
                    "padeceu sob Pôncio Pilatos,<br>" +
                    "foi crucificado, morto e sepultado,<br>" +
                    "desceu à mansão dos mortos,<br>" +
                    "ressuscitou ao terceiro dia,<br>" +
                    "subiu aos céus,<br>" +
                    "está sentado à direita de Deus Pai todo-poderoso,<br>" +
                    "donde há de vir a julgar os vivos e os mortos.<br>" +
                    "Creio no Espírito Santo,<br>" +
                    "na santa Igreja Católica,<br>" +
                    "na comunhão dos santos,<br>" +
                    "na remissão dos pecados,<br>" +
                    "na ressurreição da carne<br>" +
                    "e na vida eterna. <i>Amém.</i>" +
                    "</div>";
            antesDoOfertorio += "<div id=\"simbolo-niceno\" class=\"guia guiaCredo\">";
            antesDoOfertorio += "<span style=\"color: #9C7B3E; font-size: 90%;\">Símbolo Niceno-constantinopolitano:</span><br>" +
                    "Creio em um só Deus, Pai todo-poderoso,<br>" +
                    "Criador do céu e da terra,<br>" +
                    "de todas as coisas visíveis e invisíveis.<br>" +
                    "Creio em um só Senhor, Jesus Cristo,<br>" +
                    "Filho Unigênito de Deus,<br>" +
                    "nascido do Pai antes de todos os séculos:<br>" +
                    "Deus de Deus,<br>" +
                    "luz da luz,<br>" +
                    "Deus verdadeiro de Deus verdadeiro,<br>" +
                    "gerado, não criado,<br>" +
                    "consubstancial ao Pai.<br>" +
                    "Por ele todas as coisas foram feitas.<br>" +
                    "E por nós, homens, e para nossa salvação,<br>" +
                    "desceu dos céus<br>" +
                    "<span style=\"color: #9C7B3E; font-size: 90%;\">" +
                    "Às palavras seguintes, até" +
                    "</span> e se fez homem<span style=\"color: #9C7B3E; font-size: 90%;\">" +
                    ", todos se inclinam." +
                    "</span><br>" +
                    "<i>e se encarnou pelo Espírito Santo, no seio da Virgem Maria,<br>" +
                    "e se fez homem.</i><br>" +
                    "Também por nós foi crucificado<br>" +
                    "sob Pôncio Pilatos;<br>" +
                    "padeceu e foi sepultado.<br>" +
                    "Ressuscitou ao terceiro dia,<br>" +
                    "conforme as Escrituras,<br>" +
                    "e subiu aos céus,<br>" +
                    "onde está sentado à direita do Pai.<br>" +
                    "E de novo há de vir, em sua glória,<br>" +
                    "para julgar os vivos e os mortos;<br>" +
                    "e o seu reino não terá fim.<br>" +
                    "Creio no Espírito Santo,<br>" +
                    "Senhor que dá a vida,<br>" +
                    "e procede do Pai e do Filho;<br>" +
                    "e com o Pai e o Filho é adorado e glorificado:<br>" +
                    "ele que falou pelos profetas.<br>" +
                    "Creio na Igreja,<br>" +
                    "una, santa, católica e apostólica.<br>" +
                    "Professo um só batismo<br>" +
                    "para remissão dos pecados.<br>" +
                    "E espero a ressurreição dos mortos<br>" +
                    "e a vida do mundo que há de vir. <i>Amém.</i>";
            antesDoOfertorio += "</div>";
            antesDoOfertorio += fimTabela;
        }

        if (liturgia.antifonaDoOfertorio != null && !liturgia.antifonaDoOfertorio.isEmpty())
            antesDoOfertorio += inicioTabela+"<b style='font-family: arial; color:" + corTexto + ";'>Antífona do ofertório</b><br>" + liturgia.antifonaDoOfertorio + fimTabela;

        if (liturgia.sobreAsOferendas != null && !liturgia.sobreAsOferendas.isEmpty())
            antesDoOfertorio += inicioTabela+"<b style='font-family: arial; color:" + corTexto + ";'>Sobre as oferendas</b><br>" + liturgia.sobreAsOferendas + fimTabela;


        antesDoOfertorio += "<br>";

        // Botão "Ordinário da Missa" e "Orações Eucarísticas"
        antesDoOfertorio += LiturgiaRepository.abreTabs();
        antesDoOfertorio += LiturgiaRepository.botaoParaAbrirOracoes("Ordinário da Missa", "ordinario", "50%");
        antesDoOfertorio += LiturgiaRepository.botaoParaAbrirOracoes("Orações Eucarísticas", "oração eucarística", "50%");
        antesDoOfertorio += LiturgiaRepository.fechaTabs();
        antesDoOfertorio += "<br>";

        // antesDaComunhao starts as a copy of everything built for the offertory and then adds the
        // communion parts. Only this combined string is placed in the page, under
        // [DEPOIS_DO_EVANGELHO].
        String antesDaComunhao = antesDoOfertorio;

        if (liturgia.antifonaDaComunhao != null && !liturgia.antifonaDaComunhao.isEmpty())
            antesDaComunhao += inicioTabela+"<b style='font-family: arial; color:" + corTexto + ";'>Antífona da comunhão</b><br>"+liturgia.antifonaDaComunhao+fimTabela;
        if (liturgia.depoisDaComunhao != null && !liturgia.depoisDaComunhao.isEmpty())
            antesDaComunhao += inicioTabela+"<b style='font-family: arial; color:" + corTexto + ";'>Oração depois da comunhão</b><br>"+liturgia.depoisDaComunhao+fimTabela;

        String homiliaTituloString = "";
        String homiliaConteudoString = "";
        // The homily block spans two placeholders: the div opened in the title string is closed at
        // the end of the content string.
        if (liturgia.tituloHomilia != null && !liturgia.tituloHomilia.isEmpty()) {
            homiliaTituloString += "<div class='bloco'><p style='text-align:left;'><b><a id='homilia' name='homilia'></a><hr>"+liturgia.tituloHomilia+"</b></p>";
            if (liturgia.textoHomilia != null && !liturgia.textoHomilia.isEmpty()) {
                homiliaConteudoString += "<br>" +
                        liturgia.textoHomilia.replace("text-align: left;", "") + "</div>";
                homiliaConteudoString += LiturgiaRepository.abreTabs();
                homiliaConteudoString += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"textoHomilia\"); return false;' class='a_escuro'>Compartilhar a Homilia</a></div>";
                homiliaConteudoString += LiturgiaRepository.fechaTabs();

            }
        }
        else {
            // Without a homily title, the notice shows the liturgy's date from dataDaLiturgia and
            // asks the user to pull down to refresh. The content placeholder then stays empty.
            homiliaTituloString += "<div class='bloco'><p style='text-align:left;'><a id='homilia' name='homilia'></a><hr>A homilia ainda não foi publicada para o dia " + Utils.dataFormatada(LiturgiaRepository.dataDaLiturgia(liturgia)) + ". Volte aqui depois e puxe a tela para baixo para atualizar.</p>";
        }

        String conteudoReflexao = "";
        if (liturgia.reflexaoCNBB != null && !liturgia.reflexaoCNBB.isEmpty()) {
            conteudoReflexao = "<div class='bloco' id='reflexao'>"+
                               "<hr>"+liturgia.reflexaoCNBB+"</div>";
            conteudoReflexao += LiturgiaRepository.abreTabs();
            conteudoReflexao += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"reflexaoCNBB\"); return false;' class='a_escuro'>Compartilhar a Reflexão</a></div>";
            conteudoReflexao += LiturgiaRepository.fechaTabs();

        }


        if (liturgia.santoDoDiaOriginal != null && !liturgia.santoDoDiaOriginal.isEmpty()) {
            santoDoDia = "<div class='bloco' id='santoDoDia'>"+
                         "<a name='santo'></a><hr>"+liturgia.santoDoDiaOriginal.replace("text-align: left;", "")+"</div>";
            santoDoDia += LiturgiaRepository.abreTabs();
            santoDoDia += "<div class='tab' style='width: 100%'><a href='#' onclick='window.JSInterface.compartilhar(\"santoDoDiaOriginal\"); return false;' class='a_escuro'>Compartilhar o Santo do Dia</a></div>";
            santoDoDia += LiturgiaRepository.fechaTabs();
            santoDoDia += "<br>";

            // Offline trimming: if splitting on "<p>" yields exactly four pieces, the piece
            // between the first and second "<p>" is dropped and the rest are rejoined. For example
            // "A<p>B<p>C<p>D" becomes "A<p>C<p>D"; any other count leaves the text unchanged.
            if (!carregarConteudoDaInternet) {
                String[] primeiraParte = santoDoDia.split("<p>");
                if (primeiraParte.length == 4) {
                    santoDoDia = primeiraParte[0] + "<p>" + primeiraParte[2] + "<p>" + primeiraParte[3];
                }
            }
        }

        // A placeholder that the template does not contain is simply not replaced, and the order
        // of these calls matters only if inserted content itself contains a later placeholder.
        return HTML.replace("[PUBLICIDADE]", publicidade)
                .replace("[ANTES_DA_LEITURA1]", antesDaLeitura1)
                .replace("[LEITURA1]", leitura1String)
                .replace("[SALMO]", salmoString)
                .replace("[SALMO_YOUTUBE]", salmoYoutube)
                .replace("[LEITURA2]", leitura2String)
                .replace("[ANTES_DO_EVANGELHO]", antesDoEvangelho)
                .replace("[EVANGELHO]", evangelhoString)
                .replace("[DEPOIS_DO_EVANGELHO]", antesDaComunhao)
                .replace("[TITULO_HOMILIA]", homiliaTituloString)
                .replace("[TEXTO_HOMILIA]", homiliaConteudoString)
                .replace("[REFLEXAO]", conteudoReflexao)
                .replace("[SANTO_DO_DIA]", santoDoDia);
    }


    /**
     * Builds a share message that gives title plus homily title a budget of 86 characters. A title
     * containing " - " is cut before the first occurrence, wrapped in quotes and followed by a
     * space. The homily title fills the remaining space. A null liturgia gets a generic message
     * instead.
     */
    public static String mensagemParaTwitter(Liturgia liturgia) {
        if (liturgia != null) {
            String titulo = liturgia.titulo;
            String tituloHomilia = liturgia.tituloHomilia;
            if (!titulo.isEmpty()) {
                if (titulo.contains(" - ")) {
                    titulo = "'" + titulo.substring(0, titulo.indexOf(" - ")) + "' ";
                }
            }
            int tamanhoDoTitulo = titulo.length();
            // Example: a 20-character quoted title leaves 66. An 80-character homily title is then
            // cut to 65 characters plus "…", giving exactly 66.
            int espacoPermitidoParaNome = 86 - tamanhoDoTitulo;
            String nome;
            if (tituloHomilia != null) {
                // With one character or less left, meaning a title of 85 characters or more, the
                // homily title is dropped entirely rather than reduced to just an ellipsis.
                if (espacoPermitidoParaNome > 1) {
                    if (tituloHomilia.length() > espacoPermitidoParaNome) {
                        nome = tituloHomilia.substring(0, 86 - 1 - tamanhoDoTitulo) + "…";
                    } else
                        nome = tituloHomilia;
                }
                else
                    nome = "";
            }
            else
                nome = "";

            return "#LiturgiaDoDia: " + titulo + nome + " http://short.example/l (via @ExemploApp)";
        }
        return "#LiturgiaDoDia: Acesse para ler http://short.example/l (via @ExemploApp)";
    }

}
