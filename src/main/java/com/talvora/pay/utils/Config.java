/*
 * Holds the action string and the integer result codes 100 to 104 (ok, failed, waiting, offline
 * pay, order info error) for payment results.
 */
package com.talvora.pay.utils;

public class Config {
    public static final String PAY_ACTION = "com.talvora.app.PAYMENT";

    public static final int RESULT_OK = 100;
    public static final int RESULT_FAILED = 101;
    public static final int RESULT_WAITING = 102;
    public static final int RESULT_OFFLINET_PAY = 103;
    public static final int RESULT_ORDERINFO_ERROR = 104;
}
