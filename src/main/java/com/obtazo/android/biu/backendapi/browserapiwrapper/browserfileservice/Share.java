/*
 * A plain holder for one shared item's attributes in public fields, with no behaviour. Times,
 * size, type and the password flag are stored as int, and thumbnail, preview and stream are
 * strings.
 */
package com.obtazo.android.biu.backendapi.browserapiwrapper.browserfileservice;

public class Share {
    // Public fields
    public String name;
    public String fileid;
    public String mimetype;
    public int ctime;
    public int mtime;
    public int size;	

    // additional fields only for shares
    public String deviceid; 
    public String serviceid; 
    public String permissions;
    public int passwordset; 
    public String url; 
    public int type	;		

    public String streamtype;
    public int origtime;

    public String thumbnail; 
    public String preview; 
    public String stream; 
}
