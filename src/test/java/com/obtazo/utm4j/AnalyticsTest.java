/*
 * Checks when analytics events are sent and which collectors receive them. Before each test, the
 * analytics singletons are cleared by reflection and a new simulated phone and telemetry collector
 * are set up. One test drives the app's first launch on that phone: an event sent before the terms
 * are accepted must not be logged, and a contacts backup to a local PCHost afterwards must produce
 * exactly one new Firebase event and one telemetry message with matching fields. The other test
 * configures NeroAnalyticsManager directly and changes the collector's online setting, checking
 * which of the two destinations receives an event. All counts are measured against baselines taken
 * at the start of each test.
 */
package com.obtazo.utm4j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.analytics.AnalyticsEventGenerator;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationState;
import com.obtazo.android.biu.ui.backup.model.SourceType;
import com.obtazo.utm4j.telemetry.EventBundle;
import com.obtazo.utm4j.telemetry.NeroTelemetryAnalytics;
import com.obtazo.utm4j.telemetry.http.RetrofitManager;

import host.pc.PCHost;
import host.telemetry.TelemetryHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The analytics job: once the user accepts the privacy terms on the splash screen, the event that
 * BackupService sends for a finished backup reaches Firebase and the telemetry collector;
 * before that nothing is sent. The online settings pick which collectors get events.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private Phone mPhone;
    private TelemetryHost mCollector;

    /**
     * The analytics singletons live as long as the app's process; each test starts a new one.
     */
    @Before
    public void newProcess() throws Exception {
        // Nulls every static field whose type is the class itself, so the next getInstance builds
        // a new object; static fields of other types are left as they are.
        for (Class<?> cls : new Class<?>[]{NeroAnalyticsManager.class, NeroTelemetryAnalytics.class, RetrofitManager.class}) {
            for (Field field : cls.getDeclaredFields()) {
                if (field.getType() == cls && Modifier.isStatic(field.getModifiers())) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        mPhone = Phone.withFreshInstall().connectWifi("home", "127.0.0.2", 8).battery(80, false);
        // The telemetry host whose messages the tests count and read.
        mCollector = Phone.analytics();
    }

    /** What BackupService sends when a backup of the contacts to the PC has finished, sent by hand. */
    private static void sendBackupFinished() {
        // The list prints as "[Contact]", so the action becomes "Backup [Contact] to PC", the text
        // both collectors are checked for.
        ArrayList<SourceType> selectedItems = new ArrayList<>(Collections.singletonList(SourceType.Contact));
        Bundle params = AnalyticsEventGenerator.generateDefaultEventBundle("BackupService",
                "Backup " + selectedItems + " to " + StorageType.PC, OperationState.STATUS_SUCCESS.getDescription(), 0);
        NeroAnalyticsManager.getInstance().sendEvent("nero_common", params);
    }

    @Test
    public void backupEventReachesBothCollectorsOnlyAfterConsent() throws Exception {
        // Baselines: only entries added after these counts are checked.
        int sent = mCollector.messages().size();
        int logged = FirebaseAnalytics.getLoggedEvents().size();
        PCHost pc = new PCHost(mFolder.newFolder("pc"), 0);
        pc.start();
        mPhone.data().addSamples();

        mPhone.launch();
        // The agree button still showing means the terms are not yet accepted; describe() supplies
        // the failure message.
        assertTrue(mPhone.describe(), mPhone.view("bt_agree").isShown());
        sendBackupFinished();
        // The event sent before consent must leave the Firebase count unchanged.
        assertEquals(logged, FirebaseAnalytics.getLoggedEvents().size());

        mPhone.acceptTermsAndGrantPermissions();
        // Receives any error from reading the server info; the test does not check it.
        LongObject error = new LongObject();
        ((PCStorage) StorageService.getInstance().getStorage(StorageType.PC))
                .setServerInfo(PCServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), pc.getConnectionString(), error));
        // contacts only: music, photos and videos unticked on the first backup's source screen
        mPhone.tap("circle");
        mPhone.tapItem("listView", 1);
        mPhone.tapItem("listView", 2);
        mPhone.tapItem("listView", 3);
        mPhone.tap("btnNext");
        mPhone.back();
        mPhone.back();
        // Back on the main screen, this tap starts the backup; the wait allows up to 20 s for the
        // success text.
        mPhone.tap("circle");
        mPhone.waitForText("Last backup successful", 20000);
        pc.stop();

        List<FirebaseAnalytics.LoggedEvent> events = FirebaseAnalytics.getLoggedEvents();
        // Exactly one new event, which must be the backup's own, found at index logged.
        assertEquals(logged + 1, events.size());
        FirebaseAnalytics.LoggedEvent event = events.get(logged);
        assertEquals("nero_common", event.name);
        assertEquals("BackupService", event.params.getString("category"));
        assertEquals("Backup [Contact] to PC", event.params.getString("action"));
        assertEquals("Success", event.params.getString("label"));
        assertEquals(0, event.params.getInt("value"));

        // First waits up to 5 s for one message, then 300 ms more for a second; the size must stay
        // at sent + 1, so no extra message follows.
        mCollector.awaitMessages(sent + 1, 5000);
        List<JsonObject> messages = mCollector.awaitMessages(sent + 2, 300);
        assertEquals(sent + 1, messages.size());
        JsonObject message = messages.get(sent);
        assertEquals("Nero BackItUp Android", message.get("subtitle").getAsString());
        assertEquals(EventBundle.getPhoneIdentity(), message.get("phone_identity").getAsString());
        assertEquals(EventBundle.getLocal().getLanguage(), message.get("language").getAsString());
        assertEquals(EventBundle.getLocal().getCountry(), message.get("country").getAsString());
        // The message carries the event in a one-element content array, with the same fields
        // Firebase logged.
        JsonArray content = message.getAsJsonArray("content");
        assertEquals(1, content.size());
        JsonObject sentEvent = content.get(0).getAsJsonObject();
        assertEquals("nero_common", sentEvent.get("name").getAsString());
        assertEquals("BackupService", sentEvent.get("category").getAsString());
        assertEquals("Backup [Contact] to PC", sentEvent.get("action").getAsString());
        assertEquals("Success", sentEvent.get("label").getAsString());
        assertEquals(0, sentEvent.get("value").getAsInt());
    }

    @Test
    public void onlineSettingsPickTheCollectors() throws Exception {
        NeroAnalyticsManager manager = NeroAnalyticsManager.getInstance();
        // Starts with all collectors; the online setting then narrows them.
        manager.init(RuntimeEnvironment.getApplication(),
                AnalyticsConfig.builder().subtitle("Nero BackItUp Android").analysisCollector(AnalysisCollector.All).build());

        // With event type 1, the collectors read online must enable GA4 and disable the telemetry
        // collector, as asserted below.
        mCollector.setEventType(1);
        manager.setValidAnalysisCollector(AnalysisCollector.getOnlineCollectorsSync());
        assertTrue(manager.getIsGA4Enabled());
        assertFalse(manager.getIsNeroUTMEnabled());
        int sent = mCollector.messages().size();
        int logged = FirebaseAnalytics.getLoggedEvents().size();
        sendBackupFinished();
        assertEquals(logged + 1, FirebaseAnalytics.getLoggedEvents().size());
        // Nothing reaches the telemetry collector within 300 ms, so its count stays at the
        // baseline.
        assertEquals(sent, mCollector.awaitMessages(sent + 1, 300).size());

        mCollector.setEventType(2);
        manager.setValidAnalysisCollector(AnalysisCollector.getOnlineCollectorsSync());
        sendBackupFinished();
        // With event type 2 the message arrives, while the Firebase count stays at logged + 1, so
        // Firebase received nothing this time.
        assertEquals(sent + 1, mCollector.awaitMessages(sent + 1, 5000).size());
        assertEquals(logged + 1, FirebaseAnalytics.getLoggedEvents().size());

        mCollector.setEventType(0);
        // Event type 0 must read back as All collectors.
        assertEquals(AnalysisCollector.All, AnalysisCollector.getOnlineCollectorsSync());
    }
}
