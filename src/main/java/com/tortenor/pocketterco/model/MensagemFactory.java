/*
 * Fetches from the server the messages that are not deleted and whose display window is open now,
 * newest first. The list, or null on error, is delivered through ObjetosRetornados.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;

import java.util.Date;
import java.util.List;

public class MensagemFactory extends ParseFactory {

    public static void mensagens(final Context context, final ObjetosRetornados mensagenssRetornadas) {

        ParseQuery<ParseObject> query = ParseQuery.getQuery("Mensagem");
        query.whereEqualTo("excluido", false);
        // A message qualifies when its mostrarEm is before now and its expirarEm is now or later.
        query.whereGreaterThanOrEqualTo("expirarEm", new Date());
        query.whereLessThan("mostrarEm", new Date());
        query.addDescendingOrder("mostrarEm");
        query.fromNetwork();
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List list, ParseException e) {
                if (e == null) {
                    if (mensagenssRetornadas != null) mensagenssRetornadas.completion(list, null, context);
                } else {
                    // On failure the callback gets null for both the list and the message, so the
                    // error text is not passed on.
                    if (mensagenssRetornadas != null) mensagenssRetornadas.completion(null, null, context);
                }
            }
        });
    }
}
