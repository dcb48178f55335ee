/*
 * Stores system messages per account in the SQLite table defined by DBControl, and caches each
 * message's image as a file under DBControl.IMAGE_SAVE_PATH named after the message id. The
 * constructor makes sure the image folder exists and opens one writable database, which every
 * method reuses until closeDB is called. Reads turn cursor rows back into SysMsg objects: they
 * parse the stored time text with the shared format and fall back to UNKNOW for unrecognised
 * types. insertSystemMessage records the same image path that saveImage writes and getImage reads,
 * so all three key the file on the message id.
 */
package com.talvora.sdk.account.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvora.sdk.account.model.SysMsg;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 关于系统消息数据库操作的类
 */
public final class DBFacadeToMessage {

    /**
     * Writes and reads both use this pattern. Because it is zero-padded and most-significant
     * first, sorting the TEXT column descending gives newest first. SimpleDateFormat holds mutable
     * state, so one instance must not be shared across threads at the same time.
     */
    private final SimpleDateFormat mTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private SQLiteDatabase mSqLiteDatabase;

    /**
     * 创建DB操作类
     * @param context
     */
    public DBFacadeToMessage(Context context) {
        // The folder is created before the database opens, so saveImage can write straight away.
        makeDir();
        // On its first call, getWritableDatabase creates the file and runs onCreate or onUpgrade
        // as needed. The handle is kept for the life of this object.
        mSqLiteDatabase = (new DBControl.DataBaseHelper(context)).getWritableDatabase();
    }
    /** 创建图片存储文件夹 */
    private void makeDir() {
        File mFileImageDir = new File(DBControl.IMAGE_SAVE_PATH);
        // mkdirs also creates missing parent folders. Its result is ignored, so a failure only
        // shows up later, when saveImage catches the write error.
        if (!mFileImageDir.exists()) {
            mFileImageDir.mkdirs();
        }
    }

    public void closeDB() {
        // After this, the other methods run against a closed handle.
        mSqLiteDatabase.close();
    }

    /**
     * 删除该数据库，并重建
     */
    public void deleteAllData() {
        // 删除原有表
        mSqLiteDatabase.execSQL(DBControl.ISqlStatement.DROP_SYSTEM_MESSAGE_INFO_TABLE);
        // 删除所有图片
        delete(DBControl.IMAGE_SAVE_PATH);
        // 创建新表
        mSqLiteDatabase.execSQL(DBControl.ISqlStatement.CREATE_SYSTEM_MESSAGE_INFO_TABLE);
        // 创建新文件夹
        makeDir();
    }

