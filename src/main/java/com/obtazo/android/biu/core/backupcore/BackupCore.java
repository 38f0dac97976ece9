package com.obtazo.android.biu.core.backupcore;

import android.content.Intent;
import android.os.ResultReceiver;

import com.obtazo.android.biu.BIUApplication;
import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageType;
import com.obtazo.android.biu.common.CommonDefinitions;
import com.obtazo.android.biu.common.CommonUtility;
import com.obtazo.android.biu.core.backupcore.jobrunner.OperationType;
import com.obtazo.android.biu.core.backupcore.listeners.PreferenceBackupStateInfo;
import com.obtazo.android.biu.core.backupcore.receiver.ReminderReceiver;
import com.obtazo.android.biu.core.backupcore.receiver.TimeSchedulerReceiver;
import com.obtazo.android.biu.core.backupcore.service.BackupService;
import com.obtazo.android.biu.ui.backup.model.StorageModel;

import java.util.Calendar;
import java.util.Date;

/**
 * BackupCore is the real class that instructs backup service to do backup, restore or delete actions.
 */
public class BackupCore
{
    // BackupCore Application instance
    private BIUApplication mBIUApplication = null;

    // Instance of the BackupCore
    private static BackupCore mInstance = null;

    // ResultReceiver of the view that asks BackupCore to do tasks
    private ResultReceiver mResultReceiver = null;

    private Intent mIntent = null;

    /**
     * Get the instance of the BackupCore
     * @return
     */
    public static BackupCore getInstance()
    {
        // Created lazily on the first call and reused afterwards; nothing locks this check, so it
        // is not atomic across threads.
        if (mInstance == null)
        {
            mInstance = new BackupCore();
        }
        return mInstance;
    }

    /**
     * Constructor of the BackupCore
     */
    private BackupCore()
    {
        mBIUApplication = BIUApplication.getInstance();
    }

    /**
     * Get the result receiver of target view
     * @return
     */
    public ResultReceiver getResultReceiver()
    {
        return mResultReceiver;
    }

    /**
     * Set the receiver that gets results from BackupCore and pass it on to the backup service
     * @param resultReceiver
     */
    public void setResultReceiver(ResultReceiver resultReceiver)
    {
        mResultReceiver = resultReceiver;
        // The service only learns about a new receiver through this instruction, so it is sent as
        // soon as the receiver changes.
        mIntent = new Intent(OperationType.OPERATION_UPDATE_RESULT_RECEIVER.getDescription(), null, mBIUApplication, BackupService.class);
        sendInstruction();
    }

    /**
     * Send instructions to backup service via startService() method
     */
    private void sendInstruction()
    {
        // Every instruction carries the current receiver. Each caller must assign mIntent first,
        // because the field is shared and the last call replaces it.
        mIntent.putExtra(CommonDefinitions.KEY_RESULT_RECEIVER, mResultReceiver);
        CommonUtility.startService(mBIUApplication, mIntent);
    }

    /**
     * Query backup status
     */
    public void queryBackupStatus()
    {
        queryStatus(OperationType.OPERATION_BACKUP);
    }

    /**
     * Query restore status
     */
    public void queryRestoreStatus()
    {
        queryStatus(OperationType.OPERATION_RESTORE); 
    }

    public void queryDeleteStatus()
    {
        queryStatus(OperationType.OPERATION_DELETE);
    }
    
    /**
     * The method of querying backup status, restore status or delete status
     * @param operationType
     */
    private void queryStatus(OperationType operationType)
    {
        // The target operation travels as its index, not as an enum or action string.
        mIntent = new Intent(OperationType.OPERATION_QUERY_STATUS.getDescription(), null, mBIUApplication, BackupService.class);
        mIntent.putExtra(CommonDefinitions.KEY_QUERY_TARGET_ACTION, operationType.getIndex());
        sendInstruction();
    }

    /**
     * Instructs backup service to do backup
     */
    public void startBackup()
    {
        mIntent = new Intent(OperationType.OPERATION_BACKUP.getDescription(), null, mBIUApplication, BackupService.class);
        sendInstruction();
    }

    /**
     * Asks backup service to cancel backup
     */
    public void cancelBackup()
    {
        cancelTask();
    }

