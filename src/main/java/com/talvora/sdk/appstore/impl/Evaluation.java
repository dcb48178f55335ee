/*
 * Lists an app's ratings and comments and submits a new rating with a comment, converting protocol
 * results to EvaluationItem objects and CMException to EvaluationException. Each asynchronous
 * method runs its work on one background thread and posts the outcome to the main thread through a
 * Handler. Before a submission is sent, mRecords, which holds the normalized text and time of the
 * last accepted comment per app, is used to reject a repeat of that comment for the same app
 * within one minute.
 */
package com.talvora.sdk.appstore.impl;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;

import com.talvora.sdk.appstore.IEvaluation;
import com.talvora.sdk.appstore.data.IDataSource;
import com.talvora.sdk.appstore.node.EvaluationItem;
import com.talvora.sdk.async.DEResponse;
import com.talvora.sdk.async.EResponse;
import com.talvora.sdk.communication.Tokens;
import com.talvora.sdk.communication.protocol.CMProtocol;
import com.talvora.sdk.utils.RLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Evaluation implements IEvaluation {

    public static final String MSG_COMMENT_CONTENT_EMPTY = "Comment content empty.";
    public static final String MSG_COMMENT_SAME_CONTENT_IN_ONE_MINUTE = "Comment same content in one miniute.";

    // 连续发送相同内容间隔1分钟内均视为无效评论
    private static final int REPEAT_SAME_COMMENT_MILLS = 1 * 60 * 1000;

    private final IDataSource mDataSource;
    private final Context mContext;
    private final CMProtocol mCMProtocol;
    private final Handler mHandler;

    public Evaluation(Context context, IDataSource dataSource) {
        this.mContext = context;
        this.mDataSource = dataSource;

        this.mCMProtocol = new CMProtocol(mContext);

        // Bound to the main looper, so every callback posted by the response helpers runs on the
        // main thread, whichever thread built this object.
        mHandler = new Handler(mContext.getMainLooper());
    }

    /**
     * Blocks on the protocol request and copies each EvaluationInfo, in server order, into an
     * EvaluationItem built from appId and its floor; an empty server list yields an empty result.
     */
    @Override
    public List<EvaluationItem> retrieveAppEvaluationList(String appId, int begin, int count) throws EvaluationException {
        try {
            List<CMProtocol.EvaluationInfo> evaluationList = mCMProtocol.requestAppEvaluationList(appId, begin, count);
            ArrayList<EvaluationItem> result = new ArrayList<EvaluationItem>();
            for (CMProtocol.EvaluationInfo evaluationInfo : evaluationList) {
                EvaluationItem item = new EvaluationItem(appId, evaluationInfo.getFloor());
                item.setNickname(evaluationInfo.getNickname());
                item.setEvaluatorHead(evaluationInfo.getEvaluatorHead());
                item.setRating(evaluationInfo.getRating());
                item.setComment(evaluationInfo.getComment());
                item.setEvaluateDate(evaluationInfo.getEvaluateDate());

                result.add(item);
            }

            return result;
        } catch (CMProtocol.CMException e) {
            throw new EvaluationException(e.getMessage(), e);
        }
    }

    /**
     * Runs the blocking overload on the worker thread and posts the list or the
     * EvaluationException to the main thread.
     */
    @Override
    public void retrieveAppEvaluationList(final String appId, final int begin,
            final int count, final DEResponse<List<EvaluationItem>, EvaluationException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveAppEvaluationList(appId, begin, count));
                } catch (EvaluationException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * The record is written only after doEvaluate succeeds, so a rejected or failed submission
     * saves nothing and can be retried at once. With a single worker thread, evaluate calls run
     * one by one in submission order, so each check sees the record saved by the call before it.
     */
    @Override
    public void evaluate(final String appId, final float rating, final String comment,
            final EResponse<EvaluationException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    checkRestrictions(appId, comment);
                    doEvaluate(appId, rating, comment);
                    updateEvaluationRecords(appId, comment);
                    // A failure to refresh the stored rating field is only logged; the success
                    // callback is still posted.
                    updateAppInfo(appId);
                    responseSuccessful(response);
                } catch (EvaluationException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    private void updateAppInfo(String appId) {
        try {
            mDataSource.updateApps("APP_FIELD_RATING", appId);
        } catch (IDataSource.DataSourceException e) {
            RLog.e(e);
        }
    }

    /**
     * Rejects empty or whitespace-only comments, then compares the comment, with spaces and
     * punctuation removed, against the last saved text for the same app. Example: "Great app!!"
     * accepted at t=0 is stored as "Greatapp"; "Great  app." sent at t=59,999 ms normalizes the
     * same and is rejected, while at t=60,000 ms it passes. The comparison is case-sensitive, so
     * "great app" counts as different.
     */
    private void checkRestrictions(String appId, String comment) throws EvaluationException {
        if(TextUtils.isEmpty(comment) || filterBlank(comment).length() == 0) {
            throw new EvaluationException(MSG_COMMENT_CONTENT_EMPTY);
        }
        EvaluationRecord record = mRecords.get(appId);
        

        if(record != null && filterBlankAndPunctuation(comment).equals(record.comment)
                && (System.currentTimeMillis() - record.evaluateTime < REPEAT_SAME_COMMENT_MILLS)){
            throw new EvaluationException(MSG_COMMENT_SAME_CONTENT_IN_ONE_MINUTE);
        }
    }

    /**
     * Keeps only ASCII letters, digits and CJK unified ideographs in U+4E00 to U+9FA5; spaces,
     * punctuation and all other characters are removed.
     */
    private String filterBlankAndPunctuation(String comment) {
        return comment.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "");
    }

    /**
     * Strips whitespace so that a comment made only of spaces, tabs or line breaks ends up with
     * length zero.
     */
    private String filterBlank(String comment) {
        return comment.replaceAll("\\s*|\t|\r|\n", "");
    }

    /**
     * Saves before pruning, so the record just written, about zero ms old, survives the pruning
     * pass.
     */
    private void updateEvaluationRecords(String appId, String comment) {
        saveEvaluationRecord(appId, comment);
        filterInvalidRecord();
    }

    private void saveEvaluationRecord(String appId, String comment) {
        EvaluationRecord record = new EvaluationRecord();
        record.comment = filterBlankAndPunctuation(comment);
        record.evaluateTime = System.currentTimeMillis();

        mRecords.put(appId, record);
    }

    /**
     * Drops records at least one minute old, since they can no longer block a submission.
     * ConcurrentHashMap iterators are weakly consistent, so removing entries inside this loop does
     * not throw ConcurrentModificationException.
     */
    private void filterInvalidRecord() {
        Set<Map.Entry<String, EvaluationRecord>> set = mRecords.entrySet();
        for (Map.Entry<String, EvaluationRecord> entry : set) {
            EvaluationRecord record = entry.getValue();
            if(System.currentTimeMillis() - record.evaluateTime >= REPEAT_SAME_COMMENT_MILLS) {
                mRecords.remove(entry.getKey());
            }
        }
    }

    private void doEvaluate(String appId, float rating, String comment) throws EvaluationException {
        try {
            mCMProtocol.requestEvaluate(Tokens.allowOverdueToken(mContext), appId, rating, comment);
        } catch (CMProtocol.CMException e) {
            throw new EvaluationException(e.getMessage(), e);
        }
    }

    /**
     * Single worker thread shared by every asynchronous method here, so their tasks run strictly
     * one after another.
     */
    private final ExecutorService mThreadPool = Executors.newSingleThreadExecutor();
    /**
     * Keyed by app id; a new put replaces the older record, so only the latest accepted comment
     * per app is compared.
     */
    private final ConcurrentHashMap<String, EvaluationRecord> mRecords = new ConcurrentHashMap<String, Evaluation.EvaluationRecord>();

    @Override
    public Bitmap retrieveHead(String url) throws EvaluationException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void retrieveHead(final String url, final DEResponse<Bitmap, EvaluationException> response) {
        mThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    responseSuccessful(response, retrieveHead(url));
                } catch (EvaluationException e) {
                    responseFailed(response, e);
                }
            }
        });
    }

    /**
     * These four helpers differ only in the callback type; each defers the call to the main thread
     * through mHandler.
     */
    private <NE extends Exception> void responseSuccessful(final EResponse<NE> response) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSuccessful();
            }
        });
    }

    private <NE extends Exception> void responseFailed(final EResponse<NE> response, final NE exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onFailed(exception);
            }
        });
    }

    private <ND, NE extends Exception> void responseSuccessful(final DEResponse<ND, NE> response, final ND data) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onSuccessful(data);
            }
        });
    }

    private <ND, NE extends Exception> void responseFailed(final DEResponse<ND, NE> response, final NE exception) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                response.onFailed(exception);
            }
        });
    }

    /**
     * 满足同一appid的评论在间隔条件内内容相同，则视为无效评论
     */
    private static final class EvaluationRecord {
        // 内容
        public String comment;
        // 最近评论时间
        public long evaluateTime;
    }
}
