package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.Oracao;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * OracaoDAO_Impl implements this interface and repeats its query text and the REPLACE insert. A
 * change to either annotation has to match the code there.
 */
@Dao
public interface OracaoDAO {

    /**
     * Obtém todas as orações cuja propriedade "excluido" seja igual a false e "mostrar" igual a
     * true, ordenadas por nome.
     */
    @Query("SELECT * FROM oracao WHERE excluido = 0 AND mostrar = 1 ORDER BY nome ASC")
    Maybe<List<Oracao>> findAllForFactory();

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param oracoes Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<Oracao> oracoes);
}
