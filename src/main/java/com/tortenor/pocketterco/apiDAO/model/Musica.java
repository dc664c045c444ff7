/*
 * Holds one song's data in public fields and reads them through getters. getAlbum derives a
 * cleaned album name, and getFavorito reads a per-device favourite flag stored in Preferencias
 * under the song's objectId. toParse converts the object into a model Musica. The k constants hold
 * field-name strings, but toParse writes its keys as literals instead.
 */
package com.tortenor.pocketterco.apiDAO.model;

import android.content.Context;
import android.util.Log;

import com.tortenor.pocketterco.util.Preferencias;

import java.util.Date;

public class Musica extends EntityObject {

    /**
     * Used both as the preference key in getFavorito and as the objectId value written by toParse.
     */
    public String objectId;
    public String titulo;
    public String salmoId;
    public String CD;
    public String autor;
    public int ordem;
    public boolean compartilhar;
    public boolean tocaEmTerco;
    public String letra;
    public String linkYoutube;
    public String linkPlaybackYoutube;
    public String arquivoRemoto;
    public String arquivoRemotoPbk;
    public String linkCifra;
    public boolean excluido;
    public Date updatedAt;
    public Date createdAt;
    public boolean mostrar;

    public static final String kSALMO = "salmo";
    public static final String kTITULO = "titulo";
    public static final String kCD = "CD";
    public static final String kAUTOR = "autor";
    public static final String kORDEM = "ordem";
    public static final String kCOMPARTILHAR = "compartilhar";
    public static final String kTOCA_EM_TERCO = "tocaEmTerco";
    public static final String kLETRA = "letra";
    public static final String kLINK_YOUTUBE = "linkYoutube";
    public static final String kLINK_PLAYBACK_YOUTUBE = "linkPlaybackYoutube";
    public static final String kLINK_ARQUIVO = "arquivoRemoto";
    public static final String kLINK_ARQUIVO_PBK = "arquivoRemotoPbk";
    public static final String kLINK_CIFRA = "linkCifra";
    public static final String kEXCLUIDO = "excluido";

    public String getObjectId() {
        return objectId;
    }

    public String getTitulo() {
        return titulo;
    }

    /**
     * Removes every asterisk from CD and trims the ends, so "*Ao Vivo* " gives "Ao Vivo". A null
     * CD gives an empty string rather than null.
     */
    public String getAlbum() {
        String albumNome = "";
        if (CD != null) {
           albumNome = CD.replace("*", "").trim();
        }
        return albumNome;
    }

    public String getAutor() {
        return autor;
    }

    public int getOrdem() {
        return ordem;
    }

    public boolean getCompartilhar() {
        return compartilhar;
    }

    public boolean getMostrar() {
        return mostrar;
    }

    public boolean getExcluido() {
        return excluido;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    /**
     * The favourite flag lives in device preferences, not in this object, so it needs a Context
     * and returns whatever was last stored for objectId.
     */
    public boolean getFavorito(Context context) {
        return Preferencias.sharedInstance(context).getFavorito(objectId);
    }

    /**
     * Copies the fields into a new model Musica with put, writing empty strings in place of null
     * text fields so no text key is written as null; salmoId and mostrar are not copied. Any
     * exception is logged under the tag Critical and null is returned, so callers must check for
     * null.
     */
    public com.tortenor.pocketterco.model.Musica toParse() {
        com.tortenor.pocketterco.model.Musica musica = null;
        try {
            musica = new com.tortenor.pocketterco.model.Musica();
            musica.put("objectId", objectId);
            musica.put("updatedAt",updatedAt);
            musica.put("createdAt",createdAt);
            musica.put("titulo", (titulo != null)?titulo:"");
            musica.put("CD",(CD != null)?CD:"");
            musica.put("autor",(autor != null)?autor:"");
            musica.put("letra",(letra != null)?letra:"");
            musica.put("linkYoutube",(linkYoutube != null)?linkYoutube:"");
            musica.put("linkPlaybackYoutube",(linkPlaybackYoutube != null)?linkPlaybackYoutube:"");
            musica.put("linkCifra",(linkCifra != null)?linkCifra:"");
            musica.put("arquivoRemoto",(arquivoRemoto != null)?arquivoRemoto:"");
            musica.put("arquivoRemotoPbk",(arquivoRemotoPbk != null)?arquivoRemotoPbk:"");
            musica.put("ordem", (ordem != 0)?ordem:0);
            musica.put("compartilhar",compartilhar);
            musica.put("tocaEmTerco",tocaEmTerco);
            musica.put("excluido",excluido);
        } catch (Exception ex) {
            Log.e("Critical",ex.toString(),ex);
            musica = null;
        }
        return musica;
    }

}
