/*
 * Holds the data of one audio item and carries it across Android Parcel boundaries, such as Intent
 * extras or Bundles. The Parcel constructor and writeToParcel move the seven strings in one fixed
 * order, and the getters only read them.
 */
package com.tortenor.pocketterco.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Um áudio a baixar ou tocar: uma música ou uma conta do terço. url é o endereço remoto e
 * arquivoDeAudio o caminho do arquivo local.
 */
public class Audio implements Parcelable {

    /**
     * All fields are final and set once, so an instance never changes after construction.
     */
    private final String id;
    private final String titulo;
    private final String subtitulo;
    private final String album;
    private final String texto;
    private final String url;
    private final String arquivoDeAudio;

    public Audio(String id, String titulo, String subtitulo, String album, String texto, String url, String arquivoDeAudio) {
        this.id = id;
        this.titulo = titulo;
        this.subtitulo = subtitulo;
        this.album = album;
        this.texto = texto;
        this.url = url;
        this.arquivoDeAudio = arquivoDeAudio;
    }

    protected Audio(Parcel in) {
        // Reads must follow the exact order of writeToParcel; a swapped pair would put, for
        // example, the title into the subtitle.
        id = in.readString();
        titulo = in.readString();
        subtitulo = in.readString();
        album = in.readString();
        texto = in.readString();
        url = in.readString();
        arquivoDeAudio = in.readString();
    }

    /**
     * Android looks up this static CREATOR to rebuild instances and arrays from a Parcel.
     */
    public static final Creator<Audio> CREATOR = new Creator<Audio>() {
        @Override
        public Audio createFromParcel(Parcel in) {
            return new Audio(in);
        }

        @Override
        public Audio[] newArray(int size) {
            return new Audio[size];
        }
    };

    @Override
    public int describeContents() {
        // Zero because no field is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null field is written and read back as null by writeString and readString.
        dest.writeString(id);
        dest.writeString(titulo);
        dest.writeString(subtitulo);
        dest.writeString(album);
        dest.writeString(texto);
        dest.writeString(url);
        dest.writeString(arquivoDeAudio);
    }

    public String getId() {
        return id;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getSubtitulo() {
        return subtitulo;
    }

    public String getAlbum() {
        return album;
    }

    public String getTexto() {
        return texto;
    }

    public String getUrl() {
        return url;
    }

    public String getArquivoDeAudio() {
        return arquivoDeAudio;
    }
}
