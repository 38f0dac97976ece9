package com.obtazo.android.biu;

import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCServerInfo;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.PCStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.LongObject;

import host.pc.PCHost;
import host.telemetry.TelemetryHost;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

/**
 * The README's start: boots the app under Robolectric as the phone would (the Application from the
 * manifest, then the launcher activity), then carries out the user's steps and prints what each
 * screen shows. Steps come from the arguments, separated by ';', or one per line from standard
 * input when there are none:
 * <pre>
 *   tap ID | tap "TEXT" | type ID TEXT | item ID POSITION | row ID POSITION ID | menu ID | pref KEY
 *   back | allow | deny | scan [TEXT] | wait SECONDS | open ACTIVITY | show | home | return
 *   pc [FOLDER] | pc stop | pc files | connect [TEXT] | contact NAME | battery PERCENT [charging]
 *   slide ID VALUE | time ID HH:MM | switch [KEY] | alarm | notification TEXT | reboot | wifi off | wifi on
 *   delete contact NAME | delete file PATH | contacts | files [FOLDER] | analytics | phone MODEL (first step only)
 * </pre>
 * IDs are the resource names of the views ("android:id/list" for framework ids); tap "TEXT" taps the
 * view showing that text, row taps a view inside a list's row. open starts an
 * activity of the app by its class name (".ui..." relative to the app's package) as the system would.
 * The app's cloud settings cloud.auth.url and cloud.web.url default to the cloud stand-in on this
 * machine at port CLOUD_PORT. The phone holds a few contacts, photos, a video and a song; "home"
 * sends the app to the background and "return" brings it back; "pc" starts the PC companion
 * stand-in on this machine, and "connect" hands its code (or TEXT) to the app as a scan of the PC's
 * QR code does ("scan" alone shows the scanner that code). "slide" drags a seek bar, "time" turns a
 * time picker, "switch" flips the on/off switch in the row of preference KEY, or the first one on the
 * screen; "alarm" lets the phone's clock pass to the app's next alarm and fires it, "notification"
 * taps the notification showing TEXT, "reboot" restarts the phone, and "wifi off" and "wifi on" make
 * the phone leave its Wi-Fi network and join it again. After each step the alarms
 * the app has set are listed. "delete" removes a contact or a media
 * file (PATH under external storage) as the phone's apps would, "contacts" and "files" list what
 * the phone holds, and "phone MODEL" as the first step makes this another phone, of that model and
 * with its own Android ID. The analytics go to the telemetry collector stand-in on this machine;
 * "analytics" prints every event sent to it and to Firebase.
 */
public class PhoneLauncher {
    /** Port of the cloud service stand-in (host.cloud.CloudHost) that runs use unless told otherwise. */
    public static final int CLOUD_PORT = 8732;

