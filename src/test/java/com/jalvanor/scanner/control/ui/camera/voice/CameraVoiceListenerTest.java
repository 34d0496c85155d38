/*
 * Feeds recognized phrases and error codes into CameraVoiceListener and checks, in one ordered
 * list, which commands and which error messages reach its VoiceCommandListener.
 */
package com.jalvanor.scanner.control.ui.camera.voice;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraVoiceListenerTest {

    @Test
    public void finalResultsBecomeCommandsAndErrorsBecomeMessages() {
        final List<Object> heard = new ArrayList<>();
        CameraVoiceListener listener = new CameraVoiceListener(new CameraVoiceListener.VoiceCommandListener() {
            @Override
            public void onVoiceCommand(CameraVoiceListener.VOICE_COMMAND cmd) {
                heard.add(cmd);
            }

            @Override
            public void onVoiceError(String error) {
                heard.add(error);
            }
        });
        for (String said : new String[]{"Shoot", "STOP", "ok shoot"}) {
            Bundle bundle = new Bundle();
            // Every bundle lists the phrase first and "stop" second, so the expected list shows
            // that only the first candidate counts: "STOP" gives STOP whatever its case, and "ok
            // shoot" is invalid even though "stop" follows it.
            bundle.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(said, "stop")));
            listener.onResults(bundle);
        }
        listener.onError(SpeechRecognizer.ERROR_NETWORK);
        // 12345 lies outside SpeechRecognizer's error constants, so it checks the message used for
        // an unknown code.
        listener.onError(12345);

        assertEquals(Arrays.asList(CameraVoiceListener.VOICE_COMMAND.CAPTURE, CameraVoiceListener.VOICE_COMMAND.STOP,
                CameraVoiceListener.VOICE_COMMAND.INVALID_COMMAND, "Network error",
                "Didn't understand, please try again."), heard);
    }
}
