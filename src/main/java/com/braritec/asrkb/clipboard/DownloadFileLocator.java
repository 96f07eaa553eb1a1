package com.braritec.asrkb.clipboard;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.NonNull;

import kotlin.jvm.functions.Function0;

import java.io.File;

/**
 * Resolves files in the Download/Dimmi folder, falling back to a second Download subfolder
 * when the file is not found there.
 */
public final class DownloadFileLocator {

    /**
     * Kept for construction parity; no method here reads it.
     */
    private final Context context;
    /**
     * Invoked on every lookup, so a provider can return a different root each call; its result is
     * cast to File.
     */
    private final Function0 downloadRootProvider;

    public DownloadFileLocator(@NonNull Context context) {
        this(context, DownloadFileLocator::defaultDownloadRoot);
    }

    public DownloadFileLocator(@NonNull Context context, @NonNull Function0 downloadRootProvider) {
        this.context = context;
        this.downloadRootProvider = downloadRootProvider;
    }

    public static final class SubfolderNameHolder {
        private SubfolderNameHolder() {
        }

        @NonNull
        public String getSubfolderName() {
            StringBuilder builder = new StringBuilder(SUBFOLDER_CHARS.length);
            for (int charCode : SUBFOLDER_CHARS) {
                builder.append((char) charCode);
            }
            return builder.toString();
        }
    }

    /**
     * The second Download subfolder name, stored as character codes.
     */
    @NonNull public static final SubfolderNameHolder Companion = new SubfolderNameHolder();
    /**
     * Decoded on each getSubfolderName call by casting every code to a char.
     */
    private static final int[] SUBFOLDER_CHARS = {66, 105, 66, 105};

    /**
     * Resolve a file in Download/Dimmi, or in the second subfolder when only that one holds it.
     */
    @NonNull
    public File resolveFile(@NonNull String fileName) {
        // The primary location is accepted if anything exists at the path, directory or not.
        File canonicalFile = new File(new File((File) downloadRootProvider.invoke(), "Dimmi"), fileName);
        if (canonicalFile.exists()) return canonicalFile;

        // The fallback is accepted only if it is a regular file, not a directory.
        File legacyFile = new File(getSubfolderDir(), fileName);
        if (legacyFile.isFile()) return legacyFile;

        // When neither location holds the file, the primary path is returned, so callers get a
        // path that may not exist.
        return canonicalFile;
    }

    @NonNull
    private File getSubfolderDir() {
        return new File((File) downloadRootProvider.invoke(), Companion.getSubfolderName());
    }

    @NonNull
    private static File defaultDownloadRoot() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }
}
