/*
 * Holds one product's catalogue data in public fields and reads or writes its device-local
 * purchase state (bought flag, order code, price) through Preferencias, keyed by the product's
 * objectId. The plain getters read only this object, while the Context-taking methods go to shared
 * preferences. As a result, two Produto instances with the same objectId see the same purchase
 * state.
 */
package com.tortenor.pocketterco.apiDAO.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Preferencias;

import java.util.Date;

public class Produto extends EntityObject {

    public String objectId;
    public String title;
    public String productIdentifier;
    public String subtitle;
    public String categoria;
    public int versao;
    public int order;
    public boolean permiteConvite;
    /**
     * Deletion flag; its key constant kEXCLUIDO is "excluido2", unlike the "excluido" key used by
     * Musica and Oracao.
     */
    public boolean excluido2;

    public Date updatedAt;
    public Date createdAt;

    public static final String kOBJECT_ID = "objectId";
    public static final String kTITULO = "title";
    public static final String kPRODUCT_IDENTIFIER = "productIdentifier";
    public static final String kORDEM = "order";
    public static final String kCATEGORIA = "categoria";
    public static final String kDETALHES = "subtitle";
    public static final String kVERSAO = "versao";
    public static final String kPERMITE_CONVITE = "permiteConvite";
    public static final String kEXCLUIDO = "excluido2";
    public static final String kUPDATED_AT = "updatedAt";
    public static final String kCREATED_AT = "createdAt";

    public String getObjectId() {
        return objectId;
    }

    public String getTitulo() {
        return title;
    }

    public String getDetalhes() {
        return subtitle;
    }

    public int getOrdem() {
        return order;
    }

    public String getCategoria() {
        return categoria;
    }

    /**
     * Lower-cases the identifier, e.g. "Terco.Premium" becomes "terco.premium", and returns an
     * empty string when it is null. getOriginalProductIdentifier returns the unchanged value, null
     * included.
     */
    public String getProductIdentifier() {
        return (this.productIdentifier != null ? this.productIdentifier.toLowerCase() : "");
    }

    public String getOriginalProductIdentifier() {
        return this.productIdentifier;
    }

    public int getVersao() {
        return versao;
    }

    public boolean getPermiteConvite() {
        return permiteConvite;
    }

    public boolean isExcluido() {
        return excluido2;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    /**
     * Writes the bought flag for this objectId into preferences and getComprado reads it back, so
     * objectId must be set before either call; the order-code and price methods below follow the
     * same pattern.
     */
    public void setComprado(Context context, boolean comprado) {
        Preferencias.sharedInstance(context).setComprado(getObjectId(), comprado);
    }

    public boolean getComprado(Context context) {
        return Preferencias.sharedInstance(context).getComprado(getObjectId());
    }

    public void setCodigoDoPedido(Context context, String codigo) {
        Preferencias.sharedInstance(context).setCodigoDoPedido(getObjectId(), codigo);
    }

    public String getCodigoDoPedido(Context context) {
        return Preferencias.sharedInstance(context).getCodigoDoPedido(getObjectId());
    }

    public void setPreco(Context context, String codigo) {
        Preferencias.sharedInstance(context).setPreco(getObjectId(), codigo);
    }

    public String getPreco(Context context) {
        return Preferencias.sharedInstance(context).getPreco(getObjectId());
    }
}
