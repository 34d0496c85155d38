/*
 * Wraps the predictor_jni native library. initFromBuffer loads the library once per process, maps
 * the sensitive-filter model asset read-only and hands it to native code, then builds the reply
 * predictor from the caller's buffer and returns its native handle. predictReplies runs the
 * sensitive check on the context texts before any prediction, and destroy frees both the predictor
 * and the filter. Callers must call initFromBuffer first and pass its non-zero handle to the other
 * methods; a zero return means setup failed.
 */
package com.google.mlkit.nl.smartreply.jni;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.google.android.apps.common.proguard.UsedByNative;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import logging.TaggedLogger;

public class PredictorJni {

    /**
     * Native sensitive-classifier code reads this name, and initFromBuffer opens the same asset
     * name as a literal, so the two must stay equal.
     */
    @Keep
    @UsedByNative("sensitive_classifier_jni.cc")
    private static final String SENSITIVE_FILTER_MODEL_ASSET_FILE_NAME =
            "sensitive_model_pqrnn.tflite.jpg";

    public final TaggedLogger logger = new TaggedLogger("PredictOnDevice",
            "PredictorJni");
    public static final Object libraryLock = new Object();
    /**
     * Volatile and shared by all instances. It is read outside libraryLock as a fast path and read
     * again inside the lock, so loadLibrary runs at most once after a success.
     */
    public static volatile boolean libraryLoaded;
    @Keep
    @UsedByNative("sensitive_classifier_jni.cc")
    private long kSensitiveFilterModelPtr = 0;
    /**
     * Holds the mapped model so the mapping stays referenced while the native filter pointer is
     * set; destroy clears both together.
     */
    @Keep private MappedByteBuffer sensitiveModelBuffer;

    public final AssetManager assets;

    public PredictorJni(Context context) {
        this.assets = context.getAssets();
    }

    public final long initFromBuffer(@NonNull MappedByteBuffer buffer) {
        this.logger.log("init.start()");
        boolean loaded = true;
        if (!libraryLoaded) {
            synchronized (libraryLock) {
                if (!libraryLoaded) {
                    try {
                        System.loadLibrary("predictor_jni");
                        libraryLoaded = true;
                    } catch (UnsatisfiedLinkError e) {
                        this.logger.logError(e, "System.loadLibrary failed");
                    }

                    // Only reached by the thread that tried the load. If another thread loaded the
                    // library first, the inner check fails and loaded keeps its initial true.
                    loaded = libraryLoaded;
                }
            }
        }

        // On a failed library load no native method is called and the caller gets the 0 handle.
        if (!loaded) {
            return 0L;
        } else {
            // Closing the channel also closes the stream it was taken from
            try (AssetFileDescriptor fds = this.assets.openFd(
                    "sensitive_model_pqrnn.tflite.jpg");
                 FileChannel channel = new FileInputStream(fds.getFileDescriptor()).getChannel()) {
                // Maps only the asset's own byte range, from its start offset for its declared
                // length, inside the file the descriptor refers to.
                this.sensitiveModelBuffer = channel.map(
                        FileChannel.MapMode.READ_ONLY,
                        fds.getStartOffset(),
                        fds.getDeclaredLength()
                );
                this.kSensitiveFilterModelPtr = this.loadSensitiveFilterModel(this.sensitiveModelBuffer);
            } catch (IOException ioe) {
                this.logger.logError(ioe, "Couldn't load sensitive model");
                return 0L;
            }

            // Reached only after the sensitive model has loaded, because an IOException above has
            // already returned 0.
            long cPtr = this.initFromAssetJNI(buffer);
            this.logger.log("init.end()");
            return cPtr;
        }
    }

    public final SmartReplyResultNative predictReplies(long templatePredictorPtr, ArrayList<ReplyContextElementNative> replyContextElements) {
        this.logger.log("hobbes_predict.start()");
        ArrayList<String> replyContextElementTexts = new ArrayList<>();

        for (ReplyContextElementNative replyContextElement : replyContextElements) {
            replyContextElementTexts.add(replyContextElement.getText());
        }

        // Only the texts are passed to the filter. A sensitive conversation returns a result built
        // with 1 and null, and the predictor is never called.
        if (this.isSensitive(replyContextElementTexts)) {
            return new SmartReplyResultNative(1, null);
        } else {
            // Asks the native predictor for 3 predictions.
            SmartReplyResultNative resultNative = this.predictHobbesJNI(templatePredictorPtr, replyContextElements, 3);
            this.logger.log("hobbes_predict.end()");
            return resultNative;
        }
    }

    public final void destroy(long predictorPtr) {
        this.logger.log("destroy.start()");
        // Frees the predictor handle first and then the sensitive filter. The Java-side pointer
        // and buffer are cleared afterwards so a later initFromBuffer starts from zero.
        this.deinitJNI(predictorPtr);
        this.internalCloseSensitiveFilter();
        this.kSensitiveFilterModelPtr = 0;
        this.sensitiveModelBuffer = null;
        this.logger.log("destroy.end()");
    }

    @Keep
    @UsedByNative("sensitive_classifier_jni.cc")
    private native long loadSensitiveFilterModel(MappedByteBuffer modelBuffer);

    @Keep
    @UsedByNative("sensitive_classifier_jni.cc")
    private native boolean isSensitive(ArrayList<String> texts);

    @Keep
    @UsedByNative("sensitive_classifier_jni.cc")
    private native void internalCloseSensitiveFilter();

    @Keep
    private native long initFromAssetJNI(MappedByteBuffer modelBuffer);

    @Keep
    private native SmartReplyResultNative predictHobbesJNI(long templatePredictorPtr, List<ReplyContextElementNative> replyContextElements, int numPredictions);

    /**
     * Takes the same handle that initFromBuffer returned, together with three list strings.
     */
    @Keep
    public native int setAvoidlists(long templatePredictorPtr, String firstList, String secondList, String thirdList);

    @Keep
    private native void deinitJNI(long templatePredictorPtr);
}
