/*
 * Converts a JSON primitive to a Boolean for Gson by comparing the primitive's text form.
 */
package com.tortenor.pocketterco.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class BooleanDeserializer implements JsonDeserializer<Boolean> {
    @Override
    public Boolean deserialize(final JsonElement json, final Type typeOfT, final JsonDeserializationContext context) throws JsonParseException {
        String boolVal = json.getAsJsonPrimitive().getAsString();
        // The comparison is case-sensitive, so only "1" and "true" give true, while "TRUE", "yes"
        // or "0" all give false.
        return boolVal.equals("1") || boolVal.equals("true");
    }
}
