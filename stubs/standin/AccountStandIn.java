/*
 * Stand-in for the sign-in service, on 127.0.0.1 only:
 * - its account commands (UAS) on standin.StandInServer: GETENCRYPTKEY, REGISTER, QUERYACCOUNT,
 *   INTOACCOUNT, CHANGEPWD;
 * - its XMPP server (UJS) as Smack 3 logs in to it: no STARTTLS, no SASL, plain jabber:iq:auth
 *   (a wrong password answers error 401), the token as the reply to the session IQ
 *   (<token id=".." expires="seconds" time="ms"/>, the element the Token IQ provider that Account
 *   registers reads), vCard get/set (vcard-temp) and pushed system messages (push()).
 * TCSREQUEST "UJS" answers the XMPP port. Passwords travel as com.talvora.sdk.utils.Encryptor
 * writes them: RSA with the key GETENCRYPTKEY / CHANGEPWD give, MD5 for the old password.
 * Balance 0 and every card refused (40003) unless a test's own call sets them; logins answered at
 * once and registrations and logins accepted unless a test holds or refuses them.
 */
package standin;

import org.json.JSONObject;
import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.crypto.Cipher;

public final class AccountStandIn {
    private static final String KEY_INDEX = "1";

    private static AccountStandIn sInstance;

    private static class User {
        volatile String password;
        volatile int balance;
        final Map<String, String> vCard = new LinkedHashMap<String, String>();
    }

    private static class Card {
        final String password;
        final int amount;

        Card(String password, int amount) {
            this.password = password;
            this.amount = amount;
        }
    }

    private final KeyPair mKeys;
    private final String mPublicKey;
    private final ServerSocket mXmppSocket;
    private final AtomicInteger mNextId = new AtomicInteger(20000001);
    private final ConcurrentHashMap<String, User> mUsers = new ConcurrentHashMap<String, User>();
    private final ConcurrentHashMap<String, String> mTokens = new ConcurrentHashMap<String, String>();
    private final ConcurrentHashMap<String, Card> mCards = new ConcurrentHashMap<String, Card>();
    private final CopyOnWriteArrayList<Session> mSessions = new CopyOnWriteArrayList<Session>();
    private volatile int mTokenExpires = 600;
    private volatile CountDownLatch mLoginHold;
    private volatile boolean mRefused;

