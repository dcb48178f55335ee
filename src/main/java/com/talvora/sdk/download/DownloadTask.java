/*
 * Downloads one file over HTTP into a directory. It resumes from the length already on disk by
 * sending a Range header, and reports state changes and progress to registered listeners. The
 * public methods queue, pause, download and delete mainly change the volatile state through
 * reportState; download also submits a TransferDataRunnable to a single-thread transfer executor.
 * That runnable loops in transferData: it sends a ranged request, reads the filename and total
 * size from the headers, checks whether a transfer is needed, then streams the body to disk while
 * ProgressReporter throttles progress events. The loop polls the shared state between steps and
 * chunks, so a state change made from another thread stops it at the next check.
 */
package com.talvora.sdk.download;

import android.content.Context;
import android.net.http.AndroidHttpClient;
import android.os.Environment;
import android.os.PowerManager;
import android.text.TextUtils;

import com.talvora.sdk.utils.RLog;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.message.BasicHeader;

public class DownloadTask {
    /**
     * Each read in writeStreamToFile fetches at most this many bytes, which also bounds how much
     * arrives between two cancel checks.
     */
    private static final int SIZE_BUFFER = 4096;
    /**
     * Captures the text after "filename=" up to the first double quote, so "attachment;
     * filename=a.apk" gives "a.apk"; for a quoted value the group starts at the opening quote and
     * is empty, and setupFilename then falls back to the URL.
     */
    private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern.compile("attachment;\\s*filename\\s*=\\s*([^\"]*)");

    /**
     * 下载状态标识
     */
    public enum DownloadState {
        /** 排队 */
        QUEUING,
        /** 下载中 */
        DOWNLOADING,
        /** 暂停 */
        PAUSED,
        /** 错误 */
        ERROR,
        /** 完成 */
        COMPLETE,
        /** 删除 */
        DELETE
    }

    /**
     * Written by reportState on both caller and transfer threads and polled by isTransferCancel on
     * the transfer thread; the initial QUEUING lets a fresh task be started by download().
     */
    private volatile DownloadState mCurState = DownloadState.QUEUING;
    private final Context mContext;
    private final DownloadConfig mConfig;
    private final DownloadProperty mProperty;

    /**
     * A concurrent queue, so listeners can be added or removed while the report thread iterates
     * it.
     */
    private final ConcurrentLinkedQueue<DownloadTaskListener> mDownloadTaskListeners = new ConcurrentLinkedQueue<DownloadTaskListener>();
    /**
     * download() sets DOWNLOADING before submitting, so a second call only submits again after a
     * pause, queue or error; the new runnable then waits until the previous one returns.
     */
    private final ExecutorService mTransferPool = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread keeps listener events in submission order and off the transfer
     * thread.
     */
    private final ExecutorService mReportPool = Executors.newSingleThreadExecutor();

    private final ProgressReporter mProgressReporter = new ProgressReporter();

    /**
     * The state set here does not notify listeners, because none can be registered yet.
     */
    public DownloadTask(Context context, DownloadConfig config, DownloadProperty property) {
    	this.mContext = context;
        this.mConfig = config;
        this.mProperty = property;
        try {
            setupDownloadPath();
        } catch (DownloadException e) {
            // download() accepts ERROR, so a later start retries the path check inside
            // transferData.
            mCurState = DownloadState.ERROR;
        }
        // Seeds the downloaded size from any file left on disk, so a task rebuilt from saved
        // properties resumes at that length.
        setupDldedSizeAndSpeed(downloadFileLength(), 0);

        // With a total of 1000 and a 1000-byte file the state becomes COMPLETE, even after a path
        // ERROR above; a total of 0 skips both checks and the state stays as it is.
        if (isTaskFinish()) {
            mCurState = DownloadState.COMPLETE;
        } else if (isDldFileExcp()) {
            mCurState = DownloadState.ERROR;
        }
    }

    /**
     * Returns 0 while no filename is chosen; File.length() also gives 0 for a missing file.
     */
    private long downloadFileLength() {
        long result = 0;
        if (!TextUtils.isEmpty(mProperty.getFilename())) {
            File downloadFile = new File(mProperty.getDownloadPath(), mProperty.getFilename());
            result = downloadFile.length();
        }
        return result;
    }

    private void setupDldedSizeAndSpeed(long size, int speed) {
        mProperty.setDownloadedSize(size);
        mProperty.setDownloadSpeed(speed);
    }

