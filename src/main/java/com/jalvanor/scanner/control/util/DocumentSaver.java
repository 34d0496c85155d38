package com.jalvanor.scanner.control.util;

import com.jalvanor.scanner.model.DocumentManager;

/**
 * Saving of documents.
 */
public class DocumentSaver {

    /** The pages of a multi-page save go into one new document: its root folder must exist. */
    public static void prepareMultiPageSave() {
        DocumentManager.getInstance().getRootDocument().getFile().mkdirs();
    }
}
