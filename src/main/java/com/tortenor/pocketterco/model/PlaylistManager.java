package com.tortenor.pocketterco.model;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Um gerenciador da playlist de músicas e da música atual.
 * Implementado como um Singleton para garantir uma única instância em todo o aplicativo.
 */
public class PlaylistManager {

    // --- Implementação do Singleton ---
    private static final PlaylistManager instance = new PlaylistManager();

    // --- Estado do Player ---
    private List<Musica> masterPlaylist = new ArrayList<>();
    /**
     * Null until setPlaylist is called. Next and previous dereference it whenever the playlist is
     * non-empty, so setPlaylist must run first.
     */
    private Musica musicaAtual;

    // Construtor privado para impedir a instanciação externa
    private PlaylistManager() {}

    public static PlaylistManager getInstance() {
        return instance;
    }

    /**
     * Define a playlist com base em uma lista de músicas e qual delas deve ser a primeira.
     * @param todasAsMusicas A lista completa de músicas.
     * @param musicaInicial A música que passa a ser a atual.
     */
    public void setPlaylist(List<Musica> todasAsMusicas, Musica musicaInicial) {
        // The list is copied, so later changes by the caller do not affect it. musicaInicial is
        // not checked against the list; if its objectId is absent, next and previous return null.
        this.masterPlaylist = new ArrayList<>(todasAsMusicas);
        this.musicaAtual = musicaInicial;
    }

    public Musica getMusicaAtual() {
        return musicaAtual;
    }

    /**
     * Conta quantas músicas da playlist estão baixadas.
     */
    public int getContagemDeMusicasBaixadas(Context context) {
        if (masterPlaylist.isEmpty()) return 0;
        int contador = 0;
        for (Musica m : masterPlaylist) {
            // Compares against the literal "BAIXADO", so getEstadoDownload must not return null.
            if (m.getEstadoDownload(context).equals("BAIXADO")) {
                contador++;
            }
        }
        return contador;
    }

    /**
     * Retorna a próxima música baixada na playlist, voltando ao início ao chegar ao fim.
     * @param context O contexto da aplicação para verificar o estado do download.
     * @return O próximo objeto Musica, a música atual se nenhuma outra estiver disponível e ela estiver baixada, ou null.
     */
    public Musica getProximaMusica(Context context) {
        if (masterPlaylist.isEmpty()) return null;

        int indiceAtual = -1;
        for (int i = 0; i < masterPlaylist.size(); i++) {
            // Matches by objectId rather than by reference, so an equal record loaded by another
            // query is still found.
            if (masterPlaylist.get(i).getObjectId().equals(musicaAtual.getObjectId())) {
                indiceAtual = i;
                break;
            }
        }

        if (indiceAtual == -1) return null;

        // Starting at 1 skips the current song and visits each other entry once. With size 4 and
        // current index 3, it checks indices 0, 1 and 2.
        for (int i = 1; i < masterPlaylist.size(); i++) {
            int proximoIndice = (indiceAtual + i) % masterPlaylist.size();
            Musica proximaMusica = masterPlaylist.get(proximoIndice);

            if (proximaMusica.getEstadoDownload(context).equals("BAIXADO")) {
                this.musicaAtual = proximaMusica;
                return proximaMusica;
            }
        }

        // Falls back to the current song only if it is downloaded, and musicaAtual stays
        // unchanged.
        return musicaAtual.getEstadoDownload(context).equals("BAIXADO") ? musicaAtual : null;
    }

    /**
     * Retorna a música baixada anterior na playlist, voltando ao fim ao chegar ao início.
     * @param context O contexto da aplicação para verificar o estado do download.
     * @return O objeto Musica anterior, a música atual se nenhuma outra estiver disponível e ela estiver baixada, ou null.
     */
    public Musica getMusicaAnterior(Context context) {
        if (masterPlaylist.isEmpty()) return null;

        int indiceAtual = -1;
        for (int i = 0; i < masterPlaylist.size(); i++) {
            if (masterPlaylist.get(i).getObjectId().equals(musicaAtual.getObjectId())) {
                indiceAtual = i;
                break;
            }
        }

        if (indiceAtual == -1) return null;

        for (int i = 1; i < masterPlaylist.size(); i++) {
            // Adding size before the modulo keeps the index non-negative, because Java's % keeps
            // the sign of the dividend. With size 4, current 0 and i 1: (0 - 1 + 4) % 4 = 3.
            int proximoIndice = (indiceAtual - i + masterPlaylist.size()) % masterPlaylist.size();
            Musica musicaAnteriorCandidata = masterPlaylist.get(proximoIndice);

            if (musicaAnteriorCandidata.getEstadoDownload(context).equals("BAIXADO")) {
                this.musicaAtual = musicaAnteriorCandidata;
                return musicaAnteriorCandidata;
            }
        }

        return musicaAtual.getEstadoDownload(context).equals("BAIXADO") ? musicaAtual : null;
    }

    /**
     * Itera sobre a playlist para encontrar uma música pelo caminho do seu arquivo.
     * Ao encontrar, ATUALIZA o estado interno deste gerenciador com a música correta.
     * @param path O caminho absoluto do arquivo a ser procurado.
     * @param context O contexto da aplicação para obter os caminhos dos arquivos.
     * @return O objeto Musica correspondente ao caminho ou null se não for encontrado.
     */
    public Musica findAndSetMusicaByPath(Context context, String path) {
        if (path == null || masterPlaylist.isEmpty()) {
            return null;
        }

        for (Musica musica : masterPlaylist) {
            // The first match wins. getArquivoDeAudio must return a non-null file for every song
            // in the list.
            if (path.equals(musica.getArquivoDeAudio(context).getAbsolutePath())) {
                this.musicaAtual = musica;
                return musica;
            }
        }
        return null;
    }

    /**
     * Interface de callback para ser notificada quando a música for encontrada.
     */
    public interface OnMusicaEncontradaCallback {
        void onResult(Musica musica);
    }

    /**
     * Localiza uma música na playlist pelo caminho do arquivo de forma assíncrona para não bloquear a thread principal.
     * Ao encontrar, ATUALIZA o estado interno deste gerenciador com a música correta.
     * @param context O contexto da aplicação para obter os caminhos dos arquivos.
     * @param path O caminho absoluto do arquivo a ser procurado.
     * @param callback A função que será chamada com o resultado (a música encontrada ou null).
     */
    public void findAndSetMusicaByPathAsync(Context context, String path, OnMusicaEncontradaCallback callback) {
        // Cria uma nova thread (uma "tarefa em segundo plano")
        new Thread(() -> {
            Musica musicaEncontrada = null;
            // A null path or an empty playlist skips the search, and the callback still receives
            // null.
            if (path != null && !masterPlaylist.isEmpty()) {
                for (Musica musica : masterPlaylist) {
                    if (path.equals(musica.getArquivoDeAudio(context).getAbsolutePath())) {
                        musicaEncontrada = musica;
                        break;
                    }
                }
            }

            // O callback é executado na thread principal.
            final Musica resultFinal = musicaEncontrada;
            // callback must be non-null. It always runs on the main thread, even when nothing was
            // found.
            new Handler(Looper.getMainLooper()).post(() -> {
                // Atualiza o estado interno se a música foi encontrada, na thread principal, onde
                // próxima e anterior também o leem e escrevem
                if (resultFinal != null) {
                    this.musicaAtual = resultFinal;
                }
                callback.onResult(resultFinal);
            });

        }).start();
    }
}
