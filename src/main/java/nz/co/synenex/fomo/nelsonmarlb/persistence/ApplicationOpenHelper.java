/*
 * Opens the app's SQLite database through ORMLite, using a fixed file name, a schema version and a
 * raw config resource, and throws if a second instance is built. Dagger constructs it with a
 * Context and injects _upgradeHelper afterwards. Schema changes happen in onUpgrade, which hands
 * them to that helper.
 */
package nz.co.synenex.fomo.nelsonmarlb.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.R;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
	/**
	 * Counts how many instances exist across the process, so a second construction can be refused.
	 */
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);
	private static final String DATABASE_NAME = "nz.co.synenex.fomo.nelsonmarlb.db";
	/**
	 * Raising this number makes SQLite call onUpgrade with the stored old version and this new
	 * one.
	 */
	private static final int DATABASE_VERSION = 32;

	@Inject
	UpgradeHelper _upgradeHelper;

	@Inject
	public ApplicationOpenHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		if (_instanceCount.incrementAndGet() != 1) {
			// Undoes the increment so a failed attempt leaves the count at 1. For example, a
			// second call raises it to 2, drops it back to 1, and then throws.
			_instanceCount.decrementAndGet();
			throw new IllegalStateException(
					"Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}
	}


	@Override
	public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) { }


	@Override
	public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
		// Uses the injected field, so the upgrade fails if the database is opened before member
		// injection has run.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}
}
