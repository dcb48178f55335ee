/*
 * Keeps ad cookies in per-realm SharedPreferences, with one slot for each of seven known cookie
 * names. setCookies keeps only the first name=value pair of a cookie string and files it under the
 * slot whose name it starts with. getCookies reads all seven slots of a realm and joins them into
 * one value. One lazily created instance is shared, and both methods synchronize on it, so their
 * uses of the shared mCookies field do not interleave.
 */
package tv.huan.sdk.ad.cookie;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import tv.huan.sdk.ad.log.AdsLog;

public class AdCookieManager {
    private static AdCookieManager mInstance;
    
    private SharedPreferences mCookies;
    private Context mContext;
    
    private AdCookieManager(Context c) {
        mContext = c;
    }
    /**
     * The first caller's context is kept; later calls return the same instance and ignore their
     * argument.
     */
    public static AdCookieManager getInstance(Context c) {
        if (mInstance == null) {
            synchronized (AdCookieManager.class) {
                if (mInstance == null) {
                    mInstance = new AdCookieManager(c);
                }
            }
        }
        return mInstance;
    }
    
    /**
     * Joins the slots in the fixed order cf, sdf, puv, suv, cuv, cduv, mzid with no separator,
     * relying on each stored pair ending in ';'. Returns null, not an empty string, when every
     * slot is empty.
     */
    public synchronized String getCookies(String realm) {
        mCookies =  mContext.getSharedPreferences(realm, Context.MODE_PRIVATE);
        String cf = mCookies.getString("cf", "");
        String sdf = mCookies.getString("sdf", "");
        String puv = mCookies.getString("puv", "");
        String suv = mCookies.getString("suv", "");
        String cuv = mCookies.getString("cuv", "");
        String cduv = mCookies.getString("cduv", "");
        String mzid = mCookies.getString("mzid", "");
        StringBuffer cookie = new StringBuffer(cf);
        cookie.append(sdf);
        cookie.append(puv);
        cookie.append(suv);
        cookie.append(cuv);
        cookie.append(cduv);
        cookie.append(mzid);
        return cookie.length() > 0 ? cookie.toString() : null;
    }
    
    public synchronized void setCookies(String cookie, String realm) {
        Log.v("AdCookieManager" , "setCookies "+cookie);
        mCookies = mContext.getSharedPreferences(realm, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mCookies.edit();
        String pair = firstPair(cookie);
        // Prefix tests run in this order, so any name starting with "cf" lands in the cf slot;
        // "cuv" does not prefix "cduv", so both slots are reachable.
        if (pair.startsWith("cf")) {
            editor.putString("cf", pair);
        } else if (pair.startsWith("sdf")) {
            editor.putString("sdf", pair);
        } else if (pair.startsWith("puv")) {
            editor.putString("puv", pair);
        } else if (pair.startsWith("suv")) {
            editor.putString("suv", pair);
        } else if (pair.startsWith("cuv")) {
            editor.putString("cuv", pair);
        } else if (pair.startsWith("cduv")) {
            editor.putString("cduv", pair);
        } else if (pair.startsWith("mzid")) {
            editor.putString("mzid", pair);
        } else {
            // An unknown name stores nothing, yet the commit below still runs.
            AdsLog.errorLog(" error cookie~~~~~~~~~~~~~~~~~~~~");
        }
        editor.commit();
    }
    
    
    /**
     * Cuts at the first ';' and keeps it: "cf=abc; path=/" becomes "cf=abc;". A string without ';'
     * comes back unchanged; null throws.
     */
    private static String firstPair(String s) {
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == ';') {
                s = s.substring(0, i) + ";";
                break;
            }
        }
        return s;
    }
}
