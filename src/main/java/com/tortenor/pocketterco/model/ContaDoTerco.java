/*
 * A Parse-backed step of a prayer sequence whose getters read stored columns by fixed keys. The
 * display text and remote audio link come from an attached Oracao when one is present, and
 * otherwise from the step's own fields. The audio link gives a local file name: getLinkArquivo
 * feeds getNomeArquivoApartirDaUrl, which feeds getArquivoDeAudio. That local file is then used to
 * check for the audio, delete it, or build an Audio for playback.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.File;
import java.net.URI;

@ParseClassName("ContaDoTerco")
public class ContaDoTerco extends ParseObject {
    /**
     * These keys name columns of the Parse class, so changing one changes which stored column
     * every getter below reads.
     */
    private String kTITULO = "titulo";
    private String kTEXTO = "texto";
    private String kTEXTO_HTML = "textoHtml";
    private String kORACAO = "oracao";
    private String kREPETICAO = "repeticao";
    private String kTOTAL = "total";
    private String kMISTERIO = "misterio";
    private String kTOTAL_DE_MISTERIOS = "totalDeMisterios";
    private String kLINK_ARQUIVO = "arquivoRemoto";
    private String kORDEM = "ordem";
    private String kVIBRAR = "vibrar";
    private String kTERCO = "terco";
    private String kEXCLUIDO = "excluido";

    public String getTitulo() { return getString(kTITULO); }

    /**
     * With total > 1 the repetição is appended, e.g. total 3 and repetição 2 give "titulo (2)".
     * Without a usable titulo, the oração's name is used, and if there is no oração, the step's
     * own text without HTML.
     */
    public String getTituloFormatadoParaAudio() {
        String complemento = "";
        if(getTotal() > 1){
            complemento = " ("+getRepeticao()+")";
        }
        String tituloCompleto;

        String titulo = getTitulo();
        // A titulo of one character or less counts as absent and falls through to the oração or
        // text.
        if(titulo != null && titulo.length() > 1){
            return titulo+complemento;
        }
        // The own text is read only when there is no oração to name the entry.
        String texto = (getOracao() == null) ? getTextoSemHtml() : null;

        Oracao oracao = getOracao();
        if(oracao != null){
            tituloCompleto = oracao.getNome()+complemento;
        }else{
            tituloCompleto = texto+complemento;
        }

        return tituloCompleto;
    }

    /**
     * With total > 1 the suffix reads " - 2 de 10". When there is no usable titulo, the text (the
     * oração's when one is attached) is cut to 20 characters, or 12 when a suffix follows, to leave
     * room for it.
     */
    public String getTituloFormatadoParaIndice() {
        String complemento = "";
        if(getTotal() > 1){
            complemento = " - "+getRepeticao()+" de "+getTotal();
        }
        String tituloCompleto;

        String titulo = getTitulo();
        // Without a usable titulo, an attached oração gives its own text below.
        if(titulo != null && titulo.length() > 1){
            return titulo+complemento;
        }

        int length = 20;
        if(complemento.length() > 0){
            length = 12;
        }

        String texto = getTextoFormatadoSemHtml();

        // With length 12, a 15-character text becomes its first 12 characters plus "…". An exactly
        // 12-character text is kept whole with no ellipsis, and a shorter one is kept as is.
        if(texto.length() >= length){
            tituloCompleto = texto.substring(0, length)+((texto.length() > length)?"…":"");
        }else{
            tituloCompleto = texto;
        }

        tituloCompleto += complemento;

        return tituloCompleto;
    }

    public String getTexto() { return getString(kTEXTO); }
    public String getTextoHtml() { return getString(kTEXTO_HTML); }
    /**
     * Every line-break style becomes one space before Utils.stripHtml, so the result is a single
     * line; "\r\n" is listed first so a CRLF pair gives one space, not two.
     */
    public String getTextoSemHtml() {
        String texto = getTexto();
        texto = texto.replaceAll("\\r\\n|\\r|\\n", " ");
        return Utils.stripHtml(texto);
    }

    public String getTextoFormatadoSemHtml() {
        Oracao oracao = getOracao();
        if(oracao != null){
            return oracao.getTextoSemHtml();
        }else{
            return getTextoSemHtml();
        }
    }

    /**
     * Unlike getTextoFormatadoSemHtml, this returns the raw text with its HTML and line breaks
     * kept.
     */
    public String getTextoFormatado() {
        Oracao oracao = getOracao();
        if(oracao != null){
            return oracao.getTexto();
        }else{
            return getTexto();
        }
    }

    public Oracao getOracao() { return (Oracao) getParseObject(kORACAO); }

    public Terco getTerco() { return (Terco) getParseObject(kTERCO); }

    public int getRepeticao() { return getInt(kREPETICAO); }

    public int getTotal() { return getInt(kTOTAL); }

    public int getMisterio() { return getInt(kMISTERIO); }

    /**
     * The unit follows the terço's tipo: "terco" gives "º mistério", "novena" gives "º dia", and
     * any other gives "ª parte". For example, mistério 3 in a novena gives "3º dia", while
     * mistério 0 or less gives an empty string.
     */
    public String getMisterioFormatado() {
        Terco terco = getTerco();
        String unidade = "ª parte";
        if(terco.getTipo().equals("terco")){
            unidade = "º mistério";
        }else if(terco.getTipo().equals("novena")){
            unidade = "º dia";
        }

        String textoMisterio = "";
        if(getMisterio() > 0) {
            textoMisterio = getMisterio() + unidade;
        }

        return textoMisterio;
    }

    public int getTotalDeMisterios() { return getInt(kTOTAL_DE_MISTERIOS); }

    /**
     * The oração's link wins only when it is non-empty; otherwise the step's own arquivoRemoto is
     * returned, which may be null.
     */
    public String getLinkArquivo() {
        String retorno = "";

        Oracao oracao = getOracao();
        if(oracao != null) {
            String link = oracao.getLinkArquivo();
            if (link != null && link.length() > 0) {
                retorno = link;
            } else {
                retorno = getString(kLINK_ARQUIVO);
            }
        }else{
            retorno = getString(kLINK_ARQUIVO);
        }

        return retorno;
    }

    public int getOrdem() { return getInt(kORDEM); }

    public boolean getVibrar() { return getBoolean(kVIBRAR); }

    public boolean isExcluido() { return getBoolean(kEXCLUIDO); }

    /**
     * Takes the last segment of the URL path, so query and fragment are ignored; e.g.
     * "/a/b/som.mp3" gives "som.mp3". Because split drops trailing empty strings, "/a/b/" gives
     * "b". Returns null when there is no link.
     */
    public String getNomeArquivoApartirDaUrl(){
        String nomeArquivo = null;
        String urlArquivoRemoto = getLinkArquivo();

        if(urlArquivoRemoto != null && !urlArquivoRemoto.isEmpty()) {
            String[] files = URI.create(urlArquivoRemoto).getPath().split("/");
            nomeArquivo = files[files.length - 1];
        }
        return nomeArquivo;
    }

    /**
     * The file sits in the "oracao" folder from Utils.getPastaParaArquivo and may not exist yet;
     * null means there is no file name.
     */
    public File getArquivoDeAudio(Context mContext){
        String nomeArquivo = getNomeArquivoApartirDaUrl();

        File file = null;
        if(nomeArquivo != null && !nomeArquivo.isEmpty()) {
            File diretorio = Utils.getPastaParaArquivo(mContext, "oracao");
            file = new File(diretorio, nomeArquivo);
        }
        return file;
    }

    public boolean existeArquivoDeAudio(Context mContext){
        boolean existeArquivo = false;
        File file = getArquivoDeAudio(mContext);
        if(file != null){
            if(file.exists()){
                existeArquivo = true;
            }
        }
        return existeArquivo;
    }

    /**
     * Returns true only when the file existed and File.delete reported success.
     */
    public boolean apagaArquivoDeAudio(Context mContext){
        boolean arquivoDeletado = false;
        File file = getArquivoDeAudio(mContext);
        if(file != null){
            if(file.exists()){
                arquivoDeletado = file.delete();
            }
        }
        return arquivoDeletado;
    }

    /**
     * Returns null for a null or empty local path; otherwise it packs the index title, the
     * mistério label, the terço name, the formatted text and both file locations.
     */
    public Audio toAudio(Context mContext, String arquivoLocal) {
        Audio audio = null;
        if(arquivoLocal != null && !arquivoLocal.isEmpty()) {
            audio = new Audio(getObjectId(), getTituloFormatadoParaIndice(), getMisterioFormatado(), getTerco().getNome(), getTextoFormatado(), getLinkArquivo(), arquivoLocal);
        }
        return audio;
    }

    /**
     * The expected local path is passed whether or not the file has been downloaded; existence is
     * not checked here.
     */
    public Audio toAudio(Context mContext) {
        Audio audio = null;
        File file = getArquivoDeAudio(mContext);
        if(file != null){
            audio = toAudio(mContext, file.toString());
        }
        return audio;
    }
}
