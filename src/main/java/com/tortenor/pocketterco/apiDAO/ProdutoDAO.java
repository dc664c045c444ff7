package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.Produto;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * ProdutoDAO_Impl implements this interface and repeats its query text and the REPLACE insert. A
 * change to either annotation has to match the code there.
 */
@Dao
public interface ProdutoDAO {

    /**
     * Obtém todos os produtos cuja propriedade "excluido2" seja igual a false, ordenados por
     * categoria e depois por "order".
     */
    @Query("SELECT * FROM produto WHERE excluido2 = 0 ORDER BY categoria ASC, `order` ASC")
    Maybe<List<Produto>> findAllForFactory();

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param produtos Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<Produto> produtos);
}
