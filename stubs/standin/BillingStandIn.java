/*
 * Stand-in for the billing service behind com.talvora.sdk.payment.pay.RGPayMent, on 127.0.0.1 only:
 * its commands on standin.StandInServer (framed JSON, the UAS server type), with the account's
 * TOKEN as AccountStandIn issued it (40001 for any other token):
 * - PAYMENT {CMD, VER, ORDERNO, PARTERID, APPENCSTRING, ENCSTRING, CREDIT, NOTICEURL, ..., TOKEN}
 *   -> {CODE: 40010} (unpaid) for every order, unless a test's own call paid(orderNo) lets that
 *   order through -> {CODE: 100};
 * - GETRECHARGEURL {CMD, VER, TOKEN} -> {CODE: 100, URL: the recharge page on HttpStandIn}.
 */
package standin;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class BillingStandIn {
    /** The answer to a payment the billing service refuses. */
    public static final int CODE_UNPAID = 40010;
    private static final String RECHARGE_PAGE = "/recharge.html";

    private static BillingStandIn sInstance;

    private final Set<String> mPaidOrders = ConcurrentHashMap.newKeySet();

    /** Registers PAYMENT and GETRECHARGEURL on StandInServer.get() (idempotent). */
    public static synchronized BillingStandIn install() {
        if (sInstance == null) {
            sInstance = new BillingStandIn();
        }
        return sInstance;
    }

    /** Lets the payment of this order number through (only a test calls this). */
    public static void paid(String orderNo) {
        install().mPaidOrders.add(orderNo);
    }

    /** The recharge page URL GETRECHARGEURL answers for an account. */
    public static String rechargeUrl(String account) {
        return "http://127.0.0.1:" + HttpStandIn.get().port() + RECHARGE_PAGE + "?ACCOUNT=" + account;
    }

    private BillingStandIn() {
        HttpStandIn.get().put(RECHARGE_PAGE,
                "<html><body>Recharge</body></html>".getBytes(StandardCharsets.UTF_8));
        StandInServer server = StandInServer.get();
        server.on("PAYMENT", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                // Only TOKEN and ORDERNO are read. A payment neither checks nor changes the CREDIT
                // sum, the encrypted strings or the balance that AccountStandIn keeps.
                if (AccountStandIn.accountOf(request.optString("TOKEN")) == null) {
                    return new JSONObject().put("CODE", 40001);
                }
                // a payment a test set is used up by the order it was set for
                boolean paid = mPaidOrders.remove(request.optString("ORDERNO"));
                return new JSONObject().put("CODE", paid ? 100 : CODE_UNPAID);
            }
        });
        server.on("GETRECHARGEURL", new StandInServer.Command() {
            @Override
            public JSONObject answer(JSONObject request) throws Exception {
                String account = AccountStandIn.accountOf(request.optString("TOKEN"));
                if (account == null) {
                    return new JSONObject().put("CODE", 40001);
                }
                return new JSONObject().put("CODE", 100).put("URL", rechargeUrl(account));
            }
        });
    }
}
