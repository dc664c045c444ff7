/*
 * Maps the Parse class _Product to typed getters for its catalogue fields. The purchase flag,
 * order code and price are kept on the device through Preferencias, keyed by the product's
 * objectId, rather than stored in the Parse object.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Preferencias;
import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("_Product")
public class Produto extends ParseObject {

    /**
     * Column names read by the getters below. They are per-instance fields rather than constants,
     * and kEXCLUIDO reads the column excluido2.
     */
    private String kTITULO = "title";
    private String kDETALHES = "subtitle";
    private String kORDEM = "order";
    private String kCATEGORIA = "categoria";
    private String kPRODUCT_IDENTIFIER = "productIdentifier";
    private String kVERSAO = "versao";
    private String kPERMITE_CONVITE = "permiteConvite";
    private String kEXCLUIDO = "excluido2";

    public Produto() {}
    public String getTitulo() {return getString(kTITULO); }
    public String getDetalhes() {return getString(kDETALHES); }
    public int getOrdem() {return getInt(kORDEM); }
    public String getCategoria() {return getString(kCATEGORIA); }
    /**
     * Lowercased so identifiers can be compared regardless of case; getOriginalProductIdentifier
     * returns the stored spelling unchanged.
     */
    public String getProductIdentifier () {return getString(kPRODUCT_IDENTIFIER).toLowerCase(); }
    public String getOriginalProductIdentifier () {return getString(kPRODUCT_IDENTIFIER); }
    public int getVersao() {return getInt(kVERSAO); }
    public boolean getPermiteConvite() {return getBoolean(kPERMITE_CONVITE); }
    public boolean isExcluido() {return getBoolean(kEXCLUIDO); }

    /**
     * These values live only in local preferences, so they neither change nor save the Parse
     * object. They are shared by every Produto instance with the same objectId.
     */
    public void setComprado(Context contexto, boolean valor) {
        Preferencias.sharedInstance(contexto).setComprado(getObjectId(), valor);
    }

    public boolean getComprado(Context contexto) {
        return Preferencias.sharedInstance(contexto).getComprado(getObjectId());
    }

    public void setCodigoDoPedido(Context contexto, String codigoDoPedido) {
        Preferencias.sharedInstance(contexto).setCodigoDoPedido(getObjectId(), codigoDoPedido);
    }

    public String getCodigoDoPedido(Context contexto) {
        return Preferencias.sharedInstance(contexto).getCodigoDoPedido(getObjectId());
    }

    public void setPreco(Context contexto, String preco) {
        Preferencias.sharedInstance(contexto).setPreco(getObjectId(), preco);
    }

    public String getPreco(Context contexto) {
        return Preferencias.sharedInstance(contexto).getPreco(getObjectId());
    }
}