    private boolean isTaskFinish() {
        // Needs a known positive total and compares it with the file on disk, not with the stored
        // downloaded size.
        return mProperty.getTotalSize() > 0 && mProperty.getTotalSize() == downloadFileLength();
    }

    private boolean isDldFileExcp() {
        // Reads the stored downloaded size, so callers refresh it from the file first, as the
        // constructor and checkNeedTransfer do.
        return mProperty.getTotalSize() > 0 && mProperty.getTotalSize() < mProperty.getDownloadedSize();
    }

    // ###################### 参数处理 开始 ######################
    private void setupDownloadPath() throws DownloadException {
        // The configured path is used only when the property has none. Storing the absolute form
        // keeps later File(path, name) calls and the external-storage check on the same string.
        if (TextUtils.isEmpty(mProperty.getDownloadPath())) {
            mProperty.setDownloadPath(mConfig.getDownloadPath());
        }
        mProperty.setDownloadPath(new File(mProperty.getDownloadPath()).getAbsolutePath());

        File downloadPath = new File(mProperty.getDownloadPath());
        // A directory that already exists but is not writable still fails on the next check.
        if (!downloadPath.exists() && !downloadPath.mkdirs()) {
            throw new DownloadException("Can't create download path.");
        }
        if (!downloadPath.canWrite()) {
            throw new DownloadException("Download path can't write.");
        }
    }

    /**
     * The filename is stored before the size is parsed, so it stays recorded even when
     * setupTotalSize throws.
     */
    private void setupDownloadFile(HttpResponse response) throws DownloadException {
        setupFilename(response);
        setupTotalSize(response);
    }

    private void setupFilename(HttpResponse response) {
        // A name is chosen only once. Later attempts reuse it, so the Range offset keeps pointing
        // at the same file. Sources are tried in order: Content-Disposition, then the last URL
        // segment, then the configured default.
        if (TextUtils.isEmpty(mProperty.getFilename())) {
            String filename = toBaseName(parseFilenameByDisposition(response));
            if (TextUtils.isEmpty(filename)) {
                filename = toBaseName(parseFilenameByUrlString());
            }
            if (TextUtils.isEmpty(filename)) {
                filename = mConfig.getDefaultFilename();
            }
            mProperty.setFilename(uniqueFilename(mProperty.getDownloadPath(), filename));
        }
    }

    private String toBaseName(String filename) {
        if (TextUtils.isEmpty(filename)) {
            return "";
        }
        // Keeps the text after the last '/', so "dir/sub/a.zip" gives "a.zip"; "." and ".." become
        // "", which sends the caller to the next source.
        String name = filename.substring(filename.lastIndexOf('/') + 1);
        if (".".equals(name) || "..".equals(name)) {
            return "";
        }
        return name;
    }

    private String uniqueFilename(String path, String filename) {
        // Splits at the first dot, so "app.v2.apk" gives base "app" and suffix ".v2.apk". If that
        // file exists, the loop tries "app(1).v2.apk", then "app(2).v2.apk", until a name is free.
        String tmpName = filename.split("\\.")[0];
        String suffix = filename.replaceFirst(Pattern.quote(tmpName), "");
        String result = "";
        int i = 1;

        while (new File(path, tmpName + result + suffix).exists()) {
            result = "(" + i + ")";
            i++;
        }
        return tmpName + result + suffix;
    }


    private String parseFilenameByUrlString() {
        String filename = "";

        // When only a volatile URL exists, it is fetched here and stored as the fixed URL, so
        // later requests in doExecuteHttpRequest use that stored value. A VolatileUrlException
        // leaves "" and the default name applies.
        if (!TextUtils.isEmpty(mProperty.getFixedUrl())) {
            filename = parseFilenameByUrlString(mProperty.getFixedUrl());
        } else if (mProperty.getVolatileUrl() != null) {
            try {
                mProperty.setFixedUrl(mProperty.getVolatileUrl().getVolatileUrl());
                filename = parseFilenameByUrlString(mProperty.getFixedUrl());
            } catch (IVolatileUrl.VolatileUrlException e) {
            }
        }

        return filename;
    }

    private String parseFilenameByUrlString(String urlString) {
        // Takes everything after the last '/', so ".../a.apk?x=1" yields "a.apk?x=1".
        return TextUtils.isEmpty(urlString) ? "" : urlString.substring(urlString.lastIndexOf("/") + 1);
    }

