/*
 * Encrypts a vCard fixture through FileUtils.encryptFile while BIUEncryptionService holds the
 * application context, then checks that decryptFile restores the exact bytes and that a context
 * reporting another package name does not. The helper encrypted() writes the fixture, sets the
 * context and encrypts, so each test gets a fresh ciphertext. The service is a singleton shared by
 * all tests, so restoreContext puts the application context back after each one.
 */
package com.obtazo.android.biu.encryption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.ContextWrapper;

import com.obtazo.android.biu.common.FileUtils;
import com.obtazo.android.biu.common.exception.BIUException;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * The encryption rules backups rest on: FileUtils encrypts a file with the key derived for this
 * app, the same key decrypts it back, and a key derived for another package does not.
 */
@RunWith(RobolectricTestRunner.class)
public class EncryptionTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Three hundred copies of a short vCard text, so the plaintext spans many cipher blocks rather
     * than one.
     */
    private final byte[] mData = "BEGIN:VCARD\nFN:Ada Lovelace\nEND:VCARD\n".repeat(300).getBytes();

    @After
    public void restoreContext() {
        BIUEncryptionService.getInstance().setContext(RuntimeEnvironment.getApplication());
    }

    private File encrypted() throws Exception {
        File plain = mFolder.newFile("contacts.vcf");
        Files.write(plain.toPath(), mData);
        File encrypted = new File(mFolder.getRoot(), "contacts.enc");
        BIUEncryptionService.getInstance().setContext(RuntimeEnvironment.getApplication());
        FileUtils.encryptFile(plain, encrypted);
        // Without this check, an encryptFile that copied the bytes unchanged would still pass the
        // round trip.
        assertFalse(Arrays.equals(mData, Files.readAllBytes(encrypted.toPath())));
        return encrypted;
    }

    @Test
    public void encryptedFileDecryptsBackEqual() throws Exception {
        File decrypted = new File(mFolder.getRoot(), "contacts.out");
        FileUtils.decryptFile(encrypted(), decrypted);
        assertArrayEquals(mData, Files.readAllBytes(decrypted.toPath()));
    }

    @Test
    public void otherKeyDoesNotDecrypt() throws Exception {
        File encrypted = encrypted();
        // Delegates everything to the application except getPackageName.
        Context otherApp = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.other";
            }
        };
        // Swapped only after encrypting, so only the decryption sees the other package.
        BIUEncryptionService.getInstance().setContext(otherApp);
        File decrypted = new File(mFolder.getRoot(), "contacts.out");
        // Either outcome passes: decryptFile throwing BIUException, or output that differs from
        // the plaintext.
        try {
            FileUtils.decryptFile(encrypted, decrypted);
            assertNotEquals(new String(mData), new String(Files.readAllBytes(decrypted.toPath())));
        } catch (BIUException e) {
            // a wrong key ends in a padding error
        }
    }
}
