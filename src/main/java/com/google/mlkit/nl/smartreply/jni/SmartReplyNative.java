/*
 * Reply value that native code creates: it keeps the text, drops the score passed to the
 * constructor, and builds toString through TextJoiner starting from an opening brace.
 */
package com.google.mlkit.nl.smartreply.jni;

import com.google.android.apps.common.proguard.UsedByNative;

import shared.TextJoiner;

@UsedByNative("predictor_jni.cc")
public class SmartReplyNative {
    public final String text;

    @UsedByNative("predictor_jni.cc")
    public SmartReplyNative(String text, float score) {
        this.text = text;
    }

    @Override
    public final String toString() {
        StringBuilder builder = new StringBuilder("{");
        return TextJoiner.join(this.text, "}", builder);
    }
}
