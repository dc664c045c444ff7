/*
 * Callback type whose single method receives an Android Context.
 */
package com.tortenor.pocketterco.model;

import android.content.Context;

public interface Completion {
    void completion(Context context);
}
