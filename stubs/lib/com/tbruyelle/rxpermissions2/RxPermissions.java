package com.tbruyelle.rxpermissions2;

import android.content.pm.PackageManager;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2). It asks for runtime
 * permissions through the Android calls on behalf of a fragment: a small headless fragment added
 * to the fragment's child fragment manager makes the request and receives the system's answer.
 * Instead of an Rx Observable, requestEachCombined returns a {@link Request} whose subscribe call
 * starts the request and later hands the one combined {@link Permission} to the subscriber.
 */
public class RxPermissions {

    private static final String FRAGMENT_TAG = "RxPermissions";

    private final Fragment mFragment;

    public RxPermissions(@NonNull Fragment fragment) {
        mFragment = fragment;
    }

    /**
     * Asks for all the given permissions at once and answers with one Permission combining them.
     * Permissions already granted are not asked for again.
     */
    public Request requestEachCombined(final String... permissions) {
        return new Request(permissions);
    }

    /**
     * Receives the combined answer of a request, on the main thread.
     */
    public interface Consumer {
        void accept(Permission permission);
    }

    /**
     * A pending request for permissions, started by subscribe.
     */
    public class Request {
        private final String[] mPermissions;

        private Request(String[] permissions) {
            mPermissions = permissions;
        }

        public void subscribe(Consumer consumer) {
            List<String> toAsk = new ArrayList<>();
            for (String permission : mPermissions) {
                if (ContextCompat.checkSelfPermission(mFragment.requireContext(), permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    toAsk.add(permission);
                }
            }
            if (toAsk.isEmpty()) {
                consumer.accept(combine(mPermissions, null, null, mFragment));
                return;
            }
            getRequestFragment().request(mPermissions, toAsk.toArray(new String[0]), consumer);
        }
    }

    private RequestFragment getRequestFragment() {
        FragmentManager manager = mFragment.getChildFragmentManager();
        RequestFragment requestFragment = (RequestFragment) manager.findFragmentByTag(FRAGMENT_TAG);
        if (requestFragment == null) {
            requestFragment = new RequestFragment();
            manager.beginTransaction().add(requestFragment, FRAGMENT_TAG).commitNow();
        }
        return requestFragment;
    }

    /**
     * Combines the state of each permission: granted only when all are granted, rationale when it
     * would be shown for any denied one. A permission found in answered takes the state given in
     * grantResults; the others take their current state.
     */
    private static Permission combine(String[] permissions, String[] answered, int[] grantResults,
                                      Fragment fragment) {
        StringBuilder names = new StringBuilder();
        boolean granted = true;
        boolean rationale = false;
        for (String permission : permissions) {
            if (names.length() > 0) {
                names.append(", ");
            }
            names.append(permission);
            int state = ContextCompat.checkSelfPermission(fragment.requireContext(), permission);
            for (int i = 0; answered != null && i < answered.length && i < grantResults.length; i++) {
                if (permission.equals(answered[i])) {
                    state = grantResults[i];
                }
            }
            if (state != PackageManager.PERMISSION_GRANTED) {
                granted = false;
                if (fragment.shouldShowRequestPermissionRationale(permission)) {
                    rationale = true;
                }
            }
        }
        return new Permission(names.toString(), granted, rationale);
    }

    /**
     * Headless fragment that makes the system request and delivers the answer to the waiting
     * consumer.
     */
    public static class RequestFragment extends Fragment {

        private final SparseArray<Pending> mPending = new SparseArray<>();
        private int mNextRequestCode = 1;

        private static class Pending {
            final String[] mAll;
            final Consumer mConsumer;

            Pending(String[] all, Consumer consumer) {
                mAll = all;
                mConsumer = consumer;
            }
        }

        void request(String[] all, String[] toAsk, Consumer consumer) {
            int requestCode = mNextRequestCode;
            // Fragment request codes are limited to the lower 16 bits.
            mNextRequestCode = mNextRequestCode % 0xffff + 1;
            mPending.put(requestCode, new Pending(all, consumer));
            requestPermissions(toAsk, requestCode);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                               @NonNull int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            Pending pending = mPending.get(requestCode);
            if (pending == null) {
                return;
            }
            mPending.remove(requestCode);
            // An empty answer (the request was interrupted) leaves every permission at its current
            // state.
            pending.mConsumer.accept(combine(pending.mAll, permissions, grantResults, this));
        }
    }
}
