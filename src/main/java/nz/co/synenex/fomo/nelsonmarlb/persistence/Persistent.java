package nz.co.synenex.fomo.nelsonmarlb.persistence;

import java.sql.SQLException;

/**
 * An object stored through ORMLite that is injected and post-constructed once, whether it was
 * built in code or loaded by the ModelObjectCache.
 */
public interface Persistent {
	/**
	 * Finishes construction once the injected members are set.
	 */
	void postConstruct();

	/**
	 * True until postConstruct has run.
	 */
	boolean shouldPostConstruct();

	/**
	 * Writes the object when it holds unsaved changes.
	 */
	void persist() throws SQLException;
}
