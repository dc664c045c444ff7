/*
 * Generic response wrapper holding a single result or results value, a code and an error.
 */
package com.tortenor.pocketterco.apiDAO.model;

import java.io.Serializable;

public class ResponseObject<T> implements Serializable {

    public T result = null;
    public T results = null;
    public int code = 0;
    public String error = null;

}
