/*
 * Data record for one day's liturgy, read from JSON with Gson: readings, psalm, gospel, prayers,
 * homily, saint of the day, audio and links. Each k constant holds the JSON key of the field with
 * the same name, so renaming a field means changing its constant too. The class has no behaviour
 * of its own, and callers read the fields directly.
 */
package com.tortenor.pocketterco.apiDAO.model;

import com.tortenor.pocketterco.util.BooleanTypeAdapter;
import com.google.gson.annotations.JsonAdapter;

import java.util.Date;

public class Liturgia extends EntityObject {
    public static final String kTITULO = "titulo";
    public static final String kDATA = "data";
    public static final String kCOR = "cor";
    public static final String kANTIFONA_DE_ENTRADA = "antifonaDeEntrada";
    public static final String kORACAO_DO_DIA = "oracaoDoDia";
    public static final String kLEITURA1 = "leitura1";
    public static final String kLEITURA_1_ORIGINAL = "leitura1Original";
    public static final String kSALMO = "salmo";
    public static final String kLEITURA2 = "leitura2";
    public static final String kGLORIA = "gloria";
    public static final String kEVANGELHO = "evangelho";
    public static final String kEVANGELHO_ORIGINAL = "evangelhoOriginal";
    public static final String kCREDO = "credo";
    public static final String kSOBRE_AS_OFERENDAS = "sobreAsOferendas";
    public static final String kANTIFONA_DA_COMUNHAO = "antifonaDaComunhao";
    public static final String kDEPOIS_DA_COMUNHAO = "depoisDaComunhao";
    public static final String kTITULO_HOMILIA = "tituloHomilia";
    public static final String kTEXTO_HOMILIA = "textoHomilia";
    public static final String kREFLEXAO_CNBB = "reflexaoCNBB";
    public static final String kSANTO_DO_DIA_ORIGINAL = "santoDoDiaOriginal";
    public static final String kMEMORIA_FACULTATIVA = "memoriaFacultativa";
    public static final String kCONTADOR = "contador";
    /**
     * The constant is spelled kPUBLICICDADE_ANDROID, while its value matches the
     * publicidadeAndroid field. Refer to it by the name as written.
     */
    public static final String kPUBLICICDADE_ANDROID = "publicidadeAndroid";
    public static final String kSALMO_YOUTUBE = "salmoYoutube";
    public static final String kTITULO_AUDIO_HOMILIA = "tituloAudioHomilia";
    public static final String kTEXTO_AUDIO_HOMILIA = "textoAudioHomilia";
    public static final String kAUDIO_HOMILIA = "audioHomilia";
    public static final String kLINK_MISSA = "linkMissa";
    public static final String kANTIFONA_DO_EVANGELHO = "antifonaDoEvangelho";
    public static final String kANTIFONA_DO_OFERTORIO = "antifonaDoOfertorio";

    /**
     * These three repeat the EntityObject keys kCREATED_AT, kUPDATED_AT and kOBJECT_ID, so Gson
     * fills them from those keys.
     */
    public Date createdAt;
    public Date updatedAt;
    public String objectId;

    public String titulo;
    public Date data;
    public String cor;
    public String antifonaDeEntrada;
    public String oracaoDoDia;
    public String leitura1;
    public String leitura1Original;
    public String salmo;
    public String leitura2;
    /**
     * Read through BooleanTypeAdapter instead of Gson's default Boolean handling. Because the
     * field is boxed, it stays null when the key is absent, so check for null before unboxing.
     */
    @JsonAdapter(BooleanTypeAdapter.class)
    public Boolean gloria;
    public String evangelho;
    public String evangelhoOriginal;
    /**
     * Uses the same adapter as gloria, so both flags accept the same JSON form.
     */
    @JsonAdapter(BooleanTypeAdapter.class)
    public Boolean credo;
    public String sobreAsOferendas;
    public String antifonaDaComunhao;
    public String depoisDaComunhao;
    public String tituloHomilia;
    public String textoHomilia;
    public String reflexaoCNBB;
    public String santoDoDiaOriginal;
    public String memoriaFacultativa;
    public String contador;
    public String publicidadeAndroid;
    public String salmoYoutube;
    public String tituloAudioHomilia;
    public String textoAudioHomilia;
    public String audioHomilia;
    public String linkMissa;
    public String antifonaDoEvangelho;
    public String antifonaDoOfertorio;
}
