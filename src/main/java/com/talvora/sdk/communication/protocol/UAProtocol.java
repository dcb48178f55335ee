/*
 * Talks to the UAS account server: each public method builds a JSON request with a CMD field,
 * sends it through JSONTransceiver (plainly or with an IToken), checks CODE against
 * JSON_VALUE.CODE_OK and reads the result fields. Registration and password change each need an
 * earlier round trip for a key. register first sends GETENCRYPTKEY to get an RSA key and its
 * index. changePasswd first sends CHANGEPWD alone to get ENCRYPTKEY, then sends CHANGEPWD again
 * with the passwords. Every failure surfaces as UAException: transport errors, bad JSON, non-OK
 * codes and encryption errors, often wrapping a ServerException that names the cause.
 */
package com.talvora.sdk.communication.protocol;

import android.content.Context;

import com.talvora.sdk.communication.IToken;
import com.talvora.sdk.communication.JSONTransceiver;
import com.talvora.sdk.communication.JSON_VALUE;
import com.talvora.sdk.communication.ServerException;
import com.talvora.sdk.utils.Encryptor;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

public class UAProtocol {
	/**
	 * Handed to every new JSONTransceiver; held for the whole lifetime of this object.
	 */
	private final Context mContext;

	public UAProtocol(Context context) {
		mContext = context;
	}


	/**
	 * 注册账号
	 */
	public String register(Card card, String passwd) throws UAException {
		// Only the nickname and the password are required; head, birthday and sex are put as
		// given, and org.json's put with a null value leaves that key out of the request.
		Assert.assertNotNull(card);
		Assert.assertNotNull(card.nickname);
		Assert.assertNotNull(passwd);
		
		JSONObject request = new JSONObject();
		try {
			String protocol_ver = "1.0";
			// Costs a separate GETENCRYPTKEY round trip before REGISTER; element [1] goes back as
			// INDEX, pairing the PASSWORD ciphertext with the key it was encrypted under.
			String[] rsaKeyAndIndex = getEncryptKeyAndIndex();
			try {
				String rsaKey = rsaKeyAndIndex[0];
				String encryptPasswd = new Encryptor().encryptWithRSA(rsaKey, passwd);
				request.put("PASSWORD", encryptPasswd);//密码
			} catch (Encryptor.EncryptException e) {
				// The key came from the server's response, so a key the encryptor cannot use is
				// reported as a server fault rather than a client one.
				throw new UAException("Server inner error.", new ServerException("Server response error rsa key."));
			}
			request.put("VER", protocol_ver);//版本号
			request.put("CMD", "REGISTER");//命令号
			request.put("NICKNAME", card.nickname);//昵称
			request.put("INDEX", rsaKeyAndIndex[1]);//密钥索引
			request.put("ICON", card.head);//头像
			request.put("BIRTHDAY", card.birthday);//生日
			request.put("SEX", card.sex);//性别
		} catch (JSONException e) {
			// junit's Assert.fail throws AssertionFailedError, so the throw on the next line only
			// gives the compiler a definite exit from this catch.
			Assert.fail();
			throw clientUnknowError();
		} 
		
		try {
			// A non-OK CODE becomes a generic server error; a response without an ACCOUNT string
			// becomes a format error.
			JSONObject response = request(request);
			if (! serverResponseOK(response)) {
				throw serverUnknowError();
			}
			return response.getString("ACCOUNT");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		} 
	}

	/**
	 * 请求
	 */
	private JSONObject request(JSONObject request) throws UAException {
		try {
			// A new transceiver is made per call, and transport failures are rewrapped with the
			// original message and cause, so callers only need to catch UAException.
			return new JSONTransceiver(mContext).request(JSONTransceiver.SERVER.UAS, request);
		} catch (JSONTransceiver.TransceiverException e) {
			throw new UAException(e.getMessage(), e);
		}
	}
	
	private JSONObject requestWithToken(JSONObject request, IToken token) throws UAException {
		try {
			return new JSONTransceiver(mContext).requestWithToken(JSONTransceiver.SERVER.UAS, request, token);
		} catch (JSONTransceiver.TransceiverException e) {
			throw new UAException(e.getMessage(), e);
		}
	}
	
