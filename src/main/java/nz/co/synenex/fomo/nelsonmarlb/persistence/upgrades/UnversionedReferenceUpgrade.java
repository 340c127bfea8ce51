/*
 * Adds the unversionedreference table and fills it with one row per distinct entityId from the
 * publication and collection tables. For each entityId, the row with the greatest published value
 * is looked up. Its id is stored as both the current version and the latest version.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence.upgrades;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

import nz.co.synenex.fomo.nelsonmarlb.persistence.UpgradeHelper;

public class UnversionedReferenceUpgrade {
    public static void execute(SQLiteDatabase db) {
        if (!(db instanceof SQLiteDatabase)) {
            db.execSQL("CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        } else {
            SQLiteInstrumentation.execSQL(db, "CREATE TABLE IF NOT EXISTS `unversionedreference` (`entityId` VARCHAR , `currentVersion` VARCHAR , `latestVersion` VARCHAR , PRIMARY KEY (`entityId`) );");
        }
        // publication rows are inserted before collection rows. An entityId already present in
        // unversionedreference, whether from either table or an earlier run, makes the plain
        // INSERT fail on the primary key.
        upgradeTable(db, "publication");
        upgradeTable(db, "collection");
    }

    /**
     * Skips absent tables. Otherwise it runs one extra query per distinct entityId, so the work
     * grows with the number of entities.
     */
    private static void upgradeTable(SQLiteDatabase db, String tableName) {
        if (UpgradeHelper.tableExists(db, tableName)) {
            Cursor unversionedCursor = null;
            try {
                String[] strArr = new String[]{"entityId"};
                if (!(db instanceof SQLiteDatabase)) {
                    // distinct=true on the entityId column alone lists each entity once, however
                    // many versions it has.
                    unversionedCursor = db.query(true, tableName, strArr, null, null, null, null, null, null);
                } else {
                    unversionedCursor = SQLiteInstrumentation.query(db, true, tableName, strArr, null, null, null, null, null, null);
                }
                while (unversionedCursor.moveToNext()) {
                    String unversionedId = unversionedCursor.getString(0);
                    Cursor cursor = null;
                    try {
                        strArr = new String[]{"id", "published"};
                        String[] strArr2 = new String[]{unversionedId};
                        // Newest published version first
                        if (!(db instanceof SQLiteDatabase)) {
                            cursor = db.query(false, tableName, strArr, "`entityId` = ?", strArr2, null, null, "published DESC", null);
                        } else {
                            cursor = SQLiteInstrumentation.query(db, false, tableName, strArr, "`entityId` = ?", strArr2, null, null, "published DESC", null);
                        }
                        // The entityId came from this same table, so at least one row matches and
                        // moveToFirst lands on it. Column 0 is id; published is selected only
                        // alongside the ordering.
                        cursor.moveToFirst();
                        String id = cursor.getString(0);
                        String query = "INSERT INTO  `unversionedreference` (`entityId`, `currentVersion`, `latestVersion`) VALUES (?, ?, ?);";
                        Object[] args = new Object[]{unversionedId, id, id};
                        if (!(db instanceof SQLiteDatabase)) {
                            db.execSQL(query, args);
                        } else {
                            SQLiteInstrumentation.execSQL(db, query, args);
                        }
                    } finally {
                        // Each per-entity cursor is closed inside the loop, so at most two cursors
                        // are open at any time.
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            } finally {
                if (unversionedCursor != null) {
                    unversionedCursor.close();
                }
            }
        }
    }
}
