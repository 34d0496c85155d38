/*
 * Starts at process launch: it keeps itself as a static context, loads OpenCV and starts four
 * named HandlerThreads whose handlers other code posts work to. Each handler runs its tasks one at
 * a time, in posting order, on its own thread, and tasks on different handlers can run at the same
 * time. It also holds a static list of PreviewPages that is shared by reference.
 */
package com.jalvanor.scanner.control.ui.main;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.jalvanor.scanner.control.ui.camera.PreviewPage;
import com.jalvanor.scanner.sdk.ImgUltils;

import org.opencv.android.OpenCVLoader;

import java.util.ArrayList;

/**
 * The app: loads OpenCV at start and owns the worker threads that the page flow posts to (preview,
 * background, processing, save), and the pages handed from the filter screen to FilterService.
 */
public class EasyScannerApplication extends Application {
    private static EasyScannerApplication instance;
    /**
     * All four handlers, and the instance, stay null until onCreate has run.
     */
    private static Handler previewHandler;
    private static Handler backgroundHandler;
    private static Handler processingHandler;
    private static Handler saveHandler;
    private static ArrayList<PreviewPage> previewPages = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Loads the OpenCV native library at start, before any filter code can run on the
        // handlers.
        OpenCVLoader.initDebug();
        previewHandler = newHandler("preview");
        backgroundHandler = newHandler("background");
        processingHandler = newHandler("processing");
        saveHandler = newHandler("save");
    }

    private static Handler newHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        // The thread has to be started before getLooper, which waits until the thread's looper is
        // ready.
        thread.start();
        return new Handler(thread.getLooper());
    }

    public static Context getContext() {
        // Returns the Application object itself; getAppContext goes through getApplicationContext
        // instead.
        return instance;
    }

    public static Context getAppContext() {
        return instance.getApplicationContext();
    }

    public static int getScreenDpi() {
        // The screen's density in dots per inch, for example 480 on an xxhdpi screen.
        return instance.getResources().getDisplayMetrics().densityDpi;
    }

    /** The resolution that a saved page is rendered at. */
    public static ImgUltils.DPI getTargetDpi() {
        return ImgUltils.DPI._200;
    }

    public static Handler getPreviewHandler() {
        return previewHandler;
    }

    public static Handler getBackgroundHandler() {
        return backgroundHandler;
    }

    public static Handler getProcessingHandler() {
        return processingHandler;
    }

    public static Handler getSaveHandler() {
        return saveHandler;
    }

    public static void setPreviewPages(ArrayList<PreviewPage> pages) {
        // Stores the caller's list itself, and getPreviewPages hands back that same list, so both
        // sides see changes made by either.
        previewPages = pages;
    }

    public static ArrayList<PreviewPage> getPreviewPages() {
        return previewPages;
    }
}
