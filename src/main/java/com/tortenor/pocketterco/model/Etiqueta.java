/*
 * A Parse-backed tag with a name, an order and a deleted flag. Its static builders return new,
 * unsaved tags with excluido false, among them the fixed "Tudo" tag at order 0 and the favorites
 * tag at order 1.
 */
package com.tortenor.pocketterco.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Etiqueta")
public class Etiqueta extends ParseObject {
    public static String ETIQUETA_TUDO = "Tudo";
    /**
     * The hollow star names the favorites tag; the filled star in ETIQUETA_FAVORITOS_SELECIONADO
     * is never stored by this class.
     */
    public static String ETIQUETA_FAVORITOS = "☆";
    public static String ETIQUETA_FAVORITOS_SELECIONADO = "★";

    private String kNOME = "nome";
    private String kORDEM = "ordem";
    private String kEXCLUIDO = "excluido";

    /**
     * excluido is set explicitly so the tag matches queries filtering on excluido == false.
     */
    public static Etiqueta novaEtiqueta(String nome, Number ordem) {
        Etiqueta etiqueta = new Etiqueta();
        etiqueta.setNome(nome);
        etiqueta.setOrdem(ordem);
        etiqueta.setExcluido(false);
        return etiqueta;
    }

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

    public String getNome() { return getString(kNOME); }

    public Number getOrdem() { return getNumber(kORDEM); }

    public boolean isExcluido() { return getBoolean(kEXCLUIDO); }

    public void setNome(String nome) {
        put(kNOME, nome);
    }

    public void setOrdem(Number ordenacao) {
        put(kORDEM, ordenacao);
    }

    public void setExcluido(boolean excluido){
        put(kEXCLUIDO, excluido);
    }
}
