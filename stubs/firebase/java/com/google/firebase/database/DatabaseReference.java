// Stand-in for the Firebase Realtime Database SDK's DatabaseReference, for running this app here.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * The database is the JSON document in the file named by the system property "firebase.database"
 * (default stubs/firebase/database.json, relative to the working directory). It is read on each
 * query; the path is walked child by child, and a missing child gives a null value.
 */
public class DatabaseReference {

    private final List<String> mPath;

    DatabaseReference(List<String> path) {
        mPath = path;
    }

    public DatabaseReference child(String pathString) {
        List<String> path = new ArrayList<>(mPath);
        path.add(pathString);
        return new DatabaseReference(path);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        // The answer comes later on the main thread, as the server's does.
        new Handler(Looper.getMainLooper()).post(() -> listener.onDataChange(new DataSnapshot(read())));
    }

    private JsonElement read() {
        String file = System.getProperty("firebase.database", "stubs/firebase/database.json");
        JsonElement node;
        try {
            node = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (String key : mPath) {
            if (node == null || !node.isJsonObject())
                return null;
            node = node.getAsJsonObject().get(key);
        }
        return node;
    }
}
