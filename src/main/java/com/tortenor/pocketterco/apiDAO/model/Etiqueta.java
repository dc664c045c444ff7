/*
 * Tag record with a name, a sort order, a deleted flag and a scope kept as text. It also has
 * factories for the two built-in tags, Tudo and favourites. The factories give them order 0 and 1
 * and leave objectId, dates and escopo null.
 */
package com.tortenor.pocketterco.apiDAO.model;

import java.util.Date;

public class Etiqueta extends EntityObject {
    /**
     * The outline star names the favourites tag, and the filled star is its selected form.
     */
    public static String ETIQUETA_FAVORITOS = "☆";
    public static String ETIQUETA_FAVORITOS_SELECIONADO = "★";
    public static String ETIQUETA_TUDO = "Tudo";

    public static String kNOME = "nome";
    public static String kORDEM = "ordem";
    public static String kEXCLUIDO = "excluido";

    public String objectId;
    public Date createdAt;
    public Date updatedAt;

    public String nome;
    public int ordem;
    public boolean excluido;
    public String escopo;

    /**
     * escopo stays null on this tag, so calling getScopo on it throws.
     */
    public static Etiqueta etiquetaTudo() {
        Etiqueta etiqueta = new Etiqueta();
        etiqueta.setNome(ETIQUETA_TUDO);
        etiqueta.setOrdem(0);
        etiqueta.setExcluido(false);
        return etiqueta;
    }

    public static Etiqueta etiquetaFavoritos() {
        Etiqueta etiqueta = new Etiqueta();
        etiqueta.setNome(ETIQUETA_FAVORITOS);
        etiqueta.setOrdem(1);
        etiqueta.setExcluido(false);
        return etiqueta;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public int getOrdem() {
        return ordem;
    }

    public void setOrdem(int ordem) {
        this.ordem = ordem;
    }

    public boolean isExcluido() {
        return excluido;
    }

    public void setExcluido(boolean excluido) {
        this.excluido = excluido;
    }

    /**
     * Parses escopo on each call. A null or non-numeric escopo throws NumberFormatException.
     */
    public int getScopo() {
        return Integer.parseInt(escopo);
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }
}
