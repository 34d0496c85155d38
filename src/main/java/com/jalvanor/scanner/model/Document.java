package com.jalvanor.scanner.model;

import android.graphics.Bitmap;
import android.net.Uri;

import com.jalvanor.scanner.control.ui.camera.storage.BitmapStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

/**
 * A document on disk: the root (type 1) and documents (type 2) are folders, pages (type 3) are image
 * files in them; the id is the name without extension.
 */
public class Document {
    private final File file;
    private final int type;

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
        String name = id != null ? id : UUID.randomUUID().toString();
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