	/**
	 * 服务器响应是否正常
	 */
	private boolean serverResponseOK(JSONObject response) throws UAException {
		try {
			// A missing or non-integer CODE throws a format error instead of returning false.
			return JSON_VALUE.CODE_OK == response.getInt("CODE");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}

	private UAException serverResponseFormatError() {
		return new UAException("Server inner error.", new ServerException("Server response format error."));
	}

	private UAException serverUnknowError() {
		return new UAException("Server inner error.", new ServerException("Server unknow error."));
	}

	private UAException clientUnknowError() {
		return new UAException("Unknow client error.");
	}

	
	/**
	 * @return String[] : [0]RSAKey；[1] KeyIndex
	 */
	private String[] getEncryptKeyAndIndex() throws UAException {
		JSONObject request = new JSONObject();
		String protocol_ver = "1.0";
		try {
			request.put("CMD", "GETENCRYPTKEY");//命令号
			request.put("VER", protocol_ver);//版本号
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		// Sent outside the try because request() already reports its own failures as UAException;
		// only the parsing below can throw JSONException.
		JSONObject response = request(request);
		try {
			if (! serverResponseOK(response)) {
				throw serverUnknowError();
			}
			
			return new String[]{response.getString("KEY"), response.getString("INDEX")};
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Unlike register, no VER field is sent; the token authenticates the call and the integer SUM
	 * is returned.
	 */
	public int queryBalance(IToken token) throws UAException {
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "QUERYACCOUNT");//命令号
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		JSONObject response = requestWithToken(request, token);
		try {
			if (! serverResponseOK(response)) {
				throw serverUnknowError();
			}
			
			return response.getInt("SUM");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	public RechargeResult recharge(IToken token, String uid, String cardNum, String cardPasswd) throws UAException {
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "INTOACCOUNT");//命令号
			request.put("TARGETACCOUNT", uid);//用户id
			request.put("CARD_NO", cardNum);//充值卡,卡号
			request.put("CARD_PWD", cardPasswd);//充值卡,密码
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		JSONObject response = requestWithToken(request, token);
		try {
			if (! serverResponseOK(response)) {
				// Known CODE values map to fixed messages: 40003 to the card number/password
				// message, 40004 to insufficient card balance, 40002 to account not exist; any
				// other non-OK code falls through to the generic server error.
				if (response.getInt("CODE") == 40003) {
					throw new UAException(UAException.MSG_CARDNUM_OR_CARDPASSWD_ERROR);
				}else if (response.getInt("CODE") == 40004) {
					throw new UAException(UAException.MSG_CARD_INSUFFICIENT_BALANDE);
				}else if (response.getInt("CODE") == 40002) {
					throw new UAException(UAException.MSG_ACCOUNT_NOT_EXIST);
				}
					
				throw serverUnknowError();
			}
			
			// All three fields must be present as integers; if any is missing, no partial result
			// is returned and a format error is thrown instead.
			RechargeResult rechargeResult = new RechargeResult();
			rechargeResult.amount = response.getInt("AMOUNT");
			rechargeResult.balance = response.getInt("BALANCE");
			rechargeResult.cardBalance = response.getInt("CARDBALANCE");
			return rechargeResult;
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	public void changePasswd(IToken token, String oldPasswd, String newPasswd) throws UAException {
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "CHANGEPWD");//命令号
			
			try {
				Encryptor encryptor = new Encryptor();
				// One ENCRYPTKEY serves both passwords: the old one is sent as the MD5 of the key
				// followed by the password (key "K" and "abc" hash "Kabc"), the new one is
				// RSA-encrypted with the key.
				String encryptKey = getEncryptKeyForChangePasswd(token);
				request.put("OLDPWD", encryptor.encryptWithMd5(encryptKey + oldPasswd));//旧密码
				request.put("NEWPWD", encryptor.encryptWithRSA(encryptKey, newPasswd));//新密码
			} catch (Encryptor.EncryptException e) {
				throw new UAException("Server inner error.", new ServerException("Server response error rsa key."));
			}
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		JSONObject response = requestWithToken(request, token);
		try {
			if (! serverResponseOK(response)) {
				// Only these two CODE values get their own message; every other non-OK code ends
				// in serverUnknowError below.
				if (response.getInt("CODE") == JSON_VALUE.OLD_PASSWD_ERROR) {
					throw new UAException(UAException.MSG_OLD_PASSWD_ERROR);
				}else if (response.getInt("CODE") == JSON_VALUE.NEW_PASSWD_RULE_ERROR) {
					throw new UAException(UAException.MSG_NEW_PASSWD_RULE_ERROR);
				}
					
				throw serverUnknowError();
			}
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Same CHANGEPWD command as the real change, but sent without any password fields; this
	 * response must carry ENCRYPTKEY.
	 */
	private String getEncryptKeyForChangePasswd(IToken token) throws UAException {
		JSONObject request = new JSONObject();
		try {
			request.put("CMD", "CHANGEPWD");//命令号
		} catch (JSONException e) {
			Assert.fail();
			throw clientUnknowError();
		}
		
		JSONObject response = requestWithToken(request, token);
		try {
			if (! serverResponseOK(response)) {
				throw serverUnknowError();
			}
			
			return response.getString("ENCRYPTKEY");
		} catch (JSONException e) {
			throw serverResponseFormatError();
		}
	}
	
	/**
	 * Subclasses TransceiverException, so a handler for transport errors also catches these; the
	 * MSG_ constants are the only detail messages this class gives for specific server codes.
	 */
	public static class UAException extends JSONTransceiver.TransceiverException {
		private static final long serialVersionUID = 6958545857923305314L;
		public static final String MSG_OLD_PASSWD_ERROR = "Old passwd error.";
		public static final String MSG_NEW_PASSWD_RULE_ERROR = "New password rule error.";
		public static final String MSG_CARDNUM_OR_CARDPASSWD_ERROR = "Card number or card password error.";
		public static final String MSG_ACCOUNT_NOT_EXIST = "Account not exist.";
		public static final String MSG_CARD_INSUFFICIENT_BALANDE = "Card insufficient balance.";
		
		public UAException() {
			super();
		}
		public UAException(String detailMessage, Throwable throwable) {
			super(detailMessage, throwable);
		}
		public UAException(String detailMessage) {
			super(detailMessage);
		}
		public UAException(Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * Copied from the AMOUNT, BALANCE and CARDBALANCE fields of a successful INTOACCOUNT response.
	 */
	public static class RechargeResult {
		public int amount;
		public int balance;
		public int cardBalance;
	}
	
	/**
	 * 注册用的用户资料
	 */
	public static class Card {
		/**
		 * 昵称
		 */
		public String nickname;
		/**
		 * 性别
		 */
		public String sex;
		/**
		 * 生日
		 */
		public String birthday;
		/**
		 * 头像
		 */
		public int head;
	}
}
