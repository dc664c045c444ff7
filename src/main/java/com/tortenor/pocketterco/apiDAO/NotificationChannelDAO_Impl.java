/*
 * Stores and lists NotificationChannel rows in the notification_channel table through the
 * RoomDatabase given to the constructor. insertAll passes the list to an insertion adapter whose
 * bind writes each entity into the five-placeholder statement. getAll returns a Maybe that, on
 * each subscription, reads every row back into new NotificationChannel objects. Every field is
 * nullable: each is written as SQL NULL when null and restored as null when its column is NULL.
 * The column order in createQuery, the bind indexes and the column names read in getAll must
 * match.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.NotificationChannel;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class NotificationChannelDAO_Impl implements NotificationChannelDAO {
  // Shared by the insertion adapter and getAll, so both work on the same database.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<NotificationChannel> __insertionAdapterOfNotificationChannel;

  public NotificationChannelDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // createQuery gives the SQL, and bind fills one row; insert(list) calls bind once for each
    // channel.
    this.__insertionAdapterOfNotificationChannel = new EntityInsertionAdapter<NotificationChannel>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE replaces a row with the same objectId. The five placeholders match
        // bind indexes 1 to 5 in this column order.
        return "INSERT OR REPLACE INTO `notification_channel` (`objectId`,`nome`,`descricao`,`channelId`,`excluido`) VALUES (?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final NotificationChannel entity) {
        // Each string field is written as SQL NULL when null instead of being passed to
        // bindString; nome, descricao and channelId repeat this check.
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
        if (entity.descricao == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.descricao);
        }
        if (entity.channelId == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.channelId);
        }
        // excluido is a boxed Boolean: null stays NULL, otherwise 1 or 0.
        final Integer _tmp;
        if (entity.excluido == null) {
          _tmp = null;
        } else {
          _tmp = entity.excluido ? 1 : 0;
        }
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
      }
    };
  }

  // Runs only on subscription; all rows share one transaction, so a failure rolls back the batch.
  @Override
  public Completable insertAll(final List<NotificationChannel> ncs) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // Every channel goes through the same adapter statement inside the transaction opened
          // just above.
          __insertionAdapterOfNotificationChannel.insert(ncs);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Every stored channel, with no filter and no ordering.
  @Override
  public Maybe<List<NotificationChannel>> getAll() {
    final String _sql = "SELECT * FROM notification_channel";
    // Zero argument slots because the SQL has no placeholders. Rows with excluido 1 are returned
    // too, since nothing filters on that column.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The list is never null, so the Maybe always succeeds, possibly with an empty list.
    return Maybe.fromCallable(new Callable<List<NotificationChannel>>() {
      @Override
      public List<NotificationChannel> call() throws Exception {
        // The query runs at subscription time on the subscribing thread, and the cursor is closed
        // in finally even if a read throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // A missing column makes getColumnIndexOrThrow throw, which turns into an error on the
          // Maybe.
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfNome = CursorUtil.getColumnIndexOrThrow(_cursor, "nome");
          final int _cursorIndexOfDescricao = CursorUtil.getColumnIndexOrThrow(_cursor, "descricao");
          final int _cursorIndexOfChannelId = CursorUtil.getColumnIndexOrThrow(_cursor, "channelId");
          final int _cursorIndexOfExcluido = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido");
          // Sized from the row count; the list stays empty when the table has no rows.
          final List<NotificationChannel> _result = new ArrayList<NotificationChannel>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final NotificationChannel _item;
            _item = new NotificationChannel();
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
            if (_cursor.isNull(_cursorIndexOfDescricao)) {
              _item.descricao = null;
            } else {
              _item.descricao = _cursor.getString(_cursorIndexOfDescricao);
            }
            if (_cursor.isNull(_cursorIndexOfChannelId)) {
              _item.channelId = null;
            } else {
              _item.channelId = _cursor.getString(_cursorIndexOfChannelId);
            }
            final Integer _tmp;
            if (_cursor.isNull(_cursorIndexOfExcluido)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(_cursorIndexOfExcluido);
            }
            // There are three outcomes: NULL gives null, 0 gives false, and any other integer, for
            // example 1, gives true.
            _item.excluido = _tmp == null ? null : _tmp != 0;
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement goes back to Room only when this Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  // No converters are used.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
