/*
 * Owns DownloadTask objects made from DownloadProperty values and relays their events to
 * DownloadListener objects. Every add, remove, pause, resume and open, and every task state
 * change, ends in schedule(), which counts running tasks and starts queued ones. The map and the
 * open flag are guarded by the manager's monitor; listeners live in a concurrent queue and are
 * called outside that lock.
 */
package com.talvora.sdk.download;

import android.content.Context;

import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Keeps the download tasks by id in the order they were added and runs at most
 * MAX_DOWNLOADING_TASKS of them at a time: a QUEUING task starts, oldest first, when another leaves
 * DOWNLOADING. Nothing starts before open() or after close().
 * State and property callbacks come on the task's report thread; add and remove callbacks on the
 * caller's thread.
 */
public class DownloadManager {
	private static final int MAX_DOWNLOADING_TASKS = 1;

	private final Context mContext;
	private final DownloadConfig mConfig;
	/**
	 * The insertion order of this map is the oldest-first order that schedule walks.
	 */
	private final LinkedHashMap<String, DownloadTask> mTasks = new LinkedHashMap<String, DownloadTask>();
	/**
	 * A concurrent queue, so listeners can be added or removed while a report thread iterates it.
	 */
	private final ConcurrentLinkedQueue<DownloadListener> mListeners = new ConcurrentLinkedQueue<DownloadListener>();
	private final TaskListener mTaskListener = new TaskListener();
	private boolean mIsOpen;

	public DownloadManager(Context context, DownloadConfig config) {
		mContext = context;
		mConfig = config;
	}

	public void addDownloadTaskListener(DownloadListener listener) {
		mListeners.add(listener);
	}

	public void removeDownloadTaskListener(DownloadListener listener) {
		mListeners.remove(listener);
	}

	/**
	 * Creates the task at once, so its state (from the file on disk) can be read right after. An id
	 * that is already there is ignored.
	 */
	public void addDownloadTask(DownloadProperty property) {
		DownloadTask task;
		// Check and put happen under one lock, so two adds with the same id create one task;
		// listeners are told after the lock is released.
		synchronized (this) {
			if (mTasks.containsKey(property.getId())) {
				return;
			}
			task = new DownloadTask(mContext, mConfig, property);
			task.addDownloadTaskListener(mTaskListener);
			mTasks.put(property.getId(), task);
		}
		for (DownloadListener listener : mListeners) {
			listener.onDownloadTaskAdd(task);
		}
		schedule();
	}

	public synchronized DownloadTask getDownloadTask(String id) {
		return mTasks.get(id);
	}

	/**
	 * With deleteFile the task is deleted with its file; otherwise it is only stopped and the file
	 * stays.
	 */
	public void removeDownloadTask(String id, boolean deleteFile) {
		DownloadTask task;
		synchronized (this) {
			task = mTasks.remove(id);
		}
		if (task == null) {
			return;
		}
		// Detached before pause or delete, so the resulting state change is not relayed to the
		// manager's listeners; they hear onDownloadTaskRemove instead.
		task.removeDownloadTaskListener(mTaskListener);
		if (deleteFile) {
			task.delete();
		} else {
			task.pause();
		}
		for (DownloadListener listener : mListeners) {
			listener.onDownloadTaskRemove(task);
		}
		schedule();
	}

	public void pause(String id) {
		DownloadTask task = getDownloadTask(id);
		if (task != null) {
			task.pause();
			schedule();
		}
	}

	/**
	 * A paused or failed task goes back to the queue and starts when its turn comes.
	 */
	public void resume(String id) {
		DownloadTask task = getDownloadTask(id);
		// Only PAUSED or ERROR tasks are requeued; any other state is left as it is.
		if (task != null && (DownloadTask.DownloadState.PAUSED == task.getDownloadStatus()
				|| DownloadTask.DownloadState.ERROR == task.getDownloadStatus())) {
			task.queue();
			schedule();
		}
	}

	public void open() {
		synchronized (this) {
			mIsOpen = true;
		}
		schedule();
	}

	/**
	 * Running transfers stop and go back to QUEUING, so open() continues them.
	 */
	public synchronized void close() {
		// Cleared first, so schedule calls set off by the requeues below start nothing.
		mIsOpen = false;
		for (DownloadTask task : mTasks.values()) {
			if (DownloadTask.DownloadState.DOWNLOADING == task.getDownloadStatus()) {
				task.queue();
			}
		}
	}

	private synchronized void schedule() {
		if (!mIsOpen) {
			return;
		}
		int downloading = 0;
		for (DownloadTask task : mTasks.values()) {
			if (DownloadTask.DownloadState.DOWNLOADING == task.getDownloadStatus()) {
				downloading++;
			}
		}
		for (DownloadTask task : mTasks.values()) {
			// E.g. with the limit 1 and one task DOWNLOADING, the loop stops at once; with none
			// running, the first QUEUING task in map order starts.
			if (downloading >= MAX_DOWNLOADING_TASKS) {
				break;
			}
			if (DownloadTask.DownloadState.QUEUING == task.getDownloadStatus()) {
				task.download();
				// Counted at once rather than by rereading the state, so one pass never starts
				// more than the limit.
				downloading++;
			}
		}
	}

	private class TaskListener implements DownloadTask.DownloadTaskListener {
		@Override
		public void onDownloadPropertyChange(DownloadTask task, DownloadProperty property) {
			for (DownloadListener listener : mListeners) {
				listener.onDownloadPropertyChange(task, property);
			}
		}

		@Override
		public void onDownloadStateChange(DownloadTask task, DownloadTask.DownloadState state, DownloadException e) {
			for (DownloadListener listener : mListeners) {
				listener.onDownloadStateChange(task, state, e);
			}
			// A finish or error frees a slot, so the next queued task starts here.
			schedule();
		}
	}

	/**
	 * 下载管理监听接口
	 */
	public interface DownloadListener {
		public void onDownloadTaskAdd(DownloadTask task);

		public void onDownloadTaskRemove(DownloadTask task);

		public void onDownloadStateChange(DownloadTask task, DownloadTask.DownloadState state, DownloadException e);

		public void onDownloadPropertyChange(DownloadTask task, DownloadProperty property);
	}
}
