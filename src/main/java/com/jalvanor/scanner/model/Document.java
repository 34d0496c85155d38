package com.jalvanor.scanner.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * A document on disk: the root (type 1) and documents (type 2) are folders, pages (type 3) are image
 * files in them; the id is the name without extension.
 */
public class Document {
    private final File file;
    private final int type;
    private static long lastMadeId;

    Document(File file, int type) {
        this.file = file;
        this.type = type;
    }

    public String getId() {
        String name = file.getName();
        return type == 3 ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    public File getFile() {
        return file;
    }

    /** A new child; with no id one is made, and a page holds image if one is given. */
    public Document createChild(int type, String id, Bitmap image, FileConfig config) throws IOException {
        String name = id != null ? id : makeId();
        file.mkdirs();
        File child = new File(file, type == 3 ? name + "." + config.extension : name);
        if (type == 3 ? !child.createNewFile() : !child.mkdir()) {
            throw new IOException("Cannot create " + child);
        }
        if (image != null) {
            BitmapStorage.saveBitmap(image, Uri.fromFile(child));
        }
        return new Document(child, type);
    }

    /** The time in milliseconds, made later than the last id made, so that ids sort in the order they were made. */
    private static synchronized String makeId() {
        lastMadeId = Math.max(System.currentTimeMillis(), lastMadeId + 1);
        return String.valueOf(lastMadeId);
    }

    /** This document's children, in the order of their names. */
    public ArrayList<Document> getChildren() {
        ArrayList<Document> children = new ArrayList<>();
        File[] files = file.listFiles();
        if (files != null) {
            Arrays.sort(files);
            for (File child : files) {
                children.add(new Document(child, child.isDirectory() ? 2 : 3));
            }
        }
        return children;
    }

    /** The document or page with the id, searched below this one; null when there is none. */
    public Document findById(String id) {
        for (Document child : getChildren()) {
            if (child.getId().equals(id)) {
                return child;
            }
            Document found = child.type == 3 ? null : child.findById(id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
