package test.datatest.testpoint;

import android.content.ContentValues;

import java.util.List;
import java.util.Map;

public abstract class AbsDataTestPoint {

    public enum DataTestPointStage {

        Index,
        Restore
    }

    public interface DataTestPointValue {
    }

    /**
     * Null until setCurrentTestPointValue is called. Subclasses cast it to their own enum and
     * switch on it, so null throws NullPointerException and a value from another enum throws
     * ClassCastException.
     */
    protected DataTestPointValue mCurrentTestPointValue;

    /**
     * Starts at Index, so data and digests are for preparation until the stage is set to Restore.
     */
    protected DataTestPointStage mCurrentTestPointStage = DataTestPointStage.Index;

    public void setCurrentTestPointValue(DataTestPointValue value) {
        mCurrentTestPointValue = value;
    }

    public DataTestPointValue getCurrentTestPointValue() {
        return mCurrentTestPointValue;
    }

    /**
     * Set the data stage at the time of test preparation or data
     * backup preservation stage
     */
    public void setCurrentTestPointStage(DataTestPointStage stage) {
        mCurrentTestPointStage = stage;
    }

    /**
     * @return the index stage or the restore stage
     */
    public DataTestPointStage getCurrentTestPointStage() {
        return mCurrentTestPointStage;
    }

    /**
     * Get the data used for data preparation
     */
    public abstract Map<String, List<ContentValues>> getCurrentTestPointData();

    /**
     * Get MD5 of the preserved data, in order to verify whether
     * the data during restoration correct
     */
    public abstract byte[] getCurrentTestPointCheckMD5();
}
