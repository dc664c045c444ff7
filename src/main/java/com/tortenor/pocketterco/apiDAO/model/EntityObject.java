/*
 * Serializable base type for the models, holding the key names of their shared fields.
 */
package com.tortenor.pocketterco.apiDAO.model;

import java.io.Serializable;

public class EntityObject implements Serializable {
    public static final String kOBJECT_ID = "objectId";
    public static final String kCREATED_AT = "createdAt";
    public static final String kUPDATED_AT = "updatedAt";
}
