/*
 * Keeps one user's XMPP session alive and exposes profile, password and token operations that log
 * in first. login() connects on the caller's thread through doLogin, on a single lazily built
 * XMPPConnection from xmppConnection(). Any failure, lost network or closed connection marks the
 * account LOGIN_FAILED and calls daemonLogin, which retries on a background thread. mLock and the
 * LOCK monitor make callers that find LOGINING wait for the running attempt. Every status change
 * goes through reportStatus, which updates mStatus at once and notifies listeners in order on one
 * executor thread. The profile is converted to and from a vCard, and session tokens come from a
 * Session IQ and are cached in mTokenInfo.
 */
package com.talvora.sdk.account;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.talvora.sdk.account.model.PerInfo;
import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.protocol.UAProtocol;
import com.talvora.sdk.utils.Network;
import com.talvora.sdk.utils.RLog;

import java.net.InetSocketAddress;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Session;
import org.jivesoftware.smack.packet.Token;
import org.jivesoftware.smack.provider.IQProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smackx.packet.VCard;
import org.jivesoftware.smackx.provider.VCardProvider;
import org.xmlpull.v1.XmlPullParser;

public class Account implements IToken {
    /**
     * LOGOUT and LOGIN_FAILED lead to LOGINING, which ends in LOGINED or LOGIN_FAILED.
     * LOGIN_FAILED is the only state a background retry starts from.
     */
    public static enum LoginStatus {
        LOGOUT,
        LOGINING,
        LOGINED,
        LOGIN_FAILED
    }
    private static final String TAG = Account.class.getSimpleName();
    /**
     * Passed as the XMPP service name to ConnectionConfiguration. The host and port come from the
     * server address lookup instead.
     */
    private static final String SERVER_NAME = "xmpp-service.example";
    /**
     * 60 000 ms, used twice by daemonLogin. It is the minimum gap since the last successful login
     * before a retry is started, and the sleep before a delayed retry.
     */
    private static final long RELOGIN_TIME = 60*1000;

    private final String mId;
    private final String mPasswd;
    private Context mContext;
    private PerInfo mPerInfo;
    /**
     * Last login failure, rethrown by callers that waited in the LOGINING branch of login(). A
     * background retry clears it when it starts.
     */
    private AccountException mDaemonLoginException;

    private XMPPConnection mXMPPConnection;
    /**
     * Used both to write and to read birthdays, e.g. 17 May 1990 becomes "1990-05-17".
     */
    private final SimpleDateFormat mBDayFormat = new SimpleDateFormat(
            "yyyy-MM-dd");

    public String getId() {
        return mId;
    }

    public String getPasswd() {
        return mPasswd;
    }

    /**
     * Written mostly through reportStatus; logout() also writes it directly.
     */
    private LoginStatus mStatus = LoginStatus.LOGOUT;
    private ConcurrentLinkedQueue<LoginStatusListener> mListeners;
    private NetworkListenerForAccount mNetworkListener;
    private XMPPConnectionListener mConnectionListener;
    /**
     * Set only when doLogin succeeds. It starts at 0, so the first daemonLogin call always passes
     * the 60 s gate.
     */
    private long mReLoginTime;
    private Network mNetwork;

    /**
     * Does no network work. The connection is built on the first call to xmppConnection().
     */
    public Account(Context context, String id, String passwd) {
        mListeners = new ConcurrentLinkedQueue<Account.LoginStatusListener>();
        mNetworkListener = new NetworkListenerForAccount();
        mConnectionListener = new XMPPConnectionListener();

        mContext = context;
        mId = id;
        mPasswd = passwd;
        mNetwork = new Network(mContext);
    }

