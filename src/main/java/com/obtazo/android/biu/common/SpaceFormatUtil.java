package com.obtazo.android.biu.common;

public class SpaceFormatUtil {
    public static int  UNIT_1000     = 1;
    public static int  UNIT_1024     = 2;
    public static long Value_Unit_1000 = 1000;
    public static long Value_Unit_1024 = 1024;

    public static long getUnitValue(int type) {
        long value = Value_Unit_1024;
        // Only type 1 (UNIT_1000) selects 1000; every other value, unknown ones included, falls
        // back to 1024.
        if (type == 1)
            value = Value_Unit_1000;
        return value;
    }

    /**
     * get one KB value
     *
     * @param type
     * @return
     */
    public static long getValueOneKB(int type) {
        long value = getUnitValue(type);
        return value;
    }

    /**
     * get one MB value
     *
     * @param type
     * @return
     */
    public static long getValueOneMB(int type) {
        long value = getUnitValue(type);
        value = value * value;
        return value;
    }

    /**
     * get one GB value
     *
     * @param type
     * @return
     */
    public static long getValueOneGB(int type) {
        long value = getUnitValue(type);
        value = value * value * value;
        return value;
    }

    /**
     * get one TB value
     *
     * @param type
     * @return
     */
    public static long getValueOneTB(int type) {
        long value = getUnitValue(type);
        // The largest case, 1024^4 = 1099511627776, fits in a long.
        value = value * value * value * value;
        return value;
    }

    /**
     * get MB value by byte
     *
     * @param bytes
     * @return
     */
    public static long getMB(long bytes) {
        // Always uses binary units. The float division is truncated toward zero, so 1572864 bytes
        // (1.5 MiB) gives 1, and float precision limits very large counts.
        long tempMB = (long) ((float) bytes / getValueOneMB(UNIT_1024));
        return tempMB;
    }

    /**
     * convert the long value to readable string, 1 B/1.00 KB/1.00 MB/1.00 GB/1.00 TB
     *
     * @param length
     * @param type
     * @return
     */
    public static String toString(long length, int type) {
        // Picks the largest unit not above length, so 1536 gives "1.50 KB" with 1024 and "1.54 KB"
        // with 1000. Values from one TB up stay in TB. String.format uses the default locale, so
        // the decimal separator may be a comma.
        long unitKB = getValueOneKB(type);
        long unitMB = getValueOneMB(type);
        long unitGB = getValueOneGB(type);
        long unitTB = getValueOneTB(type);

        if (length < unitKB) {
            return String.format("%d B", length);
        }

        if (length < unitMB) {
            return String.format("%.2f KB", (float) length / unitKB);
        }

        if (length < unitGB) {
            return String.format("%.2f MB", (float) length / unitMB);
        }

        if (length < unitTB) {
            return String.format("%.2f GB", (float) length / unitGB);
        }
        return String.format("%.2f TB", (float) length / unitTB);
    }
}
