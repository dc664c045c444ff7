/*
 * Callback for a list of Parse records, with a message and the caller's Context.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.parse.ParseObject;

import java.util.List;

public interface ObjetosRetornados {
    void completion(List<ParseObject> retorno, String message, Context contexto);
}
