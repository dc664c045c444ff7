/*
 * Declares data access for Mensagem records: a day-keyed lookup returning a Maybe list, and a bulk
 * insert returning a Completable.
 */
package com.tortenor.pocketterco.apiDAO;

import com.tortenor.pocketterco.apiDAO.model.Mensagem;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.List;

public interface MensagemDAO {

    Maybe<List<Mensagem>> findAllAvailableForFactory(Long dia);

    Completable insertAll(List<Mensagem> mensagensparam);
}
