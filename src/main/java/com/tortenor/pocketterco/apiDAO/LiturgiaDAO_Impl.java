/*
 * Stores and looks up liturgy records in a Room-managed SQLite table named liturgia, mapping each
 * field of a Liturgia object to one column. insertAll writes a whole list through a single
 * reusable insertion adapter inside one transaction. findLiturgiaPorDia reads back at most one row
 * whose data column equals a given Long. Both directions pass the three date fields through
 * Converters and turn the two Boolean fields into 0/1 integers, so the write and read mappings
 * must change together. Neither method queries or writes the database when called; the work runs
 * each time the returned Completable or Maybe is subscribed.
 */
package com.tortenor.pocketterco.apiDAO;

import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.tortenor.pocketterco.apiDAO.model.Liturgia;
import com.tortenor.pocketterco.service.Converters;

import io.reactivex.rxjava3.core.Completable;
import io.reactivex.rxjava3.core.Maybe;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements LiturgiaDAO against the RoomDatabase given to the constructor, holding no state
 * beyond that database and one reusable insertion adapter.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class LiturgiaDAO_Impl implements LiturgiaDAO {
  // Shared by the insertion adapter and both methods; every read and write goes through it.
  private final RoomDatabase db;

  // Built once in the constructor and reused by every insertAll call; it owns the INSERT statement
  // text and the field-to-placeholder binding.
  private final EntityInsertionAdapter<Liturgia> __insertionAdapterOfLiturgia;

  // Builds the insertion adapter at once, so the object is ready for both methods as soon as it is
  // constructed.
  public LiturgiaDAO_Impl(final RoomDatabase db) {
    this.db = db;
    // The adapter pairs createQuery with bind: the SQL lists 33 columns, and bind fills
    // placeholder n with the n-th column's field, so both lists must keep the same order and
    // length when a column is added or removed.
    this.__insertionAdapterOfLiturgia = new EntityInsertionAdapter<Liturgia>(db) {
      @Override
      @NonNull
      protected String createQuery() {
        // OR REPLACE makes an insert that collides with an existing row on a primary or unique key
        // delete that row and write the new one, so inserting the same record twice leaves one row
        // holding the latest values.
        return "INSERT OR REPLACE INTO `liturgia` (`objectId`,`data`,`titulo`,`contador`,`cor`,`leitura1Original`,`leitura1`,`salmo`,`salmoYoutube`,`leitura2`,`evangelhoOriginal`,`evangelho`,`tituloHomilia`,`reflexaoCNBB`,`tituloAudioHomilia`,`textoAudioHomilia`,`audioHomilia`,`publicidadeAndroid`,`memoriaFacultativa`,`antifonaDeEntrada`,`gloria`,`credo`,`oracaoDoDia`,`antifonaDoEvangelho`,`linkMissa`,`antifonaDoOfertorio`,`sobreAsOferendas`,`antifonaDaComunhao`,`depoisDaComunhao`,`textoHomilia`,`santoDoDiaOriginal`,`createdAt`,`updatedAt`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      // Called once per entity, with placeholders numbered from 1. Each nullable field binds NULL
      // when null, so a missing value is never stored as empty text or 0.
      @Override
      protected void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final Liturgia entity) {
        // objectId is bound like every text field: null becomes NULL, otherwise the string is
        // bound as is.
        if (entity.objectId == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.objectId);
        }
        // The date is stored as the Long returned by Converters.dateToTimestamp, and a null result
        // stores NULL. findLiturgiaPorDia reads it back through Converters.timestampToDate, so both
        // conversions must stay in step.
        final Long _tmp = Converters.dateToTimestamp(entity.data);
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        if (entity.titulo == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.titulo);
        }
        if (entity.contador == null) {
          statement.bindNull(4);
        } else {
          statement.bindString(4, entity.contador);
        }
        if (entity.cor == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.cor);
        }
        if (entity.leitura1Original == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, entity.leitura1Original);
        }
        if (entity.leitura1 == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.leitura1);
        }
        if (entity.salmo == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.salmo);
        }
        if (entity.salmoYoutube == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, entity.salmoYoutube);
        }
        if (entity.leitura2 == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, entity.leitura2);
        }
        if (entity.evangelhoOriginal == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, entity.evangelhoOriginal);
        }
        if (entity.evangelho == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, entity.evangelho);
        }
        if (entity.tituloHomilia == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, entity.tituloHomilia);
        }
        if (entity.reflexaoCNBB == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, entity.reflexaoCNBB);
        }
        if (entity.tituloAudioHomilia == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, entity.tituloAudioHomilia);
        }
        if (entity.textoAudioHomilia == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, entity.textoAudioHomilia);
        }
        if (entity.audioHomilia == null) {
          statement.bindNull(17);
        } else {
          statement.bindString(17, entity.audioHomilia);
        }
        if (entity.publicidadeAndroid == null) {
          statement.bindNull(18);
        } else {
          statement.bindString(18, entity.publicidadeAndroid);
        }
        if (entity.memoriaFacultativa == null) {
          statement.bindNull(19);
        } else {
          statement.bindString(19, entity.memoriaFacultativa);
        }
        if (entity.antifonaDeEntrada == null) {
          statement.bindNull(20);
        } else {
          statement.bindString(20, entity.antifonaDeEntrada);
        }
        // SQLite has no boolean type, so gloria is stored as an integer: true becomes 1, false
        // becomes 0, and null stays NULL, keeping three distinct states that findLiturgiaPorDia
        // decodes again.
        final Integer _tmp_1;
        if (entity.gloria == null) {
          _tmp_1 = null;
        } else {
          _tmp_1 = entity.gloria ? 1 : 0;
        }
        if (_tmp_1 == null) {
          statement.bindNull(21);
        } else {
          statement.bindLong(21, _tmp_1);
        }
        // credo uses the same three-state 1/0/NULL encoding as gloria, in column 22.
        final Integer _tmp_2;
        if (entity.credo == null) {
          _tmp_2 = null;
        } else {
          _tmp_2 = entity.credo ? 1 : 0;
        }
        if (_tmp_2 == null) {
          statement.bindNull(22);
        } else {
          statement.bindLong(22, _tmp_2);
        }
        if (entity.oracaoDoDia == null) {
          statement.bindNull(23);
        } else {
          statement.bindString(23, entity.oracaoDoDia);
        }
        if (entity.antifonaDoEvangelho == null) {
          statement.bindNull(24);
        } else {
          statement.bindString(24, entity.antifonaDoEvangelho);
        }
        if (entity.linkMissa == null) {
          statement.bindNull(25);
        } else {
          statement.bindString(25, entity.linkMissa);
        }
        if (entity.antifonaDoOfertorio == null) {
          statement.bindNull(26);
        } else {
          statement.bindString(26, entity.antifonaDoOfertorio);
        }
        if (entity.sobreAsOferendas == null) {
          statement.bindNull(27);
        } else {
          statement.bindString(27, entity.sobreAsOferendas);
        }
        if (entity.antifonaDaComunhao == null) {
          statement.bindNull(28);
        } else {
          statement.bindString(28, entity.antifonaDaComunhao);
        }
        if (entity.depoisDaComunhao == null) {
          statement.bindNull(29);
        } else {
          statement.bindString(29, entity.depoisDaComunhao);
        }
        if (entity.textoHomilia == null) {
          statement.bindNull(30);
        } else {
          statement.bindString(30, entity.textoHomilia);
        }
        if (entity.santoDoDiaOriginal == null) {
          statement.bindNull(31);
        } else {
          statement.bindString(31, entity.santoDoDiaOriginal);
        }
        // createdAt and updatedAt take the same Converters.dateToTimestamp path as data, so a null
        // result stores NULL here too.
        final Long _tmp_3 = Converters.dateToTimestamp(entity.createdAt);
        if (_tmp_3 == null) {
          statement.bindNull(32);
        } else {
          statement.bindLong(32, _tmp_3);
        }
        final Long _tmp_4 = Converters.dateToTimestamp(entity.updatedAt);
        if (_tmp_4 == null) {
          statement.bindNull(33);
        } else {
          statement.bindLong(33, _tmp_4);
        }
      }
    };
  }

  // Writes the whole list as one unit when the returned Completable is subscribed; each
  // subscription repeats the inserts. An empty list runs an empty transaction and completes
  // normally.
  @Override
  public Completable insertAll(final List<Liturgia> liturgiasList) {
    return Completable.fromCallable(new Callable<Void>() {
      @Override
      public Void call() throws Exception {
        // Wrapping every row in one transaction means a failure partway through, say on the third
        // of five rows, rolls back the first two as well, and the exception reaches the
        // Completable's error signal.
        db.beginTransaction();
        try {
          // The adapter binds and executes its one INSERT statement for each list element in turn,
          // all inside the open transaction.
          __insertionAdapterOfLiturgia.insert(liturgiasList);
          // Reached only if insert returned without throwing; without this mark, endTransaction
          // discards the writes.
          db.setTransactionSuccessful();
          return null;
        } finally {
          // Runs on success and failure alike, so the transaction is always closed; it commits
          // only when setTransactionSuccessful ran.
          db.endTransaction();
        }
      }
    });
  }

  // Matches dia against the stored data column, which holds the Long form produced by
  // Converters.dateToTimestamp. The caller must pass a value in that same form.
  @Override
  public Maybe<Liturgia> findLiturgiaPorDia(final Long dia) {
    // There is no ORDER BY, so if several rows share the same data value, which one LIMIT 1
    // returns is not fixed.
    final String _sql = "SELECT * FROM liturgia WHERE (data = ?) LIMIT 1";
    // The query is acquired and bound now, at call time, and the same bound statement is reused by
    // every subscription to the returned Maybe.
    final RoomSQLiteQuery statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null dia binds NULL, and in SQL "data = NULL" is never true, so a null argument matches no
    // row and the Maybe completes empty, even when rows with a NULL data column exist.
    if (dia == null) {
      statement.bindNull(_argIndex);
    } else {
      statement.bindLong(_argIndex, dia);
    }
    // Returning null from the callable makes Maybe.fromCallable complete without a value rather
    // than emit null, which is how "no liturgy for that day" reaches the caller.
    return Maybe.fromCallable(new Callable<Liturgia>() {
      @Override
      public Liturgia call() throws Exception {
        final Cursor _cursor = DBUtil.query(db, statement, false, null);
        try {
          // Column positions are looked up by name rather than assumed, so they hold whatever
          // order SELECT * returns; a missing column throws here, before any row is read.
          final int _cursorIndexOfObjectId = CursorUtil.getColumnIndexOrThrow(_cursor, "objectId");
          final int _cursorIndexOfData = CursorUtil.getColumnIndexOrThrow(_cursor, "data");
          final int _cursorIndexOfTitulo = CursorUtil.getColumnIndexOrThrow(_cursor, "titulo");
          final int _cursorIndexOfContador = CursorUtil.getColumnIndexOrThrow(_cursor, "contador");
          final int _cursorIndexOfCor = CursorUtil.getColumnIndexOrThrow(_cursor, "cor");
          final int _cursorIndexOfLeitura1Original = CursorUtil.getColumnIndexOrThrow(_cursor, "leitura1Original");
          final int _cursorIndexOfLeitura1 = CursorUtil.getColumnIndexOrThrow(_cursor, "leitura1");
          final int _cursorIndexOfSalmo = CursorUtil.getColumnIndexOrThrow(_cursor, "salmo");
          final int _cursorIndexOfSalmoYoutube = CursorUtil.getColumnIndexOrThrow(_cursor, "salmoYoutube");
          final int _cursorIndexOfLeitura2 = CursorUtil.getColumnIndexOrThrow(_cursor, "leitura2");
          final int _cursorIndexOfEvangelhoOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "evangelhoOriginal");
          final int _cursorIndexOfEvangelho = CursorUtil.getColumnIndexOrThrow(_cursor, "evangelho");
          final int _cursorIndexOfTituloHomilia = CursorUtil.getColumnIndexOrThrow(_cursor, "tituloHomilia");
          final int _cursorIndexOfReflexaoCNBB = CursorUtil.getColumnIndexOrThrow(_cursor, "reflexaoCNBB");
          final int _cursorIndexOfTituloAudioHomilia = CursorUtil.getColumnIndexOrThrow(_cursor, "tituloAudioHomilia");
          final int _cursorIndexOfTextoAudioHomilia = CursorUtil.getColumnIndexOrThrow(_cursor, "textoAudioHomilia");
          final int _cursorIndexOfAudioHomilia = CursorUtil.getColumnIndexOrThrow(_cursor, "audioHomilia");
          final int _cursorIndexOfPublicidadeAndroid = CursorUtil.getColumnIndexOrThrow(_cursor, "publicidadeAndroid");
          final int _cursorIndexOfMemoriaFacultativa = CursorUtil.getColumnIndexOrThrow(_cursor, "memoriaFacultativa");
          final int _cursorIndexOfAntifonaDeEntrada = CursorUtil.getColumnIndexOrThrow(_cursor, "antifonaDeEntrada");
          final int _cursorIndexOfGloria = CursorUtil.getColumnIndexOrThrow(_cursor, "gloria");
          final int _cursorIndexOfCredo = CursorUtil.getColumnIndexOrThrow(_cursor, "credo");
          final int _cursorIndexOfOracaoDoDia = CursorUtil.getColumnIndexOrThrow(_cursor, "oracaoDoDia");
          final int _cursorIndexOfAntifonaDoEvangelho = CursorUtil.getColumnIndexOrThrow(_cursor, "antifonaDoEvangelho");
          final int _cursorIndexOfLinkMissa = CursorUtil.getColumnIndexOrThrow(_cursor, "linkMissa");
          final int _cursorIndexOfAntifonaDoOfertorio = CursorUtil.getColumnIndexOrThrow(_cursor, "antifonaDoOfertorio");
          final int _cursorIndexOfSobreAsOferendas = CursorUtil.getColumnIndexOrThrow(_cursor, "sobreAsOferendas");
          final int _cursorIndexOfAntifonaDaComunhao = CursorUtil.getColumnIndexOrThrow(_cursor, "antifonaDaComunhao");
          final int _cursorIndexOfDepoisDaComunhao = CursorUtil.getColumnIndexOrThrow(_cursor, "depoisDaComunhao");
          final int _cursorIndexOfTextoHomilia = CursorUtil.getColumnIndexOrThrow(_cursor, "textoHomilia");
          final int _cursorIndexOfSantoDoDiaOriginal = CursorUtil.getColumnIndexOrThrow(_cursor, "santoDoDiaOriginal");
          final int _cursorIndexOfCreatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "createdAt");
          final int _cursorIndexOfUpdatedAt = CursorUtil.getColumnIndexOrThrow(_cursor, "updatedAt");
          final Liturgia _result;
          // Only the first row is read; an empty cursor leaves the result null.
          if (_cursor.moveToFirst()) {
            _result = new Liturgia();
            if (_cursor.isNull(_cursorIndexOfObjectId)) {
              _result.objectId = null;
            } else {
              _result.objectId = _cursor.getString(_cursorIndexOfObjectId);
            }
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfData)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfData);
            }
            // Reverses the write path: NULL in the column gives a null Long, which goes to
            // Converters.timestampToDate.
            _result.data = Converters.timestampToDate(_tmp);
            if (_cursor.isNull(_cursorIndexOfTitulo)) {
              _result.titulo = null;
            } else {
              _result.titulo = _cursor.getString(_cursorIndexOfTitulo);
            }
            if (_cursor.isNull(_cursorIndexOfContador)) {
              _result.contador = null;
            } else {
              _result.contador = _cursor.getString(_cursorIndexOfContador);
            }
            if (_cursor.isNull(_cursorIndexOfCor)) {
              _result.cor = null;
            } else {
              _result.cor = _cursor.getString(_cursorIndexOfCor);
            }
            if (_cursor.isNull(_cursorIndexOfLeitura1Original)) {
              _result.leitura1Original = null;
            } else {
              _result.leitura1Original = _cursor.getString(_cursorIndexOfLeitura1Original);
            }
            if (_cursor.isNull(_cursorIndexOfLeitura1)) {
              _result.leitura1 = null;
            } else {
              _result.leitura1 = _cursor.getString(_cursorIndexOfLeitura1);
            }
            if (_cursor.isNull(_cursorIndexOfSalmo)) {
              _result.salmo = null;
            } else {
              _result.salmo = _cursor.getString(_cursorIndexOfSalmo);
            }
            if (_cursor.isNull(_cursorIndexOfSalmoYoutube)) {
              _result.salmoYoutube = null;
            } else {
              _result.salmoYoutube = _cursor.getString(_cursorIndexOfSalmoYoutube);
            }
            if (_cursor.isNull(_cursorIndexOfLeitura2)) {
              _result.leitura2 = null;
            } else {
              _result.leitura2 = _cursor.getString(_cursorIndexOfLeitura2);
            }
            if (_cursor.isNull(_cursorIndexOfEvangelhoOriginal)) {
              _result.evangelhoOriginal = null;
            } else {
              _result.evangelhoOriginal = _cursor.getString(_cursorIndexOfEvangelhoOriginal);
            }
            if (_cursor.isNull(_cursorIndexOfEvangelho)) {
              _result.evangelho = null;
            } else {
              _result.evangelho = _cursor.getString(_cursorIndexOfEvangelho);
            }
            if (_cursor.isNull(_cursorIndexOfTituloHomilia)) {
              _result.tituloHomilia = null;
            } else {
              _result.tituloHomilia = _cursor.getString(_cursorIndexOfTituloHomilia);
            }
            if (_cursor.isNull(_cursorIndexOfReflexaoCNBB)) {
              _result.reflexaoCNBB = null;
            } else {
              _result.reflexaoCNBB = _cursor.getString(_cursorIndexOfReflexaoCNBB);
            }
            if (_cursor.isNull(_cursorIndexOfTituloAudioHomilia)) {
              _result.tituloAudioHomilia = null;
            } else {
              _result.tituloAudioHomilia = _cursor.getString(_cursorIndexOfTituloAudioHomilia);
            }
            if (_cursor.isNull(_cursorIndexOfTextoAudioHomilia)) {
              _result.textoAudioHomilia = null;
            } else {
              _result.textoAudioHomilia = _cursor.getString(_cursorIndexOfTextoAudioHomilia);
            }
            if (_cursor.isNull(_cursorIndexOfAudioHomilia)) {
              _result.audioHomilia = null;
            } else {
              _result.audioHomilia = _cursor.getString(_cursorIndexOfAudioHomilia);
            }
            if (_cursor.isNull(_cursorIndexOfPublicidadeAndroid)) {
              _result.publicidadeAndroid = null;
            } else {
              _result.publicidadeAndroid = _cursor.getString(_cursorIndexOfPublicidadeAndroid);
            }
            if (_cursor.isNull(_cursorIndexOfMemoriaFacultativa)) {
              _result.memoriaFacultativa = null;
            } else {
              _result.memoriaFacultativa = _cursor.getString(_cursorIndexOfMemoriaFacultativa);
            }
            if (_cursor.isNull(_cursorIndexOfAntifonaDeEntrada)) {
              _result.antifonaDeEntrada = null;
            } else {
              _result.antifonaDeEntrada = _cursor.getString(_cursorIndexOfAntifonaDeEntrada);
            }
            // Decodes gloria as bind wrote it: NULL stays null and any non-zero integer reads as
            // true, so a stored 1 gives true, 0 gives false, and a stored 2 would also give true.
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfGloria)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfGloria);
            }
            final Boolean _tmp_2;
            if (_tmp_1 == null) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _tmp_1 != 0;
            }
            _result.gloria = _tmp_2;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfCredo)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfCredo);
            }
            final Boolean _tmp_4;
            if (_tmp_3 == null) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _tmp_3 != 0;
            }
            _result.credo = _tmp_4;
            if (_cursor.isNull(_cursorIndexOfOracaoDoDia)) {
              _result.oracaoDoDia = null;
            } else {
              _result.oracaoDoDia = _cursor.getString(_cursorIndexOfOracaoDoDia);
            }
            if (_cursor.isNull(_cursorIndexOfAntifonaDoEvangelho)) {
              _result.antifonaDoEvangelho = null;
            } else {
              _result.antifonaDoEvangelho = _cursor.getString(_cursorIndexOfAntifonaDoEvangelho);
            }
            if (_cursor.isNull(_cursorIndexOfLinkMissa)) {
              _result.linkMissa = null;
            } else {
              _result.linkMissa = _cursor.getString(_cursorIndexOfLinkMissa);
            }
            if (_cursor.isNull(_cursorIndexOfAntifonaDoOfertorio)) {
              _result.antifonaDoOfertorio = null;
            } else {
              _result.antifonaDoOfertorio = _cursor.getString(_cursorIndexOfAntifonaDoOfertorio);
            }
            if (_cursor.isNull(_cursorIndexOfSobreAsOferendas)) {
              _result.sobreAsOferendas = null;
            } else {
              _result.sobreAsOferendas = _cursor.getString(_cursorIndexOfSobreAsOferendas);
            }
            if (_cursor.isNull(_cursorIndexOfAntifonaDaComunhao)) {
              _result.antifonaDaComunhao = null;
            } else {
              _result.antifonaDaComunhao = _cursor.getString(_cursorIndexOfAntifonaDaComunhao);
            }
            if (_cursor.isNull(_cursorIndexOfDepoisDaComunhao)) {
              _result.depoisDaComunhao = null;
            } else {
              _result.depoisDaComunhao = _cursor.getString(_cursorIndexOfDepoisDaComunhao);
            }
            if (_cursor.isNull(_cursorIndexOfTextoHomilia)) {
              _result.textoHomilia = null;
            } else {
              _result.textoHomilia = _cursor.getString(_cursorIndexOfTextoHomilia);
            }
            if (_cursor.isNull(_cursorIndexOfSantoDoDiaOriginal)) {
              _result.santoDoDiaOriginal = null;
            } else {
              _result.santoDoDiaOriginal = _cursor.getString(_cursorIndexOfSantoDoDiaOriginal);
            }
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfCreatedAt)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfCreatedAt);
            }
            _result.createdAt = Converters.timestampToDate(_tmp_5);
            final Long _tmp_6;
            if (_cursor.isNull(_cursorIndexOfUpdatedAt)) {
              _tmp_6 = null;
            } else {
              _tmp_6 = _cursor.getLong(_cursorIndexOfUpdatedAt);
            }
            _result.updatedAt = Converters.timestampToDate(_tmp_6);
          } else {
            // With no matching row, the null result turns into an empty Maybe, not an error.
            _result = null;
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor whether mapping succeeds or throws, for example
          // from getColumnIndexOrThrow.
          _cursor.close();
        }
      }

      // The pooled query is handed back only when this callable object is garbage-collected, not
      // after each run, because later subscriptions still read the same bound statement.
      @Override
      protected void finalize() {
        statement.release();
      }
    });
  }

  // Returns an empty list on every call, so this DAO names no converter classes; the date
  // conversions above are direct static calls to Converters.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