    public void login() throws AccountException {
        // Returns at once when LOGINED. Otherwise it either logs in on this thread or waits for
        // the attempt already running, and it throws if the end state is not LOGINED.
        if (LoginStatus.LOGINED != mStatus) {
            switch (mStatus) {
            case LOGOUT:
            case LOGIN_FAILED:
                // Held like the background retry's, so callers that see LOGINING wait for this
                // attempt and get its exception.
                mLock = true;
                try {
                    reportStatus(LoginStatus.LOGINING, null);
                    doLogin();
                    reportStatus(LoginStatus.LOGINED, null);
                } catch (AccountException e) {
                    // Stored so that threads waiting in the LOGINING branch rethrow this same
                    // exception.
                    mDaemonLoginException = e;
                    reportStatus(LoginStatus.LOGIN_FAILED, e);
                    // Schedules a delayed retry. daemonLogin starts it only if 60 s have passed
                    // since the last success. E.g. success at t=0 and a failure at t=30 s
                    // schedules nothing.
                    daemonLogin(true);
                    throw e;
                } finally {
                    // Clears mLock under the monitor and wakes every waiter, on success or failure
                    // alike.
                    synchronized (LOCK) {
                        mLock = false;
                        LOCK.notifyAll();
                    }
                }
                break;
            // Another attempt is running. Waits while that attempt or the background retry holds
            // mLock, then turns the resulting state into an exception.
            case LOGINING:
                synchronized (LOCK) {
                    while (mLock) {
                        try {
                            LOCK.wait();
                        } catch (InterruptedException e) {
                        }
                    }
                }
                // After waiting, a LOGOUT state means another thread logged out. A failed state
                // rethrows the stored failure, or a generic error if none was kept.
                if (LoginStatus.LOGINED != mStatus) {
                    if (LoginStatus.LOGOUT == mStatus) {
                        throw new AccountException("Logount in other thread.");
                    } else if (LoginStatus.LOGINING == mStatus) {
                        throw new RuntimeException();
                    } else {
                        throw mDaemonLoginException != null ? mDaemonLoginException
                                : new AccountException("Unknow client error.");
                    }
                }

                break;
            default:
                break;
            }
        }
    }

    /**
     * Background retry. It does nothing if the last successful login was under RELOGIN_TIME ago;
     * the gate is checked when called, not after the sleep. With delay set, the task first sleeps
     * 60 s. It then runs under LOCK with mLock set, so login() callers wait for it. Each call
     * creates a new cached thread pool for its task.
     */
    private void daemonLogin(final boolean delay) {
        if (System.currentTimeMillis() - mReLoginTime >= RELOGIN_TIME) {
            ExecutorService threadPool = Executors.newCachedThreadPool();
            threadPool.execute(new Runnable() {
                @Override
                public void run() {
                    if (delay) {
                        try {
                            Thread.sleep(RELOGIN_TIME);
                        } catch (InterruptedException e) {
                        }
                    }
                    // Set before taking LOCK, so a login() caller that sees LOGINING blocks until
                    // this task finishes.
                    mLock = true;
                    synchronized (LOCK) {
                        // Another path already logged in, or the user logged out, so the retry has
                        // nothing to do.
                        if (LoginStatus.LOGINED == mStatus
                                || LoginStatus.LOGOUT == mStatus) {
                            LOCK.notifyAll();
                            mLock = false;
                            return;
                        }

                        // Retries only from LOGIN_FAILED with the network up. If the network is
                        // down, NetworkListenerForAccount calls daemonLogin(false) when it
                        // returns.
                        if (LoginStatus.LOGIN_FAILED == mStatus
                                && mNetwork.isNetworkConnected()) {
                            mDaemonLoginException = null;
                            try {
                                reportStatus(LoginStatus.LOGINING, null);
                                doLogin();
                                // A profile whose save failed in setPerInfo is written once the
                                // retry succeeds, then dropped so it is not written again.
                                if (mPerInfo != null) {
                                    try {
                                        perInfoToVCard(mPerInfo).save(
                                                xmppConnection());
                                    } catch (XMPPException e) {
                                        RLog.e(e);
                                    }
                                    mPerInfo = null;
                                }
                                // A logout() during the attempt stands; the check below tears
                                // the new session down.
                                if (LoginStatus.LOGOUT != mStatus) {
                                    reportStatus(LoginStatus.LOGINED, null);
                                }
                            } catch (AccountException e) {
                                // A failure after logout() is ignored. Otherwise the status is set
                                // to failed and another delayed retry is scheduled.
                                if (LoginStatus.LOGOUT != mStatus) {
                                    reportStatus(LoginStatus.LOGIN_FAILED, e);
                                    mDaemonLoginException = e;
                                    daemonLogin(true);
                                }
                            }
                        }
                        // logout() ran during this task, so the session is closed, the network
                        // listener is removed and LOGOUT is reported.
                        if (LoginStatus.LOGOUT == mStatus) {
                            doLogout();
                            mNetwork.removeNetworkListener(mNetworkListener);
                            reportStatus(LoginStatus.LOGOUT, null);
                        }
                        LOCK.notifyAll();
                        mLock = false;
                    }
                }
            });
        }
    }

