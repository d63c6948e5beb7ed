/*
 * Keeps a file cache of moment results in the new_directory_name folder under the app's data
 * directory, with one file per name passed in. createJsonFileData reads the named file through
 * readJsonFileData. It then either starts a new JSON object or merges into the parsed existing
 * one, using keys built from the user and moment ids, and writes the result back. modifyCacheFile
 * removes one key with the same read-parse-rewrite steps. readJsonFileData returns the raw file
 * text or null, and the two deleteFile methods remove one named file or every file in the folder;
 * only the two writers create the folder.
 */
package com.melvano.phendo.Utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ReadWriteJsonFileUtils {

    Context context;
    Activity activity;

    public ReadWriteJsonFileUtils(Context context) {
        this.context = context;
    }

    /**
     * momentValue picks the layout. 1 stores momentResult under userId__momentEditId__entry_date,
     * 2 stores it under userId__momentEditId, and 3 writes momentResult alone as the whole file;
     * any other value writes nothing. Example: userId 7, momentEditId 12 and momentValue 2 give
     * the key "7__12".
     */
    public void createJsonFileData(int userId, String editMomentDate, String momentResult,int momentEditId, int momentValue) {
        try {
            File folder = new File(context.getApplicationInfo().dataDir + "/new_directory_name/");
            if (!folder.exists()) {
                folder.mkdir();
            }

            ReadWriteJsonFileUtils rw = new ReadWriteJsonFileUtils(context);
            String cacheData = rw.readJsonFileData(editMomentDate);


            // Null means readJsonFileData found no file or could not read it, so a fresh object is
            // built here rather than merged.
            if (cacheData == null) {
                JSONObject json = new JSONObject();
                JSONObject momentResultObject = null;
 //Cache momentResult under the key userId__momentEditId (plus the entry date when momentValue is 1)
                try {
                    // momentResult is parsed in every mode, including 3. A string that is not a
                    // JSON object therefore skips every write on this path, and the exception is
                    // dropped silently.
                    momentResultObject = new JSONObject(momentResult);
                    if(momentValue==1) {
                        // optString gives an empty value when entry_date is absent, so the key
                        // then ends in "__", as in "7__12__".
                        json.put(userId + "__" + momentEditId + "__" + momentResultObject.optString("entry_date"), momentResult);

                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate, true)) {
                            writer.write(json.toString());
                        }
                    }
                    else if(momentValue==2){
                        json.put(userId + "__" + momentEditId,  momentResult);
                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate, true)) {
                            writer.write(json.toString());
                        }
                    }
                    else if(momentValue==3){
                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate, true)) {
                            writer.write(momentResult);
                        }
                    }
                } catch (JSONException e) {
                }
            } else {
                JSONObject alreadyCacheData = null;
                try {
                    JSONObject momentResultObject = new JSONObject(momentResult);
                    // The existing text must parse as a JSON object. If it does not, or if
                    // entry_date is missing in mode 1 (getString throws here, unlike optString
                    // above), the stack trace is printed and the file is left as it was.
                    alreadyCacheData = new JSONObject(cacheData);
                    if(momentValue==1) {
                        // put replaces any value already stored under the same key, so saving the
                        // same moment again updates its entry instead of adding a second one.
                        alreadyCacheData.put(userId + "__" + momentEditId + "__" + momentResultObject.getString("entry_date"), momentResult);

                        Log.i("cache", alreadyCacheData.toString());

                        // Without the append flag FileWriter truncates the file, so the whole
                        // merged object replaces the previous contents.
                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate)) {
                            writer.write(alreadyCacheData.toString());
                        }
                    }
                    else if(momentValue==2){
                        alreadyCacheData.put(userId + "__" + momentEditId, momentResult);
                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate)) {
                            writer.write(alreadyCacheData.toString());
                        }
                    }
                    else if(momentValue==3){
                        try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editMomentDate)) {
                            // Mode 3 drops every cached key, and only momentResult remains in the
                            // file.
                            writer.write(momentResult);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Removes the key currentEditEntryDate from the named file and rewrites the file. Removing a
     * key that is absent still rewrites the same content.
     */
    public void modifyCacheFile(String editJsonFileName, String currentEditEntryDate) throws IOException {
        File folder = new File(context.getApplicationInfo().dataDir + "/new_directory_name/");
        if (!folder.exists()) {
            folder.mkdir();
        }
        ReadWriteJsonFileUtils rw = new ReadWriteJsonFileUtils(context);
        String cacheData = rw.readJsonFileData(editJsonFileName);

        try {
            // A missing file leaves cacheData null, which fails here just as unparsable text does.
            // The exception is caught and printed, and nothing is written.
            JSONObject alreadyCacheData = new JSONObject(cacheData);
            alreadyCacheData.remove(currentEditEntryDate);
            try (FileWriter writer = new FileWriter(folder.getAbsolutePath() + "/" + editJsonFileName)) {
                writer.write(alreadyCacheData.toString());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the whole file as text, decoded with the platform default charset. Returns null when
     * the file is missing or an IOException occurs.
     */
    public String readJsonFileData(String editMomentDate) {
        try {
            File f = new File(context.getApplicationInfo().dataDir + "/new_directory_name/" + editMomentDate);
            if (!f.exists()) {
                return null;
            }
            try (FileInputStream is = new FileInputStream(f)) {
                int size = is.available();
                byte[] buffer = new byte[size];
                is.read(buffer);
                return new String(buffer);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes the files inside the cache folder but keeps the folder itself.
     */
    public void deleteFile() {
        File folder = new File(context.getApplicationInfo().dataDir + "/new_directory_name/");
        File[] files = folder.listFiles();
        // listFiles() returns null when the cache folder has not been created yet
        if (files == null) {
            return;
        }
        for (File file : files) {
            file.delete();
        }
    }

    /**
     * Only this one cache file is removed. A missing file is ignored.
     */
    public void deleteFile(String jsonFileName) {
        File f = new File(context.getApplicationInfo().dataDir + "/new_directory_name/" + jsonFileName);
        if (f.exists()) {
            f.delete();
        }
    }
}
