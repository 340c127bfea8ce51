package nz.co.synenex.fomo.nelsonmarlb.utils;

import android.os.Environment;
import android.os.StatFs;
import android.support.v4.os.EnvironmentCompat;
import android.util.Pair;

import com.google.common.io.Files;
import com.google.common.net.UrlEscapers;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.Normalizer;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.HashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import nz.co.synenex.fomo.nelsonmarlb.MainApplication;
import nz.co.synenex.fomo.nelsonmarlb.R;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;
import nz.co.synenex.fomo.nelsonmarlb.model.Purgeable;
import nz.co.synenex.fomo.nelsonmarlb.model.vo.Resource;

/**
 * Provides a wrapper around {@link File} operations.
 */
@Singleton
public class FileUtils {

    /**
     * Paths are tried in decomposed form first, then in composed form.
     */
    private static final Normalizer.Form[] UNICODE_NORMALIZATION_FORMS = {Normalizer.Form.NFD, Normalizer.Form.NFC};
    /**
     * The unit labels are resolved once, when the class is initialised, so the application's
     * resources must be available before FileUtils is loaded. The index into this array is the
     * power of 1024.
     */
    private static final String[] FILE_SIZE_UNITS = {
            MainApplication.getResourceString(R.string.units_bytes),
            MainApplication.getResourceString(R.string.units_kilobytes),
            MainApplication.getResourceString(R.string.units_megabytes),
            MainApplication.getResourceString(R.string.units_gigabytes),
            MainApplication.getResourceString(R.string.units_terabytes),
    };

    @Inject
    public FileUtils() {
    }

    /**
     * Delete all files matching a given filter underneath the given File object. Directories are deleted only when no filter is given.
     *
     * @param root   The file or directory to be used as the root of the deletion operation
     * @param filter The file filter to apply when deleting files. If null, all files will be deleted. Note: When a filter is applied, all directories will be retained so that any subdirectories that did not match the file filter are not deleted.
     * @return The total number of bytes of data that were deleted
     */
    public long recursiveDelete(final File root, final FileFilter filter) {
        if (root == null) {
            // A null root fails fast; null children cannot occur because listFiles never returns
            // null entries.
            throw new NullPointerException();
        }

        long deletedBytes = 0;

        try {
            if (root.isDirectory()) {
                final File[] listFiles = root.listFiles();
                if (listFiles != null) {
                    for (final File child : listFiles) {
                        // An interrupt is checked between children, so a partial result is
                        // returned instead of an exception, and the interrupt flag stays set for
                        // the caller.
                        if (Thread.currentThread().isInterrupted()) {
                            throw new InterruptedException("recursiveDelete is interrupted");
                        }

                        deletedBytes += recursiveDelete(child, filter);
                    }
                }
                // With a filter, directories are kept even when they become empty.
                if (filter == null) {
                    deleteFile(root);
                }
            } else {
                if (filter == null || filter.accept(root)) {
                    // The length is read before deleting because a deleted file reports a length
                    // of 0; on failure the same length is subtracted again.
                    deletedBytes += root.length();

                    if (!deleteFile(root)) {
                        deletedBytes -= root.length();
                    }
                }
            }
        } catch (final InterruptedException e) {
            // Stop deleting and report the bytes deleted so far
        }

        return deletedBytes;
    }

    /**
     * Deletes the file by first renaming it to a unique temporary name and then deleting the renamed file.
     *
     * @param file The file to delete
     * @return true if the file was successfully renamed and deleted.
     */
    public boolean deleteFile(final File file) {
        boolean deleted = false;
        if (file != null) {
            // The temporary name is the absolute path with the current milliseconds appended, for
            // example /a/b.txt becomes /a/b.txt1700000000000. A file whose rename fails is left in
            // place and false is returned.
            File temp = new File(file.getAbsolutePath() + System.currentTimeMillis());
            deleted = file.renameTo(temp);
            if (deleted) {
                deleted = temp.delete();
            }
        }
        return deleted;
    }

    /**
     * Opens a reference to a file at a path, but does not open an output stream
     *
     * @param path The path to the file
     * @return The opened file reference
     */
    public File createFile(final String path) {
        return new File(path);
    }

    public File createFile(final File parent, final String child) {
        return new File(parent, child);
    }

    public File appendPathToFile(final File file, final String extension) {
        // The extension argument is joined as a path segment after a separator, not as a file
        // suffix.
        return createFile(file.getAbsolutePath() + File.separatorChar + extension);
    }

    public boolean pathExists(final String path) {
        return new File(path).exists();
    }

    public boolean fileExists(final File file) {
        return file.exists();
    }

