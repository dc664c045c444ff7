package com.tortenor.pocketterco.service;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Date;

/**
 * Conversões usadas pelos DAOs do Room. Datas são gravadas em milissegundos e os campos JSON como
 * texto. Null é sempre convertido em null.
 */
public class Converters {

    public static Long dateToTimestamp(Date data) {
        return data == null ? null : data.getTime();
    }

    public static Date timestampToDate(Long valor) {
        return valor == null ? null : new Date(valor);
    }

    public static String JsonObjectToString(JsonObject objeto) {
        return objeto == null ? null : objeto.toString();
    }

    public static String JsonArrayToString(JsonArray array) {
        return array == null ? null : array.toString();
    }

    public static JsonObject stringToJsonObject(String valor) {
        return valor == null ? null : JsonParser.parseString(valor).getAsJsonObject();
    }

    public static JsonArray stringToJsonArray(String valor) {
        return valor == null ? null : JsonParser.parseString(valor).getAsJsonArray();
    }
}