    /**
     * Instructs backup service to do restore
     * @param deviceFolder
     */
    public void startRestore(String deviceFolder)
    {
        mIntent = new Intent(OperationType.OPERATION_RESTORE.getDescription(), null, mBIUApplication, BackupService.class);
        mIntent.putExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME, deviceFolder);
        sendInstruction();
    }

    /**
     * Asks backup service to cancel restore
     */
    public void cancelRestore()
    {
        cancelTask();
    }

    public void startDelete(String deviceFolder)
    {
        mIntent = new Intent(OperationType.OPERATION_DELETE.getDescription(), null, mBIUApplication, BackupService.class);
        mIntent.putExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME, deviceFolder);
        sendInstruction();
    }

    public void cancelDelete()
    {
        cancelTask();
    }
    
    /**
     * Cancel the running task either backup, restore or delete
     */
    private void cancelTask()
    {
        // The cancel intent names no operation, so cancelling a backup, restore or delete all send
        // the same instruction.
        mIntent = new Intent(OperationType.OPERATION_CANCEL.getDescription(), null, mBIUApplication, BackupService.class);
        sendInstruction();
    }

    /**
     * Request backup service to count the files to be backup
     * @param resultReceiver
     */
    public void countBackup(ResultReceiver resultReceiver)
    {
        count(OperationType.OPERATION_BACKUP, resultReceiver, null);
    }

    /**
     * Request backup serveice to count the files to be restored
     * @param resultReceiver
     * @param deviceFoler
     */
    public void countRestore(ResultReceiver resultReceiver, String deviceFoler)
    {
        count(OperationType.OPERATION_RESTORE, resultReceiver, deviceFoler);
    }

    /**
     * Cancel counting
     */
    public void cancelCount()
    {
        // A count is cancelled through the count instruction itself, with CANCEL as its type and
        // no receiver.
        count(OperationType.OPERATION_CANCEL, null, null);
    }

    /**
     * Request backup service to count
     * @param countType either backup count or restore count
     * @param resultReceiver
     * @param deviceFoler
     */
    private void count(OperationType countType, ResultReceiver resultReceiver, String deviceFoler)
    {
        // This does not go through sendInstruction, so the result goes to the receiver passed in,
        // not mResultReceiver. A backup count passes a null device folder.
        mIntent = new Intent(OperationType.OPERATION_COUNT.getDescription(), null, mBIUApplication, BackupService.class);
        mIntent.putExtra(CommonDefinitions.KEY_COUNT_TYPE, countType.getIndex());
        mIntent.putExtra(CommonDefinitions.KEY_RESULT_RECEIVER, resultReceiver);
        mIntent.putExtra(CommonDefinitions.KEY_SELECTED_DEVICE_NAME, deviceFoler);
        CommonUtility.startService(mBIUApplication, mIntent);
    }

    /**
     * Start backup schedule
     */
    public void startSchedule()
    {
        // Any existing scheduler is cancelled first, so calling this again never leaves two
        // alarms. With auto backup off, the call only cancels.
        TimeSchedulerReceiver.cancelScheduler(mBIUApplication);
        if (mBIUApplication.getSettings().isEnableAutoBackup())
        {
        	// The schedule is stored as minutes since midnight, e.g. 570 gives 9:30.
        	int nHour = mBIUApplication.getSettings().getBackupSchedule() / 60;
        	int nMinute = mBIUApplication.getSettings().getBackupSchedule() % 60;
        	// The cast to long comes before the multiply. For 30 days the result is 2,592,000,000
        	// ms, which exceeds the int maximum of 2,147,483,647.
        	long nInterval = (long) mBIUApplication.getSettings().getBackupDays() *  24 * 60 * 60 * 1000;
            Date dateToday = new Date();
            
            StorageType storageType = StorageModel.getInstance().getSelectedStorageType();
            
            long lastSuccessDate = PreferenceBackupStateInfo.getLastSuccessBackupDate(mBIUApplication, storageType);
            
            // Without a successful backup, fall back to the last schedule date
            if (0 == lastSuccessDate)
            {
                lastSuccessDate = PreferenceSchedule.getLastScheduleDate(mBIUApplication, storageType);
                
                if (0 == lastSuccessDate)
                {
                    // Neither date is known, so start from now
                    lastSuccessDate = System.currentTimeMillis();
                }
            }
            
            // Storing the base date keeps later calls anchored to the same day while no backup has
            // succeeded.
            PreferenceSchedule.setLastScheduleDate(mBIUApplication, storageType, lastSuccessDate);
            
            Date dateSchedule = new Date(lastSuccessDate);
            // Only the hour and minute change. The day, seconds and milliseconds come from the
            // base date, and one interval is then added.
            dateSchedule.setHours(nHour);
            dateSchedule.setMinutes(nMinute);
            dateSchedule.setTime(dateSchedule.getTime() + nInterval);
            
            boolean bNeedBackupImmediately = false;
            // A missed slot is stepped forward by whole intervals until it lies in the future, and
            // a backup runs now to catch up. getBackupDays() must be positive, or the loop never
            // advances.
            if (dateSchedule.before(dateToday))
            {
                //Time has passed by.
                while(dateSchedule.before(dateToday))
                {
                    dateSchedule.setTime(dateSchedule.getTime() + nInterval);
                }
               
                bNeedBackupImmediately = true;
            }

            // The first future slot is registered, with nInterval as the repeat period.
            TimeSchedulerReceiver.registerScheduler(mBIUApplication, dateSchedule, nInterval);

            if (bNeedBackupImmediately)
            {
                startBackup();
            }

        }
    }

    /**
     * Start backup reminder
     */
    public void startReminder()
    {
    	// The old reminder is always cancelled, so turning the setting off removes it.
    	ReminderReceiver.cancelReminder(mBIUApplication);
        if (mBIUApplication.getSettings().isReminderMe())
        {
            Calendar cal = Calendar.getInstance();
            
            Date lastBackupDate = mBIUApplication.getSettings().getLastBackupDate();
            Date baseDate = null;
            if (null == lastBackupDate)
            {
            	// Without any backup yet, the reminder is based on the first launch date
    			baseDate = PreferenceFirstLaunch.getFirstLaunchDate(mBIUApplication);
            }
            else
            {
            	baseDate = lastBackupDate;
            }

            // Seven days after the base date, i.e. 604,800,000 ms, which still fits in int
            // arithmetic.
            long reminderEnd = baseDate.getTime() + 7 * 24 * 60 * 60 * 1000;
            Date dateReminder = new Date(reminderEnd);
            // Seconds are reset but milliseconds are kept from the base date.
            dateReminder.setHours(18); // Be fixed
            dateReminder.setMinutes(0);
            dateReminder.setSeconds(0);
            cal.setTimeInMillis(dateReminder.getTime());
            
            // After the first firing, the reminder repeats every 24 hours.
            ReminderReceiver.registerReminder(mBIUApplication, cal, 24 * 60 * 60 * 1000);
        }
    }
}
