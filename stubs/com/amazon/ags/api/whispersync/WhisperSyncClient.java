// Stand-in for Amazon GameCircle (com.amazon.ags) and its servers, which no registry serves:
// Whispersync, which keeps the player's cloud copy of the game's data (the files in the app's
// files dir). The cloud copy is held in this process; another device's upload is put in
// cloudFiles by the host.
package com.amazon.ags.api.whispersync;

import android.content.Context;

import com.amazon.ags.api.ErrorCode;
import com.amazon.ags.constants.whispersync.ConflictStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

public class WhisperSyncClient {
    /** The cloud copy, file name to contents; null until something is uploaded. */
    public static Map<String, byte[]> cloudFiles;
    /** The description that the last upload kept with the cloud copy. */
    public static String cloudDescription;

    private final File filesDir;
    private Map<String, byte[]> newGameData;

    public WhisperSyncClient(Context context) {
        filesDir = context.getFilesDir();
    }

    public void synchronize(SynchronizeMultiFileRequest request) {
        sync(request, null);
    }

    public void synchronizeProgress(SynchronizeMultiFileProgressRequest request) {
        sync(request, request.description);
    }

    /**
     * Answers on the calling thread before returning and never calls onConflictDeferral; a
     * differing copy without AUTO_RESOLVE_TO_CLOUD simply replaces the cloud copy. GameCircle's
     * sync goes to its servers and answers later.
     */
    private void sync(SynchronizeMultiFileRequest request, String description) {
        Map<String, byte[]> local;
        try {
            local = readGameData();
        } catch (IOException e) {
            request.callback.onSynchronizeFailure(ErrorCode.IO_ERROR);
            return;
        }
        if (cloudFiles != null && sameGameData(local, cloudFiles)) {
            request.callback.onAlreadySynchronized();
        } else if (cloudFiles != null
                && request.conflictStrategy == ConflictStrategy.AUTO_RESOLVE_TO_CLOUD) {
            newGameData = cloudFiles;
            request.callback.onNewGameData();
        } else {
            cloudFiles = local;
            cloudDescription = description;
            request.callback.onGameUploadSuccess();
        }
    }

    public void requestRevert(RevertMultiFileCallback callback) {
        if (cloudFiles == null) {
            callback.onRevertFailure(ErrorCode.DATA_VALIDATION_ERROR);
            return;
        }
        newGameData = cloudFiles;
        callback.onRevertedGameData();
    }

    /** Writes the game data that the last sync or revert brought over the files dir. */
    public void unpackNewMultiFileGameData() throws IOException {
        if (newGameData == null) {
            throw new IOException("No new game data");
        }
        for (Map.Entry<String, byte[]> file : newGameData.entrySet()) {
            FileOutputStream out = new FileOutputStream(new File(filesDir, file.getKey()));
            try {
                out.write(file.getValue());
            } finally {
                out.close();
            }
        }
    }

    private Map<String, byte[]> readGameData() throws IOException {
        Map<String, byte[]> data = new TreeMap<String, byte[]>();
        File[] files = filesDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) {
                    data.put(file.getName(), Files.readAllBytes(file.toPath()));
                }
            }
        }
        return data;
    }

    private static boolean sameGameData(Map<String, byte[]> a, Map<String, byte[]> b) {
        if (!a.keySet().equals(b.keySet())) {
            return false;
        }
        for (String name : a.keySet()) {
            if (!Arrays.equals(a.get(name), b.get(name))) {
                return false;
            }
        }
        return true;
    }
}
