/*
 * Writes and reads musica rows in a Room SQLite database and returns RxJava sources whose database
 * work waits for subscription. One insertion adapter, created in the constructor, maps each Musica
 * onto an eighteen-column INSERT OR REPLACE statement. Strings become text or NULL, ordem an
 * integer, four booleans 1 or 0, and two dates Long values through Converters. findAllForFactory
 * reads back only rows with a remote file and rebuilds each Musica by reversing the same mappings.
 * The insert column order, the bind indexes and the read-back mapping must change together.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Musica;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MusicaDAO_Impl implements MusicaDAO {
  // The database used by both the insert adapter and the query, so every operation here runs
  // against the same connection pool and transactions.
  private final RoomDatabase __db;

  // Built once and reused for every insertAll call. createQuery gives its SQL, and bind fills it
  // once per entity.
  private final EntityInsertionAdapter<Musica> __insertionAdapterOfMusica;

  public MusicaDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMusica = new EntityInsertionAdapter<Musica>(__db) {
      @Override
      protected String createQuery() {
        // Columns follow bind indexes 1 to 18 exactly. OR REPLACE turns a key clash into
        // delete-and-insert, so re-inserting a Musica with an existing key overwrites the whole
        // stored row, including any fields now left null.
        return "INSERT OR REPLACE INTO `musica` (`objectId`,`titulo`,`CD`,`autor`,`letra`,`linkYoutube`,`linkPlaybackYoutube`,`linkCifra`,`arquivoRemoto`,`arquivoRemotoPbk`,`salmoId`,`ordem`,`compartilhar`,`tocaEmTerco`,`mostrar`,`excluido`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Musica entity) {
        // Nullable String fields from index 1 to 11 are bound as SQL NULL when absent and as text
        // otherwise.
        if (entity.objectId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.objectId);
        }
        if (entity.titulo == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.titulo);
        }
        if (entity.CD == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.CD);
        }
        if (entity.autor == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.autor);
        }
        if (entity.letra == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.letra);
        }
        if (entity.linkYoutube == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.linkYoutube);
        }
        if (entity.linkPlaybackYoutube == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.linkPlaybackYoutube);
        }
        if (entity.linkCifra == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.linkCifra);
        }
        if (entity.arquivoRemoto == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.arquivoRemoto);
        }
        if (entity.arquivoRemotoPbk == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.arquivoRemotoPbk);
        }
        if (entity.salmoId == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.salmoId);
        }
        // ordem is a primitive, so it has no NULL case and is always bound as an integer.
        statement.bindLong(12, entity.ordem);
        final int _tmp;
        // The four booleans are stored as 1 or 0. The query filters on excluido = 0, so a row
        // written with excluido true is never returned.
        _tmp = entity.compartilhar ? 1 : 0;
        statement.bindLong(13, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.tocaEmTerco ? 1 : 0;
        statement.bindLong(14, _tmp_1);
        final int _tmp_2;
        _tmp_2 = entity.mostrar ? 1 : 0;
        statement.bindLong(15, _tmp_2);
        final int _tmp_3;
        _tmp_3 = entity.excluido ? 1 : 0;
        statement.bindLong(16, _tmp_3);
        // Converters.dateToTimestamp yields a Long here, so the dates are stored as integers, and
        // null writes NULL.
        final Long _tmp_4;
        _tmp_4 = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp_4 == null) {
          statement.bindNull(17);
        } else {
          statement.bindLong(17, _tmp_4);
        }
        final Long _tmp_5;
        _tmp_5 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_5 == null) {
          statement.bindNull(18);
        } else {
          statement.bindLong(18, _tmp_5);
        }
      }
    };
  }

  @Override
  public Completable insertAll(final List<Musica> musicas) {
    // fromCallable runs nothing until subscription and repeats the insert on each subscription.
    // The single transaction makes the list all-or-nothing: if one Musica fails to insert, the
    // earlier ones in the same call are rolled back too.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMusica.insert(musicas);
          // Success must be marked before endTransaction for the writes to be committed. An
          // exception from insert skips this, so endTransaction rolls back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          // Always runs, so the transaction is closed on both the success and the failure path.
          __db.endTransaction();
        }
      }
    });
  }

  @Override
  public Maybe<List<Musica>> findAllForFactory() {
    // Returns only rows not flagged excluido whose arquivoRemoto is neither NULL nor empty text.
    // cd matches the CD column because SQLite column names ignore case. Sorting by cd, then ordem,
    // groups tracks by CD in their set order: rows (B, 1), (A, 2), (A, 1) come out as A/1, A/2,
    // B/1.
    final String _sql = "SELECT * FROM musica WHERE excluido = 0 AND (arquivoRemoto IS NOT NULL AND arquivoRemoto != '') ORDER BY cd ASC, ordem ASC ";
    // No placeholders, so zero bind slots. The same query object serves every subscription until
    // it is released.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Maybe.fromCallable(new Callable<List<Musica>>() {
      @Override
      public List<Musica> call() throws Exception {
        // A fresh cursor is opened per subscription. The finally block closes it even if building
        // an item throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // All eighteen column positions are resolved once, before the loop. A column missing
          // from the result throws here instead of misreading every row.
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
          final int _cursorIndexOfCD = CursorUtil.getColumnIndexOrThrow(_cursor, "CD");
          final int _cursorIndexOfAutor = CursorUtil.getColumnIndexOrThrow(_cursor, "autor");
          final int _cursorIndexOfLetra = CursorUtil.getColumnIndexOrThrow(_cursor, "letra");
          final int _cursorIndexOfLinkYoutube = CursorUtil.getColumnIndexOrThrow(_cursor, "linkYoutube");
          final int _cursorIndexOfLinkPlaybackYoutube = CursorUtil.getColumnIndexOrThrow(_cursor, "linkPlaybackYoutube");
          final int _cursorIndexOfLinkCifra = CursorUtil.getColumnIndexOrThrow(_cursor, "linkCifra");
          final int _cursorIndexOfArquivoRemoto = CursorUtil.getColumnIndexOrThrow(_cursor, "arquivoRemoto");
          final int _cursorIndexOfArquivoRemotoPbk = CursorUtil.getColumnIndexOrThrow(_cursor, "arquivoRemotoPbk");
          final int _cursorIndexOfSalmoId = CursorUtil.getColumnIndexOrThrow(_cursor, "salmoId");
          final int _cursorIndexOfOrdem = CursorUtil.getColumnIndexOrThrow(_cursor, "ordem");
          final int _cursorIndexOfCompartilhar = CursorUtil.getColumnIndexOrThrow(_cursor, "compartilhar");
          final int _cursorIndexOfTocaEmTerco = CursorUtil.getColumnIndexOrThrow(_cursor, "tocaEmTerco");
          final int _cursorIndexOfMostrar = CursorUtil.getColumnIndexOrThrow(_cursor, "mostrar");
          final int _cursorIndexOfExcluido = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Sizing the list to the row count avoids regrowing it while rows are added.
          final List<Musica> _result = new ArrayList<Musica>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Musica _item;
            _item = new Musica();
            if (_cursor.isNull(_cursorIndexOfObjectId)) {
              _item.objectId = null;
            } else {
              _item.objectId = _cursor.getString(_cursorIndexOfObjectId);
            }
            if (_cursor.isNull(_cursorIndexOfTitulo)) {
              _item.titulo = null;
            } else {
              _item.titulo = _cursor.getString(_cursorIndexOfTitulo);
            }
            if (_cursor.isNull(_cursorIndexOfCD)) {
              _item.CD = null;
            } else {
              _item.CD = _cursor.getString(_cursorIndexOfCD);
            }
            if (_cursor.isNull(_cursorIndexOfAutor)) {
              _item.autor = null;
            } else {
              _item.autor = _cursor.getString(_cursorIndexOfAutor);
            }
            if (_cursor.isNull(_cursorIndexOfLetra)) {
              _item.letra = null;
            } else {
              _item.letra = _cursor.getString(_cursorIndexOfLetra);
            }
            if (_cursor.isNull(_cursorIndexOfLinkYoutube)) {
              _item.linkYoutube = null;
            } else {
              _item.linkYoutube = _cursor.getString(_cursorIndexOfLinkYoutube);
            }
            if (_cursor.isNull(_cursorIndexOfLinkPlaybackYoutube)) {
              _item.linkPlaybackYoutube = null;
            } else {
              _item.linkPlaybackYoutube = _cursor.getString(_cursorIndexOfLinkPlaybackYoutube);
            }
            if (_cursor.isNull(_cursorIndexOfLinkCifra)) {
              _item.linkCifra = null;
            } else {
              _item.linkCifra = _cursor.getString(_cursorIndexOfLinkCifra);
            }
            if (_cursor.isNull(_cursorIndexOfArquivoRemoto)) {
              _item.arquivoRemoto = null;
            } else {
              _item.arquivoRemoto = _cursor.getString(_cursorIndexOfArquivoRemoto);
            }
            if (_cursor.isNull(_cursorIndexOfArquivoRemotoPbk)) {
              _item.arquivoRemotoPbk = null;
            } else {
              _item.arquivoRemotoPbk = _cursor.getString(_cursorIndexOfArquivoRemotoPbk);
            }
            if (_cursor.isNull(_cursorIndexOfSalmoId)) {
              _item.salmoId = null;
            } else {
              _item.salmoId = _cursor.getString(_cursorIndexOfSalmoId);
            }
            // ordem is read without a NULL check, matching the primitive field that bind always
            // writes as an integer.
            _item.ordem = _cursor.getInt(_cursorIndexOfOrdem);
            final int _tmp;
            // Any non-zero value reads as true, the reverse of the 1 or 0 written by bind. The
            // same rule applies to the next three flags.
            _tmp = _cursor.getInt(_cursorIndexOfCompartilhar);
            _item.compartilhar = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfTocaEmTerco);
            _item.tocaEmTerco = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMostrar);
            _item.mostrar = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfExcluido);
            _item.excluido = _tmp_3 != 0;
            final Long _tmp_4;
            // Dates are read as NULL or a Long and passed to timestampToDate, reversing the
            // dateToTimestamp call used when binding.
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _item.createdAt = Converters.timestampToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _item.updatedAt = Converters.timestampToDate(_tmp_5);
            _result.add(_item);
          }
          // Rows arrive already ordered by the SQL, so the list keeps that cd, then ordem, order.
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is released only when this callable is garbage collected, so repeated
      // subscriptions can keep reusing it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports no converter classes that need an instance, since Converters is only called through
  // static methods here.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
