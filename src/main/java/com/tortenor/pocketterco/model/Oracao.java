/*
 * Wraps a Parse "Oracao" prayer record with getters by field name. It derives the local audio file
 * from the last segment of the remote link's path, inside the "oracao" folder from Utils.
 * getTextoSemHtml turns the text into a single plain line.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Utils;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.File;
import java.net.URI;

@ParseClassName("Oracao")
public class Oracao extends ParseObject {
    private String kNOME = "nome";
    private String kTEXTO = "texto";
    private String kCATEGORIA = "categoria";
    public static String kTEXTO_HTML = "textoHtml";
    private String kLINK_ARQUIVO = "arquivoRemoto";
    private String kMOSTRAR = "mostrar";
    private String kEXCLUIDO = "excluido";

    public String getNome(){
        return this.getString(kNOME);
    }

    public String getTexto(){
        return this.getString(kTEXTO);
    }

    public String getTextoHtml(){
        return this.getString(kTEXTO_HTML);
    }

    /**
     * Every line-break style (CRLF, CR, LF) becomes a space before HTML is stripped, so "a\r\nb"
     * becomes "a b".
     */
    public String getTextoSemHtml(){
        String texto = this.getTexto();
        texto = texto.replaceAll("\\r\\n|\\r|\\n", " ");
        texto = Utils.stripHtml(texto);

        return texto;
    }

    public  String getCategoria(){
        return this.getString(kCATEGORIA);
    }

    public String getLinkArquivo(){
        return this.getString(kLINK_ARQUIVO);
    }

    public boolean getMostrar(){
        return this.getBoolean(kMOSTRAR);
    }

    public boolean isExcluido(){ return this.getBoolean(kEXCLUIDO); }

    /**
     * Requires a non-null link; the file name is the last path segment, e.g. "/x/ave.mp3" gives
     * "ave.mp3".
     */
    private String getNomeArquivoApartirDaUrl(){
        String url = this.getLinkArquivo();
        URI uri = URI.create(url);

        String path = uri.getPath();
        String[] paths = path.split("/");

        return paths[paths.length-1];
    }

    /**
     * Always returns a File without checking that it exists; existeArquivoDeAudio does that check.
     */
    public File getArquivoDeAudio(final Context contexto){
        String nomeArquivoNaPasta = this.getNomeArquivoApartirDaUrl();
        String subPasta = Utils.getPastaParaArquivo(contexto, "oracao").getPath();

        File pasta = new File(subPasta);
        return new File(pasta, nomeArquivoNaPasta);
    }

    public boolean existeArquivoDeAudio(final Context contexto){
        File arquivo = this.getArquivoDeAudio(contexto);
        return arquivo != null && arquivo.exists();
    }

    private boolean apagaArquivoDeAudio(final Context contexto){
        File arquivo = this.getArquivoDeAudio(contexto);
        boolean apagado = false;
        if(arquivo != null && arquivo.exists())
            apagado = arquivo.delete();

        return apagado;
    }

}
