/*
 * Supplies the concrete Room database behind CacheDatabase, covering seven tables: oracao,
 * etiqueta, mensagem, musica, liturgia, produto and notification_channel. createOpenHelper wraps a
 * schema delegate in a RoomOpenHelper, which creates, drops, opens and validates those tables, and
 * hands it to the configured SQLite open-helper factory. The table names appear in five places
 * that must stay in step: createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables. Each DAO accessor lazily builds one DAO_Impl bound
 * to this database and caches it in a volatile field under double-checked locking. clearAllTables
 * empties every table in one transaction and then checkpoints and vacuums the file.
 */
package com.tortenor.pocketterco;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.tortenor.pocketterco.apiDAO.EtiquetaDAO;
import com.tortenor.pocketterco.apiDAO.EtiquetaDAO_Impl;
import com.tortenor.pocketterco.apiDAO.LiturgiaDAO;
import com.tortenor.pocketterco.apiDAO.LiturgiaDAO_Impl;
import com.tortenor.pocketterco.apiDAO.MensagemDAO;
import com.tortenor.pocketterco.apiDAO.MensagemDAO_Impl;
import com.tortenor.pocketterco.apiDAO.MusicaDAO;
import com.tortenor.pocketterco.apiDAO.MusicaDAO_Impl;
import com.tortenor.pocketterco.apiDAO.NotificationChannelDAO;
import com.tortenor.pocketterco.apiDAO.NotificationChannelDAO_Impl;
import com.tortenor.pocketterco.apiDAO.OracaoDAO;
import com.tortenor.pocketterco.apiDAO.OracaoDAO_Impl;
import com.tortenor.pocketterco.apiDAO.ProdutoDAO;
import com.tortenor.pocketterco.apiDAO.ProdutoDAO_Impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete subclass of the application's CacheDatabase; Room's base class calls the protected
 * factory methods below while the database is being built.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PocketTercoApplication_CacheDatabase_Impl extends PocketTercoApplication.CacheDatabase {
  // Lazily filled cache for the oracao DAO; volatile so that a thread taking the unlocked fast
  // path in oracaoDAO sees a fully built instance published by another thread.
  private volatile OracaoDAO _oracaoDAO;

  private volatile EtiquetaDAO _etiquetaDAO;

  private volatile MensagemDAO _mensagemDAO;

  private volatile MusicaDAO _musicaDAO;

  private volatile LiturgiaDAO _liturgiaDAO;

  private volatile ProdutoDAO _produtoDAO;

  private volatile NotificationChannelDAO _notificationChannelDAO;

  // Room calls this once during database setup; the returned helper owns the physical SQLite
  // connection for the lifetime of this database object.
  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The delegate's version 4 is the schema version Room compares with the file's stored version
    // to decide between create, migrate or plain open; the first hash string passed after this
    // delegate must equal the value written into room_master_table below.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(4) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // objectId is the only primary-key column, and mostrar and excluido are NOT NULL; the
        // validation map for oracao must declare the same types, nullability and key position, or
        // opening will fail validation.
        db.execSQL("CREATE TABLE IF NOT EXISTS `oracao` (`objectId` TEXT NOT NULL, `nome` TEXT, `text` TEXT, `categoria` TEXT, `slug` TEXT, `createdAt` INTEGER, `updatedAt` INTEGER, `textoHtml` TEXT, `mostrar` INTEGER NOT NULL, `excluido` INTEGER NOT NULL, PRIMARY KEY(`objectId`))");
        // Non-unique index on nome; onValidateSchema expects exactly this index name, column and
        // ascending order, so renaming it here alone breaks validation.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_oracao_nome` ON `oracao` (`nome`)");
        // etiqueta has no index, and its NOT NULL columns are ordem and excluido; both facts are
        // repeated in the etiqueta validation block.
        db.execSQL("CREATE TABLE IF NOT EXISTS `etiqueta` (`objectId` TEXT NOT NULL, `nome` TEXT, `ordem` INTEGER NOT NULL, `excluido` INTEGER NOT NULL, `escopo` TEXT, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`objectId`))");
        // Fifteen columns; mostrarEm, expirarEm, createdAt and updatedAt are nullable INTEGER,
        // while excluido and usaIntencoes are NOT NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `mensagem` (`objectId` TEXT NOT NULL, `titulo` TEXT, `texto` TEXT, `urlImagem` TEXT, `mostrarEm` INTEGER, `expirarEm` INTEGER, `createdAt` INTEGER, `updatedAt` INTEGER, `excluido` INTEGER NOT NULL, `usaIntencoes` INTEGER NOT NULL, `acao` TEXT, `plataforma` TEXT, `appMajorVersion` TEXT, `usuario` TEXT, `instalacao` TEXT, PRIMARY KEY(`objectId`))");
        // Five NOT NULL INTEGER columns (ordem, compartilhar, tocaEmTerco, mostrar, excluido);
        // every other column besides the key accepts NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `musica` (`objectId` TEXT NOT NULL, `titulo` TEXT, `CD` TEXT, `autor` TEXT, `letra` TEXT, `linkYoutube` TEXT, `linkPlaybackYoutube` TEXT, `linkCifra` TEXT, `arquivoRemoto` TEXT, `arquivoRemotoPbk` TEXT, `salmoId` TEXT, `ordem` INTEGER NOT NULL, `compartilhar` INTEGER NOT NULL, `tocaEmTerco` INTEGER NOT NULL, `mostrar` INTEGER NOT NULL, `excluido` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`objectId`))");
        // Non-unique index on musica.titulo, declared again in the musica validation block as
        // index_musica_titulo.
        db.execSQL("CREATE INDEX IF NOT EXISTS `index_musica_titulo` ON `musica` (`titulo`)");
        // Thirty-three columns with no index; gloria and credo are nullable INTEGER, unlike the
        // NOT NULL flag columns in the other tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `liturgia` (`objectId` TEXT NOT NULL, `data` INTEGER, `titulo` TEXT, `contador` TEXT, `cor` TEXT, `leitura1Original` TEXT, `leitura1` TEXT, `salmo` TEXT, `salmoYoutube` TEXT, `leitura2` TEXT, `evangelhoOriginal` TEXT, `evangelho` TEXT, `tituloHomilia` TEXT, `reflexaoCNBB` TEXT, `tituloAudioHomilia` TEXT, `textoAudioHomilia` TEXT, `audioHomilia` TEXT, `publicidadeAndroid` TEXT, `memoriaFacultativa` TEXT, `antifonaDeEntrada` TEXT, `gloria` INTEGER, `credo` INTEGER, `oracaoDoDia` TEXT, `antifonaDoEvangelho` TEXT, `linkMissa` TEXT, `antifonaDoOfertorio` TEXT, `sobreAsOferendas` TEXT, `antifonaDaComunhao` TEXT, `depoisDaComunhao` TEXT, `textoHomilia` TEXT, `santoDoDiaOriginal` TEXT, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`objectId`))");
        // The column named order is a SQL keyword, so it works here only because every identifier
        // is wrapped in backticks; excluido2 is the NOT NULL flag column for this table and is
        // spelled that way in validation too.
        db.execSQL("CREATE TABLE IF NOT EXISTS `produto` (`objectId` TEXT NOT NULL, `title` TEXT, `subtitle` TEXT, `order` INTEGER NOT NULL, `categoria` TEXT, `productIdentifier` TEXT, `versao` INTEGER NOT NULL, `permiteConvite` INTEGER NOT NULL, `excluido2` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`objectId`))");
        // Here excluido is a nullable INTEGER, unlike the NOT NULL excluido in oracao, etiqueta,
        // mensagem and musica; validation checks it with notNull set to false.
        db.execSQL("CREATE TABLE IF NOT EXISTS `notification_channel` (`objectId` TEXT NOT NULL, `nome` TEXT, `descricao` TEXT, `channelId` TEXT, `excluido` INTEGER, PRIMARY KEY(`objectId`))");
        // Room's bookkeeping table is created alongside the data tables and is not in
        // dropAllTables, so it survives a destructive rebuild.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id keeps a single row, so re-running createAllTables
        // overwrites the stored hash instead of adding a second row; Room reads this row on open
        // to check that the file matches this schema.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '438c19ff07a48a61c459dd844e3b9936')");
      }

      // Used when Room rebuilds the database destructively: all seven data tables are dropped,
      // then each registered callback is told through onDestructiveMigration.
      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `oracao`");
        db.execSQL("DROP TABLE IF EXISTS `etiqueta`");
        db.execSQL("DROP TABLE IF EXISTS `mensagem`");
        db.execSQL("DROP TABLE IF EXISTS `musica`");
        db.execSQL("DROP TABLE IF EXISTS `liturgia`");
        db.execSQL("DROP TABLE IF EXISTS `produto`");
        db.execSQL("DROP TABLE IF EXISTS `notification_channel`");
        // mCallbacks is null when no callbacks were registered on the builder, so the loop is
        // guarded; the indexed loop walks the list in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      // Only forwards to registered callbacks; the tables themselves are made by createAllTables,
      // which RoomOpenHelper runs before this hook.
      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      // Runs on every open after any create or migrate step has finished.
      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is stored before the invalidation tracker starts and before user callbacks
        // run, so both can already use the open database through this object.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      // Clears FTS sync triggers before a migration runs; none of the tables created here is a
      // virtual FTS table.
      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      // RoomOpenHelper calls this to compare the file's schema with the expected one. Each table
      // is checked in turn, and the first mismatch returns an invalid result whose text shows the
      // expected and found TableInfo side by side. A table missing from the file reads back as an
      // empty TableInfo, so it also fails equals.
      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Column arguments are name, SQLite type, notNull, primary-key position, default value and
        // origin; objectId uses position 1 as the sole key column, and every other column uses 0,
        // meaning it is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsOracao = new HashMap<String, TableInfo.Column>(10);
        _columnsOracao.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("nome", new TableInfo.Column("nome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("text", new TableInfo.Column("text", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("categoria", new TableInfo.Column("categoria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("slug", new TableInfo.Column("slug", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("textoHtml", new TableInfo.Column("textoHtml", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("mostrar", new TableInfo.Column("mostrar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsOracao.put("excluido", new TableInfo.Column("excluido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // No foreign keys are declared for oracao, so the set read from the file must also be
        // empty.
        final HashSet<TableInfo.ForeignKey> _foreignKeysOracao = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOracao = new HashSet<TableInfo.Index>(1);
        // Arguments are index name, unique flag (false), indexed columns and their sort orders;
        // this must mirror the CREATE INDEX for oracao above.
        _indicesOracao.add(new TableInfo.Index("index_oracao_nome", false, Arrays.asList("nome"), Arrays.asList("ASC")));
        final TableInfo _infoOracao = new TableInfo("oracao", _columnsOracao, _foreignKeysOracao, _indicesOracao);
        // TableInfo.read queries the live database for this table's columns, foreign keys and
        // indices, so the comparison is against the actual file and not this class's own DDL.
        final TableInfo _existingOracao = TableInfo.read(db, "oracao");
        if (!_infoOracao.equals(_existingOracao)) {
          // The message names the table and its entity class so a failed open shows which entity
          // drifted.
          return new RoomOpenHelper.ValidationResult(false, "oracao(com.tortenor.pocketterco.apiDAO.model.Oracao).\n"
                  + " Expected:\n" + _infoOracao + "\n"
                  + " Found:\n" + _existingOracao);
        }
        // Seven columns for etiqueta; the capacity argument matches the column count, and the
        // empty index set means any index found on this table counts as a mismatch.
        final HashMap<String, TableInfo.Column> _columnsEtiqueta = new HashMap<String, TableInfo.Column>(7);
        _columnsEtiqueta.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("nome", new TableInfo.Column("nome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("ordem", new TableInfo.Column("ordem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("excluido", new TableInfo.Column("excluido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("escopo", new TableInfo.Column("escopo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEtiqueta.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEtiqueta = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEtiqueta = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEtiqueta = new TableInfo("etiqueta", _columnsEtiqueta, _foreignKeysEtiqueta, _indicesEtiqueta);
        final TableInfo _existingEtiqueta = TableInfo.read(db, "etiqueta");
        if (!_infoEtiqueta.equals(_existingEtiqueta)) {
          return new RoomOpenHelper.ValidationResult(false, "etiqueta(com.tortenor.pocketterco.apiDAO.model.Etiqueta).\n"
                  + " Expected:\n" + _infoEtiqueta + "\n"
                  + " Found:\n" + _existingEtiqueta);
        }
        // Mensagem check: fifteen columns, no foreign keys and no indices, matching its CREATE
        // TABLE.
        final HashMap<String, TableInfo.Column> _columnsMensagem = new HashMap<String, TableInfo.Column>(15);
        _columnsMensagem.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("titulo", new TableInfo.Column("titulo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("texto", new TableInfo.Column("texto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("urlImagem", new TableInfo.Column("urlImagem", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("mostrarEm", new TableInfo.Column("mostrarEm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("expirarEm", new TableInfo.Column("expirarEm", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("excluido", new TableInfo.Column("excluido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("usaIntencoes", new TableInfo.Column("usaIntencoes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("acao", new TableInfo.Column("acao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("plataforma", new TableInfo.Column("plataforma", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("appMajorVersion", new TableInfo.Column("appMajorVersion", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("usuario", new TableInfo.Column("usuario", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMensagem.put("instalacao", new TableInfo.Column("instalacao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMensagem = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMensagem = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMensagem = new TableInfo("mensagem", _columnsMensagem, _foreignKeysMensagem, _indicesMensagem);
        final TableInfo _existingMensagem = TableInfo.read(db, "mensagem");
        if (!_infoMensagem.equals(_existingMensagem)) {
          return new RoomOpenHelper.ValidationResult(false, "mensagem(com.tortenor.pocketterco.apiDAO.model.Mensagem).\n"
                  + " Expected:\n" + _infoMensagem + "\n"
                  + " Found:\n" + _existingMensagem);
        }
        // Musica check: eighteen columns and one index on titulo.
        final HashMap<String, TableInfo.Column> _columnsMusica = new HashMap<String, TableInfo.Column>(18);
        _columnsMusica.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("titulo", new TableInfo.Column("titulo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("CD", new TableInfo.Column("CD", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("autor", new TableInfo.Column("autor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("letra", new TableInfo.Column("letra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("linkYoutube", new TableInfo.Column("linkYoutube", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("linkPlaybackYoutube", new TableInfo.Column("linkPlaybackYoutube", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("linkCifra", new TableInfo.Column("linkCifra", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("arquivoRemoto", new TableInfo.Column("arquivoRemoto", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("arquivoRemotoPbk", new TableInfo.Column("arquivoRemotoPbk", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("salmoId", new TableInfo.Column("salmoId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("ordem", new TableInfo.Column("ordem", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("compartilhar", new TableInfo.Column("compartilhar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("tocaEmTerco", new TableInfo.Column("tocaEmTerco", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("mostrar", new TableInfo.Column("mostrar", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("excluido", new TableInfo.Column("excluido", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsMusica.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMusica = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMusica = new HashSet<TableInfo.Index>(1);
        _indicesMusica.add(new TableInfo.Index("index_musica_titulo", false, Arrays.asList("titulo"), Arrays.asList("ASC")));
        final TableInfo _infoMusica = new TableInfo("musica", _columnsMusica, _foreignKeysMusica, _indicesMusica);
        final TableInfo _existingMusica = TableInfo.read(db, "musica");
        if (!_infoMusica.equals(_existingMusica)) {
          return new RoomOpenHelper.ValidationResult(false, "musica(com.tortenor.pocketterco.apiDAO.model.Musica).\n"
                  + " Expected:\n" + _infoMusica + "\n"
                  + " Found:\n" + _existingMusica);
        }
        // Liturgia check: thirty-three columns, all nullable except the objectId key, with no
        // index.
        final HashMap<String, TableInfo.Column> _columnsLiturgia = new HashMap<String, TableInfo.Column>(33);
        _columnsLiturgia.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("data", new TableInfo.Column("data", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("titulo", new TableInfo.Column("titulo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("contador", new TableInfo.Column("contador", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("cor", new TableInfo.Column("cor", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("leitura1Original", new TableInfo.Column("leitura1Original", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("leitura1", new TableInfo.Column("leitura1", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("salmo", new TableInfo.Column("salmo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("salmoYoutube", new TableInfo.Column("salmoYoutube", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("leitura2", new TableInfo.Column("leitura2", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("evangelhoOriginal", new TableInfo.Column("evangelhoOriginal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("evangelho", new TableInfo.Column("evangelho", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("tituloHomilia", new TableInfo.Column("tituloHomilia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("reflexaoCNBB", new TableInfo.Column("reflexaoCNBB", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("tituloAudioHomilia", new TableInfo.Column("tituloAudioHomilia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("textoAudioHomilia", new TableInfo.Column("textoAudioHomilia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("audioHomilia", new TableInfo.Column("audioHomilia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("publicidadeAndroid", new TableInfo.Column("publicidadeAndroid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("memoriaFacultativa", new TableInfo.Column("memoriaFacultativa", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("antifonaDeEntrada", new TableInfo.Column("antifonaDeEntrada", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("gloria", new TableInfo.Column("gloria", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("credo", new TableInfo.Column("credo", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("oracaoDoDia", new TableInfo.Column("oracaoDoDia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("antifonaDoEvangelho", new TableInfo.Column("antifonaDoEvangelho", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("linkMissa", new TableInfo.Column("linkMissa", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("antifonaDoOfertorio", new TableInfo.Column("antifonaDoOfertorio", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("sobreAsOferendas", new TableInfo.Column("sobreAsOferendas", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("antifonaDaComunhao", new TableInfo.Column("antifonaDaComunhao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("depoisDaComunhao", new TableInfo.Column("depoisDaComunhao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("textoHomilia", new TableInfo.Column("textoHomilia", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("santoDoDiaOriginal", new TableInfo.Column("santoDoDiaOriginal", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsLiturgia.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysLiturgia = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesLiturgia = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoLiturgia = new TableInfo("liturgia", _columnsLiturgia, _foreignKeysLiturgia, _indicesLiturgia);
        final TableInfo _existingLiturgia = TableInfo.read(db, "liturgia");
        if (!_infoLiturgia.equals(_existingLiturgia)) {
          return new RoomOpenHelper.ValidationResult(false, "liturgia(com.tortenor.pocketterco.apiDAO.model.Liturgia).\n"
                  + " Expected:\n" + _infoLiturgia + "\n"
                  + " Found:\n" + _existingLiturgia);
        }
        // Produto check; order here is just a map key and column name and needs no quoting, unlike
        // in the SQL text.
        final HashMap<String, TableInfo.Column> _columnsProduto = new HashMap<String, TableInfo.Column>(11);
        _columnsProduto.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("title", new TableInfo.Column("title", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("subtitle", new TableInfo.Column("subtitle", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("order", new TableInfo.Column("order", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("categoria", new TableInfo.Column("categoria", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("productIdentifier", new TableInfo.Column("productIdentifier", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("versao", new TableInfo.Column("versao", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("permiteConvite", new TableInfo.Column("permiteConvite", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("excluido2", new TableInfo.Column("excluido2", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("createdAt", new TableInfo.Column("createdAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsProduto.put("updatedAt", new TableInfo.Column("updatedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysProduto = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesProduto = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoProduto = new TableInfo("produto", _columnsProduto, _foreignKeysProduto, _indicesProduto);
        final TableInfo _existingProduto = TableInfo.read(db, "produto");
        if (!_infoProduto.equals(_existingProduto)) {
          return new RoomOpenHelper.ValidationResult(false, "produto(com.tortenor.pocketterco.apiDAO.model.Produto).\n"
                  + " Expected:\n" + _infoProduto + "\n"
                  + " Found:\n" + _existingProduto);
        }
        // Notification_channel check: five columns, with excluido declared nullable to match its
        // DDL.
        final HashMap<String, TableInfo.Column> _columnsNotificationChannel = new HashMap<String, TableInfo.Column>(5);
        _columnsNotificationChannel.put("objectId", new TableInfo.Column("objectId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationChannel.put("nome", new TableInfo.Column("nome", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationChannel.put("descricao", new TableInfo.Column("descricao", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationChannel.put("channelId", new TableInfo.Column("channelId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsNotificationChannel.put("excluido", new TableInfo.Column("excluido", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysNotificationChannel = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesNotificationChannel = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoNotificationChannel = new TableInfo("notification_channel", _columnsNotificationChannel, _foreignKeysNotificationChannel, _indicesNotificationChannel);
        final TableInfo _existingNotificationChannel = TableInfo.read(db, "notification_channel");
        if (!_infoNotificationChannel.equals(_existingNotificationChannel)) {
          return new RoomOpenHelper.ValidationResult(false, "notification_channel(com.tortenor.pocketterco.apiDAO.model.NotificationChannel).\n"
                  + " Expected:\n" + _infoNotificationChannel + "\n"
                  + " Found:\n" + _existingNotificationChannel);
        }
        // Reached only when all seven tables compared equal, so the open proceeds.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "438c19ff07a48a61c459dd844e3b9936", "857b02d70d567423ab24b624b13cc947");
    // The helper configuration carries the context, the file name from Room's configuration and
    // the RoomOpenHelper callback that runs the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    // The factory comes from the database builder configuration, so the SQLite implementation in
    // use is chosen there and not in this class.
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // The tracker watches table changes so observers of a table can be notified after writes.
  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because the schema has no FTS shadow tables and no views; the seven
    // names passed after them are the tables the tracker observes and must match the tables
    // created above.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "oracao","etiqueta","mensagem","musica","liturgia","produto","notification_channel");
  }

  // Deletes every row while keeping the tables, their indices and the stored schema hash.
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, since the deletes and VACUUM below are blocking disk
    // work.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All seven deletes share one transaction: if any delete throws, setTransactionSuccessful is
      // skipped and endTransaction rolls them all back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `oracao`");
      _db.execSQL("DELETE FROM `etiqueta`");
      _db.execSQL("DELETE FROM `mensagem`");
      _db.execSQL("DELETE FROM `musica`");
      _db.execSQL("DELETE FROM `liturgia`");
      _db.execSQL("DELETE FROM `produto`");
      _db.execSQL("DELETE FROM `notification_channel`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint copies pending changes into the main
      // database file before VACUUM rewrites it.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM fails inside an open transaction, so it is skipped when this call is nested in a
      // caller's transaction; the deleted rows stay deleted, but the file is not compacted then.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  // Maps each DAO interface to the converter classes its implementation needs, so Room can check
  // at build time that every required converter was supplied; the map holds one entry per DAO.
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(OracaoDAO.class, OracaoDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(EtiquetaDAO.class, EtiquetaDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(MensagemDAO.class, MensagemDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(MusicaDAO.class, MusicaDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(LiturgiaDAO.class, LiturgiaDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(ProdutoDAO.class, ProdutoDAO_Impl.getRequiredConverters());
    _typeConvertersMap.put(NotificationChannelDAO.class, NotificationChannelDAO_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  // Returns an empty set, so Room expects no auto-migration spec instances from the builder.
  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  // Returns no automatic migrations, so upgrades from older versions rely on migrations added on
  // the builder or on a destructive rebuild through dropAllTables.
  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  // Double-checked locking: the unlocked read returns the cached DAO on the common path, and the
  // locked re-check ensures that two racing threads still create only one OracaoDAO_Impl for this
  // database.
  @Override
  public OracaoDAO oracaoDAO() {
    if (_oracaoDAO != null) {
      return _oracaoDAO;
    } else {
      // Locks on the database object itself, so all seven accessors share one lock; creating one
      // DAO briefly blocks first-time creation of the others.
      synchronized(this) {
        if(_oracaoDAO == null) {
          _oracaoDAO = new OracaoDAO_Impl(this);
        }
        return _oracaoDAO;
      }
    }
  }

  // Same lazy, single-instance pattern as oracaoDAO, caching the result in _etiquetaDAO.
  @Override
  public EtiquetaDAO etiquetaDAO() {
    if (_etiquetaDAO != null) {
      return _etiquetaDAO;
    } else {
      synchronized(this) {
        if(_etiquetaDAO == null) {
          _etiquetaDAO = new EtiquetaDAO_Impl(this);
        }
        return _etiquetaDAO;
      }
    }
  }

  // Lazily builds one MensagemDAO_Impl bound to this database and returns the cached instance on
  // later calls.
  @Override
  public MensagemDAO mensagemDAO() {
    if (_mensagemDAO != null) {
      return _mensagemDAO;
    } else {
      synchronized(this) {
        if(_mensagemDAO == null) {
          _mensagemDAO = new MensagemDAO_Impl(this);
        }
        return _mensagemDAO;
      }
    }
  }

  // Lazily builds one MusicaDAO_Impl; the re-check inside the lock stops a second instance when
  // two threads miss the cache together.
  @Override
  public MusicaDAO musicaDAO() {
    if (_musicaDAO != null) {
      return _musicaDAO;
    } else {
      synchronized(this) {
        if(_musicaDAO == null) {
          _musicaDAO = new MusicaDAO_Impl(this);
        }
        return _musicaDAO;
      }
    }
  }

  // Lazily builds and caches one LiturgiaDAO_Impl using the same locking as the other accessors.
  @Override
  public LiturgiaDAO liturgiaDAO() {
    if (_liturgiaDAO != null) {
      return _liturgiaDAO;
    } else {
      synchronized(this) {
        if(_liturgiaDAO == null) {
          _liturgiaDAO = new LiturgiaDAO_Impl(this);
        }
        return _liturgiaDAO;
      }
    }
  }

  // Lazily builds and caches one ProdutoDAO_Impl bound to this database.
  @Override
  public ProdutoDAO produtoDAO() {
    if (_produtoDAO != null) {
      return _produtoDAO;
    } else {
      synchronized(this) {
        if(_produtoDAO == null) {
          _produtoDAO = new ProdutoDAO_Impl(this);
        }
        return _produtoDAO;
      }
    }
  }

  // Lazily builds and caches one NotificationChannelDAO_Impl; like every accessor here, it never
  // returns null.
  @Override
  public NotificationChannelDAO notificationChannelDAO() {
    if (_notificationChannelDAO != null) {
      return _notificationChannelDAO;
    } else {
      synchronized(this) {
        if(_notificationChannelDAO == null) {
          _notificationChannelDAO = new NotificationChannelDAO_Impl(this);
        }
        return _notificationChannelDAO;
      }
    }
  }
}
