package nz.co.synenex.fomo.nelsonmarlb.utils;

import java.io.File;
import java.io.IOException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class used to create {@link StorageLocation} instances
 */
@Singleton
public class StorageLocationFactory
{

    @Inject
    public StorageLocationFactory()
    {
    }

    /**
     * Creates a StorageLocation with a file, sets volumeID
     */
    StorageLocation createStorageLocation(File file)
    {
        // Returns null when the directory's marker files cannot be read or written.
        StorageLocation theLocation = null;
        try
        {
            theLocation = new StorageLocation(file);
        }
        catch (IOException e)
        {
            // do nothing
        }

        return theLocation;
    }

    /**
     * Creates a StorageLocation with a volumeId and capacity. Does not read volume id from file
     */
    StorageLocation createStorageLocation(String volumeId, long capacity)
    {
        // The volume id is taken as given and no marker file is touched.
        return new StorageLocation(volumeId, capacity);
    }
}
