// Stand-in for the Firestore client (firebase-firestore, not served, and a server): documents are
// read from a local store instead. The system property "osmplayer.firestore.dir" names a folder;
// document "coll/doc" is the properties file <dir>/coll/doc.properties.
package com.google.firebase.firestore;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Accepts any path here; Firestore rejects a path with an odd number of segments.
     */
    public DocumentReference document(String path) {
        return new DocumentReference(path);
    }
}