    /**
     * A single thread, so listeners receive status changes in the order they were reported.
     */
    private final ExecutorService mStatusReportThreadPool = Executors
            .newSingleThreadExecutor();
    /**
     * A zero-length array used only as the wait/notify monitor for mLock.
     */
    private final byte LOCK[] = new byte[0];
    /**
     * True while a foreground or background login attempt runs. Callers in the LOGINING branch
     * wait on LOCK until it is false.
     */
    private boolean mLock;
    /**
     * Told of the connection when it is created and again before each connect in doLogin.
     */
    private ConcurrentLinkedQueue<XMPPConnectionReadyListener> mXMPPConnectionReadyListeners = new ConcurrentLinkedQueue<Account.XMPPConnectionReadyListener>();

    /**
     * Repeated values are dropped. Listeners are called in order on one background thread, never
     * on the caller's thread, each time with the status reported here.
     */
    private void reportStatus(final LoginStatus status,
            final AccountException e) {
        if (mStatus != status) {
            // Set before queuing, so getLoginStatus returns the new value even before listeners
            // run.
            mStatus = status;
            mStatusReportThreadPool.execute(new Runnable() {

                @Override
                public void run() {
                    Log.d(TAG, "LOGIN STATUS: " + status + " ID: " + mId);
                    for (LoginStatusListener listener : mListeners) {
                        listener.onLoginStatusChange(Account.this, status, e);
                    }
                }
            });
        }
    }

    /**
     * Reuses the one XMPPConnection: drops the old session, then connects and logs in with
     * Build.DEVICE as the resource. Every failure becomes an AccountException. mReLoginTime is
     * updated only when all steps succeed.
     */
    private void doLogin() throws AccountException {
        // Removed before disconnect, so closing the old session is not reported to
        // XMPPConnectionListener as a lost connection.
        xmppConnection().removeConnectionListener(mConnectionListener);
        try {
            xmppConnection().disconnect();
        } catch (Exception e1) {
        }
        try {
            mNetwork.addNetworkListener(mNetworkListener);
            for (XMPPConnectionReadyListener listener : mXMPPConnectionReadyListeners) {
                listener.onReady(mXMPPConnection);
            }
            xmppConnection().connect();
            // Added after connect, so only closures of the new session trigger retries.
            xmppConnection().addConnectionListener(mConnectionListener);
            xmppConnection().login(mId, mPasswd, Build.DEVICE);
            sendHeartbeatPacket();
            // The cached token belonged to the previous session, so the next requestToken fetches
            // a fresh one.
            mTokenInfo = null;
        } catch (XMPPException e) {
            // When the network is down, any XMPP failure is reported as a lost network rather than
            // mapped by smackExceptionToAccountException.
            if (!mNetwork.isNetworkConnected()) {
                throw new AccountException("Network disconnected.");
            }
            throw smackExceptionToAccountException(e);
        } catch (Exception e) {
            throw new AccountException("Unknow client error.", e);
        }
        mReLoginTime = System.currentTimeMillis();
    }

