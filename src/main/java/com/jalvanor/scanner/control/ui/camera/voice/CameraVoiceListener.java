/*
 * Turns Android speech-recognizer events into camera commands. On final results, the top
 * transcription is compared, ignoring case, with "stop" and with a fixed list of affirmative
 * words, and the matching VOICE_COMMAND is passed to the callback. Recognizer error codes become
 * readable text sent to onVoiceError. The other lifecycle events only log. With a null callback,
 * results and errors are still logged but nothing is delivered.
 */
package com.jalvanor.scanner.control.ui.camera.voice;

import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import com.jalvanor.scanner.control.util.DebugLog;

import java.util.ArrayList;

public class CameraVoiceListener implements RecognitionListener {

    /**
     * INVALID_COMMAND is sent when the top transcription is neither "stop" nor one of the
     * affirmative words.
     */
    public enum VOICE_COMMAND {
        CAPTURE,
        STOP,
        INVALID_COMMAND
    }

    public static interface VoiceCommandListener {
        public void onVoiceCommand(final VOICE_COMMAND cmd);

        public void onVoiceError(final String error);
    }



    VoiceCommandListener callback;
    /**
     * These are matched against the whole transcription, so "ok shoot" matches none of them while
     * "OK" matches.
     */
    final String[] affirmWords = new String[]{"okay", "ok", "yes", "yeah", "shoot" };


    public CameraVoiceListener(VoiceCommandListener callback) {
        this.callback = callback;
    }

    /**
     * Maps SpeechRecognizer error constants to short messages. Any code not listed, including one
     * added by a later platform release, falls to the generic retry prompt.
     */
    public static String errorMessage(int error) {
        String msg;
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO:
                msg = "Audio recording error";
                break;
            case SpeechRecognizer.ERROR_CLIENT:
                msg = "Client side error";
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                msg = "Insufficient permissions";
                break;
            case SpeechRecognizer.ERROR_NETWORK:
                msg = "Network error";
                break;
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                msg = "Network timeout";
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
                msg = "No match";
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                msg = "RecognitionService busy";
                break;
            case SpeechRecognizer.ERROR_SERVER:
                msg = "error from server";
                break;
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                msg = "No speech input";
                break;
            default:
                msg = "Didn't understand, please try again.";
                break;
        }
        return msg;
    }

    /**
     * Returns true only when the entire string equals an entry of affirmWords, ignoring case. For
     * example, "Yes" gives true and "yes please" gives false; null or empty input gives false
     * before the loop runs.
     */
    boolean isAffirmative(final String result) {
        if (TextUtils.isEmpty(result)) {
            return false;
        }
        for (final String word : affirmWords) {
            if (word.equalsIgnoreCase(result))
                return true;
        }
        return false;
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        return;
    }

    @Override
    public void onResults(Bundle bundle) {
        DebugLog.log("Voice control");

        // Only the first entry, the recognizer's best guess, is used below; the other alternatives
        // are ignored.
        ArrayList<String> matches = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);

        // The best match is read and logged before the callback check, so a result is logged even
        // when no listener is set.
        DebugLog.log("Voice control onResults: " + matches.get(0));

        if (this.callback == null)
            return;

        // "stop" is tested before the affirmative words, so it wins when both could apply.
        if ("stop".equalsIgnoreCase(matches.get(0))) {
            callback.onVoiceCommand(VOICE_COMMAND.STOP);
        } else if (isAffirmative(matches.get(0)))
            callback.onVoiceCommand(VOICE_COMMAND.CAPTURE);
        else
            callback.onVoiceCommand(VOICE_COMMAND.INVALID_COMMAND);

    }

    @Override
    public void onReadyForSpeech(Bundle bundle) {
        DebugLog.log("Voice control");
    }

    @Override
    public void onEvent(int i, Bundle bundle) {
        DebugLog.log("Voice control");
    }

    @Override
    public void onBeginningOfSpeech() {
        DebugLog.log("Voice control");
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
        DebugLog.log("Voice control");
    }

    @Override
    public void onBufferReceived(byte[] bytes) {
        DebugLog.log("Voice control");
    }

    @Override
    public void onEndOfSpeech() {
        DebugLog.log("Voice control: onEndOfSpeech");
    }

    @Override
    public void onError(int errorCode) {
        String errMsg = errorMessage(errorCode);
        DebugLog.log("Voice control " + errMsg);
        // The message is built and logged first, then delivered only if a callback exists.
        if(callback != null)
            callback.onVoiceError(errMsg);
    }

}
