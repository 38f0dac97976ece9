package com.obtazo.android.biu;

import android.app.Application;
import android.content.Intent;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.obtazo.android.biu.backendapi.backupapiwrapper.StorageService;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.CloudStorage;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.core.browser.BrowserRootFolderFactory;
import com.obtazo.android.biu.core.browser.cache.DiskLruCache;
import com.obtazo.android.biu.core.browser.cache.FileCloudDownloader;
import com.obtazo.android.biu.core.browser.cache.FileContentCache;
import com.obtazo.android.biu.core.browser.cache.FileMetadataCache;
import com.obtazo.android.biu.core.browser.database.BrowserContentProviderHelper;
import com.obtazo.android.biu.ui.backup.activity.account.SignInActivity;
import com.obtazo.android.cloudapis.CloudApi;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;

import host.cloud.CloudHost;

/**
 * The cloud service stand-in (host.cloud.CloudHost) for the tests: one per test sandbox, on a free
 * port of this machine, with the app's settings cloud.auth.url and cloud.web.url pointing at it.
 */
public class CloudService {
    private static CloudHost sHost;
    private static final AtomicInteger sAccounts = new AtomicInteger();

    /** The running stand-in; started on first use. */
    public static synchronized CloudHost host() {
        if (sHost == null) {
            try {
                Path folder = Files.createTempDirectory("cloud-stand-in");
                Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(folder)));
                sHost = new CloudHost(folder.toFile(), 0);
                sHost.start();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("cloud.auth.url", sHost.getUrl());
            System.setProperty("cloud.web.url", sHost.getWebClientUrl());
        }
        return sHost;
    }

    /**
     * The stand-in, with the app pointed at it, no cloud account signed in and no cancel pending.
     * The app's CloudApi and StorageService are one per process, so an earlier test may have built
     * them before the setting was given, left its account behind, or signed out (which cancels the
     * cloud transfers until an operation starts afresh).
     */
    public static CloudHost prepare() {
        CloudHost host = host();
        CloudApi.getInstance().setNcsAuthEndpoint(System.getProperty("cloud.auth.url"));
        CloudApi.getInstance().setNcsAuthToken(null);
        CloudStorage storage = (CloudStorage) StorageService.getInstance().getStorage(StorageType.CLOUD_POGO);
        storage.removeCurrentAccount();
        storage.setStorageInfo(null);
        storage.setInterrupt(false);
        freshBrowser();
        return host;
    }

    /**
     * The browser's caches, downloader and image loader are one per process and keep the context
     * (content resolver, network check, cache folders) of the first application they were given;
     * each test is a new phone, so they start afresh on this one, as BIUApplication sets them up.
     */
    private static void freshBrowser() {
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BrowserContentProviderHelper.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileMetadataCache.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileCloudDownloader.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DiskLruCache.class, "mInstance", null);
        ReflectionHelpers.setStaticField(FileContentCache.class, "mInstance", null);
        ReflectionHelpers.setStaticField(BrowserRootFolderFactory.class, "mInstance", null);
        ImageLoader.getInstance().destroy();
        FileCloudDownloader.getInstance().setContext(app);
        FileContentCache.getInstance().setContext(app);
        FileMetadataCache.getInstance().setContext(app);
    }

    /**
     * A new phone on a home Wi-Fi network, for a test against the stand-in: the stand-in prepared
     * first (see prepare), so no cloud account is signed in.
     */
    public static Phone newPhone() {
        prepare();
        return new Phone().connectWifi("home", "192.168.1.20", 24);
    }

    /** An email address no account uses yet. */
    public static String newEmail(String name) {
        return name + sAccounts.incrementAndGet() + "@example.org";
    }

    /** A new account on the stand-in with the password; its email address (see newEmail). */
    public static String newAccount(String name, String password) throws IOException {
        String email = newEmail(name);
        host().addAccount(email, password);
        return email;
    }

    /**
     * Signs the phone in to the account on the app's sign-in screen, started directly as the
     * browser starts it, and waits until the screen closes.
     */
    public static void signIn(Phone phone, String email, String password) {
        phone.open(new Intent(RuntimeEnvironment.getApplication(), SignInActivity.class));
        signInOnTheScreenInFront(phone, email, password);
    }

    /**
     * Types the email address and the password on the sign-in screen in front, taps sign in and
     * waits until the screen closes.
     */
    public static void signInOnTheScreenInFront(Phone phone, String email, String password) {
        phone.type("edtName", email);
        phone.type("edtPassword", password);
        phone.tap("btnSignIn");
        phone.waitFor("the sign-in screen to close", 10000, () -> !(phone.current() instanceof SignInActivity));
    }

    private static void delete(Path folder) {
        try (Stream<Path> tree = Files.walk(folder)) {
            tree.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            // left for the system's temp cleaning
        }
    }
}