    private String parseFilenameByDisposition(HttpResponse response) {
        String filename = "";
        // A missing, empty or non-matching header each log and return "".
        Header header = response.getFirstHeader("Content-Disposition");

        if (header == null) {
            RLog.e("Can't get content disposition");
            return filename;
        }

        String disposition = header.getValue();
        if (TextUtils.isEmpty(disposition)) {
            RLog.e("Can't get content disposition, response empty disposition.");
            return filename;
        }

        Matcher matcher = CONTENT_DISPOSITION_PATTERN.matcher(disposition);
        if (matcher.find()) {
            filename = matcher.group(1);
        } else {
            RLog.e("Can't get download file 's filename.");
        }

        return filename;
    }

    /**
     * Content-Range wins because in a 206 response Content-Length counts only the remaining bytes:
     * "bytes 500-999/1000" sets a total of 1000. A zero, negative or unparsable length, or neither
     * header present, throws, which transferData counts as a failed attempt.
     */
    private void setupTotalSize(HttpResponse response) throws DownloadException {
        // 若重复进行setupTotalSize，使用最后一次结果
        String contentLengthRaw;
        Header headerContentRange = response.getFirstHeader("Content-Range");
        if (headerContentRange != null) {
            try {
                mProperty.setTotalSize(parseContentRangeString(headerContentRange.getValue()));
                return;
            } catch (DownloadException e) {
                RLog.e("Can't get \"Content-Range\"");
            }
        }
        Header headerContentLength = response.getFirstHeader("Content-Length");
        if (headerContentLength != null) {
            try {
                contentLengthRaw = headerContentLength.getValue();
                long totalSize = Long.parseLong(contentLengthRaw);
                if (totalSize > 0) {
                    mProperty.setTotalSize(totalSize);
                    return;
                }
            } catch (NumberFormatException e) {
                RLog.e("Illegal Content-Length");
            }
        }
        throw new DownloadException("Can't get download file size");
    }

    private long parseContentRangeString(String contentRangeString) throws DownloadException {
        if (!contentRangeString.matches("^bytes[=| ][0-9]+-[0-9]+/[0-9]+")) {
            RLog.e("Content-Range field cant't match the format pattern.");
            throw new DownloadException("Server error.");
        }
        // "bytes=0-99/2048" splits to "2048".
        long result = Long.parseLong(contentRangeString.split("/")[1]);
        if (result <= 0) {
            RLog.e("Entity length in \"Content-Range\" <= 0");
            throw new DownloadException("Server error.");
        }
        return result;
    }
    // ###################### 参数处理 结束 ######################

    // ###################### HTTP处理 开始 ######################
    private void handleExceptionalStatus(HttpResponse response) throws DownloadException {
        // Any status outside 200 to 207 inclusive, such as 416 for a range past the end, throws
        // and uses up one retry.
        if (response.getStatusLine().getStatusCode() < 200
                || response.getStatusLine().getStatusCode() > 207) {
            RLog.e("Incorrect status code: " + response.getStatusLine().getStatusCode());
            throw new DownloadException("Server error.");
        }
    }

    /**
     * Headers must be parsed first, since the size checks need the total. Returns false after
     * reporting COMPLETE when the file already matches. Otherwise a response that is not a 206
     * starts the file over, since its body is the whole file. Throws when the file is longer than
     * the total. Otherwise returns true once space is confirmed.
     */
    private boolean checkNeedTransfer(HttpResponse response) throws DownloadException {
        boolean result = false;
        setupDownloadFile(response);
        // For example, a 200 answer while 300 bytes sit on disk deletes them, and the full body is
        // then appended to an empty file.
        if (response.getStatusLine().getStatusCode() != 206 && !isTaskFinish()) {
            deleteDownloadFile();
        }
        // Re-reads the length after the possible delete, so both checks below see what is really
        // on disk.
        setupDldedSizeAndSpeed(downloadFileLength(), 0);
        if (isTaskFinish()) {
            // COMPLETE makes isTransferCancel true, which ends the loop in transferData.
            reportState(DownloadState.COMPLETE, null);
        } else if (isDldFileExcp()) {
            throw new DownloadException("Downloaded size > Total size.");
        } else {
            checkStorageSpace();
            result = true;
        }

        return result;
    }

    private void checkStorageSpace() throws DownloadException {
        // Only the missing bytes are compared with free space on the download volume: a 10 MB
        // total with 4 MB on disk throws when fewer than 6 MB are free.
        if (mProperty.getTotalSize() - mProperty.getDownloadedSize() > new File(mProperty.getDownloadPath()).getFreeSpace()) {
            throw new DownloadException("Not enough storage space.");
        }
    }

