/*
 * Callback that hands a listener a state view model together with a HandlerStateInfo.
 */
package com.obtazo.android.biu.ui.backup.listeners;

import com.obtazo.android.biu.core.backupcore.listeners.HandlerStateInfo;
import com.obtazo.android.biu.ui.backup.model.StateItemBase;

public interface OnViewModelUpdatedListener {
    void OnViewModelUpdated(StateItemBase viewModel, HandlerStateInfo bInfo);
}
