/*
 * Defines the Room schema migration from version 1 to 2, which adds the liturgia and produto
 * tables, and collects it in an array of every migration declared here.
 */
package com.tortenor.pocketterco.migrations;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public class RoomMigrations {

    public static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase db) {
            // IF NOT EXISTS makes this statement do nothing on a database that already has the
            // table; the column types and nullability must match what Room expects for the entity
            // exactly, or Room rejects the schema when it validates it after migrating.
            db.execSQL("CREATE TABLE IF NOT EXISTS `liturgia` (`objectId` TEXT NOT NULL PRIMARY KEY, `data` INTEGER, `titulo` TEXT, `contador` TEXT, `cor` TEXT, `leitura1Original` TEXT, `leitura1` TEXT, `salmo` TEXT, `salmoYoutube` TEXT, `leitura2` TEXT, `evangelhoOriginal` TEXT, `evangelho` TEXT, `tituloHomilia` TEXT, `reflexaoCNBB` TEXT, `tituloAudioHomilia` TEXT, `textoAudioHomilia` TEXT, `audioHomilia` TEXT, `publicidadeAndroid` TEXT, `memoriaFacultativa` TEXT, `antifonaDeEntrada` TEXT, `gloria` INTEGER, `credo` INTEGER, `oracaoDoDia` TEXT, `antifonaDoEvangelho` TEXT, `linkMissa` TEXT, `antifonaDoOfertorio` TEXT, `sobreAsOferendas` TEXT, `antifonaDaComunhao` TEXT, `depoisDaComunhao` TEXT, `textoHomilia` TEXT, `santoDoDiaOriginal` TEXT, `createdAt` INTEGER, `updatedAt` INTEGER)");
            // `order` is quoted because ORDER is an SQL keyword; the four NOT NULL integer columns
            // have no default, so every insert must supply them.
            db.execSQL("CREATE TABLE IF NOT EXISTS `produto` (`objectId` TEXT NOT NULL, `title` TEXT, `subtitle` TEXT, `order` INTEGER NOT NULL, `categoria` TEXT, `productIdentifier` TEXT, `versao` INTEGER NOT NULL, `permiteConvite` INTEGER NOT NULL, `excluido2` INTEGER NOT NULL, `createdAt` INTEGER, `updatedAt` INTEGER, PRIMARY KEY(`objectId`))");
        }
    };

    public static final Migration[] ALL_MIGRATIONS = new Migration[]{MIGRATION_1_2};
}
