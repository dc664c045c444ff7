/*
 * Persists and reads Oracao rows in the oracao table through the RoomDatabase given to the
 * constructor. insertAll sends the list through an insertion adapter whose bind writes ten values
 * per entity in the column order of createQuery. findAllForFactory, on each subscription of its
 * Maybe, selects the rows not deleted and marked to be shown and rebuilds each as an Oracao. Dates
 * pass through Converters as Long timestamps, and mostrar and excluido are stored as 1 or 0. The
 * field texto maps to the column "text" on both the write and the read side, so a rename must
 * touch both.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Oracao;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class OracaoDAO_Impl implements OracaoDAO {
  // Shared by the insertion adapter and the query.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Oracao> __insertionAdapterOfOracao;

  public OracaoDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // createQuery provides the SQL, and bind fills one entity's values; insert(list) calls bind
    // for each prayer.
    this.__insertionAdapterOfOracao = new EntityInsertionAdapter<Oracao>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE replaces a row with the same objectId. The field texto is stored in
        // the column `text`. The ten placeholders match bind indexes 1 to 10 in this column order.
        return "INSERT OR REPLACE INTO `oracao` (`objectId`,`nome`,`text`,`categoria`,`slug`,`createdAt`,`updatedAt`,`textoHtml`,`mostrar`,`excluido`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Oracao entity) {
        // Bind indexes follow the column list in createQuery, so index 3 receives texto for the
        // `text` column.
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
        // Nullable strings are written as SQL NULL rather than passed to bindString; the other
        // text fields use the same check.
        if (entity.texto == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.texto);
        }
        if (entity.categoria == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.categoria);
        }
        if (entity.slug == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.slug);
        }
        final Long _tmp;
        // Converters.dateToTimestamp may give null, which is stored as SQL NULL; updatedAt at
        // index 7 follows the same path.
        _tmp = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_1);
        }
        // textoHtml sits at index 8, after the dates, matching its position in the column list.
        if (entity.textoHtml == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.textoHtml);
        }
        final int _tmp_2;
        // With mostrar true and excluido false, this row binds 1 and 0 and is later returned by
        // findAllForFactory; any other combination is filtered out there.
        _tmp_2 = entity.mostrar ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        final int _tmp_3;
        _tmp_3 = entity.excluido ? 1 : 0;
        statement.bindLong(10, _tmp_3);
      }
    };
  }

  // Runs only on subscription; all rows share one transaction, so a failure rolls back the batch.
  @Override
  public Completable insertAll(final List<Oracao> oracoes) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // Every prayer is written by the same adapter inside the transaction opened just above.
          __insertionAdapterOfOracao.insert(oracoes);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Keeps the prayers not deleted and marked to be shown, sorted by nome.
  @Override
  public Maybe<List<Oracao>> findAllForFactory() {
    final String _sql = "SELECT * FROM oracao WHERE excluido = 0 AND mostrar = 1 ORDER BY nome ASC";
    // Zero argument slots because the filter values 0 and 1 are written into the SQL itself.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The list is never null, so the Maybe always succeeds, possibly with an empty list.
    return Maybe.fromCallable(new Callable<List<Oracao>>() {
      @Override
      public List<Oracao> call() throws Exception {
        // Runs at subscription time on the subscribing thread; the cursor is closed in finally
        // even if a lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          // The column is named "text", not "texto", matching the insert statement.
          final int _cursorIndexOfTexto = CursorUtil.getColumnIndexOrThrow(_cursor, "text");
          final int _cursorIndexOfCategoria = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria");
          final int _cursorIndexOfSlug = CursorUtil.getColumnIndexOrThrow(_cursor, "slug");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfTextoHtml = CursorUtil.getColumnIndexOrThrow(_cursor, "textoHtml");
          final int _cursorIndexOfMostrar = CursorUtil.getColumnIndexOrThrow(_cursor, "mostrar");
          final int _cursorIndexOfExcluido = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido");
          // Sized from the row count; the list is empty when no prayer passes the filter.
          final List<Oracao> _result = new ArrayList<Oracao>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Oracao _item;
            _item = new Oracao();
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
            if (_cursor.isNull(_cursorIndexOfTexto)) {
              _item.texto = null;
            } else {
              _item.texto = _cursor.getString(_cursorIndexOfTexto);
            }
            if (_cursor.isNull(_cursorIndexOfCategoria)) {
              _item.categoria = null;
            } else {
              _item.categoria = _cursor.getString(_cursorIndexOfCategoria);
            }
            if (_cursor.isNull(_cursorIndexOfSlug)) {
              _item.slug = null;
            } else {
              _item.slug = _cursor.getString(_cursorIndexOfSlug);
            }
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            // A NULL timestamp passes null to Converters.timestampToDate, as on the insert side.
            _item.createdAt = Converters.timestampToDate(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _item.updatedAt = Converters.timestampToDate(_tmp_1);
            if (_cursor.isNull(_cursorIndexOfTextoHtml)) {
              _item.textoHtml = null;
            } else {
              _item.textoHtml = _cursor.getString(_cursorIndexOfTextoHtml);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfMostrar);
            // Any non-zero value reads as true. Because the query keeps only rows with mostrar 1
            // and excluido 0, rows on this path come back with mostrar true and excluido false.
            _item.mostrar = _tmp_2 != 0;
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfExcluido);
            _item.excluido = _tmp_3 != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  // The converters are used statically, so no converter instances are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
