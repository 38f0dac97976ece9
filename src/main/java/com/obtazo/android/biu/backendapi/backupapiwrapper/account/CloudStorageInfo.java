/*
 * Converts a backend SubscriptionInfo into what the storage layer uses: the storage API host, its
 * token, the plan name, and a StorageSpace holding capacity and used amounts, stamped with the
 * time of conversion. copy overwrites this object in place from another instance.
 */
package com.obtazo.android.biu.backendapi.backupapiwrapper.account;

import android.text.TextUtils;

import com.obtazo.android.biu.backendapi.backupapiwrapper.biustorage.storage.StorageSpace;
import com.obtazo.android.cloudapis.BackendToken;
import com.obtazo.android.cloudapis.model.base.SubscribePlan;
import com.obtazo.android.cloudapis.model.base.Subscription;
import com.obtazo.android.cloudapis.model.base.SubscriptionInfo;

import java.util.Calendar;
import java.util.List;

public class CloudStorageInfo {

    public final static String UNLIMITED_ACCOUNT_TYPE = "Unlimited PRO";

    public String mStorageUri;
    public BackendToken mStorageToken;
    public StorageSpace mSpace;
    public String mStorageType; // plan name, e.g. Unlimited PRO
    public long mLastRefreshDate;

    public CloudStorageInfo(SubscriptionInfo info) {
        // A null info leaves every field unset, including mSpace, so an instance can have a null
        // mSpace.
        if (info == null) return;
        mStorageUri = info.getApi_host();
        mStorageToken = new BackendToken(info.getToken_type(),info.getAccess_token());

        long space = 0;
        long usedSpace = 0;
        List<Subscription> subscriptions = info.getSubscriptions();
        if (subscriptions != null && subscriptions.size() > 0) {
            // Only the first subscription is read; any others are ignored.
            final Subscription subscription = subscriptions.get(0);
            SubscribePlan plan = subscription.getPlan();
            if (plan != null) {
                mStorageType = plan.getName();
            }

            Long capacityLong = 0l;
            if (subscription.getSpace() != null) {
                // A null capacity or a null used value counts as 0.
                capacityLong = subscription.getSpace().getCapacity()==null?0l:subscription.getSpace().getCapacity();
                usedSpace= subscription.getSpace().getUsed()==null?0l:subscription.getSpace().getUsed();
            }

            space = capacityLong;

            // unlimited plans report no capacity
            if (space == 0 && TextUtils.equals(UNLIMITED_ACCOUNT_TYPE, mStorageType)) {
                space = 100000000000000L;
            }
        }

        mSpace = new StorageSpace(space, usedSpace);
        // Milliseconds since the epoch at the moment this snapshot was built.
        mLastRefreshDate = Calendar.getInstance().getTimeInMillis();
    }

    /**
     * An existing mSpace is updated in place rather than replaced, so holders of that StorageSpace
     * see the new totals; a null source space leaves the current one unchanged.
     */
    public void copy(CloudStorageInfo info) {
        if (info == null) return;
        this.mStorageUri = info.mStorageUri;
        this.mStorageToken = info.mStorageToken;
        this.mStorageType = info.mStorageType;
        if (info.mSpace != null) {
            if (mSpace == null) {
                mSpace = new StorageSpace(info.mSpace.mTotalSpace, info.mSpace.mUsedSpace);
            } else {
                mSpace.mTotalSpace = info.mSpace.mTotalSpace;
                mSpace.mUsedSpace = info.mSpace.mUsedSpace;
            }
        }
        this.mLastRefreshDate = info.mLastRefreshDate;
    }
}
