/*
 * A Parse subclass for the "Mensagem" class that exposes its fields through getters. It keeps a
 * per-device "viewed" flag in Preferencias, keyed by the object id. deveMostrar decides whether
 * this message applies to the current user and installation.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Preferencias;
import com.parse.ParseClassName;
import com.parse.ParseInstallation;
import com.parse.ParseObject;
import com.parse.ParseUser;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

@ParseClassName("Mensagem")
public class Mensagem extends ParseObject {

    /**
     * These are the server field names read by the getters below.
     */
    private String kTITULO = "titulo";
    private String kTEXTO = "texto";
    private String kURL_IMAGEM = "urlImagem";
    private String kACAO = "acao";
    private String kPLATAFORMA = "plataforma";
    private String kUSA_INTENCOES = "usaIntencoes";
    private String kAPP_MAJOR_VERSION = "appMajorVersion";
    private String kUSUARIO = "usuario";
    private String kINSTALACAO = "instalacao";
    private String kMOSTRAR_EM = "mostrarEm";
    private String kEXPIRAR_EM = "expirarEm";
    private String kEXCLUIDO = "excluido";

    public Mensagem() {
        super();
    }

    public String getTitulo() { return getString(kTITULO); }
    public String getTexto() { return getString(kTEXTO); }
    public String getUrlImagem() { return getString(kURL_IMAGEM); }
    public JSONObject getAcao() { return getJSONObject(kACAO); }
    public JSONArray getPlataforma() { return getJSONArray(kPLATAFORMA); }
    public boolean getUsaIntencoes() { return getBoolean(kUSA_INTENCOES); }
    public JSONArray getAppMajorVersion() { return getJSONArray(kAPP_MAJOR_VERSION); }
    public JSONArray getUsuario() { return getJSONArray(kUSUARIO); }
    public JSONArray getInstalacao() { return getJSONArray(kINSTALACAO); }
    public Date getMostrarEm() { return getDate(kMOSTRAR_EM); }
    public Date getExpirarEm() { return getDate(kEXPIRAR_EM); }
    public boolean isExcluido() { return getBoolean(kEXCLUIDO); }

    /**
     * The viewed state is stored on the device only, keyed by objectId, and is never saved to the
     * server object.
     */
    public void setVisualizado(Context contexto, boolean visualizado) {
        Preferencias.sharedInstance(contexto).setVisualizado(this.getObjectId(), visualizado);
    }

    public boolean getVisualizado(Context contexto) {
        return Preferencias.sharedInstance(contexto).getVisualizado(this.getObjectId());
    }

    /**
     * A user list, when present, decides the result on its own. Failing that, an installation list
     * decides it. Only when both are missing are the intentions and platform rules applied.
     */
    public boolean deveMostrar() {
        // Deve mostrar?
        JSONArray usuarioArray = getUsuario();
        // Membership is tested as a substring of the array's JSON text. There must be a logged-in
        // user.
        if (usuarioArray != null) {
            return ParseUser.getCurrentUser() != null && usuarioArray.toString().contains(ParseUser.getCurrentUser().getObjectId());
        }

        JSONArray instalacaoArray = getInstalacao();
        if (instalacaoArray != null) {
            // An installation not saved yet has no objectId, so it is in no list.
            return ParseInstallation.getCurrentInstallation() != null && ParseInstallation.getCurrentInstallation().getObjectId() != null && instalacaoArray.toString().contains(ParseInstallation.getCurrentInstallation().getObjectId());
        }

        // The message is shown by default. It is hidden if it needs intentions and no user is
        // logged in, or if it has a platform list whose text does not contain "android".
        boolean mostrar = true;
        if (getUsaIntencoes() && ParseUser.getCurrentUser() == null) mostrar = false;

        JSONArray plataformaArray = getPlataforma();
        if (plataformaArray != null && !plataformaArray.toString().contains("android")) mostrar = false;

        return mostrar;

    }
}