    /** Registers the UAS commands on StandInServer.get() and starts the XMPP server (idempotent). */
    public static synchronized AccountStandIn install() {
        if (sInstance == null) {
            try {
                sInstance = new AccountStandIn();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return sInstance;
    }

    /** The balance QUERYACCOUNT answers for an account (0 unless set). */
    public static void setBalance(String account, int sum) {
        install().mUsers.get(account).balance = sum;
    }

    /** A recharge card INTOACCOUNT accepts once, adding amount to the target's balance. */
    public static void setCard(String cardNo, String cardPasswd, int amount) {
        install().mCards.put(cardNo, new Card(cardPasswd, amount));
    }

    /** The lifetime (seconds) of the tokens issued from now on; 600 unless set. */
    public static void setTokenExpires(int seconds) {
        install().mTokenExpires = seconds;
    }

    /** XMPP logins wait for their answer from now on, until releaseLogins(). */
    public static void holdLogins() {
        install().mLoginHold = new CountDownLatch(1);
    }

    /** Answers the held logins, and those to come at once. */
    public static void releaseLogins() {
        CountDownLatch hold = install().mLoginHold;
        install().mLoginHold = null;
        if (hold != null) {
            hold.countDown();
        }
    }

    /** While refused, REGISTER answers a server error (40009) and XMPP logins error 401. */
    public static void refuse(boolean refused) {
        install().mRefused = refused;
    }

    /** The password the server holds for an account, null when there is no such account. */
    public static String password(String account) {
        User user = install().mUsers.get(account);
        return user == null ? null : user.password;
    }

    /** The account a token was issued to over XMPP, null for a token this server never issued. */
    public static String accountOf(String token) {
        return token == null ? null : install().mTokens.get(token);
    }

    /** Pushes a system message (JSON body {"ID","LEVEL","TXT","PIC","TIME"}) to the account's sessions. */
    public static void push(String account, String jsonBody) {
        for (Session session : install().mSessions) {
            if (account.equals(session.user)) {
                session.send("<message type=\"headline\" from=\"" + esc(session.service) + "\"><body>"
                        + esc(jsonBody) + "</body></message>");
            }
        }
    }

    private AccountStandIn() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        mKeys = generator.generateKeyPair();
        mPublicKey = encodePublicKey(mKeys);

        mXmppSocket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        final Socket client = mXmppSocket.accept();
                        Thread worker = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                new Session(client).run();
                            }
                        }, "standin-xmpp");
                        worker.setDaemon(true);
                        worker.start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "standin-xmpp-accept");
        acceptor.setDaemon(true);
        acceptor.start();

        StandInServer server = StandInServer.get();
        server.setAddress("UJS", mXmppSocket.getLocalPort());
        server.on("GETENCRYPTKEY", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                return ok().put("KEY", mPublicKey).put("INDEX", KEY_INDEX);
            }
        });
        server.on("REGISTER", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                if (!KEY_INDEX.equals(request.optString("INDEX"))) {
                    return code(40006);
                }
                if (mRefused) {
                    return code(40009);
                }
                User user = new User();
                user.password = decrypt(request.getString("PASSWORD"));
                user.vCard.put("NICKNAME", request.getString("NICKNAME"));
                user.vCard.put("PHOTO", String.valueOf(request.optInt("ICON")));
                user.vCard.put("SEX", request.optString("SEX", "MALE"));
                if (request.has("BIRTHDAY")) {
                    user.vCard.put("BDAY", request.getString("BIRTHDAY"));
                }
                user.vCard.put("UPDATE", String.valueOf(System.currentTimeMillis()));
                String id = String.valueOf(mNextId.getAndIncrement());
                mUsers.put(id, user);
                return ok().put("ACCOUNT", id);
            }
        });
        server.on("QUERYACCOUNT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                User user = byToken(request);
                return user == null ? code(40001) : ok().put("SUM", user.balance);
            }
        });
        server.on("INTOACCOUNT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                if (byToken(request) == null) {
                    return code(40001);
                }
                User target = mUsers.get(request.optString("TARGETACCOUNT"));
                if (target == null) {
                    return code(40002);
                }
                Card card = mCards.get(request.optString("CARD_NO"));
                if (card == null || !card.password.equals(request.optString("CARD_PWD"))
                        || !mCards.remove(request.optString("CARD_NO"), card)) {
                    return code(40003);
                }
                target.balance += card.amount;
                return ok().put("AMOUNT", card.amount).put("BALANCE", target.balance).put("CARDBALANCE", 0);
            }
        });
        server.on("CHANGEPWD", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                User user = byToken(request);
                if (user == null) {
                    return code(40001);
                }
                if (!request.has("OLDPWD")) {
                    return ok().put("ENCRYPTKEY", mPublicKey);
                }
                if (!md5(mPublicKey + user.password).equalsIgnoreCase(request.getString("OLDPWD"))) {
                    return code(40002);
                }
                user.password = decrypt(request.getString("NEWPWD"));
                return ok();
            }
        });
    }

    private User byToken(JSONObject request) {
        String account = mTokens.get(request.optString("TOKEN"));
        return account == null ? null : mUsers.get(account);
    }

    private static JSONObject ok() throws Exception {
        return code(100);
    }

    private static JSONObject code(int code) throws Exception {
        return new JSONObject().put("CODE", code);
    }

    // ---- the key format and encodings of com.talvora.sdk.utils.Encryptor ----

    private static String encodePublicKey(KeyPair keys) {
        return java.util.Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
    }

    private String decrypt(String cipherText) throws Exception {
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, mKeys.getPrivate());
        return new String(cipher.doFinal(java.util.Base64.getDecoder().decode(cipherText)), StandardCharsets.UTF_8);
    }

    private static String md5(String text) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, digest));
    }

    // ---- XMPP ----

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&apos;");
    }

    /** An element read from the stream: name, namespace, attributes, text and child elements. */
    private static class Element {
        String name;
        String namespace;
        final Map<String, String> attributes = new LinkedHashMap<String, String>();
        final StringBuilder text = new StringBuilder();
        final List<Element> children = new ArrayList<Element>();

        Element child(String childName) {
            for (Element child : children) {
                if (child.name.equals(childName)) {
                    return child;
                }
            }
            return null;
        }

        String childText(String childName) {
            Element child = child(childName);
            return child == null ? null : child.text.toString();
        }

        static Element read(XmlPullParser parser) throws Exception {
            Element element = new Element();
            element.name = parser.getName();
            element.namespace = parser.getNamespace();
            for (int i = 0; i < parser.getAttributeCount(); i++) {
                element.attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
            }
            while (true) {
                int event = parser.next();
                if (event == XmlPullParser.START_TAG) {
                    element.children.add(read(parser));
                } else if (event == XmlPullParser.TEXT) {
                    element.text.append(parser.getText());
                } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                    return element;
                }
            }
        }
    }

    /** One client connection: stream, login, and the IQs Account sends. */
    private class Session {
        private final Socket mSocket;
        private Writer mWriter;
        volatile String user;
        String service = "";

        Session(Socket socket) {
            mSocket = socket;
        }

        synchronized void send(String xml) {
            try {
                mWriter.write(xml);
                mWriter.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            mSessions.remove(this);
            try {
                mSocket.close();
            } catch (IOException e) {
            }
        }

        void run() {
            try {
                mWriter = new OutputStreamWriter(mSocket.getOutputStream(), StandardCharsets.UTF_8);
                XmlPullParser parser = new MXParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
                parser.setInput(new InputStreamReader(mSocket.getInputStream(), StandardCharsets.UTF_8));
                int event = parser.getEventType();
                while (event != XmlPullParser.START_TAG) {
                    event = parser.next();
                }
                String to = parser.getAttributeValue("", "to");
                service = to == null ? "" : to;
                send("<?xml version='1.0' encoding='UTF-8'?><stream:stream xmlns=\"jabber:client\""
                        + " xmlns:stream=\"http://etherx.jabber.org/streams\" from=\"" + esc(service)
                        + "\" id=\"" + UUID.randomUUID().toString().substring(0, 8) + "\" version=\"1.0\">"
                        + "<stream:features><auth xmlns=\"http://jabber.org/features/iq-auth\"/></stream:features>");
                mSessions.add(this);
                while (true) {
                    event = parser.next();
                    if (event == XmlPullParser.START_TAG) {
                        Element stanza = Element.read(parser);
                        // Only iq stanzas get an answer: presence and message stanzas that the
                        // client sends are read and dropped, where an XMPP server would route
                        // them.
                        if ("iq".equals(stanza.name)) {
                            iq(stanza);
                        }
                    } else if (event == XmlPullParser.END_TAG || event == XmlPullParser.END_DOCUMENT) {
                        send("</stream:stream>");
                        break;
                    }
                }
            } catch (Exception e) {
                // the client went away
            } finally {
                close();
            }
        }

        private void iq(Element iq) throws Exception {
            String type = iq.attributes.get("type");
            String id = iq.attributes.get("id");
            if (!"get".equals(type) && !"set".equals(type)) {
                return;
            }
            Element query = iq.children.isEmpty() ? null : iq.children.get(0);
            String namespace = query == null ? "" : query.namespace;
            if ("jabber:iq:auth".equals(namespace) && "get".equals(type)) {
                send("<iq type=\"result\" id=\"" + esc(id) + "\"><query xmlns=\"jabber:iq:auth\"><username>"
                        + esc(String.valueOf(query.childText("username")))
                        + "</username><password/><resource/></query></iq>");
            } else if ("jabber:iq:auth".equals(namespace)) {
                String name = query.childText("username");
                User account = name == null ? null : mUsers.get(name);
                CountDownLatch hold = mLoginHold;
                if (hold != null) {
                    hold.await();
                }
                if (account == null || mRefused || !account.password.equals(query.childText("password"))) {
                    error(id, 401, "auth", "not-authorized");
                    return;
                }
                user = name;
                send("<iq type=\"result\" id=\"" + esc(id) + "\" to=\"" + esc(name + "@" + service + "/"
                        + query.childText("resource")) + "\"/>");
            } else if (user == null) {
                error(id, 401, "auth", "not-authorized");
            } else if ("urn:ietf:params:xml:ns:xmpp-session".equals(namespace)) {
                // The expires value is only reported. Tokens are never removed from mTokens, so
                // byToken and accountOf still accept a token after its lifetime has passed.
                String token = UUID.randomUUID().toString().replace("-", "");
                mTokens.put(token, user);
                send("<iq type=\"result\" id=\"" + esc(id) + "\"><token id=\"" + token + "\" expires=\""
                        + mTokenExpires + "\" time=\"" + System.currentTimeMillis() + "\"/></iq>");
            } else if ("vcard-temp".equals(namespace) && "get".equals(type)) {
                StringBuilder vCard = new StringBuilder("<vCard xmlns=\"vcard-temp\">");
                User account = mUsers.get(user);
                synchronized (account.vCard) {
                    for (Map.Entry<String, String> field : account.vCard.entrySet()) {
                        vCard.append('<').append(field.getKey()).append('>').append(esc(field.getValue()))
                                .append("</").append(field.getKey()).append('>');
                    }
                }
                send("<iq type=\"result\" id=\"" + esc(id) + "\">" + vCard + "</vCard></iq>");
            } else if ("vcard-temp".equals(namespace)) {
                User account = mUsers.get(user);
                synchronized (account.vCard) {
                    account.vCard.clear();
                    for (Element field : query.children) {
                        if (field.children.isEmpty()) {
                            account.vCard.put(field.name, field.text.toString());
                        }
                    }
                    account.vCard.put("UPDATE", String.valueOf(System.currentTimeMillis()));
                }
                send("<iq type=\"result\" id=\"" + esc(id) + "\"/>");
            } else {
                // Anything else, such as a jabber:iq:roster request, gets 501 here, where an XMPP
                // server would answer with the roster.
                error(id, 501, "cancel", "feature-not-implemented");
            }
        }

        private void error(String id, int code, String type, String condition) {
            send("<iq type=\"error\" id=\"" + esc(id) + "\"><error code=\"" + code + "\" type=\"" + type + "\"><"
                    + condition + " xmlns=\"urn:ietf:params:xml:ns:xmpp-stanzas\"/></error></iq>");
        }
    }
}
