package nz.co.synenex.fomo.nelsonmarlb.persistence;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.analytics.AnalyticsAppEvents;
import nz.co.synenex.fomo.nelsonmarlb.configuration.SettingsService;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.entitlement.EntitlementService;
import nz.co.synenex.fomo.nelsonmarlb.persistence.upgrades.TypedIdsUpgrade;
import nz.co.synenex.fomo.nelsonmarlb.persistence.upgrades.UnversionedReferenceUpgrade;
import nz.co.synenex.fomo.nelsonmarlb.utils.FileUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.SharedPreferencesFactory;
import nz.co.synenex.fomo.nelsonmarlb.utils.StorageUtils;
import nz.co.synenex.fomo.nelsonmarlb.utils.concurrent.BackgroundExecutor;

/**
 * Brings a database written by an older version of the app up to the current schema, one step
 * per schema version. Tables are otherwise created on first use (PersistenceManager), so a
 * step only rewrites what existing rows hold.
 */
@Singleton
public class UpgradeHelper {
	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	@Inject
	EntitlementService _entitlementService;
	@Inject
	FileUtils _fileUtils;
	@Inject
	BackgroundExecutor _backgroundExecutor;
	@Inject
	StorageUtils _storageUtils;
	@Inject
	SettingsService _settingsService;
	@Inject
	AnalyticsAppEvents _appEvents;

	@Inject
	public UpgradeHelper() {
	}

	/**
	 * Runs every step newer than oldVersion, oldest first:
	 * 30 - ids carry their type ("Type::::id") and publication ids their "urn:" prefix;
	 * 31 - shared resources record their entity id, and publications and collections are
	 * reached through unversioned references.
	 */
	public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
		// newVersion is only logged; which steps run depends on oldVersion alone.
		DpsLog.i(DpsLogCategory.DATABASE, "Upgrading database from version %d to %d", oldVersion, newVersion);
		// Separate ifs, not else-if: a database older than 30 runs both steps, 30 first.
		if (oldVersion < 30) {
			TypedIdsUpgrade.execute(db);
		}
		if (oldVersion < 31) {
			// Rows written before this keep a null entity id until the shared resource is
			// next looked up (EntityFactory.getOrCreateSharedResource fills it in).
			if (tableExists(db, "sharedresource") && !columnExists(db, "sharedresource", "entityId")) {
				db.execSQL("ALTER TABLE `sharedresource` ADD COLUMN `entityId` VARCHAR;");
			}
			UnversionedReferenceUpgrade.execute(db);
		}
	}

	public static boolean tableExists(SQLiteDatabase db, String tableName) {
		// The name is bound as a parameter, and any returned row means the table exists.
		Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?", new String[] { tableName });
		try {
			return cursor.moveToFirst();
		} finally {
			cursor.close();
		}
	}

	private static boolean columnExists(SQLiteDatabase db, String tableName, String columnName) {
		// LIMIT 0 returns no rows, but the cursor still lists the table's columns. getColumnIndex
		// gives -1 for one that is absent.
		Cursor cursor = db.rawQuery("SELECT * FROM `" + tableName + "` LIMIT 0", null);
		try {
			return cursor.getColumnIndex(columnName) != -1;
		} finally {
			cursor.close();
		}
	}
}