    private HttpResponse executeHttpRequest(AndroidHttpClient client, Header range) throws DownloadException {
        HttpResponse response = doExecuteHttpRequest(client, range);
        handleExceptionalStatus(response);
        return response;
    }

    private HttpResponse doExecuteHttpRequest(AndroidHttpClient client, Header range) throws DownloadException {
        HttpGet httpGet;
        // A volatile URL is fetched for each request here and not stored. With no URL at all an
        // unchecked exception is thrown, which TransferDataRunnable turns into ERROR.
        if (!TextUtils.isEmpty(mProperty.getFixedUrl())) {
            httpGet = new HttpGet(mProperty.getFixedUrl());
        } else if (mProperty.getVolatileUrl() != null) {
            try {
                httpGet = new HttpGet(mProperty.getVolatileUrl().getVolatileUrl());
            } catch (IVolatileUrl.VolatileUrlException e) {
                throw new DownloadException("Url error.", e);
            }
        } else {
            throw new RuntimeException();
        }
        // Every request carries the Range header built by requestWithRange.
        httpGet.addHeader(range);

        try {
            return client.execute(httpGet);
        } catch (IOException e) {
            throw new DownloadException(e);
        } catch (Exception e) {
            throw new DownloadException(e);
        }
    }
    // ###################### HTTP处理 结束 ######################

    // ###################### 公开方法 开始 ######################
    public void addDownloadTaskListener(DownloadTaskListener listener) {
        // Duplicates are kept, so a listener added twice gets every event twice; remove drops one
        // occurrence.
        mDownloadTaskListeners.add(listener);
    }

    public void removeDownloadTaskListener(DownloadTaskListener listener) {
        mDownloadTaskListeners.remove(listener);
    }

    public DownloadProperty getDownloadProperty() {
        return mProperty;
    }

    public DownloadState getDownloadStatus() {
        return mCurState;
    }

    /**
     * A running transfer treats QUEUING as a cancel and stops at its next check without deleting
     * data.
     */
    public void queue() {
        if (DownloadState.DOWNLOADING == mCurState
                || DownloadState.PAUSED == mCurState
                || DownloadState.ERROR == mCurState) {
            reportState(DownloadState.QUEUING, null);
        }
    }

    /**
     * Only the state changes here; the transfer thread notices between chunks, and the bytes kept
     * on disk let the next download resume by Range.
     */
    public void pause() {
        if (DownloadState.DOWNLOADING == mCurState
                || DownloadState.QUEUING == mCurState) {
            reportState(DownloadState.PAUSED, null);
        }
    }

    /**
     * Does nothing when DOWNLOADING, COMPLETE or DELETE. The state is set before submitting, so
     * the runnable's cancel check passes.
     */
    public void download() {
        if (DownloadState.QUEUING == mCurState
                || DownloadState.PAUSED == mCurState
                || DownloadState.ERROR == mCurState) {
            reportState(DownloadState.DOWNLOADING, null);
            mTransferPool.execute(new TransferDataRunnable());
        }
    }

    /**
     * The file is deleted now and again in transferData once a running transfer stops, since that
     * transfer may still append bytes. Listeners are cleared last.
     */
    public void delete() {
    	deleteDownloadFile();
        setupDldedSizeAndSpeed(0, 0);
        reportState(DownloadState.DELETE, null);
        mDownloadTaskListeners.clear();
    }

    private void deleteDownloadFile() {
    	if(!TextUtils.isEmpty(mProperty.getFilename())) {
    		new File(mProperty.getDownloadPath(), mProperty.getFilename()).delete();
    	}
    }
    // ###################### 公开方法 结束 ######################

