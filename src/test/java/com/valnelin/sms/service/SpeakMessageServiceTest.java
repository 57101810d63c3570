/*
 * Checks that SpeakMessageService speaks text queued through speak() using the language and rate
 * stored in preferences. The test then checks that stop() stops the service and that destroying it
 * stops and shuts down the engine. The service is built by hand from the start intent TestHost
 * records, and the engine's init callback is delivered manually, because the shadow engine never
 * calls it by itself.
 */
package com.valnelin.sms.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import com.valnelin.sms.TestHost;
import com.valnelin.sms.fonts.AppPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SpeakMessageServiceTest {

    @Before
    public void newProcess() {
        TestHost.newProcess();
    }

    @Test
    public void speaksInTheSetLanguageAndRateUntilStopped() throws Exception {
        AppPreferences.getInstance().getPreferences("Preferences").edit()
                .putString("textToSpeechLanguage", "fr").putFloat("textToSpeechRate", 1.5f).commit();
        // Without this, the shadow engine would report French as unavailable and the language
        // assertion would fail.
        ShadowTextToSpeech.addLanguageAvailability(Locale.FRENCH);
        SpeakMessageService.speak(TestHost.app(), "Bonjour");
        final ServiceController<SpeakMessageService> service = Robolectric.buildService(SpeakMessageService.class,
                TestHost.startedService(SpeakMessageService.class)).create().startCommand(0, 1);
        final ShadowTextToSpeech tts = shadowOf(service.get().tts);
        // Queued text can only be spoken after a successful init, so SUCCESS is sent here before
        // waiting for speech.
        tts.getOnInitListener().onInit(TextToSpeech.SUCCESS);

        // Polls, because the spoken text may be issued later than the init callback returns.
        TestHost.await(() -> "Bonjour".equals(tts.getLastSpokenText()));
        assertEquals("fr", tts.getCurrentLanguage().getLanguage());
        // The float rate is kept in the engine's parameter bundle as a percentage, so the stored
        // 1.5f reads back as 150.
        assertEquals(150, ReflectionHelpers.<Bundle>getField(service.get().tts, "mParams").getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        SpeakMessageService.stop(TestHost.app());
        // stop() has to go through stopService, which the shadow application records, rather than
        // stopping the instance directly.
        assertEquals(SpeakMessageService.class.getName(), shadowOf(TestHost.app()).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        assertTrue(tts.isStopped() && tts.isShutdown());
    }
}
