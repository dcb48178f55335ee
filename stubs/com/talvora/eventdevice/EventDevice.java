/*
 * Stand-in for the separate event-device plug-in (package com.talvora.eventdevice, shipped as
 * assets/EventDevice.apk), which reads raw input events from /dev/input nodes and writes keys and
 * touches through a virtual uinput device. This stand-in is a plain device: it reports the device
 * names and queued raw events that a test or run gives it (plugIn, queue), and records what the
 * service writes (keys, touches, cancels, disables) so tests can read them (log).
 */
package com.talvora.eventdevice;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventDevice {

	private static final Map<String, String> sNames = new HashMap<String, String>();
	private static final Map<String, List<RawKeyEvent>> sQueued = new HashMap<String, List<RawKeyEvent>>();
	private static final List<String> sLog = new ArrayList<String>();

	private String mDisablePath;

	public EventDevice(Context context) {
	}

	/** A device named {@code name} appears at {@code node} (e.g. "/dev/input/event3"). */
	public static synchronized void plugIn(String node, String name) {
		sNames.put(node, name);
	}

	/** The device at {@code node} goes away. */
	public static synchronized void unplug(String node) {
		sNames.remove(node);
		sQueued.remove(node);
	}

	/** Queues a raw event on {@code node}; getEvent hands the queue over and empties it. */
	public static synchronized void queue(String node, int type, int code, int value) {
		RawKeyEvent e = new RawKeyEvent();
		e.type = type;
		e.code = code;
		e.value = value;
		if (!sQueued.containsKey(node)) {
			sQueued.put(node, new ArrayList<RawKeyEvent>());
		}
		sQueued.get(node).add(e);
	}

	/** What the service wrote, in order: "key code value", "touch id x y value", "cancel", "disable path". */
	public static synchronized List<String> log() {
		return new ArrayList<String>(sLog);
	}

	/** Forgets every device, queued event and record. */
	public static synchronized void reset() {
		sNames.clear();
		sQueued.clear();
		sLog.clear();
	}

	public void init() {
	}

	/**
	 * Empty in this stub: no virtual uinput device is made, so writeKey, writeTouch,
	 * cancelAllTouch and disableDevice below only add a line to the list that log() returns.
	 */
	public void initUinput() {
	}

	public void closeUinput() {
	}

	public void writeKey(int code, int value) {
		record("key " + code + " " + value);
	}

	public void writeTouch(int id, int x, int y, int value) {
		record("touch " + id + " " + x + " " + y + " " + value);
	}

	public void cancelAllTouch() {
		record("cancel");
	}

	/** "-" disables no device. */
	public void disableDevice(String path) {
		// Only records the path; this stub disables no input device.
		record("disable " + path);
	}

	public void setDisablePath(String path) {
		mDisablePath = path;
	}

	/** The name of the device at {@code node}, or null when none is there. */
	public String getDevicename(String node) {
		synchronized (EventDevice.class) {
			return sNames.get(node);
		}
	}

	/** The events queued on {@code node} since the last call; never null. */
	public Collection<RawKeyEvent> getEvent(String node) {
		synchronized (EventDevice.class) {
			// Reads the list that queue() filled, not a /dev/input node, so nothing arrives here
			// unless a test queued it.
			List<RawKeyEvent> events = sQueued.remove(node);
			return events == null ? new ArrayList<RawKeyEvent>() : events;
		}
	}

	public void removeEventNode(String node) {
		synchronized (EventDevice.class) {
			sQueued.remove(node);
		}
	}

	private static synchronized void record(String what) {
		sLog.add(what);
	}

	public static class RawKeyEvent {
		public int type;
		public int code;
		public int value;

		@Override
		public String toString() {
			return "RawKeyEvent [type=" + type + ", code=" + code + ", value=" + value + "]";
		}
	}
}
