/*
 * IQ packet that carries a token id, an expiry and a time in plain fields, while the XML body it
 * produces is always an empty token element.
 */
package org.jivesoftware.smack.packet;

import java.util.Date;

public class Token extends IQ {

    private String mId;
    private int mExpires;
    private Date mTime;
    
    public String getId() {
        return mId;
    }
    public void setId(String id) {
        mId = id;
    }
    public int getExpires() {
        return mExpires;
    }
    public void setExpires(int expires) {
        // Stores the argument times 1000, so setExpires(60) makes getExpires return 60000; inputs
        // above about 2.1 million overflow int.
        mExpires = expires*1000;
    }
    public Date getTime() {
        return mTime;
    }
    public void setTime(Date time) {
        mTime = time;
    }
    
    @Override
    public String getChildElementXML() {
        StringBuilder buf = new StringBuilder();
        buf.append("<token>");
        buf.append("</token>");
        return buf.toString();
    }
}
