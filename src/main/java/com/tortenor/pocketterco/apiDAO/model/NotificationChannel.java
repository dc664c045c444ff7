/*
 * Holder for one notification channel's id, name, description and deletion flag.
 */
package com.tortenor.pocketterco.apiDAO.model;

public class NotificationChannel extends EntityObject {

    public String objectId;
    public String channelId;
    public String nome;
    public String descricao;
    public Boolean excluido;
}
