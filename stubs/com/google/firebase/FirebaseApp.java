// Stand-in for Firebase's app object (com.google.firebase:firebase-common), not served here: it
// keeps the context it was started with and writes the start to the Android log.
package com.google.firebase;

import android.content.Context;
import android.util.Log;

public class FirebaseApp {

    private static FirebaseApp instance;

    public final Context context;

    private FirebaseApp(Context context) {
        this.context = context;
    }

    public boolean isDefaultApp() {
        return this == instance;
    }

    public boolean isDataCollectionDefaultEnabled() {
        // Fixed true; real FirebaseApp honours the manifest setting.
        return true;
    }

    public static FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp(context.getApplicationContext());
            Log.i("FirebaseApp", "initialized");
        }
        return instance;
    }
}
