/*
 * Gives the root Document, the "documents" folder under the app's files directory, through a
 * lazily made shared instance.
 */
package com.jalvanor.scanner.model;

import com.jalvanor.scanner.control.ui.main.EasyScannerApplication;

import java.io.File;

/**
 * The documents of the app, under "documents" in its files folder.
 */
public class DocumentManager {
    private static DocumentManager instance;

    public static synchronized DocumentManager getInstance() {
        if (instance == null) {
            instance = new DocumentManager();
        }
        return instance;
    }

    public Document getRootDocument() {
        // Makes a new Document on each call and does not create the folder; it needs the
        // application's onCreate to have run so that getContext is set.
        return new Document(new File(EasyScannerApplication.getContext().getFilesDir(), "documents"), 1);
    }
}
