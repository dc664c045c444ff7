/*
 * Listener for a load: it receives a list of entities, or null with an error message, plus the
 * context.
 */
package com.tortenor.pocketterco.apiDAL;

import android.content.Context;

import com.tortenor.pocketterco.apiDAO.model.EntityObject;

import java.util.List;

public interface ObjetosRetornados {
    void completion(List<? extends EntityObject> objetos, String errorMessage, Context context);
}
