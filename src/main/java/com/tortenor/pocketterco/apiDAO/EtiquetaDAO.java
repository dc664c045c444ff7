package com.tortenor.pocketterco.apiDAO;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import com.tortenor.pocketterco.apiDAO.model.Etiqueta;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

/**
 * EtiquetaDAO_Impl implements this interface and repeats its query text and the REPLACE insert. A
 * change to either annotation has to match the code there.
 */
@Dao
public interface EtiquetaDAO {

    /**
     * Obtém as etiquetas do escopo informado cuja propriedade "excluido" seja igual a false,
     * ordenadas por "ordem".
     */
    @Query("SELECT * FROM etiqueta WHERE escopo = :escopo AND excluido = 0 ORDER BY ordem ASC")
    Maybe<List<Etiqueta>> findByScopo(int escopo);

    /**
     * As classes modelo são inseridas pelo modo OnConflictStrategy.REPLACE: se já houver
     * um modelo com o mesmo valor de 'objectId', o registo será substituído
     *
     * @param etiquetas Lista de modelos
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    Completable insertAll(List<Etiqueta> etiquetas);
}
