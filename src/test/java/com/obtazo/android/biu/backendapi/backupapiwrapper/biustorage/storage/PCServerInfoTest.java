/*
 * seal builds a connection string with the key read from AES, and read wraps a text in a Bundle as
 * a scanner result before handing it to PCServerInfo.getServerInfo. The Wi-Fi address and prefix
 * set with mPhone.connectWifi decide which of the code's addresses are kept. One test changes
 * networks under the same code; the other feeds a list of bad scans, each expecting null and error
 * 122.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.Bundle;

import com.obtazo.android.biu.Phone;
import com.obtazo.android.biu.common.LongObject;
import com.obtazo.android.biu.encryption.AES;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The rules a scanned QR code is read by: the connection string is AES-decrypted to the PC's
 * name, addresses and port; only addresses on the phone's Wi-Fi subnet are kept, the first of them
 * used; another network is error 121 and anything that is not a connection string error 122.
 */
@RunWith(RobolectricTestRunner.class)
public class PCServerInfoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Used only to put the phone on a Wi-Fi network with a given address and prefix length.
     */
    private final Phone mPhone = new Phone();

    /** A connection string as the PC program makes it: IV, then AES/CBC of the JSON, in Base64. */
    private static String seal(String json) throws Exception {
        // The key is read from the static field by reflection, with a null receiver, so codes made
        // here open under the app's own key; SecretKeySpec with AES only accepts 16, 24 or 32 key
        // bytes.
        Field password = AES.class.getDeclaredField("password");
        password.setAccessible(true);
        byte[] key = ((String) password.get(null)).getBytes(StandardCharsets.UTF_8);
        // A new random IV on each call makes two seals of the same JSON differ.
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        byte[] sealed = cipher.doFinal(json.getBytes(StandardCharsets.UTF_8));
        // Bytes 0 to 15 hold the IV and the rest the ciphertext; a 70-byte JSON pads to 80 bytes,
        // giving 96 bytes and 128 Base64 characters.
        byte[] out = Arrays.copyOf(iv, 16 + sealed.length);
        System.arraycopy(sealed, 0, out, 16, sealed.length);
        return Base64.getEncoder().encodeToString(out);
    }

    private PCServerInfo read(String format, String text, LongObject error) {
        Bundle scan = new Bundle();
        scan.putString("SCAN_RESULT_FORMAT", format);
        scan.putString("SCAN_RESULT", text);
        return PCServerInfo.getServerInfo(mContext, scan, error);
    }

    @Test
    public void decryptsAndKeepsTheAddressesOnThePhonesSubnet() throws Exception {
        String code = seal("{\"HostName\":\"DESK\",\"Addresses\":[\"10.0.0.5\",\"192.168.1.7\",\"192.168.1.9\"],"
                + "\"ServicePort\":8731}");
        mPhone.connectWifi("home", "192.168.1.20", 24);
        LongObject error = new LongObject();
        PCServerInfo info = read("QR_CODE", code, error);
        assertEquals("DESK", info.mHostName);
        assertEquals("192.168.1.7", info.mCurrentIP);
        assertEquals(Arrays.asList("192.168.1.7", "192.168.1.9"), info.mCandidateIPs);
        assertEquals(8731, info.mPort);

        mPhone.connectWifi("office", "192.168.2.20", 24);
        assertNull(read("QR_CODE", code, error));
        assertEquals(121L, error.getValue());
    }

    @Test
    public void refusesWhatIsNotAConnectionString() throws Exception {
        mPhone.connectWifi("home", "192.168.1.20", 24);
        String good = seal("{\"HostName\":\"DESK\",\"Addresses\":[\"192.168.1.7\"],\"ServicePort\":8731}");
        // A URL, sealed text that is not JSON, JSON without ServicePort, and a good code under a
        // format other than QR_CODE.
        String[][] scans = {
                {"QR_CODE", "https://example.com/"},
                {"QR_CODE", seal("not json")},
                {"QR_CODE", seal("{\"HostName\":\"DESK\",\"Addresses\":[\"192.168.1.7\"]}")},
                {"EAN_13", good},
        };
        for (String[] scan : scans) {
            // A new LongObject for each scan keeps a 122 left by an earlier case from passing a
            // later one.
            LongObject error = new LongObject();
            // The scan text is the assertion message, so a failure names the case.
            assertNull(scan[1], read(scan[0], scan[1], error));
            assertEquals(scan[1], 122L, error.getValue());
        }
    }
}
