/*
 * Supplies fixed SMS fixture rows and the expected 16-byte digest for each of seven message
 * scenarios, chosen by the value and stage stored in the base class. A caller sets an
 * SmsTestPointValue and a stage, then reads getCurrentTestPointData for rows grouped under the key
 * SMS and getCurrentTestPointCheckMD5 for the digest that belongs with them. Both methods switch
 * on the same two fields, so the value and stage must stay unchanged between the two calls for
 * rows and digest to correspond. In the Index stage six scenarios give two rows and Restore gives
 * one; the last scenario gives two rows in Index and none in Restore.
 */
package test.datatest.testpoint;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SmsTestPoint extends AbsDataTestPoint {

    /**
     * The seven scenarios; both methods cast the stored value to this enum, so a value from
     * another test point throws ClassCastException, and a null value makes the switch throw
     * NullPointerException.
     */
    public enum SmsTestPointValue implements DataTestPointValue {

        BackupReadMessages,

        BackupUnreadMessages,

        BackupSendOutMessages,

        BackupDraftMessagesWithoutAddress,

        BackupDraftMessagesWithAnAddress,

        BackupDraftMessagesWithSeveralAddress,

        DeleteAllBackupMessagesToBackupAgain
    }

    /**
     * Each put here uses a String value, including columns such as read, type, status and date
     * whose text is numeric, so the rows hold text for every column. A new map, list and set of
     * rows are built on each call, so callers may change them freely.
     */
    @Override
    public Map<String, List<ContentValues>> getCurrentTestPointData() {
        Map<String, List<ContentValues>> allTestValues = new HashMap<String, List<ContentValues>>();
        // Collects the rows of whichever case runs; it stays empty when that case adds none, which
        // decides whether the SMS key appears at all.
        List<ContentValues> testValues = new ArrayList<ContentValues>();
        // The cast runs before the switch, so a value of the wrong enum type fails here rather
        // than inside a case.
        SmsTestPointValue value = (SmsTestPointValue) mCurrentTestPointValue;
        switch (value) {

            case BackupReadMessages:

                ContentValues firstValue;

                ContentValues secondValue;
                // Index gives two rows that differ only in address, date and body; Restore, the
                // only other stage, takes the else branch.
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    firstValue = new ContentValues();
                    firstValue.put("address", "123456789");
                    firstValue.put("date", "1417586124638");
                    firstValue.put("protocol", "0");
                    firstValue.put("read", "1");
                    firstValue.put("status", "-1");
                    firstValue.put("type", "1");
                    firstValue.put("reply_path_present", "0");
                    firstValue.put("body", "Nero");
                    firstValue.put("date_sent", "0");
                    firstValue.put("seen", "0");
                    firstValue.put("error_code", "0");
                    testValues.add(firstValue);

                    secondValue = new ContentValues();
                    secondValue.put("address", "987654321");
                    secondValue.put("date", "1417586124640");
                    secondValue.put("protocol", "0");
                    secondValue.put("read", "1");
                    secondValue.put("status", "-1");
                    secondValue.put("type", "1");
                    secondValue.put("reply_path_present", "0");
                    secondValue.put("body", "Test Message");
                    secondValue.put("date_sent", "0");
                    secondValue.put("seen", "0");
                    secondValue.put("error_code", "0");
                    testValues.add(secondValue);
                } else {

                    // Restore yields a copy of just the first Index row, so this stage returns one
                    // row instead of two; the same pattern holds for every case below except the
                    // last.
                    firstValue = new ContentValues();
                    firstValue.put("address", "123456789");
                    firstValue.put("date", "1417586124638");
                    firstValue.put("protocol", "0");
                    firstValue.put("read", "1");
                    firstValue.put("status", "-1");
                    firstValue.put("type", "1");
                    firstValue.put("reply_path_present", "0");
                    firstValue.put("body", "Nero");
                    firstValue.put("date_sent", "0");
                    firstValue.put("seen", "0");
                    firstValue.put("error_code", "0");
                    testValues.add(firstValue);
                }
                break;
            // Identical to the read-message rows in every column except read, which is 0 here in
            // both rows instead of 1.
            case BackupUnreadMessages:

                ContentValues thirdValue;

                ContentValues fourthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    thirdValue = new ContentValues();
                    thirdValue.put("address", "123456789");
                    thirdValue.put("date", "1417586124638");
                    thirdValue.put("protocol", "0");
                    thirdValue.put("read", "0");
                    thirdValue.put("status", "-1");
                    thirdValue.put("type", "1");
                    thirdValue.put("reply_path_present", "0");
                    thirdValue.put("body", "Nero");
                    thirdValue.put("date_sent", "0");
                    thirdValue.put("seen", "0");
                    thirdValue.put("error_code", "0");
                    testValues.add(thirdValue);

                    fourthValue = new ContentValues();
                    fourthValue.put("address", "987654321");
                    fourthValue.put("date", "1417586124640");
                    fourthValue.put("protocol", "0");
                    fourthValue.put("read", "0");
                    fourthValue.put("status", "-1");
                    fourthValue.put("type", "1");
                    fourthValue.put("reply_path_present", "0");
                    fourthValue.put("body", "Test Message");
                    fourthValue.put("date_sent", "0");
                    fourthValue.put("seen", "0");
                    fourthValue.put("error_code", "0");
                    testValues.add(fourthValue);
                } else {

                    thirdValue = new ContentValues();
                    thirdValue.put("address", "123456789");
                    thirdValue.put("date", "1417586124638");
                    thirdValue.put("protocol", "0");
                    thirdValue.put("read", "0");
                    thirdValue.put("status", "-1");
                    thirdValue.put("type", "1");
                    thirdValue.put("reply_path_present", "0");
                    thirdValue.put("body", "Nero");
                    thirdValue.put("date_sent", "0");
                    thirdValue.put("seen", "0");
                    thirdValue.put("error_code", "0");
                    testValues.add(thirdValue);
                }
                break;
            // Here date is 0 and the two timestamps move into date_sent instead, and type is 4
            // rather than 1; read stays 1.
            case BackupSendOutMessages:

                ContentValues fifthValue;

                ContentValues sixthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    fifthValue = new ContentValues();
                    fifthValue.put("address", "123456789");
                    fifthValue.put("date", "0");
                    fifthValue.put("protocol", "0");
                    fifthValue.put("read", "1");
                    fifthValue.put("status", "-1");
                    fifthValue.put("type", "4");
                    fifthValue.put("reply_path_present", "0");
                    fifthValue.put("body", "Nero");
                    fifthValue.put("date_sent", "1417586124638");
                    fifthValue.put("seen", "0");
                    fifthValue.put("error_code", "0");
                    testValues.add(fifthValue);

                    sixthValue = new ContentValues();
                    sixthValue.put("address", "987654321");
                    sixthValue.put("date", "0");
                    sixthValue.put("protocol", "0");
                    sixthValue.put("read", "1");
                    sixthValue.put("status", "-1");
                    sixthValue.put("type", "4");
                    sixthValue.put("reply_path_present", "0");
                    sixthValue.put("body", "Test Message");
                    sixthValue.put("date_sent", "1417586124640");
                    sixthValue.put("seen", "0");
                    sixthValue.put("error_code", "0");
                    testValues.add(sixthValue);
                } else {

                    fifthValue = new ContentValues();
                    fifthValue.put("address", "123456789");
                    fifthValue.put("date", "0");
                    fifthValue.put("protocol", "0");
                    fifthValue.put("read", "1");
                    fifthValue.put("status", "-1");
                    fifthValue.put("type", "4");
                    fifthValue.put("reply_path_present", "0");
                    fifthValue.put("body", "Nero");
                    fifthValue.put("date_sent", "1417586124638");
                    fifthValue.put("seen", "0");
                    fifthValue.put("error_code", "0");
                    testValues.add(fifthValue);
                }
                break;
            // These rows carry no address key at all rather than an empty one, type is 3, and both
            // date and date_sent are 0, so the rows differ only in body.
            case BackupDraftMessagesWithoutAddress:

                ContentValues seventhValue;

                ContentValues eighthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    seventhValue = new ContentValues();
                    seventhValue.put("date", "0");
                    seventhValue.put("protocol", "0");
                    seventhValue.put("read", "1");
                    seventhValue.put("status", "-1");
                    seventhValue.put("type", "3");
                    seventhValue.put("reply_path_present", "0");
                    seventhValue.put("body", "Nero");
                    seventhValue.put("date_sent", "0");
                    seventhValue.put("seen", "0");
                    seventhValue.put("error_code", "0");
                    testValues.add(seventhValue);

                    eighthValue = new ContentValues();
                    eighthValue.put("date", "0");
                    eighthValue.put("protocol", "0");
                    eighthValue.put("read", "1");
                    eighthValue.put("status", "-1");
                    eighthValue.put("type", "3");
                    eighthValue.put("reply_path_present", "0");
                    eighthValue.put("body", "Test Message");
                    eighthValue.put("date_sent", "0");
                    eighthValue.put("seen", "0");
                    eighthValue.put("error_code", "0");
                    testValues.add(eighthValue);
                } else {

                    // Restore keeps only the first draft; like the Index rows it has no address
                    // column.
                    seventhValue = new ContentValues();
                    seventhValue.put("date", "0");
                    seventhValue.put("protocol", "0");
                    seventhValue.put("read", "1");
                    seventhValue.put("status", "-1");
                    seventhValue.put("type", "3");
                    seventhValue.put("reply_path_present", "0");
                    seventhValue.put("body", "Nero");
                    seventhValue.put("date_sent", "0");
                    seventhValue.put("seen", "0");
                    seventhValue.put("error_code", "0");
                    testValues.add(seventhValue);
                }
                break;
            // Both Index rows share one address and differ only in body; compare the
            // several-address case, where the second row has a different address.
            case BackupDraftMessagesWithAnAddress:

                ContentValues ninthValue;

                ContentValues tenthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    ninthValue = new ContentValues();
                    ninthValue.put("address", "123456789");
                    ninthValue.put("date", "0");
                    ninthValue.put("protocol", "0");
                    ninthValue.put("read", "1");
                    ninthValue.put("status", "-1");
                    ninthValue.put("type", "3");
                    ninthValue.put("reply_path_present", "0");
                    ninthValue.put("body", "Nero");
                    ninthValue.put("date_sent", "0");
                    ninthValue.put("seen", "0");
                    ninthValue.put("error_code", "0");
                    testValues.add(ninthValue);

                    // Repeats the first row's address, which is what separates this case from
                    // BackupDraftMessagesWithSeveralAddress.
                    tenthValue = new ContentValues();
                    tenthValue.put("address", "123456789");
                    tenthValue.put("date", "0");
                    tenthValue.put("protocol", "0");
                    tenthValue.put("read", "1");
                    tenthValue.put("status", "-1");
                    tenthValue.put("type", "3");
                    tenthValue.put("reply_path_present", "0");
                    tenthValue.put("body", "Test Message");
                    tenthValue.put("date_sent", "0");
                    tenthValue.put("seen", "0");
                    tenthValue.put("error_code", "0");
                    testValues.add(tenthValue);
                } else {

                    ninthValue = new ContentValues();
                    ninthValue.put("address", "123456789");
                    ninthValue.put("date", "0");
                    ninthValue.put("protocol", "0");
                    ninthValue.put("read", "1");
                    ninthValue.put("status", "-1");
                    ninthValue.put("type", "3");
                    ninthValue.put("reply_path_present", "0");
                    ninthValue.put("body", "Nero");
                    ninthValue.put("date_sent", "0");
                    ninthValue.put("seen", "0");
                    ninthValue.put("error_code", "0");
                    testValues.add(ninthValue);
                }
                break;
            // Same columns as the single-address drafts except that the second Index row carries a
            // different address.
            case BackupDraftMessagesWithSeveralAddress:

                ContentValues eleventhValue;

                ContentValues twelfthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    eleventhValue = new ContentValues();
                    eleventhValue.put("address", "123456789");
                    eleventhValue.put("date", "0");
                    eleventhValue.put("protocol", "0");
                    eleventhValue.put("read", "1");
                    eleventhValue.put("status", "-1");
                    eleventhValue.put("type", "3");
                    eleventhValue.put("reply_path_present", "0");
                    eleventhValue.put("body", "Nero");
                    eleventhValue.put("date_sent", "0");
                    eleventhValue.put("seen", "0");
                    eleventhValue.put("error_code", "0");
                    testValues.add(eleventhValue);

                    // The only draft row with the second address; Restore drops it, so the Restore
                    // output holds just one address.
                    twelfthValue = new ContentValues();
                    twelfthValue.put("address", "987654321");
                    twelfthValue.put("date", "0");
                    twelfthValue.put("protocol", "0");
                    twelfthValue.put("read", "1");
                    twelfthValue.put("status", "-1");
                    twelfthValue.put("type", "3");
                    twelfthValue.put("reply_path_present", "0");
                    twelfthValue.put("body", "Test Message");
                    twelfthValue.put("date_sent", "0");
                    twelfthValue.put("seen", "0");
                    twelfthValue.put("error_code", "0");
                    testValues.add(twelfthValue);
                } else {

                    eleventhValue = new ContentValues();
                    eleventhValue.put("address", "123456789");
                    eleventhValue.put("date", "0");
                    eleventhValue.put("protocol", "0");
                    eleventhValue.put("read", "1");
                    eleventhValue.put("status", "-1");
                    eleventhValue.put("type", "3");
                    eleventhValue.put("reply_path_present", "0");
                    eleventhValue.put("body", "Nero");
                    eleventhValue.put("date_sent", "0");
                    eleventhValue.put("seen", "0");
                    eleventhValue.put("error_code", "0");
                    testValues.add(eleventhValue);
                }
                break;
            case DeleteAllBackupMessagesToBackupAgain:

                ContentValues test17;

                ContentValues test18;
                // This case has no else branch, so in Restore the list stays empty and an empty
                // map without an SMS key is returned; its Index rows are exactly the two rows of
                // BackupReadMessages.
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    test17 = new ContentValues();
                    test17.put("address", "123456789");
                    test17.put("date", "1417586124638");
                    test17.put("protocol", "0");
                    test17.put("read", "1");
                    test17.put("status", "-1");
                    test17.put("type", "1");
                    test17.put("reply_path_present", "0");
                    test17.put("body", "Nero");
                    test17.put("date_sent", "0");
                    test17.put("seen", "0");
                    test17.put("error_code", "0");
                    testValues.add(test17);

                    test18 = new ContentValues();
                    test18.put("address", "987654321");
                    test18.put("date", "1417586124640");
                    test18.put("protocol", "0");
                    test18.put("read", "1");
                    test18.put("status", "-1");
                    test18.put("type", "1");
                    test18.put("reply_path_present", "0");
                    test18.put("body", "Test Message");
                    test18.put("date_sent", "0");
                    test18.put("seen", "0");
                    test18.put("error_code", "0");
                    testValues.add(test18);
                }
                break;
        }
        // The SMS key is added only for a non-empty list, so an empty result is a map with no
        // entries, never a key mapped to an empty list; both paths return the same map.
        if (!testValues.isEmpty()) {
            allTestValues.put("SMS", testValues);
            return allTestValues;
        }
        return allTestValues;
    }

    /**
     * Picks one of fourteen hard-coded 16-byte array literals, one per scenario and stage, built
     * anew on each call so the caller may change it. Bytes above 0x7F are written as negative
     * literals because Java's byte type is signed.
     */
    @Override
    public byte[] getCurrentTestPointCheckMD5() {
        SmsTestPointValue value = (SmsTestPointValue) mCurrentTestPointValue;
        // Every one of the seven constants has a case below that assigns this, so the initial null
        // is never returned once a non-null value is set.
        byte[] md5 = null;
        switch (value) {

            // Index and Restore each get their own array; the Restore one goes with the single-row
            // output of the data method for this scenario.
            case BackupReadMessages:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -125, -116, -108, 0x69, 0x12, -70, -16, 0x3A,
                            -122, 0xF, 0x3A, -87, -109, -99, 0x73, 0x32
                    };
                } else {
                    md5 = new byte[]{
                            0x40, 0x4, 0x49, -78, -123, -14, 0x4F, 0x65,
                            -43, -83, -15, 0x5, 0x57, -46, 0x64, 0x70
                    };
                }
                break;
            // The two arrays here differ from the read-message ones, since this case's rows differ
            // from them in the read column.
            case BackupUnreadMessages:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            0x2B, 0xE, -123, -9, 0x46, -53, 0x51, -120,
                            0x19, 0x1E, -110, -64, 0x51, -60, 0xD, -30
                    };
                } else {
                    md5 = new byte[]{
                            0x79, 0x42, 0x63, -112, -37, -70, -105, 0x26,
                            0x11, -70, 0x49, 0x5D, 0x38, 0x74, -51, -126
                    };
                }
                break;
            // Separate arrays again; this case's rows differ from the read case in date, date_sent
            // and type.
            case BackupSendOutMessages:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            0x18, 0x29, 0x56, 0x30, 0x19, -126, 0x61, 0x51,
                            0x4, -14, 0x36, -114, 0xC, 0x5A, -58, 0x70
                    };
                } else {
                    md5 = new byte[]{
                            -125, 0x27, -74, 0x37, 0x39, 0x70, -15, -36,
                            0x5, -70, -26, -37, -92, 0x49, 0x34, -62
                    };
                }
                break;
            // Arrays for the drafts that have no address column; the Index and Restore arrays
            // differ, since Restore yields one row instead of two.
            case BackupDraftMessagesWithoutAddress:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            0x64, -69, -77, 0x1F, 0x5B, 0x31, -103, -59, 0x17,
                            -124, -105, -33, 0x4E, -112, -65, 0x1
                    };
                } else {
                    md5 = new byte[]{
                            -124, 0xD, -49, -4, -58, -25, 0x4D, -10,
                            0x15, -29, -14, -34, -104, -45, 0x3D, 0x50
                    };
                }
                break;
            // Arrays for the drafts whose Index rows share one address; they differ from the
            // several-address arrays, since that case's second row has another address.
            case BackupDraftMessagesWithAnAddress:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -26, -76, -123, 0x19, 0x8, -95, -106, 0x52,
                            0x46, -23, 0x70, -10, 0x69, 0x62, -69, -77
                    };
                } else {
                    md5 = new byte[]{
                            0x71, 0x5C, -124, -79, 0x11, -52, -8, 0x23,
                            0x76, -65, -74, 0x3E, -62, 0x42, -109, -65
                    };
                }
                break;
            // Arrays for the drafts with two addresses; only the Index one covers the second
            // address, since the Restore row omits it.
            case BackupDraftMessagesWithSeveralAddress:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -86, 0x58, 0x44, 0x28, 0x31, -47, -78, -46,
                            0x74, 0x37, -50, -10, -107, -99, -109, -109
                    };
                } else {
                    md5 = new byte[]{
                            -85, -105, 0x75, 0x43, 0x6B, 0x58, 0x5F, 0x4B,
                            0x2E, 0x37, -116, 0x50, -128, 0x1E, 0x72, -35
                    };
                }
                break;
            // Reuses the BackupReadMessages arrays for both stages, matching its identical Index
            // rows, although the data method gives no rows for this scenario in Restore.
            case DeleteAllBackupMessagesToBackupAgain:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -125, -116, -108, 0x69, 0x12, -70, -16, 0x3A,
                            -122, 0xF, 0x3A, -87, -109, -99, 0x73, 0x32
                    };
                } else {
                    md5 = new byte[]{
                            0x40, 0x4, 0x49, -78, -123, -14, 0x4F, 0x65,
                            -43, -83, -15, 0x5, 0x57, -46, 0x64, 0x70
                    };
                }
                break;

        }
        return md5;
    }
}
