/*
 * Persists and reads Etiqueta rows in the etiqueta table through the RoomDatabase passed to the
 * constructor. insertAll hands the list to an insertion adapter whose bind method writes each
 * entity's fields into the seven-placeholder statement. findByScopo binds the scope at call time,
 * runs the query when its Maybe is subscribed, and rebuilds an Etiqueta from each cursor row.
 * Dates travel as Long values through Converters in both directions, and booleans travel as 1 or
 * 0. The column order in createQuery, the bind indexes and the column names read back must stay in
 * step with the Etiqueta fields.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Etiqueta;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class EtiquetaDAO_Impl implements EtiquetaDAO {
  // Shared by the insertion adapter and the query, so all reads and writes go to this one
  // database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Etiqueta> __insertionAdapterOfEtiqueta;

  public EtiquetaDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL once, and bind fills one row's values; insert(list) calls bind
    // once for each entity in the list.
    this.__insertionAdapterOfEtiqueta = new EntityInsertionAdapter<Etiqueta>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE replaces a row with the same objectId. The seven placeholders match
        // bind indexes 1 to 7 in this column order.
        return "INSERT OR REPLACE INTO `etiqueta` (`objectId`,`nome`,`ordem`,`excluido`,`escopo`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Etiqueta entity) {
        // A null objectId is written as SQL NULL instead of being passed to bindString; nome and
        // escopo follow the same pattern.
        if (entity.objectId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.objectId);
        }
        if (entity.nome == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.nome);
        }
        // ordem is a primitive, so it is always bound as a number and has no NULL case.
        statement.bindLong(3, entity.ordem);
        final int _tmp;
        // true becomes 1 and false becomes 0. An entity saved with excluido true is bound as 1
        // here, so findByScopo, which keeps only rows with excluido 0, no longer returns it.
        _tmp = entity.excluido ? 1 : 0;
        statement.bindLong(4, _tmp);
        // escopo is kept as text, as the API may send it as a number or a string.
        if (entity.escopo == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.escopo);
        }
        final Long _tmp_1;
        // Converters.dateToTimestamp may yield null, which is checked next and stored as SQL NULL;
        // updatedAt below takes the same path.
        _tmp_1 = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_2);
        }
      }
    };
  }

  // Runs only on subscription; all rows share one transaction, so a failure rolls back the batch.
  @Override
  public Completable insertAll(final List<Etiqueta> etiquetas) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEtiqueta.insert(etiquetas);
          // Reached only after every entity was bound and written; an exception from insert skips
          // it.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // The escopo column has TEXT affinity, so SQLite compares the bound integer as text: 0 matches
  // a stored "0".
  @Override
  public Maybe<List<Etiqueta>> findByScopo(final int escopo) {
    final String _sql = "SELECT * FROM etiqueta WHERE escopo = ? AND excluido = 0 ORDER BY ordem ASC";
    // Takes a statement with one argument slot from Room's pool; it returns to the pool only in
    // finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The scope is bound once, when findByScopo is called. Every subscription to the returned
    // Maybe re-runs the query with this same value; for example, findByScopo(2) always looks for
    // escopo 2.
    _statement.bindLong(_argIndex, escopo);
    // The list is never null, so the Maybe always succeeds, possibly with an empty list.
    return Maybe.fromCallable(new Callable<List<Etiqueta>>() {
      @Override
      public List<Etiqueta> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // getColumnIndexOrThrow throws if a column is missing, which ends the Maybe with an
          // error; the finally block still closes the cursor.
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfOrdem = CursorUtil.getColumnIndexOrThrow(_cursor, "ordem");
          final int _cursorIndexOfExcluido = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido");
          final int _cursorIndexOfEscopo = CursorUtil.getColumnIndexOrThrow(_cursor, "escopo");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final List<Etiqueta> _result = new ArrayList<Etiqueta>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Etiqueta _item;
            _item = new Etiqueta();
            if (_cursor.isNull(_cursorIndexOfObjectId)) {
              _item.objectId = null;
            } else {
              _item.objectId = _cursor.getString(_cursorIndexOfObjectId);
            }
            if (_cursor.isNull(_cursorIndexOfNome)) {
              _item.nome = null;
            } else {
              _item.nome = _cursor.getString(_cursorIndexOfNome);
            }
            // ordem and excluido are read without a NULL check, matching the insert side, which
            // always binds numbers for them.
            _item.ordem = _cursor.getInt(_cursorIndexOfOrdem);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfExcluido);
            // Any non-zero value reads back as true, which reverses the 1 or 0 written in bind.
            _item.excluido = _tmp != 0;
            if (_cursor.isNull(_cursorIndexOfEscopo)) {
              _item.escopo = null;
            } else {
              _item.escopo = _cursor.getString(_cursorIndexOfEscopo);
            }
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            // A NULL column passes null to Converters.timestampToDate, mirroring the null check on
            // the insert side.
            _item.createdAt = Converters.timestampToDate(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _item.updatedAt = Converters.timestampToDate(_tmp_2);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this Callable is garbage-collected, so it
        // stays bound while the Maybe can still be subscribed.
        _statement.release();
      }
    });
  }

  // The converters are used statically, so no converter instances are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
