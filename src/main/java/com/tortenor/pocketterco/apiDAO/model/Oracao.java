/*
 * Holds one prayer's name, category, plain and HTML text, slug and flags in public fields. Getters
 * expose them, and getTextoSemHtml adds a single-line, tag-free form of the text.
 */
package com.tortenor.pocketterco.apiDAO.model;

import com.tortenor.pocketterco.util.Utils;

import java.util.Date;

public class Oracao extends EntityObject {

    public String objectId;
    public String nome;
    public String categoria;
    public String texto;
    public String textoHtml;
    public String slug;
    public boolean mostrar;
    public boolean excluido;

    public Date updatedAt;
    public Date createdAt;

    public static final String kOBJECT_ID = "objectId";
    public static final String kNOME = "nome";
    public static final String kCATEGORIA = "categoria";
    public static final String kLINK_ARQUIVO = "arquivoRemoto";
    public static final String kTEXTO = "texto";
    public static final String kTEXTO_HTML = "textoHtml";
    public static final String kMOSTRAR = "mostrar";
    public static final String kEXCLUIDO = "excluido";


    public String getObjectId() {
        return objectId;
    }

    public String getNome() {
        return nome;
    }

    public String getTexto() {
        return texto;
    }

    public String getCategoria() {
        return categoria;
    }

    /**
     * Turns every line break into a space before stripping HTML, so "Pai nosso\r\nque estais"
     * becomes one line. CRLF is matched first in the pattern and yields one space, not two. texto
     * must be non-null, since replaceAll is called on it directly.
     */
    public String getTextoSemHtml() {
        return Utils.stripHtml(texto.replaceAll("\\r\\n|\\r|\\n", " "));
    }

    public String getTextoHtml() {
        return textoHtml;
    }

    public String getSlug() {
        return slug;
    }

    public Date getUpdatedAt() {
        return updatedAt;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public boolean getMostrar() {
        return mostrar;
    }

    public boolean getExcluido() {
        return excluido;
    }
}
