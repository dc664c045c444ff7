/*
 * Describes one download so it can travel inside an Intent as a Parcelable, together with the
 * position of its item in the caller's list. The id, title and position are fixed when the object
 * is built. Progress and the two byte counts can change, and toString turns them into notification
 * text. The Parcel constructor must read the fields in the same order that writeToParcel writes
 * them.
 */
package com.tortenor.pocketterco.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * Estado de um download enviado por DownloadService nos broadcasts. progress vai de 0 a 100, ou -1
 * quando o tamanho do arquivo é desconhecido (progresso indeterminado).
 */
public class Download implements Parcelable {

    private final String id;
    private final String titulo;
    /**
     * Holds -1 when the two-argument constructor was used.
     */
    private final int positionInList;
    /**
     * Progress and both byte counts stay 0 until their setters are called.
     */
    private int progress;
    private int currentFileSize;
    private int totalFileSize;

    public Download(String id, String titulo) {
        this(id, titulo, -1);
    }

    /**
     * @param positionInList Posição do item na lista de quem pediu o download, devolvida nos
     *                       broadcasts de progresso.
     */
    public Download(String id, String titulo, int positionInList) {
        this.id = id;
        this.titulo = titulo;
        this.positionInList = positionInList;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Moving one read shifts
     * every field after it.
     */
    protected Download(Parcel in) {
        id = in.readString();
        titulo = in.readString();
        positionInList = in.readInt();
        progress = in.readInt();
        currentFileSize = in.readInt();
        totalFileSize = in.readInt();
    }

    public static final Creator<Download> CREATOR = new Creator<Download>() {
        @Override
        public Download createFromParcel(Parcel in) {
            return new Download(in);
        }

        @Override
        public Download[] newArray(int size) {
            return new Download[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(titulo);
        dest.writeInt(positionInList);
        dest.writeInt(progress);
        dest.writeInt(currentFileSize);
        dest.writeInt(totalFileSize);
    }

    public String getTitulo() {
        return titulo;
    }

    public int getPositionInList() {
        return positionInList;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public void setCurrentFileSize(int currentFileSize) {
        this.currentFileSize = currentFileSize;
    }

    public void setTotalFileSize(int totalFileSize) {
        this.totalFileSize = totalFileSize;
    }

    /**
     * Texto da notificação, por exemplo "45% - 1,2 de 2,7 MB".
     */
    @Override
    public String toString() {
        // 1048576 is the number of bytes in a MiB. For example, 1258291 of 2831156 bytes at 45
        // gives "45% - 1,2 de 2,7 MB", with a decimal comma because of the pt-BR locale.
        return String.format(new Locale("pt", "BR"), "%d%% - %.1f de %.1f MB",
                progress, currentFileSize / 1048576.0, totalFileSize / 1048576.0);
    }
}
