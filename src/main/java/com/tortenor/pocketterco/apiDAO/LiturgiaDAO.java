package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.Liturgia;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * LiturgiaDAO_Impl implements this interface and repeats its query text and the REPLACE insert. A
 * change to either annotation has to match the code there.
 */
@Dao
public interface LiturgiaDAO {

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param liturgiasList Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<Liturgia> liturgiasList);

    /**
     * Obtém a liturgia cujo campo "data" seja o dia informado (em milissegundos, meia-noite UTC).
     */
    @Query("SELECT * FROM liturgia WHERE (data = :dia) LIMIT 1")
    Maybe<Liturgia> findLiturgiaPorDia(Long dia);
}
