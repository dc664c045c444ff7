/*
 * Maps a Parse "Terco" object to typed getters and keeps per-object user state in Preferencias
 * under the object's id: count index, audio position, favourite and viewed flags. getMusica
 * resolves a song from the object's pointer or, failing that, from up to three random files in the
 * local music folder, and reports through a single callback. getTercoParaCompartilhar turns a list
 * of ContaDoTerco into plain share text. It first merges runs of repeated counts, then writes them
 * grouped by misterio with headings.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.tortenor.pocketterco.util.Preferencias;
import com.tortenor.pocketterco.util.Utils;
import com.parse.CountCallback;
import com.parse.ParseClassName;
import com.parse.ParseObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ParseClassName("Terco")
public class Terco extends ParseObject {

    /**
     * Column names read through the ParseObject getters. kPRODUTO_AUDIO_TERCO reads "produto" and
     * kPRODUTO reads "product", so they are two different pointers.
     */
    private String kNOME = "nome";
    private String kCATEGORIA = "categoria";
    private String kTIPO = "tipo";
    private String kDIAS = "dias";
    private String kAUDIO_TERCO = "audioTerco";
    private String kPRODUTO_AUDIO_TERCO = "produto";
    private String kTOTAL_DE_CONTAS = "totalDeContas";
    private String kORDEM = "ordem";
    private String kORDEM_CATEGORIA = "ordemCategoria";
    private String kPRODUTO = "product";
    private String kMUSICA = "musica";
    private String kETIQUETAS = "etiquetas";
    private String kEXCLUIDO = "excluido";

    public String getNome() {
        return getString(kNOME);
    }

    public String getCategoria() {
        return getString(kCATEGORIA);
    }
    public String getTipo() {
        return getString(kTIPO);
    }
    public String getSubTitulo() {
        return getString(kDIAS);
    }
    public String getAudioTerco() { return getString(kAUDIO_TERCO); }
    public Produto getProdutoAudioTerco() {
        return (Produto) getParseObject(kPRODUTO_AUDIO_TERCO);
    }
    /**
     * ParseObject.getInt yields 0 for a missing column, and a total of 0 makes every index invalid
     * in the range checks below.
     */
    public int getTotalDeContas() { return getInt(kTOTAL_DE_CONTAS); }
    public int getOrdem() {
        return getInt(kORDEM);
    }
    public int getOrdemCategoria() {
        return getInt(kORDEM_CATEGORIA);
    }

    public Produto getProduto() {
        return (Produto) getParseObject(kPRODUTO);
    }

    /**
     * Resolves asynchronously and calls finalCallback at most once, with the pointed song, a song
     * found from a local file, or null.
     */
    public void getMusica(final Context contexto, final MusicaFactory.MusicaCallback finalCallback) {
        Musica musica = (Musica) getParseObject(kMUSICA);

        if (musica != null) {
            if (finalCallback != null) {
                finalCallback.onComplete(musica);
            }
            return;
        }

        File fileDir = Utils.getPastaParaArquivo(contexto, "musica");
        File[] arquivos = fileDir.listFiles();
        // listFiles returns null when the folder is not a directory or cannot be read, and this is
        // treated like an empty folder.
        if (arquivos == null || arquivos.length == 0) {
            if (finalCallback != null) {
                finalCallback.onComplete(null);
            }
            return;
        }

        // Tenta até 3 arquivos aleatórios
        int tentativas = 3;
        tentaEncontrarMusicaRecursivamente(arquivos, tentativas, finalCallback);
    }

    /**
     * Each attempt draws a fresh random index, so the same file can be picked more than once. The
     * next attempt starts inside the MusicaFactory callback, so attempts run one after another,
     * never in parallel.
     */
    private void tentaEncontrarMusicaRecursivamente(File[] arquivos, int tentativasRestantes, final MusicaFactory.MusicaCallback finalCallback) {
        if (tentativasRestantes <= 0) {
            if (finalCallback != null) {
                finalCallback.onComplete(null);
            }
            return;
        }

        int randomIndex = (new Random()).nextInt(arquivos.length);
        File arquivoSorteado = arquivos[randomIndex];
        // Takes the last segment after splitting the path on "/", which is the file name passed to
        // MusicaFactory.
        String[] pathParts = arquivoSorteado.getPath().split("/");
        String nomeArquivo = pathParts[pathParts.length - 1];

        MusicaFactory.musicaComArquivo(nomeArquivo, musica -> {
            if (musica != null) {
                if (finalCallback != null) {
                    finalCallback.onComplete(musica);
                }
            } else {
                tentaEncontrarMusicaRecursivamente(arquivos, tentativasRestantes - 1, finalCallback);
            }
        });
    }

    public JSONArray getEtiquetas() {
        return getJSONArray(kETIQUETAS);
    }

    /**
     * Matches by exact, case-sensitive equality. A null or empty array returns false, and any
     * JSONException while reading an element also ends in false.
     */
    public boolean possuiEtiqueta(String etiqueta) {

        try {
            JSONArray etiquetas = this.getEtiquetas();
            if (etiquetas != null && etiquetas.length() > 0) {
                for (int i = 0; i < etiquetas.length(); i++) {
                    String etiquetaAtual = etiquetas.getString(i);
                    if (etiquetaAtual.equals(etiqueta)) {
                        return true;
                    }
                }
            }
        } catch (JSONException exception) {
            return false;
        }

        return false;
    }

    public boolean isExcluido() {
        return getBoolean(kEXCLUIDO);
    }

    /**
     * Delegates to TercoFactory using only the object id; the count arrives through the
     * CountCallback.
     */
    public void getQtdeContas(CountCallback quantidadeRetornada) {

        TercoFactory.qtdeContasDoTerco(this.getObjectId(), quantidadeRetornada);
    }

    // PREFERÊNCIAS

    public void setIndiceParou(Context context, int indiceParou) {

        // Out-of-range indexes are stored as 0: with totalDeContas 10, an index of 10 or -1 saves
        // 0. Every call also zeroes the saved audio position, because the position belongs to the
        // previous count.
        if (indiceParou < 0 ||
                indiceParou >= this.getTotalDeContas()) {

            indiceParou = 0;
        }

        Preferencias preferencias = Preferencias.sharedInstance(context);
        preferencias.setIndiceParou(this.getObjectId(), indiceParou);

        //reseta a posição do áudio ao trocar de conta
        preferencias.setPosicaoParou(this.getObjectId(), 0);
    }

    public int getIndiceParou(Context context) {

        Preferencias preferencias = Preferencias.sharedInstance(context);
        int indice = preferencias.getIndiceParou(this.getObjectId());

        // Checked again on read against the current total, so an index saved before totalDeContas
        // became smaller reads back as 0.
        if (indice < 0 ||
                indice >= this.getTotalDeContas()) {

            return 0;
        }

        return indice;
    }

    public void setProgressoAudioParou(Context context, int indiceParou, long posicaoParou) {

        // An invalid index resets the position too, so a position is never saved alongside an
        // index that was replaced.
        if (indiceParou < 0 ||
                indiceParou >= this.getTotalDeContas()) {

            indiceParou = 0;
            posicaoParou = 0;
        }

        Preferencias preferencias = Preferencias.sharedInstance(context);
        preferencias.setIndiceParou(this.getObjectId(), indiceParou);
        preferencias.setPosicaoParou(this.getObjectId(), posicaoParou);
    }

    /**
     * No range check here, unlike getIndiceParou; the stored value is returned as is.
     */
    public long getPosicaoParou(Context context) {
        Preferencias preferencias = Preferencias.sharedInstance(context);
        return preferencias.getPosicaoParou(this.getObjectId());
    }

    /**
     * Favourite and viewed flags are stored per object id in Preferencias, and the matching
     * getters read the same keys.
     */
    public void setFavorito(Context contexto, boolean isFavorito) {

        Preferencias preferencias = Preferencias.sharedInstance(contexto);
        preferencias.setFavorito(this.getObjectId(), isFavorito);
    }

    public boolean getFavorito(Context context) {

        Preferencias preferencias = Preferencias.sharedInstance(context);
        return preferencias.getFavorito(this.getObjectId());
    }

    public void setVisualizado(Context contexto, boolean isVisualizado) {

        Preferencias preferencias = Preferencias.sharedInstance(contexto);
        preferencias.setVisualizado(this.getObjectId(), isVisualizado);
    }

    public boolean getVisualizado(Context context) {

        Preferencias preferencias = Preferencias.sharedInstance(context);
        return preferencias.getVisualizado(this.getObjectId());
    }

    public boolean precisaBaixarAudio() {

        return false;
    }

    public String getLinkParaCompartilhar() {
        return "https://share.example/t/" + this.getObjectId();
    }

    /**
     * First pass: walks the counts and emits one entry per run of equal texts, using getTotal() as
     * both the repetition and the step to the next index.
     */
    public String getTercoParaCompartilhar(ArrayList<ContaDoTerco> contas) {

        ArrayList<JSONObject> jsonObjectList = new ArrayList<>();
        int indice = 0;
        String textoAnterior = "";

        while (indice < contas.size()) {

            ContaDoTerco conta = contas.get(indice);
            ContaDoTerco proximaConta = null;

            if (indice + 1 < contas.size()) {
                proximaConta = contas.get(indice + 1);
            }

            //defineFrequencia
            int frequencia = 1;
            if (proximaConta != null) {

                // A count's text is getTexto when it has more than one character, otherwise
                // getTitulo. The same rule is used for the next count and for textoAnterior.
                String textoDaConta = (conta.getTexto() != null && conta.getTexto().length() > 1) ? conta.getTexto() : conta.getTitulo();
                String textoDaProximaConta = (proximaConta.getTexto() != null && proximaConta.getTexto().length() > 1) ? proximaConta.getTexto() : proximaConta.getTitulo();

                //se os textos são iguais, soma as repetições
                if (textoDaConta.equals(textoDaProximaConta)) {

                    frequencia = conta.getTotal();
                } else if (textoDaConta.equals(textoAnterior)) {

                    frequencia = conta.getTotal();
                }

            } else {

                // The last count has no successor, so its repetition is always its own getTotal().
                frequencia = conta.getTotal();
            }

            //pega o texto direto do HTML e substitui as " por '
            String texto = conta.getTextoFormatadoSemHtml();
            // Double quotes are replaced because the text is spliced between quotes in the JSON
            // literal built below.
            texto = texto.replaceAll("\"", "'");

            JSONObject jsonObject = null;
            try {

                jsonObject = new JSONObject("{ \"texto\" : \"" + texto + "\", \"misterio\" : " + conta.getMisterio() + ", \"repeticao\" : " + frequencia + " }");
                if (!jsonObjectList.contains(jsonObject)) {
                    jsonObjectList.add(jsonObject);
                }
            } catch (JSONException e) {

                e.printStackTrace();
            }

            //adiciona para a próxima comparação
            textoAnterior = (conta.getTexto() != null && conta.getTexto().length() > 1) ? conta.getTexto() : conta.getTitulo();
            indice += frequencia;
        }

        // Second pass: contadorAtual follows the current misterio. A change to a non-zero value
        // writes a heading, such as "\n2ª dezena:\n" for tipo "terco", "º dia" for "novena" and "ª
        // parte" otherwise. A change back to 0 writes a blank line.
        int contadorAtual = 0;
        String resultado = "";
        for (int i=0; i<jsonObjectList.size(); i++) {

            // Reset on every iteration, so a repetition suffix applies only to its own line.
            String separadorMisterio = "\n";
            JSONObject jsonObject = jsonObjectList.get(i);
            try {

                if (contadorAtual != jsonObject.getInt("misterio")) {

                    if (jsonObject.getInt("misterio") != 0) {
                        String tituloDoMisterio = "ª parte";
                        if  (this.getTipo().equals("terco")) {
                            tituloDoMisterio = "ª dezena";
                        }
                        else if  (this.getTipo().equals("novena")) {
                            tituloDoMisterio = "º dia";
                        }

                        resultado = resultado + "\n" + jsonObject.getInt("misterio") + tituloDoMisterio + ":\n";
                    } else {
                        resultado = resultado + separadorMisterio;
                    }

                    contadorAtual = jsonObject.getInt("misterio");
                }

                // With repeticao 10 the line ends " (10x)\n". Line breaks inside the text become
                // spaces, so each entry stays on one "- " line.
                if (jsonObject.getInt("repeticao") != 1) {
                    separadorMisterio = " (" + jsonObject.getInt("repeticao") + "x)" + "\n";
                }
                resultado = resultado + "- " + jsonObject.getString("texto").replaceAll("\\r\\n|\\r|\\n", " ") + "" + separadorMisterio;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return resultado;
    }
}
