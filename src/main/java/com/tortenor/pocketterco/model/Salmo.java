package com.tortenor.pocketterco.model;

import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

@ParseClassName("Salmo")
public class Salmo extends ParseObject {

    private String kTITULO = "titulo";
    private String kREFRAO = "refrao";
    private String kLETRA = "letra";
    private String kTEMPO = "tempo";
    private String kANO = "ano";
    private String kMELODIA = "melodia";
    private String kINTERPRETACAO = "interpretacao";
    private String kFICHA_TECNICA = "fichaTecnica";
    private String kPROXIMA_DATA = "proximaData";
    private String kMUSICA = "musica";

    public String getTitulo() {
        return getString(kTITULO);
    }

    public String getRefrao() {
        return getString(kREFRAO);
    }

    public String getTempo() {
        return getString(kTEMPO);
    }

    /**
     * Turns CRLF, CR and LF into <br> in both the refrain and the lyrics, so the refrain still
     * matches whatever line endings it was saved with. \r\n comes before \r in the alternation, so
     * a CRLF becomes one <br>, not two. A missing refrain or lyrics counts as empty.
     */
    public String getLetra() {

        final String refrao = (this.getRefrao() == null ? "" : this.getRefrao()).replaceAll("\\r\\n|\\r|\\n", "<br>");
        // Every literal occurrence of the refrain in the lyrics gets bold and italic; an empty
        // refrain marks nothing.
        String letra = (getString(kLETRA) == null ? "" : getString(kLETRA)).replaceAll("\\r\\n|\\r|\\n", "<br>");
        if (!refrao.isEmpty()) letra = letra.replace(refrao, "<b><em>" + refrao + "</em></b>");
        return letra;
    }

    public String getAno() {
        return getString(kANO);
    }

    public String getMelodia() {
        return getString(kMELODIA);
    }

    public String getInterpretacao() {
        return getString(kINTERPRETACAO);
    }

    public String getFichaTecnica() {
        return getString(kFICHA_TECNICA);
    }

    public Date getProximaData() {
        return getDate(kPROXIMA_DATA);
    }

    public Musica getMusica() {
        return (Musica) getParseObject(kMUSICA);
    }

    /**
     * Builds the HTML in this order: a small header block, then the optional chord link, then the
     * lyrics.
     */
    public String getTextoParaDetalhes() {

        String textoMusica = "";
        Musica musica = this.getMusica();
        if (musica != null) {
            textoMusica = "<a href='https://datacifra.com/mobile.php?m=" + musica.getObjectId() + "'>Abrir cifra no navegador</a><br><br>";
        }

        String dataFormatada = "";
        Date proximaData = getProximaData();
        // The date is shown only when it is strictly later than now.
        if (proximaData != null && proximaData.after(new Date())) {
            // Formats as dd/MM/yyyy. A new formatter is made on each call because SimpleDateFormat
            // is not thread-safe.
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            dataFormatada = "<em>" + formatter.format(proximaData) + "</em><br>";
        }

        String texto = "<small>" + getTempo() + " (Ano " + getAno() + ")<br>" +
                dataFormatada +
                "<b>Melodia:</b> " + getMelodia() +
                "<br><b>Interpretação:</b> " + getInterpretacao() + "</b>" +
                "<br><b>Ficha Técnica:</b> " + getFichaTecnica() + "</b>" +
                "</small><br><br>";

        texto += textoMusica;

        texto += getLetra() + "<br>";

        return texto;
    }
}