    /*
     * Tries each of a set of Unicode normalization forms of the given {@code filePath} and return
     * an existent normalized form, if exists.
     *
     * @param filePath The path to normalize
     * @return A normalized form of the path which exists, or the input path if no normalized form of the path exists
     */
    public String normalizeUnicodeInFilePath(final String filePath) {
        // Normalization is only tried when the path as given does not exist.
        if (!pathExists(filePath)) {
            for (Normalizer.Form form : UNICODE_NORMALIZATION_FORMS) {
                // Forms the path is already in are skipped, since they would produce the same
                // string.
                if (!Normalizer.isNormalized(filePath, form)) {
                    String normalizedFilePath = Normalizer.normalize(filePath, form);
                    if (pathExists(normalizedFilePath)) {
                        return normalizedFilePath;
                    }
                }
            }
        }
        return filePath;
    }

    public long getDirectorySize(final File dir) {
        long size = 0;
        // A missing directory counts as 0, and nested directories are summed recursively, while
        // directory entries themselves add nothing.
        if (dir.exists()) {
            final File[] fileList = dir.listFiles();
            if (fileList != null) {
                for (int i = 0; i < fileList.length; i++) {
                    if (fileList[i].isDirectory()) {
                        size += getDirectorySize(fileList[i]);
                    } else {
                        size += fileList[i].length();
                    }
                }
            }
        }
        return size;
    }

    public Pair<String, String> getReadableFileSize(long size) {
        // Zero and negative sizes return the text "0" with no unit, which also prevents the log of
        // a non-positive number.
        if (size <= 0) {
            return new Pair<>("0", "");
        }
        // This takes the floor of log base 1024; for example 1536 gives 0 digit groups, because
        // log10(1536)/log10(1024) is about 1.06, which truncates to 1 for kilobytes, giving 1.5.
        // Sizes of 1024^5 or more would index past the end of the unit array.
        final int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        String nfFormatString = "#,##0.#";
        NumberFormat nf = new DecimalFormat(nfFormatString);
        String formattedNumber = nf.format(size / Math.pow(1024, digitGroups));
        String units = FILE_SIZE_UNITS[digitGroups];

        return new Pair<>(formattedNumber, units);
    }

    /**
     * Checks whether the storage holding the file is mounted, or, if its state is unknown,
     * whether the file itself is writable.
     *
     * @param file The file to test
     * @return true if writable, false if not
     */
    public boolean canWriteCompat(final File file) {
        boolean canWrite = false;
        if (file != null) {
            String state = EnvironmentCompat.getStorageState(file);
            // Mounted storage counts as writable without checking the file itself; only an unknown
            // state falls back to file.canWrite.
            canWrite = Environment.MEDIA_MOUNTED.equals(state)
                    || (EnvironmentCompat.MEDIA_UNKNOWN.equals(state) && file.canWrite());
        }
        return canWrite;
    }

    /**
     * Create a {@link File} for a path, appending the given {@code subdirs} in order to the initial
     * directory represented by {@code root}. No directories are created.
     *
     * @param root    The root this structure should build on; may be null
     * @param subdirs The path segments to append, relative to {@code root}.
     * @return The resulting file.
     * @see {@link #ensureDirExists(java.io.File, FileUtils.DirectoryLocation)}
     */
    public File buildPath(File root, String... subdirs) {
        File dir = root;
        for (String subdir : subdirs) {
            // A null root makes the first segment start the path, so the result is relative unless
            // that segment is absolute. With no segments, root is returned, possibly null.
            if (dir == null) {
                dir = new File(subdir);
            } else {
                dir = new File(dir, subdir);
            }
        }
        return dir;
    }

    /**
     * Ensure a directory represented by {@code dir} exists, creating it while holding the
     * {@link FileUtils.DirectoryLocation#directoryLock directoryLock} of the given location.
     *
     * @param dir   The directory whose existence should be ensured
     * @param which The location represented by the directory
     * @return {@code null} if such a directory could not be created/verified to exist, otherwise the given {@code dir}.
     * @see {@link #buildPath(java.io.File, String...)}
     */
    public File ensureDirExists(File dir, DirectoryLocation which) {
        synchronized (which.directoryLock) {
            // exists is checked again after mkdirs fails, because another process may have created
            // the directory meanwhile.
            if (!(dir.exists() || dir.mkdirs() || dir.exists())) {
                DpsLog.v(DpsLogCategory.UTILS, "Failed to ensure existence of directory: %s", dir);
                dir = null;
            }
        }
        return dir;
    }

    public static enum DirectoryLocation {
        CACHE,
        FINAL,
        DATA;

        /**
         * There is one lock per enum constant, so creating directories is serialised only within
         * the same location.
         */
        public final Object directoryLock = new Object();
    }

    public String readFirstLine(File file, Charset charset) throws IOException {
        return Files.readFirstLine(file, charset);
    }

    /**
     * Use {@link Files#write(byte[], java.io.File)} to write data to a file.
     *
     * @param data The data to write
     * @param file The file to write it to
     */
    public void write(byte[] data, File file) throws IOException {
        Files.write(data, file);
    }

    public void touch(File file) throws IOException {
        Files.touch(file);
    }

    public long getAvailableSpaceOnSdCard() {
        File path = Environment.getExternalStorageDirectory();
        StatFs stat = new StatFs(path.getPath());
        return stat.getAvailableBytes();
    }

