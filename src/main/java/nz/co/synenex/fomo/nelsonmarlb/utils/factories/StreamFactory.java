/*
 * Opens a file for buffered reading. A missing or unreadable path, or a directory, throws
 * FileNotFoundException.
 */
package nz.co.synenex.fomo.nelsonmarlb.utils.factories;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Bottleneck for file streams.
 */
@Singleton
public class StreamFactory {

    @Inject
    public StreamFactory() {
    }

    public InputStream createFileInputStream(File file) throws FileNotFoundException {
        // The caller owns the returned stream and must close it; closing the buffered stream also
        // closes the file stream it wraps.
        return new BufferedInputStream(new FileInputStream(file));
    }
}
