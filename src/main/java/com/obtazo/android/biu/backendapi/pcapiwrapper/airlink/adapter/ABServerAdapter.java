package com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.obtazo.android.biu.R;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.ABController;
import com.obtazo.android.biu.backendapi.pcapiwrapper.airlink.control.ABServerInfoWrapper;

import java.util.List;

/**
 * Feeds a list view with one row per server held by the ABController singleton, showing each
 * server's instance name and a connect button. Every count and item lookup asks the controller for
 * its current list, so the adapter keeps no copy of its own. Rows are recycled through a holder
 * kept in the view's tag, and a click on a row's button passes that row's server back through the
 * callback given to the constructor.
 */
public class ABServerAdapter extends BaseAdapter {

    /**
     * May be null; button clicks are then ignored.
     */
    private ABServerOnClickListener mCallback;

    private ABController mABController;

    private Context mContext;

    public interface ABServerOnClickListener {
        void onClick(ABServerInfoWrapper abServerInfo);
    }

    public ABServerAdapter(ABServerOnClickListener callback, Context context) {
        this.mCallback = callback;
        this.mContext = context;

        mABController = ABController.getInstance();
    }

    @Override
    public int getCount() {
        return getServerList().size();
    }

    @Override
    public Object getItem(int pos) {
        return getServerList().get(pos);
    }

    @Override
    public boolean isEmpty() {
        return getServerList().isEmpty();
    }

    @Override
    public long getItemId(int pos) {
        // The position doubles as the id, so ids do not stay with a server if the controller's
        // list is reordered.
        return pos;
    }

    /**
     * Holder is used to hold view objects.
     */
    private class PlaceHolder {
        public ImageView ImgServer;
        public TextView TxtServerName;
        public Button BtnConnect;
    }

    private List<ABServerInfoWrapper> getServerList() {
        return mABController.getServerList();
    }

    @Override
    public View getView(int pos, View view, ViewGroup viewGroup) {
        final PlaceHolder placeHolder;
        // A new row is inflated and its child views looked up once; a recycled row gets them back
        // from its tag, saving repeated findViewById calls.
        if (view == null) {
            final LayoutInflater inflater = LayoutInflater.from(mContext);
            view = inflater.inflate(R.layout.ab_server_item, null);
            ImageView imgServer = (ImageView) view.findViewById(R.id.imgServer);
            TextView txtServerName = (TextView) view.findViewById(R.id.txtServerName);
            Button btnConnect = (Button) view.findViewById(R.id.btnABServerConnect);
            placeHolder = new PlaceHolder();
            placeHolder.ImgServer = imgServer;
            placeHolder.TxtServerName = txtServerName;
            placeHolder.BtnConnect = btnConnect;
            view.setTag(placeHolder);
        } else {
            placeHolder = (PlaceHolder) view.getTag();
        }
        final ABServerInfoWrapper abServerInfo = (ABServerInfoWrapper) getItem(pos);
        if (abServerInfo != null && placeHolder != null) {
            // The button carries its current server in its tag, and the listener reads that tag at
            // click time, so a recycled button reports the server it was last bound to.
            placeHolder.BtnConnect.setTag(abServerInfo);
            placeHolder.BtnConnect.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ABServerInfoWrapper tmp = (ABServerInfoWrapper) placeHolder.BtnConnect.getTag();
                    if (mCallback != null) {
                        mCallback.onClick(tmp);
                    }
                }
            });
            placeHolder.TxtServerName.setText(abServerInfo.getABServerInfo().getInstanceName());
        }
        return view;
    }
}
