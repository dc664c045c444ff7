/*
 * A Gson adapter that turns JSON booleans, numbers and strings into a Boolean and writes plain
 * true, false or null.
 */
package com.tortenor.pocketterco.util;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Para campos Boolean que podem vir como true/false, 1/0 ou "true"/"1"/"false"/"0". null continua
 * null.
 */
public class BooleanTypeAdapter extends TypeAdapter<Boolean> {
    @Override
    public void write(JsonWriter out, Boolean value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(value);
        }
    }

    @Override
    public Boolean read(JsonReader in) throws IOException {
        JsonToken token = in.peek();
        switch (token) {
            case NULL:
                in.nextNull();
                return null;
            case BOOLEAN:
                return in.nextBoolean();
            case NUMBER:
                // Any nonzero integer is true, so 2 gives true and 0 gives false. Gson's nextInt
                // throws on a fractional number such as 1.5.
                return in.nextInt() != 0;
            default:
                // Matching ignores case only for "true", so "TRUE" gives true. Any other text,
                // such as "yes", gives false.
                String valor = in.nextString();
                return valor.equalsIgnoreCase("true") || valor.equals("1");
        }
    }
}
