/*
 * Tracks joystick event nodes under /dev/input and rewrites their raw key and axis events into the
 * codes of the "MUCH Joystick" layout before handing them to a listener. The constructor loads
 * per-device layouts from the keyevent_map XML, scans the existing nodes and starts a
 * FileObserver. The observer's create, delete and access callbacks add a device, drop it, or read
 * and convert its events. Plugin package broadcasts and the bound-event-device broadcast trigger a
 * full rescan. The device list and the per-node press cache are shared between the observer thread
 * and the broadcast callbacks, so the methods that change them are synchronized on the manager.
 */
package com.talvora.app.keyadapter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.XmlResourceParser;
import android.os.FileObserver;
import android.util.SparseIntArray;

import com.talvora.eventdevice.EventDevice;
import com.talvora.eventdevice.EventDevice.RawKeyEvent;
import com.talvora.sdk.utils.DeviceChannel;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class InputDeviceManager {

	private static final String TAG = "InputDeviceManager";
	/**
	 * Every joystick element in the XML must define all 22 of these names, or parseRawKeyEvents
	 * rejects the whole map.
	 */
	private static final String[] SUPPORTED_KEYS = {"KB_UP","KB_DOWN","KB_LEFT","KB_RIGHT","KB_A","KB_B","KB_X",
		"KB_Y","KB_LB","KB_RB","KB_START","KB_BACK","JS_H_CENTER","JS_V_CENTER","JS_L_UP","JS_L_DOWN",
		"JS_L_LEFT","JS_L_RIGHT","JS_R_UP","JS_R_DOWN","JS_R_LEFT","JS_R_RIGHT"
		};
	private static final String PLUGIN_PKG_NAME = "com.talvora.eventdevice";
	
	private final Context mContext;
	private final EventDevice mEventDevice;
	private final InputDeviceNodeObserver mNodeObserver = new InputDeviceNodeObserver();
	private final InputDeviceListener mInputDeviceListener;
	private final ArrayList<InputDevice> mInputDevices = new ArrayList<InputDevice>();
	/**
	 * Per device node (path), maps the raw code of a pressed KB_ pair key to the converted code, so
	 * the release (value 0) reports the same code as the press.
	 */
	private final HashMap<String, SparseIntArray> mCachedDownCode = new HashMap<String, SparseIntArray>();
    
	/**
	 * This is the target layout, filled from the joystick element named "MUCH Joystick". Converted
	 * events take their codes from here, but it is never used to recognise a device.
	 */
	private HashMap<String, RawKeyEvent> mMUCHRawKeyEvents = new HashMap<String, RawKeyEvent>();
	/**
	 * These are the source layouts, keyed by the device name that EventDevice.getDevicename
	 * reports. A node counts as a joystick only if its name is a key here.
	 */
	private final HashMap<String, HashMap<String , RawKeyEvent>> mSupportedJSRawKeyEvents = new HashMap<String , HashMap<String, RawKeyEvent>>();
	
	/**
	 * getJoyStickCount leaves devices with these names out of its count, although they stay
	 * tracked and keep sending events.
	 */
	private static final String[] EXCLUDE_DEVICE = { "aml_keypad" };

	public InputDeviceManager(Context context, InputDeviceListener inputDeviceListener,EventDevice eventDevice) {
		if (context == null || inputDeviceListener == null || eventDevice == null) {
			throw new IllegalArgumentException();
		}
		mContext = context;
		mInputDeviceListener = inputDeviceListener;
		mEventDevice = eventDevice;
		// The layouts must load first, because the scan that follows calls isJoyStick, which looks
		// names up in them. An invalid XML throws IllegalStateException, so the manager is never
		// built.
		loadDiffJSRawKeyEvents();
		loadExistedInputDevice();
		registerPkgInstallUninstallReceiver();
		if (new File("/dev/input").isDirectory()) { // absent on a host without input devices
			mNodeObserver.startWatching();
		}
		dumpDebugLogsToConsole();
	}
    
	
	private void loadDiffJSRawKeyEvents() {
		XmlResourceParser xmlParser = mContext.getResources().getXml(R.xml.keyevent_map);
		final int depth = xmlParser.getDepth();
		try {
			int type = 0;
			// The loop stops at the end tag that closes the starting depth, or at the end of the
			// document.
			while (!((XmlPullParser.END_TAG == type && xmlParser.getDepth() <= depth) || XmlPullParser.END_DOCUMENT == type)) {
				type = xmlParser.next();
				
				if (XmlPullParser.START_TAG == type && "joystick".equals(xmlParser.getName())) {
					final String name = xmlParser.getAttributeValue(null, "name");
					final HashMap<String, RawKeyEvent> rawKeyEvents = parseRawKeyEvents(xmlParser);
					// Any other name becomes a source layout; a second element with the same name
					// overwrites the first.
					if ("MUCH Joystick".equals(name)) {
						mMUCHRawKeyEvents = rawKeyEvents;
					} else {
						mSupportedJSRawKeyEvents.put(name, rawKeyEvents);
					}
				}
			}
		} catch (XmlPullParserException e) {
			throw new IllegalStateException("Illegal xml file: xml/keyevent_map.xml", e);
		} catch (IOException e) {
			throw new IllegalStateException("Illegal xml file: xml/keyevent_map.xml", e);
		}
	}
    
	private void registerPkgInstallUninstallReceiver(){
		final IntentFilter pkgFilter = new IntentFilter();
        pkgFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        pkgFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        pkgFilter.addDataScheme("package");
        mContext.registerReceiver(mPkgInstallReceiver, pkgFilter);
        // This action arrives without data, and a filter that has a data scheme does not match an
        // intent without data, so it needs its own filter.
        final IntentFilter serviceFilter = new IntentFilter("talvora.action.intent.EVENT_DEVICE_BOUND");
        mContext.registerReceiver(mPkgInstallReceiver, serviceFilter);
	}
	
	private final class PkgInstallReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if("talvora.action.intent.EVENT_DEVICE_BOUND".equals(intent.getAction())){
				// The disable path is pushed to EventDevice before the rescan.
				mEventDevice.setDisablePath(getDisableTempPath());
				loadExistedInputDevice();
			} else if(PLUGIN_PKG_NAME.equals(intent.getDataString().split(":")[1])){
				loadExistedInputDevice();
			}
		}
		private String getDisableTempPath(){
			final String disablePath;
			// Channels 10002, 10005 and 10006 get their own paths. Every other value, including an
			// unknown one, uses /tmp/tempfile.
			switch(DeviceChannel.getChannel(mContext)){
				case 10000 :
					disablePath = "/tmp/tempfile";
					break;
				case 10001 : 
					disablePath = "/tmp/tempfile";
					break;
				case 10002 : 
					disablePath = "/skydir/temp/tempfile";
					break;
				case 10003 : 
					disablePath = "/tmp/tempfile";
					break;
				case 10004 : 
					disablePath = "/tmp/tempfile";
					break;
				case 10005 : 
					disablePath = "/rs_data/tempfile";
					break;
				case 10006 : 
					disablePath = "/temp/tempfile";
					break;
				case 10007 : 
					disablePath = "/tmp/tempfile";
					break;
				case 10008 : 
					disablePath = "/tmp/tempfile";
					break;
				case 10009 :
					disablePath = "/tmp/tempfile";
					break;
				default :
					disablePath = "/tmp/tempfile";
			}
			return disablePath;
		}
	}
	private PkgInstallReceiver mPkgInstallReceiver = new PkgInstallReceiver();
	
	/**
	 * Reads the keycode children of the current joystick element up to its end tag, keyed by the
	 * key attribute. A duplicate key keeps its last entry, and a non-numeric code or value is
	 * rethrown as XmlPullParserException.
	 */
	private HashMap<String, RawKeyEvent> parseRawKeyEvents(XmlResourceParser xmlParser) throws XmlPullParserException, IOException {
		final HashMap<String, RawKeyEvent> rawKeyEvents = new HashMap<String, RawKeyEvent>();
		final int depth = xmlParser.getDepth();
		int type = 0;
		while(!((XmlPullParser.END_TAG == type && xmlParser.getDepth() <= depth) || XmlPullParser.END_DOCUMENT == type)) {
			type = xmlParser.next();
			if (XmlPullParser.START_TAG == type && "keycode".equals(xmlParser.getName())) {
				final String keyName = xmlParser.getAttributeValue(null, "key");
				final String codeString = xmlParser.getAttributeValue(null, "code");
				final String valueString= xmlParser.getAttributeValue(null, "value");
				final RawKeyEvent rawKeyEvent;
				try {
					rawKeyEvent = new RawKeyEvent();
					rawKeyEvent.code = parseInt(codeString);
					rawKeyEvent.value = parseInt(valueString);
				} catch (NumberFormatException e) {
					throw new XmlPullParserException("Illegal raw keyevent map.", null, e);
				}
				rawKeyEvents.put(keyName, rawKeyEvent);
			}
		}
		// A map that lacks any supported key fails the whole load.
		for (String supportedKey : SUPPORTED_KEYS) {
			if (!rawKeyEvents.keySet().contains(supportedKey)) {
				throw new XmlPullParserException("No macth keys");
			}
		}
		return rawKeyEvents;
	}

	private int parseInt(final String intString) {
		// "N/A" becomes Integer.MAX_VALUE, so the key still counts as present for the check in
		// parseRawKeyEvents. Any other non-number throws NumberFormatException.
		return "N/A".equals(intString) ? Integer.MAX_VALUE : Integer.parseInt(intString);
	}
	
	/**
	 * Devices found here replace the ones tracked so far, without calling onInputDeviceAdd.
	 * The device methods are synchronized: the broadcasts rescan on the main thread while the
	 * node observer works on its own.
	 */
	private synchronized void loadExistedInputDevice() {
		final File dir = new File("/dev/input");
		final FileFilter filter = new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.getName().startsWith("event");
			}
		};
		// The cache and the list are rebuilt together, so each tracked path has a cache entry,
		// which the press branches of doConvertRawKeyEvents rely on.
		mCachedDownCode.clear();
		mInputDevices.clear();
		final File[] files = dir.listFiles(filter); // null when /dev/input is absent
		for (final File file : files == null ? new File[0] : files) {
			final String absPath = file.getPath();
			final String deviceName = mEventDevice.getDevicename(absPath);
			if (isJoyStick(deviceName)) {
				final InputDevice inputDevice = new InputDevice();
				inputDevice.name = deviceName;
				inputDevice.path = absPath;
				mInputDevices.add(inputDevice);
				mCachedDownCode.put(inputDevice.path, new SparseIntArray());
			}
		}
	}
	
	public void shutdown() {
		mNodeObserver.stopWatching();
		mContext.unregisterReceiver(mPkgInstallReceiver);
	}
	
	private boolean isEventNode(String path) {
		return path.startsWith("event");
	}
	
	private boolean isJoyStick(String deviceName) {
		return mSupportedJSRawKeyEvents.keySet().contains(deviceName);
	}
	
	/**
	 * A repeated CREATE for a tracked path is ignored. A node whose name is not a joystick is
	 * dropped, but its InputDevice has still used up an id.
	 */
	private synchronized void procNodeAdded(String path) {
		for (InputDevice inputDevice : mInputDevices) {
			if (inputDevice.path.equals(path)) {
				return;
			}
		}
		final InputDevice inputDevice = new InputDevice();
		inputDevice.path = path;
		inputDevice.name = mEventDevice.getDevicename(path);
		if (isJoyStick(inputDevice.name)) {
			mInputDevices.add(inputDevice);
			mCachedDownCode.put(inputDevice.path, new SparseIntArray());
			mInputDeviceListener.onInputDeviceAdd(inputDevice);
		}
	}
	
	private synchronized void procNodeDeleted(String path) {
		// EventDevice is told before the list is checked, so this happens for every deleted event
		// node, tracked or not.
		mEventDevice.removeEventNode(path);
		final Iterator<InputDevice> iterator = mInputDevices.iterator();
		while (iterator.hasNext()) {
			final InputDevice inputDevice = iterator.next();
			if (inputDevice.path.equals(path)) {
				iterator.remove();
				mCachedDownCode.remove(inputDevice.path);
				// The listener runs on the observer thread while the manager lock is held.
				mInputDeviceListener.onInputDeviceRemoved(inputDevice);
			}
		}
	}

	private synchronized void procNodeAccessed(String path) {
		for (InputDevice inputDevice : mInputDevices) {
			if (!inputDevice.path.equals(path)) {
				continue;
			}
			// Only the first device with this path is used. An empty result keeps that device's
			// previous events and sends no callback.
			final Collection<RawKeyEvent> newRawKeyEvents = standardizingRawKeyEvents(inputDevice.name,path,mEventDevice.getEvent(path));
			if (newRawKeyEvents.size() > 0) {
				inputDevice.putEvents(newRawKeyEvents);
				mInputDeviceListener.onInputDeviceAccessed(inputDevice);
			}
			break;
		}
	}
	
	private Collection<RawKeyEvent> standardizingRawKeyEvents(String deviceName,String path,Collection<RawKeyEvent> rawKeyEvents){
		final ArrayList<RawKeyEvent> rawKeyEventsConverted = new ArrayList<RawKeyEvent>();
		// Events from a device with no source layout yield an empty list. Events that fail to
		// convert are logged and left out, and the rest keep their order.
		if (mSupportedJSRawKeyEvents.containsKey(deviceName)) {
			for (RawKeyEvent rawKeyEvent : rawKeyEvents) {
				try {
					rawKeyEventsConverted.add(convertRawKeyEvents(deviceName,path,rawKeyEvent));
				} catch (RawKeyEventMapException e) {
					LogUtils.LOGW(TAG,"Convert Raw KeyEvent failed. Raw KeyEvent: [code: "+rawKeyEvent.code+" value: "+rawKeyEvent.value+"]");
				}
			}
		}
		return rawKeyEventsConverted;
	}
	
	private RawKeyEvent convertRawKeyEvents(String deviceName,String path,RawKeyEvent srcRawKeyEvent) throws RawKeyEventMapException {
		final HashMap<String, RawKeyEvent> supportedJSRawKeyEvents = mSupportedJSRawKeyEvents.get(deviceName);
		final HashMap<String, RawKeyEvent> filteredRawKeyEvents = new HashMap<String, RawKeyEvent>();
		// Collects every source key whose configured code equals the event's code, and the count
		// decides the case in doConvertRawKeyEvents. An all-zero event collects nothing, so it
		// fails conversion.
		for (Map.Entry<String, RawKeyEvent> supportedJSRawKeyEventEntry : supportedJSRawKeyEvents.entrySet()) {
			if (srcRawKeyEvent.code == supportedJSRawKeyEventEntry.getValue().code) {
				if (!(0 == srcRawKeyEvent.code && 0 == srcRawKeyEvent.type && 0 == srcRawKeyEvent.value)) {
					filteredRawKeyEvents.put(supportedJSRawKeyEventEntry.getKey(), supportedJSRawKeyEventEntry.getValue());
				}
			}
		}
		final RawKeyEvent destRawKeyEvent = new RawKeyEvent();
		doConvertRawKeyEvents(path,filteredRawKeyEvents,srcRawKeyEvent,destRawKeyEvent);
		LogUtils.LOGV(TAG,"####################begin########################");
		LogUtils.LOGV(TAG,"deviceName = "+deviceName);
		LogUtils.LOGV(TAG,"filteredRawKeyEvents = "+filteredRawKeyEvents);
		LogUtils.LOGV(TAG,"srcRawKeyEvent = "+srcRawKeyEvent);
		LogUtils.LOGV(TAG,"destRawKeyEvent = "+destRawKeyEvent);
		LogUtils.LOGV(TAG,"=====================end=========================");
		return destRawKeyEvent;
	}
	
	// type 1 is a key event (value 1 = down, 0 = up), type 3 an absolute axis event
	private void doConvertRawKeyEvents(String path,HashMap<String, RawKeyEvent> filteredRawKeyEvents, RawKeyEvent srcRawKeyEvent, RawKeyEvent destRawKeyEvent)throws RawKeyEventMapException {
		// One match means a button: any nonzero raw value becomes 1 (down). For example, raw value
		// 2 gives 1 and raw value 0 gives 0.
		if (filteredRawKeyEvents.size() == 1) {
			destRawKeyEvent.type = 1;
			destRawKeyEvent.code = mMUCHRawKeyEvents.get((String)filteredRawKeyEvents.keySet().toArray()[0]).code;
			destRawKeyEvent.value = (srcRawKeyEvent.value == 0) ? 0 : 1;
		} else if (filteredRawKeyEvents.size() == 2) {
			final String[] keysBuffer = new String[filteredRawKeyEvents.size()];
			final String[] keys = filteredRawKeyEvents.keySet().toArray(keysBuffer);
			final RawKeyEvent[] valuesBuffer = new RawKeyEvent[filteredRawKeyEvents.size()];
			final RawKeyEvent[]  values = filteredRawKeyEvents.values().toArray(valuesBuffer);
			if (("JS_L_UP".equals(keys[0]) && "JS_L_DOWN".equals(keys[1])) || ("JS_L_UP".equals(keys[1]) && "JS_L_DOWN".equals(keys[0]))) {
				destRawKeyEvent.type = 3;
				destRawKeyEvent.code = mMUCHRawKeyEvents.get("JS_L_UP").code;
				// The axis value passes through convertJSValue, with the target vertical center
				// and the two source values as arguments.
				destRawKeyEvent.value = convertJSValue(srcRawKeyEvent.value,mMUCHRawKeyEvents.get("JS_V_CENTER").value,values[0].value,values[1].value);
			} else if (("JS_L_LEFT".equals(keys[0]) && "JS_L_RIGHT".equals(keys[1])) || ("JS_L_LEFT".equals(keys[1]) && "JS_L_RIGHT".equals(keys[0]))) {
				destRawKeyEvent.type = 3;
				destRawKeyEvent.code = mMUCHRawKeyEvents.get("JS_L_LEFT").code;
				destRawKeyEvent.value = convertJSValue(srcRawKeyEvent.value,mMUCHRawKeyEvents.get("JS_V_CENTER").value,values[0].value,values[1].value);
			} else if (("JS_R_UP".equals(keys[0]) && "JS_R_DOWN".equals(keys[1])) || ("JS_R_UP".equals(keys[1]) && "JS_R_DOWN".equals(keys[0]))) {
				destRawKeyEvent.type = 3;
				destRawKeyEvent.code = mMUCHRawKeyEvents.get("JS_R_UP").code;
				destRawKeyEvent.value = convertJSValue(srcRawKeyEvent.value,mMUCHRawKeyEvents.get("JS_V_CENTER").value,values[0].value,values[1].value);
			} else if (("JS_R_LEFT".equals(keys[0]) && "JS_R_RIGHT".equals(keys[1])) || ("JS_R_LEFT".equals(keys[1]) && "JS_R_RIGHT".equals(keys[0]))) {
				destRawKeyEvent.type = 3;
				destRawKeyEvent.code = mMUCHRawKeyEvents.get("JS_R_LEFT").code;
				destRawKeyEvent.value = convertJSValue(srcRawKeyEvent.value,mMUCHRawKeyEvents.get("JS_V_CENTER").value,values[0].value,values[1].value);
			} else if (keys[0].startsWith("KB_") && keys[1].startsWith("KB_")) {
				if (srcRawKeyEvent.value != 0x0 && srcRawKeyEvent.value == values[0].value) {
					destRawKeyEvent.type = 1;
					destRawKeyEvent.code = mMUCHRawKeyEvents.get(keys[0]).code;
					destRawKeyEvent.value = 1;
					// Every added device gets an entry, so a missing one means an unregistered
					// node.
					if (mCachedDownCode.get(path) == null) {
						throw new RuntimeException();
					}
					mCachedDownCode.get(path).put(srcRawKeyEvent.code, destRawKeyEvent.code);
				} else if (srcRawKeyEvent.value != 0x0 && srcRawKeyEvent.value == values[1].value) {
					destRawKeyEvent.type = 1;
					destRawKeyEvent.code = mMUCHRawKeyEvents.get(keys[1]).code;
					destRawKeyEvent.value = 1;
					if (mCachedDownCode.get(path) == null) {
						throw new RuntimeException();
					}
					mCachedDownCode.get(path).put(srcRawKeyEvent.code, destRawKeyEvent.code);
				} else {
					// SparseIntArray.get returns 0 for a missing code, so 0 means no pending
					// press. A release without a cached press, or a value that matches neither
					// key, throws.
					final SparseIntArray cachedCode = mCachedDownCode.get(path);
					if (srcRawKeyEvent.value == 0x0 && cachedCode != null && cachedCode.get(srcRawKeyEvent.code) != 0) {
						destRawKeyEvent.type = 1;
						destRawKeyEvent.code = cachedCode.get(srcRawKeyEvent.code);//do not use filteredRawKeyEvent to get code
						destRawKeyEvent.value = 0;
						// The entry is removed, so a second release for the same code fails
						// conversion.
						mCachedDownCode.get(path).delete(srcRawKeyEvent.code);
					} else {
						throw new RawKeyEventMapException();
					}
				}
			} else {
				// Two matches that form neither a known axis pair nor two KB_ keys fail here. Zero
				// matches or more than two fail in the outer else.
				throw new RawKeyEventMapException();
			}
		} else {
			throw new RawKeyEventMapException();
		}
	}
	
	/**
	 * Returns srcValue unchanged, except 127, which becomes 128.
	 */
	private int convertJSValue(int srcValue,int center,int firstBoundary,int secondBoundary) {
		int dstValue = srcValue;
		if (srcValue == 127) {
			dstValue = 128;
		}
		return dstValue;
	}
	
	/**
	 * Each tracked device whose name is in EXCLUDE_DEVICE lowers the count by one.
	 */
	public synchronized int getJoyStickCount() {
		int count = mInputDevices.size();
		for (String name : EXCLUDE_DEVICE) {
			for (InputDevice device : mInputDevices) {
				if (name.equals(device.name)) {
					count--;
				}
			}
		}
		return count;
	}
	
	//debug dump begin
	private void dumpDebugLogsToConsole(){
		final String tag = TAG;
		LogUtils.LOGV(tag, "mMUCHRawKeyEvents ---->"+mMUCHRawKeyEvents);
		LogUtils.LOGV(tag, "mSupportedJSRawKeyEvents ---->"+mSupportedJSRawKeyEvents);
		LogUtils.LOGV(tag, "mInputDevices ---->"+mInputDevices);
		LogUtils.LOGV(tag, "mCachedDownCode ---->"+mCachedDownCode);
	}
	//debug dump end

	public static abstract interface InputDeviceListener {
		/**
		 * onInputDeviceAdd is called only from procNodeAdded, not for devices found by a scan. All
		 * three callbacks come from the observer thread while the manager lock is held.
		 */
		public abstract void onInputDeviceAdd(InputDevice inputDevice);
		public abstract void onInputDeviceAccessed(InputDevice inputDevice);
		public abstract void onInputDeviceRemoved(InputDevice inputDevice);
	}

	/**
	 * Holds one tracked node: its path, reported name and the latest batch of converted events.
	 */
	public static final class InputDevice {
		/**
		 * Ids start at 0 and rise by one per construction. In this manager, each construction
		 * happens under the manager lock.
		 */
		private static int sId = -1;
		public final int id;
		public int fd;
		public String name;
		public String path;
		public final Collection<RawKeyEvent> mRawKeyEvents;
		public InputDevice() {
			super();
			sId++;
			this.id = sId;
			mRawKeyEvents = new ArrayList<RawKeyEvent>();
		}
		/**
		 * Replaces the stored events with the newest batch instead of appending to them.
		 */
		public void putEvents(Collection<RawKeyEvent> rawKeyEvents) {
			synchronized (mRawKeyEvents) {
				mRawKeyEvents.clear();
				mRawKeyEvents.addAll(rawKeyEvents);
			}
		}
		/**
		 * Returns a copy taken under the same lock, so a caller can iterate it while the observer
		 * thread replaces the events.
		 */
		public Collection<RawKeyEvent>getEvents() {
			synchronized (mRawKeyEvents) {
				Collection<RawKeyEvent> collection = new ArrayList<RawKeyEvent>();
				collection.addAll(mRawKeyEvents);
				return collection;
			}
		}

		@Override
		public String toString() {
			return "InputDevice [id=" + id + ", name=" + name + ", path=" + path + ", fd=" + fd + ", mRawKeyEvents=" + mRawKeyEvents + "]";
		}
		
	}

	private final class InputDeviceNodeObserver extends FileObserver {

		public InputDeviceNodeObserver() {
			// Watches only create, delete and access events on the directory itself.
			super("/dev/input", FileObserver.CREATE | FileObserver.DELETE | FileObserver.ACCESS);
		}

		@Override
		public void onEvent(int event, String path) {
			// Only names that start with "event" pass. The event must equal one of the three
			// constants exactly.
			if (path != null && isEventNode(path)) {
				// This builds the same "/dev/input/eventN" form that the scan's File.getPath
				// produces, so path comparisons between the two match.
				final String absPath = "/dev/input" + File.separator + path;
				if (FileObserver.ACCESS == event) {
					LogUtils.LOGD(TAG,"DeviceNode ACCESS----> event = "+event+", path = "+path);
					procNodeAccessed(absPath);
				} else if (FileObserver.CREATE == event) {
					LogUtils.LOGI(TAG,"DeviceNode CREATE----> event = "+event+", path = "+path);
					procNodeAdded(absPath);
				} else if (FileObserver.DELETE == event) {
					LogUtils.LOGI(TAG,"DeviceNode DELETE----> event = "+event+", path = "+path);
					procNodeDeleted(absPath);
				}
			}
		}
	}
	
	/**
	 * A checked signal that one raw event has no mapping; standardizingRawKeyEvents catches it and
	 * skips the event.
	 */
	private static final class RawKeyEventMapException extends Exception{
		private static final long serialVersionUID = 114306590091983470L;
	}

}
