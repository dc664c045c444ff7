/*
 * A Gson deserializer that takes the date text from a JSON string or from an object's "iso" field.
 */
package com.tortenor.pocketterco.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.util.Date;

/**
 * Lê datas em texto ISO 8601 ("2024-05-08T00:00:00.000Z") e no formato do Parse
 * ({"__type":"Date","iso":"2024-05-08T00:00:00.000Z"}). Outros formatos dão null.
 */
public class DateDeserializer implements JsonDeserializer<Date> {
    @Override
    public Date deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        if (json.isJsonObject()) {
            JsonElement iso = json.getAsJsonObject().get("iso");
            // A missing or JSON-null "iso" field gives null instead of an exception.
            return (iso != null && !iso.isJsonNull()) ? Utils.isoStringToDate(iso.getAsString()) : null;
        }
        // Strings and numbers arrive here as text, and Utils.isoStringToDate parses them.
        return Utils.isoStringToDate(json.getAsString());
    }
}
