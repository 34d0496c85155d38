/*
 * Stand-in for OpenCV's Android loader: on the JVM the natives come from org.bytedeco's opencv jar
 * for this machine, loaded through JavaCPP's Loader.
 */
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {

    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
