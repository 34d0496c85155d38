package com.jalvanor.scanner.model;

/**
 * How a page's image is stored.
 */
public class FileConfig {
    public String extension = "png";
}
