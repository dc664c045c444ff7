/*
 * Stores and reads mensagem rows in a Room SQLite database and returns both operations as RxJava
 * sources whose database work waits until they are subscribed. Writes go through one insertion
 * adapter built in the constructor. It maps each Mensagem field to a numbered placeholder, turning
 * dates into Long values, booleans into 1 or 0, and JSON fields into text through Converters.
 * Reads run a filtered query on the same database and rebuild each Mensagem by reversing those
 * conversions column by column. The insert column order, the bind indexes and the read-back
 * mapping must change together.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Mensagem;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class MensagemDAO_Impl implements MensagemDAO {
  // The database shared by the insert adapter and the query, so every read and write in this class
  // goes through it.
  private final RoomDatabase __db;

  // Built once in the constructor and reused for every insertAll call. It prepares the statement
  // from createQuery and fills it through bind for each entity in the list.
  private final EntityInsertionAdapter<Mensagem> __insertionAdapterOfMensagem;

  public MensagemDAO_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfMensagem = new EntityInsertionAdapter<Mensagem>(__db) {
      @Override
      protected String createQuery() {
        // OR REPLACE means a row that clashes on a unique or primary key is deleted and the new
        // one inserted, instead of the insert failing. The fifteen columns here must keep the same
        // order as the bind indexes 1 to 15 below, or values land in the wrong columns.
        return "INSERT OR REPLACE INTO `mensagem` (`objectId`,`titulo`,`texto`,`urlImagem`,`mostrarEm`,`expirarEm`,`createdAt`,`updatedAt`,`excluido`,`usaIntencoes`,`acao`,`plataforma`,`appMajorVersion`,`usuario`,`instalacao`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      protected void bind(final SupportSQLiteStatement statement, final Mensagem entity) {
        // Each nullable String field is bound as SQL NULL when absent and as text otherwise.
        // Indexes 2 to 4 repeat this pattern.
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
        if (entity.texto == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.texto);
        }
        if (entity.urlImagem == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.urlImagem);
        }
        // Dates are stored as integers through Converters.dateToTimestamp, which yields a Long here.
        // findAllAvailableForFactory compares these columns with its today argument, so both must
        // use the same unit.
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(entity.mostrarEm);
        if (_tmp == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = Converters.dateToTimestamp(entity.expirarEm);
        if (_tmp_1 == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, _tmp_1);
        }
        final Long _tmp_2;
        _tmp_2 = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp_2 == null) {
          statement.bindNull(7);
        } else {
          statement.bindLong(7, _tmp_2);
        }
        final Long _tmp_3;
        _tmp_3 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_3 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_3);
        }
        final int _tmp_4;
        // Booleans are stored as 1 or 0, so an excluido of true becomes 1.
        // findAllAvailableForFactory filters on excluido = 0, and the reader maps any non-zero
        // value back to true.
        _tmp_4 = entity.excluido ? 1 : 0;
        statement.bindLong(9, _tmp_4);
        final int _tmp_5;
        _tmp_5 = entity.usaIntencoes ? 1 : 0;
        statement.bindLong(10, _tmp_5);
        final String _tmp_6;
        // acao goes through the object converter, and columns 12 to 15 go through the array
        // converter. Whenever a converter returns null, the column is written as NULL.
        _tmp_6 = com.tortenor.pocketterco.service.Converters.JsonObjectToString(entity.acao);
        if (_tmp_6 == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, _tmp_6);
        }
        final String _tmp_7;
        _tmp_7 = com.tortenor.pocketterco.service.Converters.JsonArrayToString(entity.plataforma);
        if (_tmp_7 == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, _tmp_7);
        }
        final String _tmp_8;
        _tmp_8 = com.tortenor.pocketterco.service.Converters.JsonArrayToString(entity.appMajorVersion);
        if (_tmp_8 == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, _tmp_8);
        }
        final String _tmp_9;
        _tmp_9 = com.tortenor.pocketterco.service.Converters.JsonArrayToString(entity.usuario);
        if (_tmp_9 == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, _tmp_9);
        }
        final String _tmp_10;
        _tmp_10 = com.tortenor.pocketterco.service.Converters.JsonArrayToString(entity.instalacao);
        if (_tmp_10 == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, _tmp_10);
        }
      }
    };
  }

  @Override
  public Completable insertAll(final List<Mensagem> mensagens) {
    // fromCallable defers the write until subscription, and each subscription runs it again.
    // Inserting the whole list inside one transaction means either every Mensagem is stored or, if
    // any insert throws, none is.
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfMensagem.insert(mensagens);
          // Marking success before endTransaction is what makes endTransaction commit. If insert
          // throws, this line is skipped and the transaction is rolled back.
          __db.setTransactionSuccessful();
          return null;
        } finally {
          // Runs after success and after failure alike, so the transaction opened above is always
          // ended.
          __db.endTransaction();
        }
      }
    });
  }

  // The statement is prepared and bound when this method is called, but the query runs only when
  // the Maybe is subscribed. Every subscription reruns it with the same today value. The Maybe
  // succeeds with a list, possibly empty, or fails with the query's exception. It never completes
  // empty, because call always returns a non-null list.
  @Override
  public Maybe<List<Mensagem>> findAllAvailableForFactory(final Long today) {
    // Keeps rows not flagged excluido whose display window holds today, from mostrarEm inclusive
    // to expirarEm exclusive. With today 1000, a row with mostrarEm 900 and expirarEm 1000 is
    // dropped because 1000 < 1000 is false; with expirarEm 1001 it is kept. Rows with NULL in
    // either date never match. The latest mostrarEm comes first.
    final String _sql = "SELECT * FROM mensagem WHERE (excluido = 0) AND (mostrarEm <= ? AND ? < expirarEm) ORDER BY mostrarEm DESC ";
    // Two bind slots, because today appears twice in the SQL.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    // A null today binds NULL to both slots. Comparisons with NULL are never true in SQL, so no
    // row matches and the Maybe emits an empty list.
    if (today == null) {
      _statement.bindNull(1);
    } else {
      _statement.bindLong(1, today);
    }
    if (today == null) {
      _statement.bindNull(2);
    } else {
      _statement.bindLong(2, today);
    }
    return Maybe.fromCallable(new Callable<List<Mensagem>>() {
      @Override
      public List<Mensagem> call() throws Exception {
        // A fresh cursor is opened for each subscription. The finally block closes it even when
        // mapping a row throws.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once, before the loop. A missing column throws here
          // rather than reading a wrong index for every row.
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
          final int _cursorIndexOfTexto = CursorUtil.getColumnIndexOrThrow(_cursor, "texto");
          final int _cursorIndexOfUrlImagem = CursorUtil.getColumnIndexOrThrow(_cursor, "urlImagem");
          final int _cursorIndexOfMostrarEm = CursorUtil.getColumnIndexOrThrow(_cursor, "mostrarEm");
          final int _cursorIndexOfExpirarEm = CursorUtil.getColumnIndexOrThrow(_cursor, "expirarEm");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final int _cursorIndexOfExcluido = CursorUtil.getColumnIndexOrThrow(_cursor, "excluido");
          final int _cursorIndexOfUsaIntencoes = CursorUtil.getColumnIndexOrThrow(_cursor, "usaIntencoes");
          final int _cursorIndexOfAcao = CursorUtil.getColumnIndexOrThrow(_cursor, "acao");
          final int _cursorIndexOfPlataforma = CursorUtil.getColumnIndexOrThrow(_cursor, "plataforma");
          final int _cursorIndexOfAppMajorVersion = CursorUtil.getColumnIndexOrThrow(_cursor, "appMajorVersion");
          final int _cursorIndexOfUsuario = CursorUtil.getColumnIndexOrThrow(_cursor, "usuario");
          final int _cursorIndexOfInstalacao = CursorUtil.getColumnIndexOrThrow(_cursor, "instalacao");
          // Sizing the list to the row count avoids regrowing it as rows are added.
          final List<Mensagem> _result = new ArrayList<Mensagem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final Mensagem _item;
            _item = new Mensagem();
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
            if (_cursor.isNull(_cursorIndexOfTexto)) {
              _item.texto = null;
            } else {
              _item.texto = _cursor.getString(_cursorIndexOfTexto);
            }
            if (_cursor.isNull(_cursorIndexOfUrlImagem)) {
              _item.urlImagem = null;
            } else {
              _item.urlImagem = _cursor.getString(_cursorIndexOfUrlImagem);
            }
            // Each date column is read as NULL or a Long and passed to timestampToDate, the
            // reverse of the conversion used in bind.
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfMostrarEm)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfMostrarEm);
            }
            _item.mostrarEm = Converters.timestampToDate(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfExpirarEm)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfExpirarEm);
            }
            _item.expirarEm = Converters.timestampToDate(_tmp_1);
            final Long _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _item.createdAt = Converters.timestampToDate(_tmp_2);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _item.updatedAt = Converters.timestampToDate(_tmp_3);
            final int _tmp_4;
            // Any non-zero value reads as true, matching the 1 or 0 written by bind.
            _tmp_4 = _cursor.getInt(_cursorIndexOfExcluido);
            _item.excluido = _tmp_4 != 0;
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfUsaIntencoes);
            _item.usaIntencoes = _tmp_5 != 0;
            final String _tmp_7;
            // JSON columns are read back as text and parsed by the matching converter: the object
            // converter for acao and the array converter for the other four.
            if (_cursor.isNull(_cursorIndexOfAcao)) {
              _tmp_7 = null;
            } else {
              _tmp_7 = _cursor.getString(_cursorIndexOfAcao);
            }
            _item.acao = com.tortenor.pocketterco.service.Converters.stringToJsonObject(_tmp_7);
            final String _tmp_9;
            if (_cursor.isNull(_cursorIndexOfPlataforma)) {
              _tmp_9 = null;
            } else {
              _tmp_9 = _cursor.getString(_cursorIndexOfPlataforma);
            }
            _item.plataforma = com.tortenor.pocketterco.service.Converters.stringToJsonArray(_tmp_9);
            final String _tmp_11;
            if (_cursor.isNull(_cursorIndexOfAppMajorVersion)) {
              _tmp_11 = null;
            } else {
              _tmp_11 = _cursor.getString(_cursorIndexOfAppMajorVersion);
            }
            _item.appMajorVersion = com.tortenor.pocketterco.service.Converters.stringToJsonArray(_tmp_11);
            final String _tmp_13;
            if (_cursor.isNull(_cursorIndexOfUsuario)) {
              _tmp_13 = null;
            } else {
              _tmp_13 = _cursor.getString(_cursorIndexOfUsuario);
            }
            _item.usuario = com.tortenor.pocketterco.service.Converters.stringToJsonArray(_tmp_13);
            final String _tmp_15;
            if (_cursor.isNull(_cursorIndexOfInstalacao)) {
              _tmp_15 = null;
            } else {
              _tmp_15 = _cursor.getString(_cursorIndexOfInstalacao);
            }
            _item.instalacao = com.tortenor.pocketterco.service.Converters.stringToJsonArray(_tmp_15);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled query is handed back to Room only when this callable is garbage collected.
      // Until then, the bound statement stays usable for every later subscription of the same
      // Maybe.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Reports no converter classes that need an instance, since every Converters method here is
  // called statically.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
