package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.Musica;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * MusicaDAO_Impl implements this interface and repeats its query text and the REPLACE insert. A
 * change to either annotation has to match the code there.
 */
@Dao
public interface MusicaDAO {

    /**
     * Obtém todas os modelos de musica cuja propriedade "excluido" seja igual a false e cujo arquivoRemoto não seja nulo.
     */
    @Query("SELECT * FROM musica WHERE excluido = 0 AND (arquivoRemoto IS NOT NULL AND arquivoRemoto != '') ORDER BY cd ASC, ordem ASC ")
    Maybe<List<Musica>> findAllForFactory();

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param musicas Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<Musica> musicas);
}
