package com.tortenor.pocketterco.service;

/**
 * Resposta de ApiRequestService. Os dois métodos são chamados fora da thread da interface.
 */
public interface ApiRequestCallback {

    /**
     * @param response Corpo da resposta.
     * @param query    A consulta que foi respondida (a principal ou a de fallback).
     */
    void onSuccess(String response, String query);

    /**
     * @param e Nunca é null.
     */
    void onFailure(Exception e);
}
