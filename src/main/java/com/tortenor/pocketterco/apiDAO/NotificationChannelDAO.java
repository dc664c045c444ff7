package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.NotificationChannel;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * getAll has no WHERE clause and no ORDER BY. It returns every stored channel, in whatever order
 * SQLite yields them.
 */
@Dao
public interface NotificationChannelDAO {

    /**
     * Obtém todos os canais de notificação
     */
    @Query("SELECT * FROM notification_channel")
    Maybe<List<NotificationChannel>> getAll();

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param ncs Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<NotificationChannel> ncs);
}