    public static void main(String[] args) throws Exception {
        List<String> steps = new ArrayList<>();
        if (args.length > 0) {
            for (String step : String.join(" ", args).split(";")) {
                if (!step.isBlank()) {
                    steps.add(step.trim());
                }
            }
        } else {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
            for (String line; (line = in.readLine()) != null; ) {
                if (!line.isBlank()) {
                    steps.add(line.trim());
                }
            }
        }
        System.setProperty("phone.steps", String.join("\n", steps));
        // Runs keep the cloud calls on this machine: unless given, the app's cloud settings point
        // at the cloud stand-in's default address.
        System.setProperty("cloud.auth.url", System.getProperty("cloud.auth.url", "http://127.0.0.1:" + CLOUD_PORT));
        System.setProperty("cloud.web.url", System.getProperty("cloud.web.url", System.getProperty("cloud.auth.url") + "/r/webclient"));
        Result result = new JUnitCore().run(Session.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("stopped: " + failure.getMessage());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The phone's session inside Robolectric's sandbox. */
    @RunWith(RobolectricTestRunner.class)
    public static class Session {
        @Test
        public void run() throws Exception {
            mCollector = Phone.analytics();
            Phone phone = new Phone().connectWifi(WIFI, IP, 8).battery(80, false);
            List<String> steps = new ArrayList<>(Arrays.asList(System.getProperty("phone.steps", "").split("\n")));
            if (steps.get(0).startsWith("phone ")) {
                String model = steps.remove(0).substring(6).trim();
                phone.identity(model, String.format("%016x", model.hashCode() * 0x9E3779B97F4A7C15L));
                System.out.println("> phone " + model);
            }
            phone.data().addSamples();
            phone.launch();
            System.out.println(phone.describe());
            int toasts = phone.toastCount();
            for (String step : steps) {
                if (step.isEmpty()) {
                    continue;
                }
                System.out.println("> " + step);
                String[] words = step.split("\\s+", 3);
                switch (words[0]) {
                    case "tap":
                        if (words[1].startsWith("\"")) {
                            phone.tapText(step.substring(step.indexOf('"') + 1, step.lastIndexOf('"')));
                        } else {
                            phone.tap(words[1]);
                        }
                        break;
                    case "type": phone.type(words[1], words.length > 2 ? words[2] : ""); break;
                    case "item": phone.tapItem(words[1], Integer.parseInt(words[2])); break;
                    case "row": {
                        String[] row = step.split("\\s+");
                        phone.tapInItem(row[1], Integer.parseInt(row[2]), row[3]);
                        break;
                    }
                    case "menu": phone.menu(words[1]); break;
                    case "pref": phone.tapPreference(words[1]); break;
                    case "back": phone.back(); break;
                    case "allow": phone.answerPermissions(true); break;
                    case "deny": phone.answerPermissions(false); break;
                    case "scan": phone.scan(words.length > 1 ? step.substring(4).trim() : mPC.getConnectionString()); break;
                    case "wait": phone.run((long) (Double.parseDouble(words[1]) * 1000)); break;
                    case "open": {
                        String pkg = org.robolectric.RuntimeEnvironment.getApplication().getPackageName();
                        phone.open(new android.content.Intent().setClassName(pkg, words[1].startsWith(".") ? pkg + words[1] : words[1]));
                        break;
                    }
                    case "show": break;
                    case "home": phone.home(); break;
                    case "return": phone.returnToApp(); break;
                    case "pc": pc(words.length > 1 ? step.substring(2).trim() : ""); break;
                    case "connect": connect(words.length > 1 ? step.substring(7).trim() : mPC.getConnectionString()); phone.settle(); break;
                    case "contact": phone.data().addContact(step.substring(7).trim(), null, null); phone.settle(); break;
                    case "wifi": {
                        if (words[1].equals("off")) {
                            phone.disconnect();
                        } else {
                            phone.connectWifi(WIFI, IP, 8);
                        }
                        phone.settle();
                        break;
                    }
                    case "battery": phone.battery(Integer.parseInt(words[1]), words.length > 2 && words[2].equals("charging")); phone.settle(); break;
                    case "slide": phone.slide(words[1], Integer.parseInt(words[2])); break;
                    case "time": {
                        String[] time = words[2].split(":");
                        phone.setTime(words[1], Integer.parseInt(time[0]), Integer.parseInt(time[1]));
                        break;
                    }
                    case "switch": {
                        if (words.length > 1) {
                            phone.flipSwitch(words[1]);
                        } else {
                            phone.flipSwitch();
                        }
                        break;
                    }
                    case "alarm": {
                        long at = phone.fireNextAlarm();
                        System.out.println("the alarm set for " + new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(new java.util.Date(at)) + " went off");
                        break;
                    }
                    case "notification": phone.tapNotification(step.substring(12).trim()); break;
                    case "reboot": phone.reboot(); break;
                    case "delete": delete(phone, words[1], words.length > 2 ? words[2] : ""); phone.settle(); break;
                    case "contacts": System.out.println("contacts: " + phone.data().contactNames()); break;
                    case "files": files(words.length > 1 ? step.substring(5).trim() : ""); break;
                    case "analytics": analytics(); break;
                    default: System.out.println("unknown step: " + Arrays.toString(words)); continue;
                }
                for (android.content.Intent intent : phone.external()) {
                    System.out.println("opened outside the app: " + describe(intent));
                }
                phone.external().clear();
                if (phone.toastCount() > toasts) {
                    toasts = phone.toastCount();
                    System.out.println("toast: " + phone.toast());
                }
                System.out.println(phone.describe());
                for (String notification : phone.notifications()) {
                    System.out.println("notification: " + notification);
                }
                for (String alarm : phone.alarms()) {
                    System.out.println("alarm: " + alarm);
                }
            }
            if (mPC != null) {
                mPC.stop();
            }
        }

        /** The phone's Wi-Fi network and its address there. */
        private static final String WIFI = System.getProperty("phone.wifi", "home");
        private static final String IP = System.getProperty("phone.ip", "127.0.0.2");

        private PCHost mPC;
        private TelemetryHost mCollector;
        private int mPCPort = Integer.getInteger("pc.port", 0);

        /** Starts the PC companion stand-in on a folder, stops it, or lists what it holds. */
        private void pc(String argument) throws IOException {
            if (argument.equals("stop")) {
                mPC.stop();
                System.out.println("PC stopped");
            } else if (argument.equals("files")) {
                Path root = mPC.getRoot().toPath();
                try (Stream<Path> files = Files.walk(root)) {
                    files.filter(Files::isRegularFile).sorted().forEach(path ->
                            System.out.println("  " + root.relativize(path) + " (" + path.toFile().length() + " bytes)"));
                }
            } else {
                File folder = !argument.isEmpty() ? new File(argument)
                        : mPC != null ? mPC.getRoot() : Files.createTempDirectory("pc").toFile();
                mPC = new PCHost(folder, mPCPort);
                mPC.start();
                mPCPort = mPC.getPort();
                System.out.println("PC serving " + mPC.getRoot() + " on 127.0.0.1:" + mPCPort);
                System.out.println("connection string: " + mPC.getConnectionString());
            }
        }

        /** Deletes a contact by its name, or a media file by its path under external storage, on the phone. */
        private void delete(Phone phone, String what, String name) {
            if (what.equals("contact")) {
                System.out.println("deleted " + phone.data().deleteContact(name) + " contact(s) named " + name);
            } else if (what.equals("file")) {
                System.out.println(phone.data().deleteFile(name) ? "deleted " + name : "no file " + name);
            } else {
                System.out.println("delete contact NAME | delete file PATH");
            }
        }

        /** Lists the files under the phone's external storage, or under a folder of it. */
        private void files(String folder) throws IOException {
            Path root = android.os.Environment.getExternalStorageDirectory().toPath();
            try (Stream<Path> files = Files.walk(root.resolve(folder))) {
                files.filter(Files::isRegularFile).sorted().forEach(path ->
                        System.out.println("  " + root.relativize(path) + " (" + path.toFile().length() + " bytes)"));
            }
        }

        /**
         * Prints every analytics event sent so far: those the Firebase stand-in was given, then those
         * in the messages the telemetry collector stand-in received.
         */
        private void analytics() {
            for (FirebaseAnalytics.LoggedEvent event : FirebaseAnalytics.getLoggedEvents()) {
                android.os.Bundle params = event.params == null ? new android.os.Bundle() : event.params;
                System.out.println("firebase: " + event.name + " category=" + params.get("category") + " action=" + params.get("action")
                        + " label=" + params.get("label") + " value=" + params.get("value"));
            }
            for (JsonObject message : mCollector.messages()) {
                if (message.has("content")) {
                    for (JsonElement element : message.getAsJsonArray("content")) {
                        JsonObject event = element.getAsJsonObject();
                        System.out.println("telemetry: " + field(event, "name") + " category=" + field(event, "category")
                                + " action=" + field(event, "action") + " label=" + field(event, "label") + " value=" + field(event, "value"));
                    }
                }
            }
        }

        private static String field(JsonObject event, String name) {
            return event.has(name) && !event.get(name).isJsonNull() ? event.get(name).getAsString() : null;
        }

        /** Hands the app a PC's connection string as the QR scanner's result does. */
        private void connect(String code) {
            LongObject error = new LongObject();
            PCServerInfo info = PCServerInfo.getServerInfo(RuntimeEnvironment.getApplication(), code, error);
            if (info == null) {
                System.out.println("the app does not accept the code (error " + error.getValue() + ")");
                return;
            }
            ((PCStorage) StorageService.getInstance().getStorage(StorageType.PC)).setServerInfo(info);
            System.out.println("connected to " + info.mHostName + " at " + info.mCurrentIP + ":" + info.mPort);
        }

        /** An intent as another app would read it: action, data, type, the text it carries. */
        private static String describe(android.content.Intent intent) {
            StringBuilder out = new StringBuilder(String.valueOf(intent.getAction()));
            if (intent.getDataString() != null) {
                out.append(' ').append(intent.getDataString());
            }
            if (intent.getType() != null) {
                out.append(" (").append(intent.getType()).append(')');
            }
            if (intent.getStringExtra(android.content.Intent.EXTRA_TEXT) != null) {
                out.append(" text \"").append(intent.getStringExtra(android.content.Intent.EXTRA_TEXT)).append('"');
            }
            android.content.Intent inner = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);
            if (inner != null) {
                out.append(" for ").append(describe(inner));
            }
            return out.toString();
        }
    }
}