    // ###################### 传输数据 开始 ######################
    private void transferData() {
        // The retry budget lasts one run. With 3, the first and second failures sleep and retry,
        // and the third reports ERROR; 0 or 1 reports ERROR on the first failure.
        int retryTimes = mConfig.getRetryTimes();
        do {
            // A new client is made for each attempt, and the finally block closes it on break and
            // continue alike.
            AndroidHttpClient client = AndroidHttpClient.newInstance(null);
            try {
                // Checked on every attempt, so a directory removed in the meantime is recreated.
                setupDownloadPath();
                HttpResponse response = requestWithRange(client);
                // Stops when a cancel arrived during the request or when checkNeedTransfer finds
                // the file already complete.
                if (!isTransferCancel() && checkNeedTransfer(response)) {
                    // A false result means the stream ended short or a cancel stopped it. The loop
                    // condition then decides, and an uncancelled task sends a new ranged request
                    // from the new length without using a retry.
                    if (writeStreamToFile(getContentStream(response))) {
                        reportState(DownloadState.COMPLETE, null);
                        break;
                    }
                } else {
                    break;
                }
            } catch (DownloadException e) {
                retryTimes--;
                if (retryTimes <= 0) {
                    reportState(DownloadState.ERROR, e);
                    break;
                } else {
                    try {
                        Thread.sleep(mConfig.getRetryWaitTime());
                    } catch (InterruptedException e1) {
                    }
                    // Jumps to the loop condition, so a pause made during the wait ends the loop.
                    continue;
                }
            } finally {
                client.close();
            }
        } while (!isTransferCancel());
        // Removes anything the last attempt wrote after delete() was called.
        if (DownloadState.DELETE == mCurState) {
        	deleteDownloadFile();
        }
    }

    private boolean isTransferCancel() {
        // DOWNLOADING and ERROR keep the loop running; every ERROR report is followed directly by
        // a break.
        return DownloadState.QUEUING == mCurState
                || DownloadState.PAUSED == mCurState
                || DownloadState.COMPLETE == mCurState
                || DownloadState.DELETE == mCurState;
    }

    private HttpResponse requestWithRange(AndroidHttpClient client) throws DownloadException {
        HttpResponse result;
        // Without a filename the whole file is requested, and the name is then chosen from this
        // response. Otherwise createNewFile makes sure the file exists, so its length gives the
        // offset: 5000 bytes on disk sends "bytes=5000-".
        if (TextUtils.isEmpty(mProperty.getFilename())) {
            result = executeHttpRequest(client, new BasicHeader("Range", "bytes=0-"));
        } else {
            File file = new File(mProperty.getDownloadPath(), mProperty.getFilename());
            try {
                file.createNewFile();
            } catch (IOException e) {
                throw new DownloadException(e);
            }
            result = executeHttpRequest(client, new BasicHeader("Range", "bytes=" + file.length() + "-"));
        }
        return result;
    }

    private InputStream getContentStream(HttpResponse response) throws DownloadException {
        try {
            return response.getEntity().getContent();
        } catch (IllegalStateException e) {
            throw new DownloadException("Unknow error.", e);
        } catch (IOException e) {
            throw new DownloadException("IO error.", e);
        }
    }

    private boolean writeStreamToFile(InputStream is) throws DownloadException {
        byte data[] = new byte[SIZE_BUFFER];
        // Counting starts at the on-disk length, so progress includes bytes from earlier attempts.
        long currentBytes = downloadFileLength();
        mProgressReporter.init(currentBytes);
        FileWriter fileWriter = new FileWriter(new File(mProperty.getDownloadPath(), mProperty.getFilename()));
        DownloadException ioException = null;

        try {
            // The cancel check before each read stops a pause or delete within one chunk once the
            // current read returns.
            while (!isTransferCancel()) {
                int nRead = is.read(data);
                if (nRead < 0) {
                    break;
                }
                fileWriter.write(data, nRead);
                currentBytes += nRead;
                mProgressReporter.report(currentBytes);
            }
        } catch (IOException e) {
            ioException = new DownloadException("IO error.", e);
        }

        try {
            fileWriter.close();
        } catch (IOException e) {
            // A close failure replaces any earlier read error.
            ioException = new DownloadException("IO error.", e);
        }
        mProgressReporter.shutdown();

        if (ioException != null) {
            throw ioException;
        }

        // True only when the file length equals the total; a short stream gives false, and another
        // ranged request follows.
        return isTaskFinish();
    }

    private class FileWriter {
        private final boolean mIsExternal;
        private File mFileWrite;
        private OutputStream mOS;

        public FileWriter(File filePath) {
            mIsExternal = isInExternalStorage(mProperty.getDownloadPath());
            mFileWrite = filePath;
        }

        /**
         * Defaults to true when a canonical path cannot be resolved.
         */
        private boolean isInExternalStorage(String filePath) {
            boolean isExternal = true;

            try {
                isExternal = new File(filePath).getCanonicalPath().startsWith(Environment.getExternalStorageDirectory().getCanonicalPath());
            } catch (IOException ignored) {
            }

            return isExternal;
        }

