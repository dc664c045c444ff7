/*
 * Callback for one Parse record, with the caller's tag and an error message that is set on
 * failure.
 */
package com.tortenor.pocketterco.model;

import com.parse.ParseObject;

public interface ObjetoRetornado {
    void completion(ParseObject retorno, int tag, String message);
}
