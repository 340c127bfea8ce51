/*
 * Contract for stored objects that can be purged: each exposes a root directory, ids and a
 * last-access time, can be persisted, and is an OperationOwner.
 */
package nz.co.synenex.fomo.nelsonmarlb.model;

import java.io.File;
import java.sql.SQLException;

import nz.co.synenex.fomo.nelsonmarlb.operation.OperationOwner;
import nz.co.synenex.fomo.nelsonmarlb.utils.ModificationKey;

public interface Purgeable extends OperationOwner {
    public File getRoot();
    public void persist() throws SQLException;
    public String getId();
    public String getLocalStorageId();
    public long getLastAccessedTime();
    public void setLastAccessedTime(ModificationKey modificationKey, long value);
}