    /**
     * Starts a thread that, while mStatus is LOGINED, sends a packet whose XML is a single space
     * every 10 s. Exceptions are ignored and the loop keeps going.
     */
    private void sendHeartbeatPacket() {
        ExecutorService threadPool = Executors.newCachedThreadPool();
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                while (mStatus == LoginStatus.LOGINED) {
                    try {
                        Thread.sleep(10000);
                        Log.i(TAG, "XMPP HEARTBEAT, PITPAT !!!");
                        xmppConnection().sendPacket(new Packet() {
                            @Override
                            public String toXML() {
                                return " ";
                            }
                        });
                    } catch (InterruptedException | AccountException e) {
                        // ignore
                    } catch(Exception e) {
                       //ignore
                    }
                }
            }
        });
    }

    /**
     * Disconnects on a new thread, so the caller does not block. The listener is removed first, so
     * the close does not trigger connectionClosed and a retry.
     */
    private void doLogout() {
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    xmppConnection().removeConnectionListener(
                            mConnectionListener);
                    xmppConnection().disconnect();
                } catch (AccountException e) {
                }
            }
        }).start();
    }

    /**
     * Synchronized lazy creation. The first successful call looks up the server address, registers
     * the vCard and token IQ providers, sets a 15 s reply timeout, and builds the connection with
     * roster loading off. Later calls return the same instance. If the address lookup fails, the
     * field stays null and the next call tries again.
     */
    synchronized XMPPConnection xmppConnection() throws AccountException {
        if (mXMPPConnection == null) {
            InetSocketAddress ujs = null;

            // 获取UJS服务器地址
            try {
                ujs = new JSONTransceiver(mContext)
                        .requestServerAddress(JSONTransceiver.SERVER.UJS);
            } catch (JSONTransceiver.TransceiverException e) {
                throw new AccountException(e.getMessage(), e);
            }

            // 注册添加VCard
            ProviderManager.getInstance().addIQProvider("vCard", "vcard-temp",
                    new VCardProvider());
            // The reply to the session IQ: <token id=".." expires="s" time="ms"/>
            ProviderManager.getInstance().addIQProvider("token", "jabber:client", new IQProvider() {
                @Override
                public IQ parseIQ(XmlPullParser parser) throws Exception {
                    Token token = new Token();
                    // Missing id gives a null token id. A missing or non-numeric expires or time
                    // throws NumberFormatException from the parse calls.
                    token.setId(parser.getAttributeValue("", "id"));
                    token.setExpires(Integer.parseInt(parser.getAttributeValue("", "expires")));
                    token.setTime(new Date(Long.parseLong(parser.getAttributeValue("", "time"))));
                    // Advances to the closing token tag, so the parser is left where Smack expects
                    // after the element. A self-closing <token .../> ends on the first next().
                    while (parser.next() != XmlPullParser.END_TAG || !"token".equals(parser.getName())) {
                    }
                    return token;
                }
            });

            // 设置链接超时(等待服务器回包超时)
            SmackConfiguration.setPacketReplyTimeout(15*1000);

            // Host name and port of the looked-up address; SERVER_NAME is the XMPP service name.
            ConnectionConfiguration config = new ConnectionConfiguration(ujs
                    .getAddress().getHostName(), ujs.getPort(), SERVER_NAME);
            config.setDebuggerEnabled(true);
            config.setRosterLoadedAtLogin(false);
            mXMPPConnection = new XMPPConnection(config);
            for (XMPPConnectionReadyListener listener : mXMPPConnectionReadyListeners) {
                listener.onReady(mXMPPConnection);
            }
        }
        return mXMPPConnection;
    }

    private TokenInfo mTokenInfo;
    /**
     * Connectivity coming back while failed starts an immediate retry, still subject to the 60 s
     * gate. Losing connectivity marks the account failed and closes the session.
     */
    private class NetworkListenerForAccount implements
            Network.NetworkListener {

        @Override
        public void onNetworkConnected() {
            Log.i(TAG,
                    "onNetworkConnected>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            if (LoginStatus.LOGIN_FAILED == mStatus) {
                daemonLogin(false);
            }
        }

        @Override
        public void onNetworkDisconnected() {
            Log.i(TAG,
                        "onNetworkDisconnected>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
            reportStatus(LoginStatus.LOGIN_FAILED, null);
            doLogout();
        }
    }

    /**
     * A clean close schedules a delayed retry. An error close or a failed reconnection retries at
     * once, and a successful reconnection marks the account LOGINED.
     */
    private class XMPPConnectionListener implements ConnectionListener {
        @Override
        public void connectionClosed() {
            Log.i(TAG, "connectionClosed");
            reportStatus(LoginStatus.LOGIN_FAILED, null);
            daemonLogin(true);
        }

        @Override
        public void connectionClosedOnError(Exception e) {
            Log.i(TAG, "connectionClosedOnError");
            reportStatus(LoginStatus.LOGIN_FAILED, null);
            daemonLogin(false);
        }

        @Override
        public void reconnectingIn(int seconds) {
            Log.i(TAG, "reconnectingIn");
        }

        @Override
        public void reconnectionSuccessful() {
            Log.i(TAG, "reconnectionSuccessful");
            reportStatus(LoginStatus.LOGINED, null);
        }

        @Override
        public void reconnectionFailed(Exception e) {
            reportStatus(LoginStatus.LOGIN_FAILED, null);
            daemonLogin(false);
        }
    }

    public LoginStatus getLoginStatus() {
        return mStatus;
    }

    /**
     * From LOGIN_FAILED or LOGINED it disconnects and reports LOGOUT. From LOGINING only mStatus
     * is written, and a background retry in progress sees LOGOUT and closes the session itself.
     */
    public void logout() {
        if (mStatus != LoginStatus.LOGOUT) {
            mNetwork.removeNetworkListener(mNetworkListener);
            if(mStatus == LoginStatus.LOGIN_FAILED || mStatus == LoginStatus.LOGINED) {
                doLogout();
                reportStatus(LoginStatus.LOGOUT, null);
            }
            mStatus = LoginStatus.LOGOUT;
        }
    }

    /**
     * The exception is set only for failures reported from login() or a background retry. Network
     * and connection events pass null.
     */
    public static interface LoginStatusListener {
        void onLoginStatusChange(Account account, LoginStatus status,
                AccountException e);
    }

    public void addLoginStatusListener(LoginStatusListener listener) {
        mListeners.add(listener);
    }

    public void removeLoginStatusListener(LoginStatusListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Logs in first, which may block or throw, then loads the account's own vCard from the server.
     */
    public PerInfo getPerInfo() throws AccountException {
        login();
        VCard vCard = new VCard();
        try {
            vCard.load(xmppConnection());
        } catch (XMPPException e) {
            throw smackExceptionToAccountException(e);
        }
        return vCardToPerInfo(vCard);
    }

    /**
     * XMPP error code 401 or 405, or a SASL DIGEST-MD5 malformed-request message with no XMPP
     * error, maps to "Login password error.". Anything else maps to "Unknow client error.".
     */
    public static AccountException smackExceptionToAccountException(
            XMPPException e) {
        AccountException ae;
        if (e.getXMPPError() != null) {
            switch (e.getXMPPError().getCode()) {
            case 401:
            case 405:
                ae = new AccountException("Login password error.", e);
                break;
            default:
                ae = new AccountException("Unknow client error.", e);
                break;
            }
        } else {
            if ("SASL authentication DIGEST-MD5 failed: malformed-request"
                    .equals(e.getMessage())) {
                ae = new AccountException("Login password error.", e);
            } else {
                ae = new AccountException("Unknow client error.", e);
            }
        }
        return ae;
    }

    /**
     * Missing or bad fields fall back to defaults: head 0, birthday now, update time 0. parseInt
     * and parseLong also throw NumberFormatException on null, parse NullPointerException.
     */
    private PerInfo vCardToPerInfo(VCard vCard) throws AccountException {
        PerInfo perInfo = new PerInfo();
        perInfo.setId(mId);
        perInfo.setNickname(vCard.getField(VCard_Field.NICKNAME));
        try {
            perInfo.setHead((Integer.parseInt(vCard.getField(VCard_Field.HEAD))));
        } catch (NumberFormatException e) {
            perInfo.setHead(0);
        }
        perInfo.setSex(parseSex(vCard));
        try {
            perInfo.setBirthday(mBDayFormat.parse(vCard
                    .getField(VCard_Field.BDAY)));
        } catch (ParseException | NullPointerException e) {
            perInfo.setBirthday(new Date());
        }
        try {
            // perInfoToVCard never writes UPDATE, so this value comes only from what the server
            // holds.
            perInfo.setUpdateTime(Long.parseLong(vCard.getField(VCard_Field.UPDATE_TIME)));
        } catch (NumberFormatException e) {
            perInfo.setUpdateTime(0);
        }
        return perInfo;
    }

    private PerInfo.Sex parseSex(VCard vCard) throws AccountException {
        // Only "FEMALE" (as perInfoToVCard writes it) maps to FEMALE; any other value, including none, gives MALE.
        return "FEMALE".equals(vCard.getField(VCard_Field.SEX)) ? PerInfo.Sex.FEMALE
                : PerInfo.Sex.MALE;
    }

    private VCard perInfoToVCard(PerInfo perInfo) {
        VCard vCard = new VCard();
        vCard.setField(VCard_Field.NICKNAME, perInfo.getNickname());
        // Stored as a decimal string, e.g. 3 becomes "3", and read back by Integer.parseInt.
        vCard.setField(VCard_Field.HEAD, "" + perInfo.getHead());
        // The enum name, e.g. "FEMALE", which parseSex compares against.
        vCard.setField(VCard_Field.SEX, perInfo.getSex().toString());
        vCard.setField(VCard_Field.BDAY, mBDayFormat.format(perInfo.getBirthday()));
        return vCard;
    }

    /**
     * Field names used in the vCard; the head index is kept under PHOTO.
     */
    private interface VCard_Field {
        String NICKNAME = "NICKNAME";
        String HEAD = "PHOTO";
        String SEX = "SEX";
        String BDAY = "BDAY";
        String UPDATE_TIME = "UPDATE";
    }

    public void setPerInfo(PerInfo perInfo) throws AccountException {
        // Stored before login, so if login fails a later successful background retry still saves
        // this profile.
        mPerInfo = perInfo;
        login();
        try {
            perInfoToVCard(perInfo).save(xmppConnection());
            // Saved: the background retry must not write it again over later changes.
            mPerInfo = null;
        } catch (XMPPException e) {
            throw smackExceptionToAccountException(e);
        } catch(Exception e) {
            // Any other failure is wrapped as well, so callers only see AccountException.
            throw new AccountException(e);
        }
    }

    public void changePasswd(String oldPasswd, String newPasswd)
            throws AccountException {
        login();
        UAProtocol uaProtocol = new UAProtocol(mContext);
        try {
            uaProtocol.changePasswd(this, oldPasswd, newPasswd);
        } catch (UAProtocol.UAException e) {
            throw new AccountException(e.getMessage(), e);
        }
    }


    @Override
    public String requestToken(boolean allowOverdue) throws TokenException {
        try {
            login();
            if(mTokenInfo == null || isTokenExpired(mTokenInfo)) {
                mTokenInfo = doGetToken();
            }
            return mTokenInfo.tokenString;
        } catch (AccountException e) {
            throw new TokenException(e.getMessage(), e);
        }
    }

    private boolean isTokenExpired(TokenInfo tokenInfo) {
        final long error = 10*1000;
        long time = System.currentTimeMillis();
        long deltaTime = time - tokenInfo.getTime;
        // deltaTime is in milliseconds and is compared directly with expiry less 10 000. E.g.
        // expiry 60000 counts as expired once more than 50 000 ms have passed since the fetch.
        return deltaTime > tokenInfo.expiry - error;
    }

    private static class TokenInfo {
        public String tokenString;
        public long expiry;
        /**
         * Local time in milliseconds when the token was received.
         */
        public long getTime;
    }

    /**
     * The collector is created before sending, so a quick reply cannot be missed. It matches only
     * the reply to this packet's id. The wait is the reply timeout (15 s), and no reply is
     * reported as a server timeout. The cast relies on the token provider registered in
     * xmppConnection().
     */
    private TokenInfo doGetToken() throws AccountException {
        Session sessionPacket = new Session();
        PacketCollector collector = xmppConnection()
                .createPacketCollector(
                        new PacketIDFilter(sessionPacket.getPacketID()));
        try {
            xmppConnection().sendPacket(sessionPacket);
        } catch (Exception e) {
            throw new AccountException("Unknow client error.");
        }
        Token token = (Token) collector.nextResult(SmackConfiguration
                .getPacketReplyTimeout());
        if (token == null) {
            throw new AccountException("Request server timeout.");
        }
        TokenInfo info = new TokenInfo();
        info.tokenString = token.getId();
        info.expiry = token.getExpires();
        info.getTime = System.currentTimeMillis();
        return info;
    }

    /**
     * Package-private hook that gets the connection on creation and before each connect.
     */
    static interface XMPPConnectionReadyListener {
        void onReady(XMPPConnection xmppConnection);
    }

    void addXMPPConnectionReadyListener(
            XMPPConnectionReadyListener listener) {
        mXMPPConnectionReadyListeners.add(listener);
    }

    void removeXMPPConnectionReadyListener(
            XMPPConnectionReadyListener listener) {
        mXMPPConnectionReadyListeners.remove(listener);
    }
}
