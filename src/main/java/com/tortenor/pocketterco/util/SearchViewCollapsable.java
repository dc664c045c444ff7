/*
 * Declares a single no-argument method, colapsarSearchViewSeAtivo, for implementers.
 */
package com.tortenor.pocketterco.util;

public interface SearchViewCollapsable {
    public void colapsarSearchViewSeAtivo();
}
