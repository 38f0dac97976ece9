/*
 * Supplies fixed call-log fixture rows and the expected 16-byte digest for one scenario at a time,
 * chosen by the value and stage stored in the base class. A caller sets a CallLogTestPointValue
 * and a stage through the inherited setters, then calls getCurrentTestPointData for rows grouped
 * under the key CallLog and getCurrentTestPointCheckMD5 for the digest that goes with them. Both
 * methods switch on the same two fields, so the value and stage must stay unchanged between the
 * two calls for the rows and digest to correspond. In the Index stage every scenario gives two
 * rows; in Restore three give one row and the last gives none.
 */
package test.datatest.testpoint;

import android.content.ContentValues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CallLogTestPoint extends AbsDataTestPoint {

    /**
     * Scenario keys for this test point; both methods cast the stored value to this enum, so a
     * value of another DataTestPointValue type throws ClassCastException there.
     */
    public enum CallLogTestPointValue implements DataTestPointValue {

        BackupOutgoingCallLogs,

        BackupIncomingCallLogs,

        BackupMissedCallLogs,

        DeleteAllBackupCallLogsToBackup
    }

    /**
     * Builds a new map, list and rows on every call, so callers can change the result without
     * affecting later calls; a null current value makes the switch throw NullPointerException.
     */
    @Override
    public Map<String, List<ContentValues>> getCurrentTestPointData() {
        Map<String, List<ContentValues>> allTestValues = new HashMap<String, List<ContentValues>>();
        List<ContentValues> testValues = new ArrayList<ContentValues>();
        CallLogTestPointValue value = (CallLogTestPointValue) mCurrentTestPointValue;
        switch (value) {

            case BackupOutgoingCallLogs:

                ContentValues firstValue;

                ContentValues secondValue;
                // Index gives two rows that differ in date, duration and number; any other stage,
                // which can only be Restore, takes the else branch.
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    firstValue = new ContentValues();
                    firstValue.put("date", "1417413581522");
                    firstValue.put("duration", 20000);
                    firstValue.put("new", "0");
                    firstValue.put("number", "10086");
                    firstValue.put("type", 2);
                    testValues.add(firstValue);

                    secondValue = new ContentValues();
                    secondValue.put("date", "1417417081522");
                    secondValue.put("duration", 30000);
                    secondValue.put("new", "0");
                    secondValue.put("number", "10010");
                    secondValue.put("type", 2);
                    testValues.add(secondValue);
                } else {

                    // Restore yields a copy of only the first Index row, so this stage returns one
                    // row instead of two.
                    firstValue = new ContentValues();
                    firstValue.put("date", "1417413581522");
                    firstValue.put("duration", 20000);
                    firstValue.put("new", "0");
                    firstValue.put("number", "10086");
                    firstValue.put("type", 2);
                    testValues.add(firstValue);
                }
                break;
            // Same shape as the outgoing case; only the type column changes, 1 in every row here
            // instead of 2.
            case BackupIncomingCallLogs:

                ContentValues thirdValue;

                ContentValues fourthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    thirdValue = new ContentValues();
                    thirdValue.put("date", "1417413581522");
                    thirdValue.put("duration", 20000);
                    thirdValue.put("new", "0");
                    thirdValue.put("number", "10086");
                    thirdValue.put("type", 1);
                    testValues.add(thirdValue);

                    fourthValue = new ContentValues();
                    fourthValue.put("date", "1417417081522");
                    fourthValue.put("duration", 30000);
                    fourthValue.put("new", "0");
                    fourthValue.put("number", "10010");
                    fourthValue.put("type", 1);
                    testValues.add(fourthValue);
                } else {

                    thirdValue = new ContentValues();
                    thirdValue.put("date", "1417413581522");
                    thirdValue.put("duration", 20000);
                    thirdValue.put("new", "0");
                    thirdValue.put("number", "10086");
                    thirdValue.put("type", 1);
                    testValues.add(thirdValue);
                }
                break;
            // Both rows here have duration 0, unlike the 20000 and 30000 of the other cases, and
            // type 3.
            case BackupMissedCallLogs:

                ContentValues fifthValue;

                ContentValues sixthValue;
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    fifthValue = new ContentValues();
                    fifthValue.put("date", "1417413581522");
                    fifthValue.put("duration", 0);
                    fifthValue.put("new", "0");
                    fifthValue.put("number", "10086");
                    fifthValue.put("type", 3);
                    testValues.add(fifthValue);

                    sixthValue = new ContentValues();
                    sixthValue.put("date", "1417417081522");
                    sixthValue.put("duration", 0);
                    sixthValue.put("new", "0");
                    sixthValue.put("number", "10010");
                    sixthValue.put("type", 3);
                    testValues.add(sixthValue);
                } else {

                    fifthValue = new ContentValues();
                    fifthValue.put("date", "1417413581522");
                    fifthValue.put("duration", 0);
                    fifthValue.put("new", "0");
                    fifthValue.put("number", "10086");
                    fifthValue.put("type", 3);
                    testValues.add(fifthValue);
                }
                break;
            case DeleteAllBackupCallLogsToBackup:

                ContentValues firstData;

                ContentValues secondData;
                // This case has no else branch, so in Restore the list stays empty and an empty
                // map without a CallLog key is returned; its Index rows are identical to those of
                // BackupOutgoingCallLogs.
                if (DataTestPointStage.Index == mCurrentTestPointStage) {

                    firstData = new ContentValues();
                    firstData.put("date", "1417413581522");
                    firstData.put("duration", 20000);
                    firstData.put("new", "0");
                    firstData.put("number", "10086");
                    firstData.put("type", 2);
                    testValues.add(firstData);

                    secondData = new ContentValues();
                    secondData.put("date", "1417417081522");
                    secondData.put("duration", 30000);
                    secondData.put("new", "0");
                    secondData.put("number", "10010");
                    secondData.put("type", 2);
                    testValues.add(secondData);
                }
                break;
        }
        // A list is stored only when it has rows, so callers see either no CallLog key or a
        // non-empty list, never a key mapped to an empty list; both paths return the same map.
        if (!testValues.isEmpty()) {
            allTestValues.put("CallLog", testValues);
            return allTestValues;
        }
        return allTestValues;
    }

    /**
     * Returns a new 16-byte array picked by scenario and stage. Bytes above 0x7F appear as
     * negative literals because Java's byte type is signed.
     */
    @Override
    public byte[] getCurrentTestPointCheckMD5() {
        CallLogTestPointValue value = (CallLogTestPointValue) mCurrentTestPointValue;
        // Every enum constant has a case below that assigns this, so the initial null is never
        // returned once a non-null value is set.
        byte[] md5 = null;
        switch (value) {

            case BackupOutgoingCallLogs:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            0x50, 0x23, 0x41, 0x37, 0x3D, 0x49, -54, 0xD,
                            0x1, 0x51, 0x4E, -35, -79, -86, 0x74, 0x7F
                    };
                } else {
                    md5 = new byte[]{
                            0x4, 0x11, -101, -57, 0x53, -10, -99, 0x57,
                            -24, 0x5, 0x2E, -108, 0x59, -10, -50, -102
                    };
                }
                break;
            case BackupIncomingCallLogs:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -24, -106, -23, 0x6F, -24, 0x2F, 0x41, 0x24,
                            -18, 0x63, -4, 0x10, 0x50, 0x1D, 0x52, 0x2D
                    };
                } else {
                    md5 = new byte[]{
                            -61, -80, 0x35, -112, -20, -108, -91, -111,
                            -90, -27, -11, 0x15, -96, 0x45, -59, -79
                    };
                }
                break;
            case BackupMissedCallLogs:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            -75, 0x29, -32, -51, -64, -117, 0x69, 0x5A,
                            -56, 0x30, -5, -58, 0x47, -20, -10, -61
                    };
                } else {
                    md5 = new byte[]{
                            0x4A, 0x68, -28, 0x7F, -13, -125, -3, 0x7E,
                            0x5C, 0x14, 0x4E, 0x35, -110, 0x13, -7, -94
                    };
                }
                break;
            // Reuses the BackupOutgoingCallLogs arrays for each stage, matching its identical
            // Index rows, although the data method gives no rows for this scenario in Restore.
            case DeleteAllBackupCallLogsToBackup:
                if (DataTestPointStage.Index == mCurrentTestPointStage) {
                    md5 = new byte[]{
                            0x50, 0x23, 0x41, 0x37, 0x3D, 0x49, -54, 0xD,
                            0x1, 0x51, 0x4E, -35, -79, -86, 0x74, 0x7F
                    };
                } else {
                    md5 = new byte[]{
                            0x4, 0x11, -101, -57, 0x53, -10, -99, 0x57,
                            -24, 0x5, 0x2E, -108, 0x59, -10, -50, -102
                    };
                }
                break;
        }
        return md5;
    }
}