    public void copy(File source, File destination) throws IOException {
        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            // If the output stream fails to open, the input channel is still closed in the finally
            // block.
            inputChannel = new FileInputStream(source).getChannel();
            outputChannel = new FileOutputStream(destination).getChannel();
            // A single transferTo call is not guaranteed to copy everything, since it returns the
            // count of bytes actually moved, so it is repeated until the whole file is copied.
            final long size = inputChannel.size();
            long position = 0;
            while (position < size) {
                final long transferred = inputChannel.transferTo(position, size - position, outputChannel);
                if (transferred <= 0) {
                    throw new IOException("Unable to copy all of " + source);
                }
                position += transferred;
            }
        } finally {
            if (inputChannel != null) {
                inputChannel.close();
            }
            if (outputChannel != null) {
                outputChannel.close();
            }
        }
    }

    /**
     * Compare the MD5 checksums between destinationVersion resources and sourceVersion resources. When they match, copy
     * the data file from the sourceVersion to the destinationVersion directory.
     *
     * @returns true if one or more resources were copied from one version to the next.
     */
    public boolean copyMatchingResourcesBetweenPurgeables(
            final Purgeable sourceVersion,
            final HashMap<String, Resource> sourceResources,
            final int sourceHrefTrimIndex,
            final Purgeable destinationVersion,
            final Collection<Resource> destinationResources,
            final int destinationHrefTrimIndex
    ) throws IOException {
        DpsLog.v(DpsLogCategory.DOWNLOAD,
                "Copying files between two versions of a purgeable. " +
                        "Source purgeable %s has %d files and %d trim. " +
                        "Destination purgeable is %s and has %d files to compare and %d trim.",
                sourceVersion.getLocalStorageId(),
                sourceResources.size(),
                sourceHrefTrimIndex,
                destinationVersion.getLocalStorageId(),
                destinationResources.size(),
                destinationHrefTrimIndex
        );
        String sourcePath = sourceVersion.getRoot().getAbsolutePath();
        String destinationPath = destinationVersion.getRoot().getAbsolutePath();
        boolean checksumsMatch = false;

        // Iterate over the destination resources and check if any of them matches a checksum from the
        // sourceVersion. For resources that match, copy the data.
        for (Resource destinationResource : destinationResources) {
            // Trim out the root directory reference for the versioned resource and retain the relative reference
            // from the newer version of the publication.
            String destinationRelativePath = destinationResource.href.substring(destinationHrefTrimIndex);

            // The relative path keeps its leading separator after trimming, so it is concatenated
            // directly onto the root path without adding one.
            File destinationFile = createFile(destinationPath + destinationRelativePath);

            // Skip the file if it exists.
            if (destinationFile.exists()) {
                // An existing destination file is never overwritten.
                continue;
            }

            // If there is a MD5 checksum match between versions, copy it into the new version's root path
            Resource matchingResource = sourceResources.get(destinationResource.md5);
            if (matchingResource != null) {
                // Trim out the root directory reference for the versioned resource and retain the relative reference
                // from the older version of the publication.
                String sourceRelativePath = matchingResource.href.substring(sourceHrefTrimIndex);

                File sourceFile = createFile(sourcePath + sourceRelativePath);

                // Verify size as well as md5sum matches.
                if (!sourceFile.exists()) {
                    continue;
                }
                // All three lengths must agree: the file on disk, the source record, and the
                // destination record.
                if (sourceFile.length() != matchingResource.length ||
                        matchingResource.length != destinationResource.length) {
                    continue;
                }

                DpsLog.v(DpsLogCategory.ENTITY_DOWNLOAD, "Copying matching resource \"%s\" from \"%s\" to \"%s\".",
                        destinationResource.href, sourceFile, destinationFile);

                // Ensure destination directory exists and copy file
                destinationFile.getParentFile().mkdirs();
                copy(sourceFile, destinationFile);
                // The return value reports whether at least one file was copied, not whether all
                // of them were.
                checksumsMatch = true;
            }
        }

        return checksumsMatch;
    }

    public void moveFile(File src, File dst) throws IOException {
        Files.move(src, dst);
    }

    /**
     * Open a new file output stream that will append to the end of the file. If the file needs to be cleared first,
     * you should call {@link #deleteFile(java.io.File)}.
     * @param file File to write to
     * @return OutputStream with write permission.
     * @throws FileNotFoundException
     */
    public OutputStream createFileOutputStream(File file) throws FileNotFoundException {
        // Passing append as true means any existing content is kept.
        return new BufferedOutputStream(new FileOutputStream(file, true));
    }

    /**
     * Escape url file paths.
     * @param path The path to escape
     * @return The escaped path
     */
    public String getEscapedPath(final String path) {
        // This uses the URL fragment escaper, so characters such as spaces become percent-encoded
        // while slashes are kept.
        return UrlEscapers.urlFragmentEscaper().escape(path);
    }
}
