/*
 * Callback that receives an int result together with an error string.
 */
package com.tortenor.pocketterco.model;

interface IntRetornado {
    void completion(int resultado, String error);
}
