/*
 * Persists and reads Produto rows in the produto table through the RoomDatabase given to the
 * constructor. insertAll passes the list to an insertion adapter whose bind writes eleven values
 * per entity in the column order of createQuery. findAllForFactory returns a Maybe that, on each
 * subscription, selects the products with excluido2 = 0 sorted by categoria and then `order`, and
 * rebuilds each as a Produto. Dates pass through Converters as Long timestamps, and permiteConvite
 * and excluido2 are stored as 1 or 0. Column names, bind indexes and the cursor reads must stay
 * aligned with the Produto fields.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Produto;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ProdutoDAO_Impl implements ProdutoDAO {
  // Shared by the insertion adapter and the query.
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<Produto> __insertionAdapterOfProduto;

  public ProdutoDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // createQuery supplies the SQL, and bind fills one entity's values; insert(list) calls bind
    // for each product.
    this.__insertionAdapterOfProduto = new EntityInsertionAdapter<Produto>(__db) {
      @Override
      protected String createQuery() {
        // INSERT OR REPLACE replaces a row with the same objectId. `order` is an SQL keyword and
        // keeps its backticks. The eleven placeholders match bind indexes 1 to 11 in this order.
        return "INSERT OR REPLACE INTO `produto` (`objectId`,`title`,`subtitle`,`order`,`categoria`,`productIdentifier`,`versao`,`permiteConvite`,`excluido2`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Produto entity) {
        // Nullable strings become SQL NULL instead of being passed to bindString; title, subtitle,
        // categoria and productIdentifier repeat this.
        if (entity.objectId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.objectId);
        }
        if (entity.title == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.title);
        }
        if (entity.subtitle == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.subtitle);
        }
        // order and versao are primitives, so they are always bound as numbers, at indexes 4 and
        // 7.
        statement.bindLong(4, entity.order);
        if (entity.categoria == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.categoria);
        }
        // The identifier is stored as received; Produto lowercases it only when read through
        // getProductIdentifier.
        if (entity.productIdentifier == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.productIdentifier);
        }
        statement.bindLong(7, entity.versao);
        final int _tmp;
        // permiteConvite and excluido2 are stored as 1 for true and 0 for false. A product saved
        // with excluido2 true binds 1 at index 9 and is then left out by findAllForFactory.
        _tmp = entity.permiteConvite ? 1 : 0;
        statement.bindLong(8, _tmp);
        final int _tmp_1;
        _tmp_1 = entity.excluido2 ? 1 : 0;
        statement.bindLong(9, _tmp_1);
        final Long _tmp_2;
        // Converters.dateToTimestamp may give null, which is stored as SQL NULL; updatedAt at
        // index 11 takes the same path.
        _tmp_2 = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp_2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_3 == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, _tmp_3);
        }
      }
    };
  }

  // Runs only on subscription; all rows share one transaction, so a failure rolls back the batch.
  @Override
  public Completable insertAll(final List<Produto> produtos) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          // Every product is written by the same adapter inside the transaction opened above.
          __insertionAdapterOfProduto.insert(produtos);
          __db.setTransactionSuccessful();
          return null;
        } finally {
          __db.endTransaction();
        }
      }
    });
  }

  // Keeps the products not deleted (excluido2 = 0), sorted by categoria and then by `order`.
  @Override
  public Maybe<List<Produto>> findAllForFactory() {
    final String _sql = "SELECT * FROM produto WHERE excluido2 = 0 ORDER BY categoria ASC, `order` ASC";
    // Zero argument slots because the SQL has no placeholders.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The list is never null, so the Maybe always succeeds, possibly with an empty list.
    return Maybe.fromCallable(new Callable<List<Produto>>() {
      @Override
      public List<Produto> call() throws Exception {
        // Runs at subscription time on the subscribing thread; the cursor is closed in finally
        // even if a lookup throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "title");
          final int _cursorIndexOfSubtitle = CursorUtil.getColumnIndexOrThrow(_cursor, "subtitle");
          // The cursor lookup uses the plain name "order"; only the SQL text needs backticks.
          final int _cursorIndexOfOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "order");
          final int _cursorIndexOfCategoria = CursorUtil.getColumnIndexOrThrow(_cursor, "categoria");
          final int _cursorIndexOfProductIdentifier = CursorUtil.getColumnIndexOrThrow(_cursor, "productIdentifier");
          final int _cursorIndexOfVersao = CursorUtil.getColumnIndexOrThrow(_cursor, "versao");
          final int _cursorIndexOfPermiteConvite = CursorUtil.getColumnIndexOrThrow(_cursor, "permiteConvite");
          final int _cursorIndexOfExcluido2 = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido2");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          // Sized from the row count; the list is empty when every product has excluido2 set.
          final List<Produto> _result = new ArrayList<Produto>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Produto _item;
            _item = new Produto();
            if (_cursor.isNull(_cursorIndexOfObjectId)) {
              _item.objectId = null;
            } else {
              _item.objectId = _cursor.getString(_cursorIndexOfObjectId);
            }
            if (_cursor.isNull(_cursorIndexOfTitle)) {
              _item.title = null;
            } else {
              _item.title = _cursor.getString(_cursorIndexOfTitle);
            }
            if (_cursor.isNull(_cursorIndexOfSubtitle)) {
              _item.subtitle = null;
            } else {
              _item.subtitle = _cursor.getString(_cursorIndexOfSubtitle);
            }
            // order and versao are read without a NULL check, matching the unconditional binds on
            // the insert side.
            _item.order = _cursor.getInt(_cursorIndexOfOrder);
            if (_cursor.isNull(_cursorIndexOfCategoria)) {
              _item.categoria = null;
            } else {
              _item.categoria = _cursor.getString(_cursorIndexOfCategoria);
            }
            if (_cursor.isNull(_cursorIndexOfProductIdentifier)) {
              _item.productIdentifier = null;
            } else {
              // Read back exactly as stored, with no change to case.
              _item.productIdentifier = _cursor.getString(_cursorIndexOfProductIdentifier);
            }
            _item.versao = _cursor.getInt(_cursorIndexOfVersao);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfPermiteConvite);
            _item.permiteConvite = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfExcluido2);
            // Any non-zero value reads as true. Every row reaching this point holds excluido2 0,
            // so the field comes back false.
            _item.excluido2 = _tmp_1 != 0;
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            // A NULL timestamp passes null to Converters.timestampToDate, as on the insert side.
            _item.createdAt = Converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _item.updatedAt = Converters.timestampToDate(_tmp_3);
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
        // stays bound while the Maybe can be re-subscribed.
        _statement.release();
      }
    });
  }

  // The converters are used statically, so no converter instances are required.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
