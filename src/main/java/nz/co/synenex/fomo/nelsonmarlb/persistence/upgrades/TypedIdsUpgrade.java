/*
 * Rewrites stored identifiers in place so each one carries a type prefix. Reference and id columns
 * get the entity type name followed by four colons, and publicationId columns get 'urn:' in front.
 * A table is changed only if UpgradeHelper.tableExists reports it, so a database missing some
 * tables is upgraded partially without error. Reference columns and the id columns they point at
 * receive the same prefix, which keeps joins matching after the rewrite. For example,
 * tile.articleId and article.id both gain 'Article::::'.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence.upgrades;

import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper;

public class TypedIdsUpgrade {
    /**
     * Each UPDATE has no WHERE clause and rewrites every row, so calling this twice prefixes
     * twice, turning '42' into 'Layout::::Layout::::42'; it must run once per database. SQLite's
     * || yields NULL when either side is NULL, so NULL ids and references stay NULL.
     */
    public static void execute(SQLiteDatabase db) {
        if (UpgradeHelper.tableExists(db, "collection")) {
            // db is declared as SQLiteDatabase, so for any non-null db this test is false and the
            // statement runs through SQLiteInstrumentation.execSQL. The same pattern repeats for
            // every table below.
            if (!(db instanceof SQLiteDatabase)) {
                // A layoutId of '42' becomes 'Layout::::42', which matches the value layout.id
                // receives further down.
                db.execSQL("UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `layoutId` = 'Layout::::' || `layoutId`;");
            }
        }
        // Two columns change in one statement, and each SET expression reads the row's old value
        // of its own column.
        if (UpgradeHelper.tableExists(db, "collectionelement")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collectionelement` SET `collectionId` = 'Collection::::' || `collectionId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "layoutcardtemplate")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layoutcardtemplate` SET `layoutId` = 'Layout::::' || `layoutId`, `cardTemplateId` = 'CardTemplate::::' || `cardTemplateId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "pagedchunk")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `pagedchunk` SET `collectionId` = 'Collection::::' || `collectionId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "tile")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `tile` SET `articleId` = 'Article::::' || `articleId`;");
            }
        }
        // These columns are named article and sharedResource rather than ending in Id, but they
        // take the same prefixes as article.id and sharedresource.id.
        if (UpgradeHelper.tableExists(db, "articlesharedresource")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `articlesharedresource` SET `article` = 'Article::::' || `article`, `sharedResource` = 'SharedResource::::' || `sharedResource`;");
            }
        }
        // From here on, the tables' own id columns are rewritten. publication.id gets
        // 'Publication::::', while publicationId, here and in every table after, gets only 'urn:',
        // so 'abc' becomes 'urn:abc'.
        if (UpgradeHelper.tableExists(db, "publication")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `publication` SET `id` = 'Publication::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        // collection is updated a second time. Its layoutId was prefixed at the top, and now its
        // id and publicationId are, so each of its columns is prefixed exactly once.
        if (UpgradeHelper.tableExists(db, "collection")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `collection` SET `id` = 'Collection::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "layout")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `layout` SET `id` = 'Layout::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "cardtemplate")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `cardtemplate` SET `id` = 'CardTemplate::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "article")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `article` SET `id` = 'Article::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        if (UpgradeHelper.tableExists(db, "banner")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `banner` SET `id` = 'Banner::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
        // sharedresource ids gain 'SharedResource::::', matching what
        // articlesharedresource.sharedResource received above.
        if (UpgradeHelper.tableExists(db, "sharedresource")) {
            if (!(db instanceof SQLiteDatabase)) {
                db.execSQL("UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            } else {
                SQLiteInstrumentation.execSQL(db, "UPDATE `sharedresource` SET `id` = 'SharedResource::::' || `id`, `publicationId` = 'urn:' || `publicationId`;");
            }
        }
    }
}
