// Stand-in for Firestore's DocumentSnapshot (firebase-firestore, not served): the fields of one
// local document.
package com.google.firebase.firestore;

import java.util.Properties;

public class DocumentSnapshot {
    private final Properties fields;

    DocumentSnapshot(Properties fields) {
        this.fields = fields;
    }

    public String getString(String field) {
        // Every field reads as text here, unlike Firestore's.
        return fields.getProperty(field);
    }
}
