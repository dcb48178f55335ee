/*
 * Listens on an account's XMPP connection for Message packets, turns each into a SysMsg and passes
 * it to every SysMsgListener. If the connection is not available when it attaches, it waits for
 * the account's connection-ready callback; it also attaches again on every login status change.
 * parseSysMsg first reads the body as JSON with ID, LEVEL, TXT and the optional PIC and TIME; if
 * that fails, it classifies the packet by marker strings in its XML. changeAccount removes all
 * three listeners from the old account before attaching to the new one.
 */
package com.talvora.sdk.account;

import android.util.Log;

import com.talvora.sdk.account.model.SysMsg;
import com.talvora.sdk.utils.RLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

/**
 * 系统消息接收器
 *
 */
public class SysMsgReceiver {
	/**
	 * Both markers are searched for only in the packet XML of messages whose body failed to parse
	 * as JSON.
	 */
	private static final String PARENT_CONTROL = "jabber:x:control-update"; // 家长控制 xml字符串报文中的内容
	private static final String FIRMWARE_UPDATE = "jabber:x:autoupdate"; // 固件升级 xml字符串报文中的内容
	
	private static final String JSON_KEY_ID = "ID";
	private static final String JSON_KEY_TEXT = "TXT"; // 系统文本
	private static final String JSON_KEY_LEVEL = "LEVEL"; // 优先级别
	private static final String JSON_KEY_PIC_URL = "PIC"; // 图片地址
	private static final String JSON_KEY_TIME = "TIME"; 
	
	public interface SysMsgListener {
		void onReceive(Account myAccount, SysMsg msg);
	}
	
	private Account mAccount;
	
	private ConcurrentLinkedQueue<SysMsgListener> mSysMsgListeners =
			new ConcurrentLinkedQueue<SysMsgReceiver.SysMsgListener>();
	
	private MessageListener mMessageListener = new MessageListener();
	private InnerLoginStatusListener mInnerLoginStatusListener = new InnerLoginStatusListener();
	private InnerXMPPConnectionReadyListener mInnerXMPPConnectionReadyListener =
			new InnerXMPPConnectionReadyListener();
	
	/**
	 * Parses the TIME field, for example "yyyy-MM-dd HH:mm:ss" style values.
	 */
	private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	/**
	 * With no account nothing is received until changeAccount is called with a non-null account.
	 */
	public SysMsgReceiver() {}
	
	public SysMsgReceiver(Account account) {
		initAccount(account);
	}
	
	public void changeAccount(Account account) {
		// Passing the same account does nothing; passing null detaches from the old one and leaves
		// the receiver idle.
		if (mAccount != account) {
			if (mAccount != null) {
				mAccount.removeLoginStatusListener(mInnerLoginStatusListener); // 登录状态监听器
				mAccount.removeXMPPConnectionReadyListener(mInnerXMPPConnectionReadyListener); // 连接就绪监听器
				try {
					mAccount.xmppConnection().removePacketListener(mMessageListener); // 报文监听器
				} catch (AccountException e) {
				}
			}
			initAccount(account);
		}
	}
	
	private void initAccount(Account account) {
		mAccount = account;
		if (mAccount != null) {
			// mAccount must already be set, because listenMSGPacket reads it.
			listenMSGPacket();
			mAccount.addLoginStatusListener(mInnerLoginStatusListener);
		}
	}
	
	public void addSysMsgListener(SysMsgListener listener) { mSysMsgListeners.add(listener); }
	
	public void removeSysMsgListener(SysMsgListener listener) { mSysMsgListeners.remove(listener); }
	
	private void listenMSGPacket() { // 监听服务器发来的消息报文，连接未就绪时等待就绪后再监听
		try {
			mAccount.xmppConnection().addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
		} catch (AccountException e) {
			// xmppConnection() threw, so there is no connection yet; onReady attaches the packet
			// listener later.
			mAccount.addXMPPConnectionReadyListener(mInnerXMPPConnectionReadyListener);
		}
	}
	
	private SysMsg parseSysMsg(Packet packet) { // 传进来一个从服务器发回的包
		// The cast holds because both attach points filter on Message.class.
		String body = ((Message)packet).getBody();
		SysMsg sysMsg = new SysMsg(); // 定义一个系统报文
		// Now is kept as the time if TIME is missing or cannot be parsed.
		sysMsg.setTime(new Date()); // 默认使用当前时间
		try {
			JSONObject pushedJSONMsg = new JSONObject(body); // 返回包的主体内容，转换成 json对象
			// getString and getInt throw when a key is missing, jumping to the catch below; fields
			// already set stay on the message, but its type then comes from the XML markers.
			sysMsg.setId(pushedJSONMsg.getString(JSON_KEY_ID)); // 返回的系统报文ID
			sysMsg.setLevel(pushedJSONMsg.getInt(JSON_KEY_LEVEL)); // 返回的系统报文优先级
			sysMsg.setText(pushedJSONMsg.getString(JSON_KEY_TEXT)); // 返回的系统报文文本
			// PIC is optional and gives null when absent.
			sysMsg.setPicUrl(pushedJSONMsg.optString(JSON_KEY_PIC_URL, null)); // 返回的报文图片地址
			
			try {
				// A missing or malformed TIME fails to parse and is only logged.
				sysMsg.setTime(mTimeFormat.parse(pushedJSONMsg.optString(JSON_KEY_TIME))); // 返回报文中的，时间
			} catch (ParseException e) {
				RLog.e("Server response time format error.");
			}
			
			sysMsg.setType(SysMsg.Type.SYSTEM_PUSH); // 解析成功则为系统推送
		} catch (Exception e) { // 解析失败时，根据报文内容判断类型
			String packetString = packet.toXML();
			// PARENT_CONTROL is checked first, so a packet containing both markers is classed as
			// parent control.
			if (packetString.contains(PARENT_CONTROL)) {
				sysMsg.setType(SysMsg.Type.PARENT_CONTROL);
			} else if (packetString.contains(FIRMWARE_UPDATE)) {
				sysMsg.setType(SysMsg.Type.FIRMWARE_UPDATE);
			} else {
				sysMsg.setType(SysMsg.Type.UNKNOW);
			}
		}
		return sysMsg;
	}
	
	private class InnerLoginStatusListener implements Account.LoginStatusListener { // 用来监听账户登录状态的监听器

		@Override
		public void onLoginStatusChange(Account account, Account.LoginStatus newStatus, AccountException e) {
			listenMSGPacket(); // 登录状态变化时重新监听服务器报文
		}
	
	}
	
	private class InnerXMPPConnectionReadyListener implements Account.XMPPConnectionReadyListener { // 连接服务器成功的监听器
		// 连接就绪后，对服务器发来的报文做监听
		@Override
		public void onReady(XMPPConnection xmppConnection) {
			// Attaches with the same Message filter used in listenMSGPacket.
			xmppConnection.addPacketListener(mMessageListener, new PacketTypeFilter(Message.class));
		}
		
	}

	private class MessageListener implements PacketListener {

		@Override
		public void processPacket(Packet packet) { // 处理收到的报文并通知监听者
			Log.i("HERE", packet.toXML());
			
			// All listeners receive the same SysMsg instance.
			SysMsg sysMsg = parseSysMsg(packet);
			for (SysMsgListener listener : mSysMsgListeners) {
				// Passes the account current at delivery, which changeAccount may have replaced
				// since the listener was attached.
				listener.onReceive(mAccount, sysMsg);
			}
		}
		
	}
}
