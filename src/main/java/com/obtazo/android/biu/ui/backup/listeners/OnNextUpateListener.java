/*
 * Single-method callback taking a boxed Boolean, canNext, which can therefore be null.
 */
package com.obtazo.android.biu.ui.backup.listeners;

public interface OnNextUpateListener {
    void updateNext(Boolean canNext);
}
