// Stand-in for Firestore's DocumentReference (firebase-firestore, not served): get() reads the
// document's properties file from the folder named by the system property
// "osmplayer.firestore.dir"; no property, no folder or no file fails the task.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public Task<DocumentSnapshot> get() {
        try {
            String dir = System.getProperty("osmplayer.firestore.dir");
            if (dir == null) throw new IllegalStateException("osmplayer.firestore.dir is not set");
            Properties fields = new Properties();
            File file = new File(dir, path + ".properties");
            try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
                fields.load(in);
            }
            return Tasks.forResult(new DocumentSnapshot(fields));
        } catch (Exception e) {
            // A missing document fails the task here, unlike the library, which succeeds with a
            // snapshot whose exists() is false.
            return Tasks.forException(e);
        }
    }
}
