/*
 * Sends JSON requests to servers over plain TCP sockets, framing each message with a ten-digit
 * decimal length head, and turns every failure into a TransceiverException whose message names the
 * kind of error. Callers pick a SERVER kind. ServerAllocator resolves NAS addresses from a
 * process-wide memory cache, then from SharedPreferences kept by NasData and refreshed from a NAS
 * with HOSTSREQUEST every seven days, then from built-in addresses. Every other kind is resolved
 * by asking a NAS with TCSREQUEST and caching the answer. All address caches are static, shared by
 * every instance and guarded by SERVERS_ADDR_LOCK. Token requests retry once with a newly issued
 * token when the server answers with a token error code.
 */
package com.talvora.sdk.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.talvora.sdk.utils.Network;
import com.talvora.sdk.utils.RLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTransceiver {
    private static final String TAG = JSONTransceiver.class.getSimpleName();
    /**
     * Width of the length head; ten digits cover every value the receive check allows, which is at
     * most 65536.
     */
    private static final int HEAD_LENGTH = 10;
    /**
     * Ten seconds. It is the connect timeout, the per-read socket timeout, and the elapsed-time
     * threshold that request uses to classify an IOException as a timeout.
     */
    private static final int TIMEOUT = 10 * 1000;
    /**
     * Resolved address for each non-NAS server kind. Only requestTCSFromServer writes it and
     * nothing in this class removes an entry, so an address stays cached for the life of the
     * process.
     */
    private static final HashMap<SERVER, InetSocketAddress> sSharedTCS = new HashMap<SERVER, InetSocketAddress>();
    /**
     * In-memory NAS list shared by all instances. requestNasAddrList hands out copies, so callers
     * can remove failed entries without changing it.
     */
    private static final ArrayList<InetSocketAddress> sSharedNasList = new ArrayList<InetSocketAddress>();
    /**
     * Monitor for both static caches. Java monitors are reentrant, so requestTCSFromServer can
     * lock it again while requestTCS already holds it.
     */
    private static final byte[] SERVERS_ADDR_LOCK = new byte[0];
    
    private final Context mContext;
    private final Network mNetwork;
    
    private ServerAllocator mServerAllocator = new ServerAllocator();
    
    /**
     * Needs a non-null context that holds the INTERNET permission. assertNotNull throws
     * AssertionFailedError on null, and enforceCallingOrSelfPermission throws SecurityException
     * when the permission is absent.
     */
    public JSONTransceiver(Context context) {
        Assert.assertNotNull(context);
        
        mContext = context;
        mContext.enforceCallingOrSelfPermission("android.permission.INTERNET", 
                "Need permission: android.permission.INTERNET");
        mNetwork = new Network(mContext);
    }
    
    public static enum SERVER {
        NAS,
        UAS,
        UJS,
        GCS,
        CMS,
        CMS2,
        SS,
        KKK,
        TVCMS
    }

    /**
     * @param type NAS|UAS|...
     * @return InetSocketAddress
     * @throws TransceiverException
     */
    public InetSocketAddress requestServerAddress(SERVER type) throws TransceiverException {
        // For NAS this is a random entry of the current list; for any other kind it is the cached
        // TCS address, or one newly requested from a NAS.
        return mServerAllocator.requestServerAddress(type);
    }
    
    /**
     * @param type NAS|UAS|...
     * @param requestParams json
     * @return json
     * @throws TransceiverException
     */
    public JSONObject request(SERVER type, JSONObject requestParams) throws TransceiverException {
        // A null type or null params throws AssertionFailedError. requestServerAddress may make
        // NAS round trips before the real request is sent.
        Assert.assertNotNull(type);
        Assert.assertNotNull(requestParams);
        return request(requestServerAddress(type), requestParams);
    }
    
    /**
     * @param type NAS|UAS|...
     * @param requestParams json
     * @param token implementation of IToken interface
     * @return json
     * @throws TransceiverException
     */
    public JSONObject requestWithToken(SERVER type, JSONObject requestParams, IToken token) throws TransceiverException {
        // The first try uses the token the provider already holds. Only a NOT_AUTHENTICATION
        // failure triggers the single retry with requestToken(true). That covers a server token
        // error code found by checkTokenOK and any TokenException message that is not recognised.
        try{
            return requestWithDueToken(type, requestParams, token);
        }catch (TransceiverException e) {
            if(TransceiverException.MSG_NOT_AUTHENTICATION.equals(e.getMessage())) {
                try{
                    return requestWithOverdueToken(type, requestParams, token);
                }catch(TransceiverException e1) {
                    // If the retry fails for any reason, the first exception is rethrown and the
                    // retry's error is dropped.
                    throw e;
                }
            }else {
                throw e;
            }
        }
    }

    public JSONObject requestWithLocale(SERVER type, JSONObject requestParams) throws TransceiverException {
        
        // putLocale adds LOCALE to the caller's own object, so the key stays in requestParams
        // after this call.
        return request(type, putLocale(requestParams));
    }

    private JSONObject putLocale(JSONObject requestParams) throws TransceiverException {
        try {
            // The default locale in Locale.toString form, for example en_US.
            requestParams.put("LOCALE", Locale.getDefault().toString());
        } catch (JSONException e) {
            // Assert.fail always throws AssertionFailedError; the throw after it gives this catch
            // block a checked-exception exit.
            Assert.fail();
            throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
        }
        return requestParams;
    }

    public JSONObject requestWithLocaleAndToken(SERVER type, JSONObject requestParams, IToken token) throws TransceiverException {
        return requestWithToken(type, putLocale(requestParams), token);
    }
    
    private JSONObject requestWithDueToken(SERVER type, JSONObject requestParams, IToken token) throws TransceiverException {
        try {
            // Overwrites any TOKEN already in requestParams. The retry reuses the same object and
            // puts the overdue token under the same key.
            requestParams.put("TOKEN", token.requestToken(false));
            JSONObject response = request(requestServerAddress(type), requestParams);
            // request has already checked the reply, so CODE here is readable and is either
            // CODE_OK or a code outside the groups that checkResponseErrorCode rejects.
            checkTokenOK(response);
            return response;
        } catch (JSONException e) {
            Assert.fail();
            throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
        } catch (IToken.TokenException e) {
            throw tokenExceptionToTransceiverException(e);
        }
    }
    
    /**
     * Turns any CODE listed in JSON_VALUE.TOKEN_ERROR into NOT_AUTHENTICATION, the one message
     * requestWithToken retries on. Other codes pass through.
     */
    private void checkTokenOK(JSONObject response) throws TransceiverException {
        try {
            int code = response.getInt("CODE");
            for(int tokenErrorCode : JSON_VALUE.TOKEN_ERROR) {
                if(tokenErrorCode == code) {
                    throw new TransceiverException(
                            TransceiverException.MSG_NOT_AUTHENTICATION, 
                            new Exception("Unknow token error reason, the server response token error."));
                }
            }
        } catch (JSONException e) {
            throw new TransceiverException(
                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                    new ServerException("Server response format error."));
        }
    }
    
    /**
     * Maps by message text, because both exception types use the same strings for the kinds they
     * share. For example, a TokenException carrying MSG_REQUEST_TIMEOUT becomes a
     * TransceiverException with MSG_REQUEST_TIMEOUT. A null or empty message,
     * MSG_UNKNOW_CLIENT_ERROR, MSG_NO_TOKEN_PROVIDER or any other text falls through to
     * NOT_AUTHENTICATION, so in requestWithToken it triggers the overdue-token retry.
     */
    private TransceiverException tokenExceptionToTransceiverException(IToken.TokenException e) {
        if(!TextUtils.isEmpty(e.getMessage())) {
            if(IToken.TokenException.MSG_NETWORK_ERROR.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_NETWORK_ERROR);
            }
            if(IToken.TokenException.MSG_NOT_AUTHENTICATION.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_NOT_AUTHENTICATION);
            }
            if(IToken.TokenException.MSG_REQUEST_TIMEOUT.equals(e.getMessage())) {
                return new TransceiverException(TransceiverException.MSG_REQUEST_TIMEOUT);
            }
            if(IToken.TokenException.MSG_SERVER_INNER_ERROR.equals(e.getMessage())) {
                // Keeps the provider's cause when there is one; otherwise supplies a generic
                // ServerException.
                if(e.getCause() == null) {
                    return new TransceiverException(
                            TransceiverException.MSG_SERVER_INNER_ERROR, 
                            new ServerException("Unknow server error."));
                }else{
                    return new TransceiverException(
                            TransceiverException.MSG_SERVER_INNER_ERROR, 
                            e.getCause());
                }
            }
        }
        return new TransceiverException(
                TransceiverException.MSG_NOT_AUTHENTICATION, 
                new Exception("Unknow token error reason, check the IToken 's implemention."));
    }
    
    /**
     * Same steps as requestWithDueToken, except that passing true asks the provider for a new
     * token.
     */
    private JSONObject requestWithOverdueToken(SERVER type, JSONObject requestParams, IToken token) throws TransceiverException {
        try {
            requestParams.put("TOKEN", token.requestToken(true));
            JSONObject response = request(requestServerAddress(type), requestParams);
            checkTokenOK(response);
            return response;
        } catch (JSONException e) {
            Assert.fail();
            throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
        } catch (IToken.TokenException e) {
            throw tokenExceptionToTransceiverException(e);
        }
    }
    
    /**
     * Opens a new socket for every call. It connects, writes one framed request, reads one framed
     * reply, parses it as JSON, then validates VER and CODE. The finally block closes the socket
     * whatever the outcome.
     */
    private JSONObject request(InetSocketAddress server, JSONObject requestParams) throws TransceiverException {
        RLog.d(TAG, "RQST ADDR: " + server);
        long start = System.currentTimeMillis();
        
        Socket socket = new Socket();
        try {
            HeadParser parser = new HeadParser();
            // Set before connect, so each blocking read in parser.receive also waits at most
            // TIMEOUT.
            socket.setSoTimeout(TIMEOUT);
            socket.connect(server, TIMEOUT);
            RLog.d(TAG, "[RQST]=>> " +requestParams.toString());
            parser.send(socket.getOutputStream(), requestParams.toString().getBytes());
            byte[] responseBytes = parser.receive(socket.getInputStream());
            JSONObject response = new JSONObject (new String (responseBytes));
            RLog.d(TAG, "[RSPS]<<= " + response.toString());
            // The checks run in this order, so a version mismatch is reported before any error
            // code.
            checkResponseProtocolVer(requestParams, response);
            checkResponseErrorCode(response);
            return response;
        }catch (IOException e) {
            // A missing INTERNET permission surfaces as this IOException message. It becomes an
            // unchecked RuntimeException rather than a TransceiverException.
            if("Permission denied".equals(e.getMessage())) {
                throw new RuntimeException(e.getMessage() + ", Please add \"android.permission.INTERNET\" "
                                + "to your project's AndroidManifest.xml");
            }else{
                // Classification order is: no connectivity first, then elapsed time, then a
                // generic server error. For example, with the network up, a failure 10,200 ms
                // after start is a timeout, while one after 300 ms is reported as Unable connect
                // server.
                if(!mNetwork.isNetworkConnected()) {
                    throw new TransceiverException(TransceiverException.MSG_NETWORK_ERROR);
                }
                if((System.currentTimeMillis() - start) >= TIMEOUT) {
                    throw new TransceiverException(TransceiverException.MSG_REQUEST_TIMEOUT, e);
                }else {
                    throw new TransceiverException(
                            TransceiverException.MSG_SERVER_INNER_ERROR, 
                            new ServerException("Unable connect server.", e));
                }
            }
        } catch (JSONException e) {
            throw new TransceiverException(
                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                    new ServerException("Server response format error.", e));
        } catch(HeadLengthException e) {
            throw new TransceiverException(
                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                    new ServerException("Server response format error.", e));
        }finally{
            // Close failures are ignored so they cannot replace the result, or an exception
            // already on its way out.
            try {
                socket.close();
            } catch (IOException e) {}
        }
    }

    /**
     * VER is compared only when the request carries a non-empty one. The reply must then carry the
     * same text, and a reply lacking VER fails the check.
     */
    private void checkResponseProtocolVer(JSONObject request, JSONObject response) throws TransceiverException {
        if(!TextUtils.isEmpty(request.optString("VER")) && !request.optString("VER").equals(response.optString("VER"))) {
            throw new TransceiverException(
                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                    new ServerException("Server response protocol version error."));
        }
    }

    /**
     * CODE_OK returns at once. A code in any of the five listed groups throws SERVER_INNER_ERROR
     * with a ServerException naming that group. Any other code returns normally and is left to
     * checkTokenOK, requestTCSFromServer or requestNASFromServer. A missing or non-integer CODE is
     * a format error.
     */
    private void checkResponseErrorCode(JSONObject response) throws TransceiverException {
        try {
            int code = response.getInt("CODE");
            if(JSON_VALUE.CODE_OK == code) {
                return;
            }else{
                for(int errorCode : JSON_VALUE.CLIENT_REQUEST_FORMAT_ERROR) {
                    if(errorCode == code) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("Client request format error."));
                    }
                }
                for(int errorCode : JSON_VALUE.CLIENT_REQUEST_CONTENT_ERROR) {
                    if(errorCode == code) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("Client request content error."));
                    }
                }
                for(int errorCode : JSON_VALUE.CLIENT_REQUEST_UNDEFINED_CMD) {
                    if(errorCode == code) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("Client request undefined command."));
                    }
                }
                for(int errorCode : JSON_VALUE.SERVER_DB_ERROR) {
                    if(errorCode == code) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("Server database error."));
                    }
                }
                for(int errorCode : JSON_VALUE.SERVER_OTHER_ERROR) {
                    if(errorCode == code) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("Server other error."));
                    }
                }
            }
        } catch (JSONException e) {
            throw new TransceiverException(
                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                    new ServerException("Server response format error."));
        }
    }

    /**
     * Frames each message as a ten-character, zero-padded decimal byte count followed by the body.
     */
    private final static class HeadParser {
        public void send(OutputStream outputStream, byte[] data) throws IOException {
            // For example, a 42-byte body is preceded by the head 0000000042.
            String head = String.format("%010d", data.length);
            outputStream.write((head + new String (data)).getBytes());
            outputStream.flush();
        }
        
        public byte[] receive(InputStream inputStream) throws IOException {
            int length;
            try{
                // Reads exactly ten bytes and parses them as a decimal int, so 0000000042 gives
                // 42. A head that is not digits throws NumberFormatException, which is mapped to
                // HeadLengthException below.
                length = Integer.parseInt(new String (read(inputStream, HEAD_LENGTH)));
                // Accepts only lengths from 1 to 65536 (1<<16). Zero, negative or larger lengths
                // are rejected before any buffer is allocated.
                if((length > 0) && (length <= (1<<16))) {
                    return read(inputStream, length);
                }else {
                    throw new HeadLengthException();
                }
            }catch (NumberFormatException e) {
                throw new HeadLengthException();
            }
        }
        
        /**
         * Loops because InputStream.read may return fewer bytes than requested. It returns only
         * once exactly length bytes are in the buffer.
         */
        private byte[] read(InputStream inputStream, int length) throws IOException {
            byte[] ret = new byte[length];
            int count = 0;
            while(count < length && count >= 0) {
                int read = inputStream.read(ret, count, length - count);
                if(read < 0) {
                    // the frame ends before the length its head gives
                    throw new HeadLengthException();
                }
                count += read;
            }
            return ret;
        }
    }

    /**
     * Stores the NAS list, its hosts version and the save time in one of two SharedPreferences
     * files. isWan picks the file on every access, so WAN and LAN settings are kept apart.
     */
    private final class NasData {
        private static final String NAS_ADDR_LIST = "NAS_ADDR_LIST";
        private static final String SAVE_TIME = "SAVE_TIME";
        private static final String HOSTS_VER = "HOSTS_VER";
        private static final String WAN_NAS = "WAN_NAS";
        private static final String LAN_NAS = "LAN_NAS";
        /**
         * Seven days in milliseconds (604,800,000), which is within int range.
         */
        private static final long UPDATE_CYCLE = 7 * 24 * 60 * 60 * 1000;
        private static final String FACTORY_VER = "0";
        private static final String NAS_DOMAIN = "entry.service.example";
        private static final int NAS_PORT = 50010;
        
        //Built-in NAS addresses used when no list has been saved.
        private final ArrayList<InetSocketAddress> FACTORY_NAS_LIST = new ArrayList<InetSocketAddress>();
        {
            FACTORY_NAS_LIST.add(new InetSocketAddress("203.0.113.1", NAS_PORT));
            FACTORY_NAS_LIST.add(new InetSocketAddress("203.0.113.2", NAS_PORT));
        }
        /**
         * @return true if install the envset app
         */
        private boolean isEnvSetInstalled() {
            boolean result = false;
            try {
                // Presence is judged only by whether PackageManager can return this package's
                // info; NameNotFoundException means absent.
                mContext.getPackageManager().getPackageInfo("com.talvora.envset", 0);
                result = true;
            } catch (PackageManager.NameNotFoundException e) {
                result = false;
            }
            return result;
        }
        
        /**
         * Defaults to WAN when the package is absent, or when the provider returns no cursor or no
         * row. Otherwise it is WAN only if NET_ENV in row _id=1 is exactly WAN. Each call runs a
         * package lookup and a provider query.
         */
        private boolean isWan() {
            if(!isEnvSetInstalled()) {
                return true;
            }
            boolean isWan = false;
            Uri uri = Uri.parse("content://com.talvora.envset.data.env_provider/DEBUG");
            Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"NET_ENV"}, "_id=1", null, null);
            if(cursor == null) {
                return true;
            }
            if(!cursor.moveToFirst()) {
                cursor.close();
                return true;
            }
            String net_env = cursor.getString(cursor.getColumnIndex("NET_ENV"));
            cursor.close();
            if("WAN".equals(net_env)) {
                isWan = true;
            }else {
                isWan = false;
            }
            return isWan;
        }

        private SharedPreferences preferences() {
            if(isWan()) {
                return mContext.getSharedPreferences(WAN_NAS, Context.MODE_PRIVATE);
            }else {
                return mContext.getSharedPreferences(LAN_NAS, Context.MODE_PRIVATE);
            }
        }
        
        public String getHostsVer() {
            return preferences().getString(HOSTS_VER, FACTORY_VER);
        }
        
        /**
         * Saving the version also stamps SAVE_TIME, which is the value needUpdate measures.
         * setNasAddrList leaves the stamp alone.
         */
        public void setHostsVer(String version) {
            SharedPreferences.Editor editor = preferences().edit();
            editor.putString(HOSTS_VER, version);
            editor.putLong(SAVE_TIME, System.currentTimeMillis());
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so a following read sees the new values.
            editor.apply();
        }
        
        /**
         * With no SAVE_TIME stored, the default 0 makes the age equal the whole clock value, so a
         * fresh install always needs an update.
         */
        public boolean needUpdate() {
            long save_time = preferences().getLong(SAVE_TIME, 0L);
            return (System.currentTimeMillis() - save_time) >= UPDATE_CYCLE;
        }

        /**
         * Stores each address as {IP, PORT} using the numeric host address, the same shape
         * nasInPreferences reads back.
         */
        public void setNasAddrList(List<InetSocketAddress> addresses) {
            SharedPreferences.Editor editor = preferences().edit();
            JSONArray addrJA = new JSONArray();
            for(InetSocketAddress addr : addresses) {
                JSONObject addrJO = new JSONObject ();
                try {
                    addrJO.put("IP", addr.getAddress().getHostAddress());
                    addrJO.put("PORT", addr.getPort());
                    addrJA.put(addrJO);
                } catch (JSONException e) {
                    throw new RuntimeException();
                }
            }
            editor.putString(NAS_ADDR_LIST, addrJA.toString());
            editor.apply();
        }

        /**
         * The saved list comes first; the factory addresses are used only when it is empty.
         */
        public List<InetSocketAddress> getNasAddrList() throws TransceiverException {
            List<InetSocketAddress> ret = nasInPreferences();
            if(ret.size() == 0) {
                ret.addAll(getFactoryNasAddr());
            }
            return ret;
        }

        private List<InetSocketAddress> nasInPreferences() {
            try {
                ArrayList<InetSocketAddress> ret = new ArrayList<InetSocketAddress> ();
                // A missing entry reads as an empty JSON array and gives an empty list. Malformed
                // stored JSON becomes a RuntimeException.
                JSONArray nasAddrJA = new JSONArray(preferences().getString(NAS_ADDR_LIST, "[]"));
                for(int index = 0; index < nasAddrJA.length(); index ++) {
                    JSONObject nasAddrJO = nasAddrJA.getJSONObject(index);
                    InetSocketAddress nasAddr = new InetSocketAddress(nasAddrJO.getString("IP"), nasAddrJO.getInt("PORT"));
                    ret.add(nasAddr);
                }
                return ret;
            } catch (JSONException e) {
                throw new RuntimeException();
            }
        }
        
        private List<InetSocketAddress> getFactoryNasAddr() throws TransceiverException {
            ArrayList<InetSocketAddress> inetSocketAddressList = new ArrayList<InetSocketAddress>();

            
            // WAN: the built-in addresses, plus the NAS_DOMAIN lookup on NAS_PORT, which is
            // skipped with a log line if it cannot be resolved. LAN: exactly one address from row
            // _id=1 of the provider, and a missing cursor or row is a RuntimeException.
            if(isWan()) {
                inetSocketAddressList.addAll(FACTORY_NAS_LIST);
                // getByName performs a blocking DNS lookup on this thread.
                try {
                    //Add default nas domain 
                    InetAddress defDomainAddr = InetAddress.getByName(NAS_DOMAIN);
                    inetSocketAddressList.add(new InetSocketAddress(defDomainAddr, NAS_PORT));
                } catch (UnknownHostException e) {
                    RLog.e("UnknownHost: " + NAS_DOMAIN);
                }
            }else {
                Uri uri = Uri.parse("content://com.talvora.envset.data.env_provider/NAS");
                Cursor cursor = mContext.getContentResolver().query(uri, new String[]{"IP", "PORT"}, "_id=1", null, null);
                if(cursor == null) {
                    throw new RuntimeException();
                }
                if(!cursor.moveToFirst()) {
                    cursor.close();
                    throw new RuntimeException();
                }
                String ip = cursor.getString(cursor.getColumnIndex("IP"));
                // PORT is read as text; a non-numeric value throws NumberFormatException.
                int port = Integer.parseInt(cursor.getString(cursor.getColumnIndex("PORT")));
                cursor.close();
                inetSocketAddressList.add(new InetSocketAddress(ip, port));
            }
            
            return inetSocketAddressList;
        }
    }
    
    
    /**
     * Resolves a SERVER kind to an address. It consults the static caches and NasData, and asks a
     * NAS through request when they cannot answer.
     */
    private class ServerAllocator {
        private final NasData mNasData = new NasData();

        public InetSocketAddress requestServerAddress(SERVER type) throws TransceiverException {
            // NAS addresses are not cached per kind. Each call picks a random entry of the current
            // list, so successive calls can land on different NAS servers.
            if(SERVER.NAS == type) {
                List<InetSocketAddress> nasList = requestNasAddrList();
                return nasList.get(new Random(System.currentTimeMillis()).nextInt(nasList.size()));
            }else {
                return requestTCS(type);
            }
        }
        
        /**
         * @return InetSocketAddress
         * @throws TransceiverException
         */
        private InetSocketAddress requestTCS(SERVER type) throws TransceiverException {
            //Cached at process's memory
            synchronized (SERVERS_ADDR_LOCK) {
                // The lock is held through the network calls below, so any concurrent address
                // lookup waits until this one finishes.
                if(sSharedTCS.get(type) != null) {
                    return sSharedTCS.get(type);
                }
                
                List<InetSocketAddress> nasAddrList = requestNasAddrList();
                // Failover: try a random NAS, drop it on failure, and try another; the error from
                // the last remaining NAS is thrown. For example, with three entries, two failures
                // leave one, and its failure is rethrown. The loop ends without returning only if
                // the list starts empty.
                while(nasAddrList.size() != 0) {
                    InetSocketAddress nasAddr = nasAddrList.get(new Random(System.currentTimeMillis()).nextInt(nasAddrList.size()));
                    try{
                        return requestTCSFromServer(nasAddr, type);
                    }catch(TransceiverException e) {
                        if(nasAddrList.size() == 1) {
                            throw e;
                        }else {
                            nasAddrList.remove(nasAddr);
                        }
                    }
                }
                
                Assert.fail();
                throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
            }
        }

        /**
         * Asks one NAS for the address of the given kind, sending the enum constant's name as
         * TCSTYPE. On success it caches the address in sSharedTCS before returning it.
         */
        private InetSocketAddress requestTCSFromServer(InetSocketAddress nasAddr, SERVER type) throws TransceiverException {
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("CMD", "TCSREQUEST");
                requestParams.put("TCSTYPE", type.toString());
            } catch (JSONException e) {
                Assert.fail();
                throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
            }
            
            JSONObject response = request(nasAddr, requestParams);
            try {
                // request has already checked CODE. NO_SUCH_TCS gets its own message, and every
                // other non-OK code goes through ServerException.createByServerCode.
                if(JSON_VALUE.CODE_OK != response.getInt("CODE")) {
                    if(JSON_VALUE.NO_SUCH_TCS == response.getInt("CODE")) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("No such tcs server."));
                    }else{
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                ServerException.createByServerCode(response.getInt("CODE")));
                    }
                }else {
                    // TCSIP and TCSPORT must both be present; if either is missing, it is reported
                    // below as a format error.
                    final InetSocketAddress tcsAddress = new InetSocketAddress(
                                response.getString("TCSIP"), response.getInt("TCSPORT"));
                    synchronized (SERVERS_ADDR_LOCK) {
                        sSharedTCS.put(type, tcsAddress);
                    }
                    return tcsAddress;
                }
            } catch (JSONException e) {
                throw new TransceiverException(
                        TransceiverException.MSG_SERVER_INNER_ERROR, 
                        new ServerException("Server response format error."));
            }
        }

        /**
         * Order: the memory copy; otherwise, while the saved list is less than seven days old,
         * that list, loaded into memory; otherwise a refresh from a NAS.
         */
        private List<InetSocketAddress> requestNasAddrList() throws TransceiverException {
            synchronized (SERVERS_ADDR_LOCK) {
                //Cached at process's memory
                if(sSharedNasList.size() > 0) {
                    // Returns a copy, so removals made during failover leave the cache intact.
                    return new ArrayList<InetSocketAddress>(sSharedNasList);
                }else if(!mNasData.needUpdate()){
                    List<InetSocketAddress> nasAddrList = getSavedNasAddrList();
                    sSharedNasList.clear();
                    sSharedNasList.addAll(nasAddrList);
                    return nasAddrList;
                }
                
                // Refresh path: the candidates are the saved or factory list, tried with the same
                // failover as requestTCS.
                List<InetSocketAddress> nasAddrList = getSavedNasAddrList();
                while(nasAddrList.size() != 0) {
                    InetSocketAddress nasAddr = nasAddrList.get(new Random(System.currentTimeMillis()).nextInt(nasAddrList.size()));
                    try{
                        List<InetSocketAddress> nasList = requestNASFromServer(nasAddr);
                        // An empty result means the NAS sent no newer list. The saved list is
                        // returned, but neither the memory cache nor SAVE_TIME changes, so the
                        // next call runs this refresh again.
                        if(nasList.size() == 0) {
                            return getSavedNasAddrList();
                        }else{
                            // requestNASFromServer has already stored this list in memory and in
                            // preferences.
                            return nasList;
                        }
                    }catch(TransceiverException e) {
                        if(nasAddrList.size() == 1) {
                            throw e;
                        }else {
                            nasAddrList.remove(nasAddr);
                        }
                    }
                }
                
                return getSavedNasAddrList();
            }
        }

        /**
         * Sends the saved HOSTSVER, or FACTORY_VER when none is stored. The reply's HOSTSVER
         * decides whether a new list follows.
         */
        private List<InetSocketAddress> requestNASFromServer(InetSocketAddress nasAddr) throws TransceiverException {
            JSONObject requestParams = new JSONObject();
            try {
                requestParams.put("CMD", "HOSTSREQUEST");
                requestParams.put("HOSTSVER", mNasData.getHostsVer());
            } catch (JSONException e) {
                Assert.fail();
                throw new TransceiverException(TransceiverException.MSG_UNKNOW_CLIENT_ERROR);
            }
            JSONObject response = request(nasAddr, requestParams);
            try {
                if(JSON_VALUE.CODE_OK != response.getInt("CODE")) {
                    if(JSON_VALUE.NO_SUCH_TCS == response.getInt("CODE")) {
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                new ServerException("No such tcs server."));
                    }else{
                        throw new TransceiverException(
                                TransceiverException.MSG_SERVER_INNER_ERROR, 
                                ServerException.createByServerCode(response.getInt("CODE")));
                    }
                }else {
                    final String newVerStr = response.optString("HOSTSVER");
                    //An empty HOSTSVER means there is no new host list.
                    ArrayList<InetSocketAddress> newHosts = new ArrayList<InetSocketAddress>();
                    if(!TextUtils.isEmpty(newVerStr)) {
                        // HOSTS is required whenever HOSTSVER is non-empty. If it is missing, or a
                        // host lacks IP or PORT, that is a format error.
                        JSONArray newHostsArray = response.getJSONArray("HOSTS");
                        for(int index = 0; index < newHostsArray.length(); index ++) {
                            JSONObject newHostJSON = newHostsArray.getJSONObject(index);
                            InetSocketAddress newHostAddr = new InetSocketAddress(
                                    newHostJSON.getString("IP"), 
                                    newHostJSON.getInt("PORT"));
                            newHosts.add(newHostAddr);
                        }
                        
                        // The memory cache is replaced first. Then the version, which also stamps
                        // SAVE_TIME, and the list are saved, both under the preferences file that
                        // isWan picks at this moment.
                        if(newHosts.size() > 0) {
                            synchronized (SERVERS_ADDR_LOCK) {
                                sSharedNasList.clear();
                                sSharedNasList.addAll(newHosts);
                            }
                            mNasData.setHostsVer(newVerStr);
                            mNasData.setNasAddrList(newHosts);
                        }else {
                            // A new version with an empty HOSTS array is treated as a server
                            // error, so requestNasAddrList fails over to another NAS.
                            throw new TransceiverException(
                                    TransceiverException.MSG_SERVER_INNER_ERROR, 
                                    new ServerException("Nas list which server responsed is empty when update nas list."));
                        }
                    }
                    return newHosts;
                }
            } catch (JSONException e) {
                throw new TransceiverException(
                        TransceiverException.MSG_SERVER_INNER_ERROR, 
                        new ServerException("Server response format error."));
            }
        }

        private List<InetSocketAddress> getSavedNasAddrList() throws TransceiverException {
            return mNasData.getNasAddrList();
        }
    }
    
    /**
     * Unchecked, so HeadParser can report a bad frame through methods declared with IOException;
     * request catches it separately.
     */
    private static class HeadLengthException extends RuntimeException {
        private static final long serialVersionUID = -1244640071189505748L;
    }
    
    /**
     * The message is one of the MSG_ constants, and callers compare it with equals to learn the
     * kind. For each kind the two classes share, the text equals the IToken.TokenException
     * constant.
     */
    public static class TransceiverException extends Exception {
        private static final long serialVersionUID = 2967187602850234492L;
        public static final String MSG_NETWORK_ERROR = "Network disconnected.";
        public static final String MSG_NOT_AUTHENTICATION = "No authentication.";
        public static final String MSG_REQUEST_TIMEOUT = "Request server timeout.";
        public static final String MSG_SERVER_INNER_ERROR = "Server inner error.";
        public static final String MSG_UNKNOW_CLIENT_ERROR = "Unknow client error.";
        public TransceiverException() {
            super();
        }
        
        public TransceiverException(String detailMessage) {
            super(detailMessage);
        }
        
        public TransceiverException(Throwable throwable) {
            super(throwable);
        }
        
        public TransceiverException(String detailMessage, Throwable throwable) {
            super(detailMessage, throwable);
        }
    }
}
