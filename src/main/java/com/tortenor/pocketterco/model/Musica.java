/*
 * Wraps a Parse "Musica" record: its getters read fields named by the key constants below, while
 * download state, favourite and viewed flags live in Preferencias keyed by getObjectId rather than
 * on the record. The local audio file is derived from the last path segment of the remote file
 * link, placed in the "musica" folder from Utils. The download-state methods keep the stored state
 * consistent with that file: a "downloaded" state without the file on disk falls back to "to
 * download", and setting "to download" deletes the file. getTextoParaCompartilhar builds the share
 * text from the song and, when present, its linked Salmo.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.File;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ParseClassName("Musica")
public class Musica extends ParseObject {
    /**
     * Field names on the Parse record; MusicaFactory uses the same constants to filter, include
     * and sort its queries.
     */
    public final static String kTITULO = "titulo";
    public final static String kCD = "CD";
    public final static String kAUTOR = "autor";
    public final static String kLETRA = "letra";
    public final static String kLINK_YOUTUBE = "linkYoutube";
    public final static String kLINK_PLAYBACK_YOUTUBE = "linkPlaybackYoutube";
    public final static String kLINK_CIFRA = "linkCifra";
    public final static String kLINK_ARQUIVO = "arquivoRemoto";
    public final static String kLINK_ARQUIVO_PBK = "arquivoRemotoPbk";
    public final static String kSALMO = "salmo";
    public final static String kORDEM = "ordem";
    public final static String kCOMPARTILHAR = "compartilhar";
    public final static String kTOCA_EM_TERCO = "tocaEmTerco";
    public final static String kEXCLUIDO = "excluido";

    public String getTitulo(){
        return this.getString(kTITULO);
    }

    /**
     * Removes every asterisk and then trims, so a stored "*Vol 1 " becomes "Vol 1".
     */
    public String getAlbum(){
        String capa = this.getString(kCD);
        capa = capa.replace("*","");
        return capa.trim();
    }

    public String getAutor(){
        return this.getString(kAUTOR);
    }

    public String getLetra(){
        return this.getString(kLETRA);
    }

    public String getLinkYoutube(){
        return this.getString(kLINK_YOUTUBE);
    }

    public String getLinkPlaybackYoutube(){
        return this.getString(kLINK_PLAYBACK_YOUTUBE);
    }

    public String getLinkCifra(){
        return this.getString(kLINK_CIFRA);
    }

    public String getLinkArquivo(){
        return this.getString(kLINK_ARQUIVO);
    }

    public String getLinkArquivoPbk() {
        return this.getString(kLINK_ARQUIVO_PBK);
    }

    /**
     * Null when the pointer is unset; MusicaFactory queries include this pointer so the Salmo's
     * own fields are loaded with the song.
     */
    public Salmo getSalmo(){
        return (Salmo) this.getParseObject(kSALMO);
    }

    public int getOrdem(){
        return this.getInt(kORDEM);
    }

    public boolean getCompartilhar(){
        return this.getBoolean(kCOMPARTILHAR);
    }

    public boolean getTocaEmTerco(){
        return this.getBoolean(kTOCA_EM_TERCO);
    }

    public boolean isExcluido(){ return this.getBoolean(kEXCLUIDO); }

    private String getNomeArquivoApartirDaUrl(){
        String url = this.getLinkArquivo();
        if(url != null && !url.isEmpty()){
            URI uri = URI.create(url);

            String path = uri.getPath();
            String[] paths = path.split("/");

            return paths[paths.length-1];
        }
        else
            return null;

    }

    /**
     * Only builds the path and does not check that the file exists; returns null whenever no file
     * name can be derived from the link.
     */
    public File getArquivoDeAudio(final Context contexto){
        String nomeArquivoNaPasta = this.getNomeArquivoApartirDaUrl();
        if(nomeArquivoNaPasta != null && !nomeArquivoNaPasta.isEmpty()){
            String subPasta = Utils.getPastaParaArquivo(contexto, "musica").getPath();

            File pasta = new File(subPasta);
            return new File(pasta, nomeArquivoNaPasta);
        }
        return  null;

    }

    public boolean existeArquivoDeAudio(final Context contexto){
        File arquivo = this.getArquivoDeAudio(contexto);
        return arquivo != null && arquivo.exists();

    }

    /**
     * False both when there is no file to delete and when the delete fails.
     */
    private boolean apagaArquivoDeAudio(final Context contexto){
        File arquivo = this.getArquivoDeAudio(contexto);
        boolean apagado = false;
        if(arquivo != null && arquivo.exists())
            apagado = arquivo.delete();

        return apagado;
    }

    /**
     * A "downloaded" value is stored only if the file really exists; otherwise it is replaced by
     * "to download" and the favourite flag is cleared. A "to download" value deletes the local
     * file first. Any other state, such as downloading or waiting, is stored as given.
     */
    public void setEstadoDownload(final Context contexto, String valor){
        switch (valor){
            case MusicaFactory.kESTADO_DOWNLOAD_BAIXADO:
                if(!existeArquivoDeAudio(contexto)){
                    valor = MusicaFactory.kESTADO_DOWNLOAD_BAIXAR;
                    setFavorito(contexto, false);
                }
                break;
            case MusicaFactory.kESTADO_DOWNLOAD_BAIXAR:
                boolean apagado = apagaArquivoDeAudio(contexto);
                Log.d("DEBUG_DEV", "Apagando arquivo de audio: "+ apagado);
                break;
        }

        Preferencias.sharedInstance(contexto).setEstadoDownload(this.getObjectId(), valor);
    }

    /**
     * A missing or empty stored value counts as "to download".
     */
    public String getEstadoDownload(final Context contexto){
        String valor = Preferencias.sharedInstance(contexto).getEstadoDownload(this.getObjectId());

        if(valor == null || valor.isEmpty())
            valor = MusicaFactory.kESTADO_DOWNLOAD_BAIXAR;

        return valor;
    }

    /**
     * Reconciles the stored state with the disk in both directions and saves any correction. A
     * "downloaded" song whose file is gone becomes "to download"; the delete inside
     * setEstadoDownload then finds nothing to remove. A "to download" song whose file exists
     * becomes "downloaded".
     */
    public String getEstadoDownloadComAjuste(final Context contexto){
        String valor = getEstadoDownload(contexto);

        switch (valor){
            case MusicaFactory.kESTADO_DOWNLOAD_BAIXADO:
                if(!existeArquivoDeAudio(contexto)) {
                    valor = MusicaFactory.kESTADO_DOWNLOAD_BAIXAR;
                    setEstadoDownload(contexto, valor);
                    setFavorito(contexto, false);
                }
                break;
            case MusicaFactory.kESTADO_DOWNLOAD_BAIXAR:
                if(existeArquivoDeAudio(contexto)) {
                    valor = MusicaFactory.kESTADO_DOWNLOAD_BAIXADO;
                    setEstadoDownload(contexto, valor);
                }
                break;
        }

        return valor;
    }

    public void setFavorito(final Context contexto, boolean valor){
        Preferencias.sharedInstance(contexto).setFavorito(this.getObjectId(), valor);
    }

    public boolean getFavorito(final Context contexto){
        return Preferencias.sharedInstance(contexto).getFavorito(this.getObjectId());
    }

    public void setVisualizado(final Context contexto, boolean valor){
        Preferencias.sharedInstance(contexto).setVisualizado(this.getObjectId(), valor);
    }

    public boolean getVisualizado(final Context contexto){
        return Preferencias.sharedInstance(contexto).getVisualizado(this.getObjectId());
    }

    /**
     * Null only when no file path can be derived; the file need not exist yet, and its path string
     * is passed to Audio.
     */
    public	Audio toAudio(final Context contexto) {
        File arquivoDeAudio = this.getArquivoDeAudio(contexto);

        if (arquivoDeAudio != null)
            return new Audio(this.getObjectId(), this.getTitulo(), this.getAutor(), this.getAlbum(), this.getLetra(), this.getLinkArquivo(), arquivoDeAudio.toString());
        else
            return null;
    }

    /**
     * Obtem o texto com informações da música para ser compartilhado.
     * @return texto da música.
     */
    public String getTextoParaCompartilhar(){
        // Uses one of two layouts. A song linked to a Salmo with a non-empty title gets the
        // liturgical heading, melody and credits. Any other song gets its title, author, album and
        // lyrics.
        String texto = "";
        Salmo liturgia = this.getSalmo();

        if (liturgia != null && !liturgia.getTitulo().isEmpty()) {
            texto += liturgia.getTitulo();
            Date data = liturgia.getProximaData();
            // The date is added only when it is still in the future, formatted as day/month/year.
            if (data != null && data.after(new Date())) {
                SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                texto += " para dia " + fmt.format(data);
            }
            texto += " - " + liturgia.getTempo() + " (ano " + liturgia.getAno() +"):\n\n";
        }
        else {
            texto += this.getTitulo() + " (" + this.getAutor() + ")\n" + this.getAlbum() +"\n\n";
        }

        String link = "https://site.example";
        // Each link line is added only when its value is non-null and non-empty.
        if(this.getLinkYoutube() != null && !this.getLinkYoutube().isEmpty()){
            texto += "Vídeo: "+ this.getLinkYoutube()+"\n";
        }
        if(this.getLinkPlaybackYoutube() != null && !this.getLinkPlaybackYoutube().isEmpty()){
            texto += "Playback: "+ this.getLinkPlaybackYoutube()+"\n";
        }
        if(this.getLinkCifra() != null && !this.getLinkCifra().isEmpty()){
            texto += "Cifra: "+ this.getLinkCifra()+"\n";
        }

        if(liturgia != null && !liturgia.getTitulo().isEmpty()){
            texto += "Música: "+ "https://links.example/m/"+this.getObjectId()+"\n\n";

            texto += "Melodia de "+ liturgia.getMelodia() +", interpretado por "+ liturgia.getInterpretacao() + "\n";
            texto += liturgia.getFichaTecnica()+"\n\n";

            link = "https://site.example/salmos";
        }
        else{
            texto += "Acesse essa música: "+ "https://links.example/m/"+this.getObjectId()+"\n\n";

            // Lyrics are stored with <br> tags, which become newlines in the plain-text share.
            String letra = this.getLetra().replaceAll("<br>","\n");
            texto += letra+"\n\n";
        }

        texto += "Compartilhado com Pocket Terço para Android\n";
        texto += link;

        return texto;
    }

    /**
     * Falls back to a stored "objectId" string field when the Parse id is null or empty; every
     * Preferencias key in this class comes from this value.
     */
    @Override
    public String getObjectId(){
        String id = super.getObjectId();

        if(id == null || id.isEmpty())
            id = this.getString("objectId");

        return id;
    }

}
