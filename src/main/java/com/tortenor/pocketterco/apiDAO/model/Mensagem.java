/*
 * In-app message with text, image, action and targeting lists, plus a per-device seen flag stored
 * through Preferencias under the message's objectId. deveMostrar decides whether the current Parse
 * user and installation may see the message. It tests, in order, the user list, the installation
 * list, the login requirement and the platform, and stops at the first test that settles the
 * answer.
 */
package com.tortenor.pocketterco.apiDAO.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Preferencias;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.parse.ParseInstallation;
import com.parse.ParseUser;

import java.util.Date;

public class Mensagem extends EntityObject {
    public static final String kTITULO = "titulo";
    public static final String kTEXTO = "texto";
    public static final String kURL_IMAGEM = "urlImagem";
    public static final String kACAO = "acao";
    public static final String kUSA_INTENCOES = "usaIntencoes";
    public static final String kEXCLUIDO = "excluido";
    public static final String kPLATAFORMA = "plataforma";
    public static final String kAPP_MAJOR_VERSION = "appMajorVersion";
    public static final String kUSUARIO = "usuario";
    public static final String kINSTALACAO = "instalacao";
    public static final String kMOSTRAR_EM = "mostrarEm";
    public static final String kEXPIRAR_EM = "expirarEm";

    public Date createdAt;
    public Date updatedAt;
    public String objectId;

    public String titulo;
    public String texto;
    public String urlImagem;

    /**
     * When no user or installation list has already decided, deveMostrar hides a usaIntencoes
     * message if no user is logged in.
     */
    public boolean usaIntencoes;
    public boolean excluido;
    
    public JsonObject acao;
    public JsonArray plataforma;
    public JsonArray appMajorVersion;
    public JsonArray usuario;
    public JsonArray instalacao;

    /**
     * deveMostrar does not check mostrarEm, expirarEm or appMajorVersion.
     */
    public Date mostrarEm;
    public Date expirarEm;

    /**
     * Stores the seen flag in Preferencias keyed by objectId. getVisualizado reads it back with
     * the same key.
     */
    public void setVisualizado(Context contexto, boolean visualizado) {
        Preferencias.sharedInstance(contexto).setVisualizado(getObjectId(), visualizado);
    }

    public boolean getVisualizado(Context contexto) {
        return Preferencias.sharedInstance(contexto).getVisualizado(getObjectId());
    }

    public boolean deveMostrar() {
        boolean mostrar = true;

        // A user list overrides every later rule. When present, the message shows only if a user
        // is logged in and the list's JSON text contains that user's objectId as a substring.
        // Platform and usaIntencoes are then never checked.
        JsonArray usuario = getUsuario();
        if (usuario != null) {
            return ParseUser.getCurrentUser() != null && usuario.toString().contains(ParseUser.getCurrentUser().getObjectId());
        }

        JsonArray instalacao = getInstalacao();
        if (instalacao != null) {
            // An installation not saved yet has no objectId, so it is in no list.
            return ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null && instalacao.toString().contains(ParseInstallation.getCurrentInstallation().getObjectId());
        }

        // Reached only when both the user list and the installation list are null.
        if (usaIntencoes && ParseUser.getCurrentUser() == null) {
            return false;
        }

        JsonArray plataforma = getPlataforma();
        // This is a substring test on the JSON text, so ["ios","android"] passes. A null list sets
        // no platform limit.
        if (plataforma != null && !plataforma.toString().contains("android")) {
            return false;
        }

        return mostrar;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getTexto() {
        return texto;
    }

    public String getUrlImagem() {
        return urlImagem;
    }

    public boolean getUsaIntencoes() {
        return usaIntencoes;
    }

    public boolean isExcluido() {
        return excluido;
    }

    public JsonObject getAcao() {
        return acao;
    }

    public JsonArray getPlataforma() {
        return plataforma;
    }

    public JsonArray getAppMajorVersion() {
        return appMajorVersion;
    }

    public JsonArray getUsuario() {
        return usuario;
    }

    public JsonArray getInstalacao() {
        return instalacao;
    }
    
    public Date getMostrarEm() {
        return mostrarEm;
    }

    public Date getExpirarEm() {
        return expirarEm;
    }
}
