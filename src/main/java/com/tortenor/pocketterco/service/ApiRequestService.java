package com.tortenor.pocketterco.service;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tortenor.pocketterco.PocketTercoApplication;
import com.parse.ParseUser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Faz as requisições GET à API do app. Se a API falhar (erro de rede ou status HTTP >= 400), a
 * consulta de fallback é feita no servidor Parse, quando houver uma. Os endereços e as chaves
 * vêm dos meta-data do AndroidManifest e são lidos quando a instância é criada.
 */
public class ApiRequestService {

    private static final String kAPI_URL = "com.tortenor.pocketterco.API_URL";
    private static final String kSERVER_URL = "com.parse.SERVER_URL";
    private static final String kAPPLICATION_ID = "com.parse.APPLICATION_ID";
    private static final String kCLIENT_KEY = "com.parse.CLIENT_KEY";

    private static ApiRequestService instance;
    private static final OkHttpClient client = new OkHttpClient();

    private final Context contexto;
    private final String apiUrl;
    private final String parseUrl;
    private final String applicationId;
    private final String clientKey;

    /**
     * Uma instância por contexto da aplicação: os meta-data são lidos na primeira chamada.
     */
    public static synchronized ApiRequestService getInstance() {
        Context contexto = PocketTercoApplication.getContext();
        if (instance == null || instance.contexto != contexto) {
            instance = new ApiRequestService(contexto);
        }
        return instance;
    }

    private ApiRequestService(Context contexto) {
        this.contexto = contexto;
        Bundle metaData = PocketTercoApplication.getMetaData(contexto);
        this.apiUrl = semBarraNoFim(metaData.getString(kAPI_URL));
        this.parseUrl = semBarraNoFim(metaData.getString(kSERVER_URL));
        this.applicationId = metaData.getString(kAPPLICATION_ID);
        this.clientKey = metaData.getString(kCLIENT_KEY);
    }

    private static String semBarraNoFim(String url) {
        if (url != null && url.endsWith("/")) {
            return url.substring(0, url.length() - 1);
        }
        return url;
    }

    /**
     * @param baseQuery     Caminho e parâmetros acrescentados ao endereço da API.
     * @param fallbackQuery Caminho REST do Parse usado se a API falhar; null para não haver fallback.
     * @param callback      Chamado fora da thread da interface.
     */
    public void executeRequest(final String baseQuery, final String fallbackQuery, final ApiRequestCallback callback) {
        executa(new Request.Builder().url(apiUrl + baseQuery), baseQuery, fallbackQuery == null ? callback : new ApiRequestCallback() {
            @Override
            public void onSuccess(String response, String query) {
                callback.onSuccess(response, query);
            }

            @Override
            public void onFailure(Exception e) {
                Log.i("PocketTerco", "Falha na API: " + baseQuery + " - " + e.getMessage());
                executa(requisicaoAoParse(fallbackQuery), fallbackQuery, callback);
            }
        });
    }

    private Request.Builder requisicaoAoParse(String fallbackQuery) {
        Request.Builder builder = new Request.Builder()
                .url(parseUrl + fallbackQuery)
                .header("X-Parse-Application-Id", applicationId)
                .header("X-Parse-Client-Key", clientKey);
        ParseUser usuario = ParseUser.getCurrentUser();
        if (usuario != null && usuario.getSessionToken() != null) {
            builder.header("X-Parse-Session-Token", usuario.getSessionToken());
        }
        return builder;
    }

    /**
     * GET da requisição: um erro de rede ou um status HTTP >= 400 vai para onFailure.
     */
    private static void executa(Request.Builder builder, final String query, final ApiRequestCallback callback) {
        client.newCall(builder.get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                String corpo;
                try (ResponseBody body = response.body()) {
                    if (response.code() >= 400) {
                        callback.onFailure(new IOException("HTTP " + response.code() + " em " + query));
                        return;
                    }
                    corpo = body.string();
                } catch (IOException e) {
                    callback.onFailure(e);
                    return;
                }
                callback.onSuccess(corpo, query);
            }
        });
    }
}
