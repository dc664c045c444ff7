/*
 * Generic response wrapper holding a list of results, a code and an error message.
 */
package com.tortenor.pocketterco.apiDAO.model;

import java.io.Serializable;
import java.util.List;

public class ResponseObjects<T> implements Serializable {

    public List<T> results = null;
    public int code = 0;
    public String error = null;

}