    /**
     * 取得指定指定消息
     * @param account
     * @param messageId
     * @return
     */
    public SysMsg getItemSystemMessage(String account, String messageId) {
        SysMsg mItemBean = null;
        // Matches on both account and message id. Arguments go through String.valueOf, so a null
        // account is bound as the text "null". If several rows match, only the first one returned
        // is used.
        Cursor cur = mSqLiteDatabase.rawQuery(
                "SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(account), String.valueOf(messageId) });
        if (null != cur) {
            try {
                // The body always returns, so this acts as an if: the first row is mapped, and an
                // empty result falls through to return null.
                while (cur.moveToFirst()) {
                    mItemBean = new SysMsg();
                    mItemBean.setId(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_ID)));
                    mItemBean.setLevel(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_LEVEL)));
                    mItemBean.setPicUrl(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL)));
                    mItemBean.setText(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TEXT)));
                    // A TIME value that does not parse throws here and is caught below, so the
                    // method returns null rather than a partial message.
                    mItemBean.setTime(mTimeFormat.parse(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME))));
                    // 1 is the READED value.
                    mItemBean.setRead(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ)) == 1);
                    try {
                        // Enum valueOf throws for an unknown name or a null. Mapping that to
                        // UNKNOW means a bad type alone does not lose the message.
                        mItemBean.setType(SysMsg.Type.valueOf(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TYPE))));
                    } catch (Exception e) {
                        mItemBean.setType(SysMsg.Type.UNKNOW);
                    }
                    return mItemBean;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The cursor is closed on every path, including the return inside the loop,
                // because finally runs before that return completes.
                cur.close();
            }
        }
        return null;
    }

    /**
     * 取得指定消息的图片
     * @param account
     * @param picUrl
     * @return
     */
    public Bitmap getImage(String account, String picUrl) {
        Bitmap mBitmap = null;
        // Looks up by account and image URL rather than message id. The first matching row's
        // IMAGE_NAME gives the cached file path.
        Cursor cur = mSqLiteDatabase.rawQuery(
                "SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL + " = ?",
                new String[] { String.valueOf(account), String.valueOf(picUrl) });
        if (null != cur) {
            try {
                if (cur.moveToFirst()) {
                    String iconPath = cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_NAME));
                    // Throws when saveImage never wrote this file. That is caught below, so the
                    // method returns null.
                    FileInputStream fis = new FileInputStream(iconPath);
                    try {
                        // decodeStream returns null for data it cannot decode.
                        mBitmap = BitmapFactory.decodeStream(fis);
                    } finally {
                        // The stream is closed even when decoding throws.
                        fis.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return mBitmap;
    }

    /**
     * 存储图片文件到本地
     * @param bm
     * @param messageId
     */
    public void saveImage(Bitmap bm, String messageId) {
        // This is the same path insertSystemMessage stores in IMAGE_NAME. For example, id 42 gives
        // IMAGE_SAVE_PATH followed by 42, with no extension.
        String iconPath = DBControl.IMAGE_SAVE_PATH + messageId;
        File file = new File(iconPath);
        // An existing file is never overwritten, so a later image for the same id is not written.
        // A null bitmap writes nothing.
        if (!file.exists() && bm != null) {
            try {
                FileOutputStream out = new FileOutputStream(iconPath);
                try {
                    // BitmapFactory detects the format from the content, so the missing extension
                    // does not matter when getImage reads the file back.
                    bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                } finally {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 判断指定消息是否已读
     */
    public boolean isRead(String account, String messageId) {
        Cursor cur = mSqLiteDatabase.rawQuery(
                "SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(account), String.valueOf(messageId) });
        if (null != cur) {
            try {
                // Runs at most once: the first matching row decides. No row, or any error, gives
                // false, so a message that is not stored counts as unread.
                while (cur.moveToFirst()) {
                    if (cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ)) == DBControl.ISystemMessageColumn.READED) {
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return false;
    }

    /**
     * 设定消息为已读
     * @param messageId
     */
    public void setReaded(String account, String messageId) {
        // READED is concatenated as a literal, and only account and id are bound. If no row
        // matches, the table is left unchanged without error.
        String sql = "UPDATE " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                + " SET " + DBControl.ISystemMessageColumn.KEY_MESSAGE_READ + " = " + DBControl.ISystemMessageColumn.READED
                + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_ID + " = ?";
        mSqLiteDatabase.execSQL(sql, new Object[] { String.valueOf(account), String.valueOf(messageId) });
    }

    /**
     * 将系统消息保存到数据库.
     * @param account
     * @param message
     * @return insertId ID
     */
    public long insertSystemMessage(String account, SysMsg message) {
        ContentValues cv = new ContentValues();
        cv.put(DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID, account);
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_ID, message.getId());
        // Stored by enum name so the readers' valueOf can restore it.
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_TYPE, message.getType().toString());
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_LEVEL, message.getLevel());
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME, mTimeFormat.format(message.getTime()));
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL, message.getPicUrl());
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_TEXT, message.getText());
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ, message.isRead() ? DBControl.ISystemMessageColumn.READED : DBControl.ISystemMessageColumn.UNREAD);
        // The path is recorded even if no image is ever saved. In that case getImage fails to open
        // the file and returns null.
        cv.put(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_NAME, DBControl.IMAGE_SAVE_PATH + message.getId());
        // Passing KEY_ID as nullColumnHack lets an empty row be inserted. Returns the new row id,
        // or -1 on failure.
        return mSqLiteDatabase.insert(DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE, DBControl.ISystemMessageColumn.KEY_ID, cv);
    }

    /**
     * 删除指定消息
     * @param account
     * @param messageId
     */
    public boolean deleteSystemMessage(String account, String messageId) {
        // True when at least one row was removed. The cached image file is left on disk.
        return mSqLiteDatabase.delete(DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE,
                DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ? AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_ID + " = ?",
                new String[] { String.valueOf(account), String.valueOf(messageId) }) > 0;
    }

    /**
     * 删除指定账户的所有消息
     * @param account
     */
    public boolean deleteAllSystemMessage(String account) {
        // True when the account had any rows. Image files are not touched.
        return mSqLiteDatabase.delete(DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE,
                DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?",
                new String[] { String.valueOf(account) }) > 0;
    }

    /**
     * 获取未读消息的数目
     * @param account
     * */
    public int getUnReadMsgCount(String account) {
        int unReadCount = 0;
        // The text '0' compared to the INTEGER-affinity READ column is converted to a number, so
        // it matches rows stored with UNREAD.
        Cursor cur = mSqLiteDatabase.rawQuery("SELECT COUNT(*) FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE +
                " WHERE " + DBControl.ISystemMessageColumn.KEY_MESSAGE_READ + " = '0' AND " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?",
                new String[] { String.valueOf(account) });
        if (null != cur) {
            try {
                // COUNT(*) yields exactly one row, so this reads it once. The default of 0 stands
                // if the query fails.
                while (cur.moveToNext()) {
                    unReadCount = cur.getInt(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return unReadCount;
    }

    /**
     * 获取未读消息
     * @param account
     * */
    public List<SysMsg> getUnReadSysMsgs(String account) {
        List<SysMsg> unReadMessages = new ArrayList<SysMsg>();
        // Newest first, ordered by the TIME text. Only account is bound; UNREAD is concatenated.
        Cursor cur = mSqLiteDatabase.rawQuery("SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_READ + " = '" + DBControl.ISystemMessageColumn.UNREAD + "'"
                        + " ORDER BY " + DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME + " DESC "
                , new String[] { String.valueOf(account) });
        if (null != cur) {
            try {
                while (cur.moveToNext()) {
                    cur.getCount();
                    SysMsg mItemBean = new SysMsg();
                    mItemBean.setId(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_ID)));
                    mItemBean.setLevel(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_LEVEL)));
                    mItemBean.setPicUrl(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL)));
                    mItemBean.setText(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TEXT)));
                    mItemBean.setTime(mTimeFormat.parse(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME))));
                    mItemBean.setRead(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ)) == DBControl.ISystemMessageColumn.READED);
                    try {
                        mItemBean.setType(SysMsg.Type.valueOf(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TYPE))));
                    } catch (Exception e) {
                        mItemBean.setType(SysMsg.Type.UNKNOW);
                    }
                    // An exception on any row stops the loop and returns the messages mapped so
                    // far.
                    unReadMessages.add(mItemBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return unReadMessages;
    }

    /**
     * 分页获取所有消息
     * @param account
     * @param currentpage
     * @param size
     * */
    public List<SysMsg> getSysMsgs(String account, int currentpage, int size) {
        List<SysMsg> messages = new ArrayList<SysMsg>();
        // Pages are zero-based: currentpage 2 with size 10 gives LIMIT 20,10, which is rows 21 to
        // 30 of the newest-first list. The page numbers are concatenated, not bound.
        Cursor cur = mSqLiteDatabase.rawQuery("SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " ORDER BY " + DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME + " DESC "
                        + " LIMIT " + currentpage * size + "," + size
                , new String[] { String.valueOf(account) });
        if (null != cur) {
            try {
                while (cur.moveToNext()) {
                    cur.getCount();
                    SysMsg mItemBean = new SysMsg();
                    mItemBean.setId(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_ID)));
                    mItemBean.setLevel(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_LEVEL)));
                    mItemBean.setPicUrl(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL)));
                    mItemBean.setText(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TEXT)));
                    mItemBean.setTime(mTimeFormat.parse(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME))));
                    mItemBean.setRead(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ)) == DBControl.ISystemMessageColumn.READED);
                    try {
                        mItemBean.setType(SysMsg.Type.valueOf(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TYPE))));
                    } catch (Exception e) {
                        mItemBean.setType(SysMsg.Type.UNKNOW);
                    }
                    // As with the unread list, a failure on one row returns only the rows mapped
                    // before it.
                    messages.add(mItemBean);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return messages;
    }

    /**
     * 获取最后一条未读信息
     * @param account
     * */
    public SysMsg getUserLastUnReadSysMsgs(String account) {
        SysMsg mItemBean = null;
        // Same newest-first unread query as getUnReadSysMsgs, but only the first row is mapped.
        // The result is the most recent unread message, or null if there is none or on error.
        Cursor cur = mSqLiteDatabase.rawQuery("SELECT * FROM " + DBControl.IDBInfo.TABLE_SYSTEM_MESSAGE
                        + " WHERE " + DBControl.ISystemMessageColumn.KEY_ACCOUNT_ID + " = ?"
                        + " AND " + DBControl.ISystemMessageColumn.KEY_MESSAGE_READ + " = '" + DBControl.ISystemMessageColumn.UNREAD + "'"
                        + " ORDER BY " + DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME + " DESC "
                , new String[] { String.valueOf(account) });
        if (null != cur) {
            try {
                while (cur.moveToNext()) {
                    mItemBean = new SysMsg();
                    mItemBean.setId(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_ID)));
                    mItemBean.setLevel(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_LEVEL)));
                    mItemBean.setPicUrl(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_IMAGE_URL)));
                    mItemBean.setText(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TEXT)));
                    mItemBean.setTime(mTimeFormat.parse(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TIME))));
                    mItemBean.setRead(cur.getInt(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_READ)) == DBControl.ISystemMessageColumn.READED);
                    try {
                        mItemBean.setType(SysMsg.Type.valueOf(cur.getString(cur.getColumnIndex(DBControl.ISystemMessageColumn.KEY_MESSAGE_TYPE))));
                    } catch (Exception e) {
                        mItemBean.setType(SysMsg.Type.UNKNOW);
                    }
                    return mItemBean;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                cur.close();
            }
        }
        return null;
    }

    /**
     * 根据文件路径 递规删除文件
     *
     * @param filePath 文件夹完整绝对路径
     */
    private boolean delete(String filePath) {
        // deleteAllData calls this on the image folder, which removes the folder itself. That is
        // why deleteAllData calls makeDir again after recreating the table.
        File file = new File(filePath);
        if (!file.exists()) {
            return false;
        }
        if (file.isFile()) {
            return deleteFile(filePath);
        } else {
            return deleteDir(filePath);
        }
    }
    /**
     * 删除单个文件
     * @param filePath  要删除的文件
     * @return 删除成功返回 true，否则返回 false。
     */
    private boolean deleteFile(String filePath) {
        boolean flag = false;
        File file = new File(filePath);
        if (file.isFile() && file.exists()) {
            file.delete();
            flag = true;
        }
        return flag;
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     * @param filePath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private boolean deleteDir(String filePath) {
        boolean flag = false;
        // 如果filePath不以文件分隔符结尾，自动添加文件分隔符
        if (!filePath.endsWith(File.separator)) {
            // File drops trailing separators, so this only normalises the string and does not
            // change which path is opened.
            filePath = filePath + File.separator;
        }
        File dirFile = new File(filePath);
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        flag = true;
        // Children are removed depth-first in whatever order listFiles returns them.
        File[] files = dirFile.listFiles();
        // 遍历删除文件夹下的所有文件(包括子目录)
        for (int i = 0; i < files.length; i++) {
            if (files[i].isFile()) {
                // 删除子文件
                flag = deleteFile(files[i].getAbsolutePath());
                // Stops at the first child that fails and reports false, leaving the remaining
                // entries and this folder in place.
                if (!flag) break;
            } else {
                // 删除子目录
                flag = deleteDir(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        // Only reached once every child is gone, so deleting the now empty folder can succeed.
        if (!flag) return false;
        // 删除当前空目录
        return dirFile.delete();
    }
}
