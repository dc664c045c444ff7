package com.tortenor.pocketterco.util;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Cache em disco das imagens das páginas HTML (CachingWebViewClient). Cada URL tem um arquivo
 * próprio na pasta de cache; o download é gravado num arquivo temporário e só então renomeado,
 * para que o WebView nunca leia um arquivo pela metade.
 */
public class ImageDownloader {

    private static final String TAG = "ImageDownloader";
    private static final String kPASTA_CACHE = "imagens_webview";

    /**
     * URLs com download em andamento, para que pedidos repetidos da mesma imagem não baixem o
     * arquivo mais de uma vez ao mesmo tempo.
     */
    private static final Set<String> downloadsEmAndamento = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Baixa a imagem em segundo plano, se ainda não estiver no cache. Retorna antes do fim do
     * download; falhas só são registradas no log.
     */
    public static void downloadImage(final Context context, final String url) {
        final File arquivo = getFileImageFromUrl(context, url);
        if (arquivo.exists() || !downloadsEmAndamento.add(url)) {
            return;
        }

        new Thread(() -> {
            File temporario = null;
            try {
                temporario = File.createTempFile("download", ".tmp", arquivo.getParentFile());

                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.w(TAG, "Falha ao baixar imagem (" + connection.getResponseCode() + "): " + url);
                        return;
                    }

                    InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new FileOutputStream(temporario);
                    try {
                        byte[] data = new byte[8192];
                        int count;
                        while ((count = input.read(data)) != -1) {
                            output.write(data, 0, count);
                        }
                        output.flush();
                    } finally {
                        output.close();
                        input.close();
                    }
                } finally {
                    connection.disconnect();
                }

                // Só o arquivo completo recebe o nome definitivo.
                if (!temporario.renameTo(arquivo)) {
                    Log.w(TAG, "Não foi possível mover a imagem baixada para o cache: " + url);
                }
            } catch (Exception e) {
                Log.w(TAG, "Erro ao baixar imagem: " + url, e);
            } finally {
                if (temporario != null && temporario.exists()) {
                    temporario.delete();
                }
                downloadsEmAndamento.remove(url);
            }
        }).start();
    }

    /**
     * O arquivo do cache para a URL (pode ainda não existir). O nome é o MD5 da URL.
     */
    public static File getFileImageFromUrl(Context context, String url) {
        return new File(getPastaDoCache(context), md5(url));
    }

    /**
     * Apaga todas as imagens guardadas no cache.
     */
    public static void clearWebViewImageCache(Context context) {
        File[] arquivos = getPastaDoCache(context).listFiles();
        if (arquivos != null) {
            for (File arquivo : arquivos) {
                arquivo.delete();
            }
        }
    }

    private static File getPastaDoCache(Context context) {
        File pasta = new File(context.getCacheDir(), kPASTA_CACHE);
        if (!pasta.exists()) pasta.mkdirs();
        return pasta;
    }

    private static String md5(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("MD5").digest(texto.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            // MD5 e UTF-8 existem em todo Android; este caminho não deve ocorrer.
            return String.valueOf(texto.hashCode());
        }
    }
}