        public void write(byte data[], int len) throws IOException {
            if (mOS == null) {
                // Opened lazily in append mode, so new bytes follow those written by earlier
                // attempts.
                mOS = new BufferedOutputStream(new FileOutputStream(mFileWrite, true));
            }
            mOS.write(data, 0, len);

            // On external storage the stream is closed after every chunk, pushing each block to
            // the file and reopening on the next write; elsewhere one buffered stream stays open
            // until close().
            if (mIsExternal) {
                try {
                    mOS.close();
                } finally {
                    // Cleared in finally, so the next write reopens even if close throws.
                    mOS = null;
                }
            }
        }

        public void close() throws IOException {
            // A second call finds no stream and does nothing.
            if (mOS != null) {
                mOS.close();
                mOS = null;
            }
        }
    }

    private class ProgressReporter {
        private long mCurrentBytes;
        /**
         * The size and time of the last event; speed is measured over the span since then.
         */
        private long mBytesNotified;
        private long mTimeLastNotification;

        public void init(long currentBytes) {
            mCurrentBytes = currentBytes;
            mBytesNotified = mCurrentBytes;
            mTimeLastNotification = System.currentTimeMillis();
        }

        public void report(long currentBytes) {
            long now = System.currentTimeMillis();
            mCurrentBytes = currentBytes;

            // Both thresholds must be passed. With a step of 8192 and a time of 500 ms, 20000 new
            // bytes after 1000 ms report, but the same bytes after 400 ms wait.
            if (mCurrentBytes - mBytesNotified > mConfig.getMinProgressStep()
                    && (now - mTimeLastNotification) > mConfig.getMinProgressTime()) {
                // 20000 bytes over 1000 ms: 20000 / 1000 = 20, times 1000 gives 20000 bytes per
                // second.
                int speed = (int) ((mCurrentBytes - mBytesNotified) / (now - mTimeLastNotification)) * 1000;

                mBytesNotified = mCurrentBytes;
                mTimeLastNotification = now;
                setupDldedSizeAndSpeed(currentBytes, speed);
                reportProgress();
            }
        }

        public void shutdown() {
            // Reports the real file length with speed 0 after any stop or error.
            setupDldedSizeAndSpeed(downloadFileLength(), 0);
            reportProgress();
        }
    }
    // ###################### 传输数据 结束 ######################

    // ###################### 报告数据 开始 ######################
    private final class TransferDataRunnable implements Runnable {
        @Override
        public void run() {
            // The state may have changed while this runnable waited behind an earlier one; then it
            // does nothing.
            if (!isTransferCancel()) {
                // A file already at full size is marked COMPLETE without any request.
                if (isTaskFinish()) {
                    reportState(DownloadState.COMPLETE, null);
                } else {
                    // The single pool thread is reused, so it is renamed for each task.
                    Thread.currentThread().setName("DOWNLOAD: " + mProperty.getId());
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
                    // A partial wake lock keeps the CPU running during the transfer (it needs the
                    // WAKE_LOCK permission), and finally releases it even when transferData
                    // throws.
                    PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getSimpleName());
                    wakeLock.acquire();

                    try {
                        transferData();
                    } catch (RuntimeException e) {
                        reportState(DownloadState.ERROR, new DownloadException(e));
                    } finally {
                        wakeLock.release();
                    }
                }
            }
        }
    }

    private void reportProgress() {
        // Listeners receive the shared property object and read it later on the report thread, so
        // the values may have moved on by then.
        mReportPool.execute(new Runnable() {
            @Override
            public void run() {
                for (DownloadTaskListener listener : mDownloadTaskListeners) {
                    listener.onDownloadPropertyChange(DownloadTask.this, mProperty);
                }
            }
        });
    }

    private void reportState(final DownloadState state, final DownloadException e) {
        // Reporting the current state again is dropped, so repeated pause() calls notify only
        // once. The event reads mCurState when it runs on the report thread.
        if (mCurState != state) {
            mCurState = state;
            mReportPool.execute(new Runnable() {
                @Override
                public void run() {
                    for (DownloadTaskListener listener : mDownloadTaskListeners) {
                        listener.onDownloadStateChange(DownloadTask.this, mCurState, e);
                    }
                }
            });
        }
    }

    // ###################### 报告数据 结束 ######################

    /**
     * 任务监听接口
     */
    public interface DownloadTaskListener {
        /**
         * Called on the report thread for throttled progress and for the final size after each
         * transfer.
         */
        public void onDownloadPropertyChange(DownloadTask task, DownloadProperty property);

        /**
         * e is the failure for events queued as ERROR and null for all others.
         */
        public void onDownloadStateChange(DownloadTask task, DownloadState newStatus, DownloadException e);
    }
}
