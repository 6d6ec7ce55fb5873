/*
 * Stores chat messages in the "tab_message" SQLite table and reads them back as MyMessage objects
 * for one local account (myId). A single shared instance, created by getInstance, opens one
 * writable database handle that every insert, query and delete then uses. Private chats are rows
 * with groupId 0 keyed by otherId, and group chats are rows with groupId above 0; the query and
 * delete methods split on that rule. List queries fill a caller-supplied list rather than
 * returning a new one.
 */
package com.jaltatix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jaltatix.entity.MyMessage;

import java.util.ArrayList;

public class DataBaseManager {
    /**
     * Database name handed to MySQLiteOpenHelper together with DB_VERSION when the instance is
     * built.
     */
    private final static String DB_NAME = "com.jaltatix";

    private final static int DB_VERSION = 3;

    /**
     * Opened once in the constructor and reused by every method; nothing here closes it.
     */
    private SQLiteDatabase sqLiteDatabase;

    /**
     * Cached instance built on the first getInstance call; later calls return it and ignore the
     * Context they pass.
     */
    private static DataBaseManager dataBaseManager;

    /**
     * Private so that construction goes through getInstance only.
     */
    private DataBaseManager(Context context) {
        MySQLiteOpenHelper dbOpenHelper = new MySQLiteOpenHelper(context, DB_NAME, null, DB_VERSION);
        sqLiteDatabase = dbOpenHelper.getWritableDatabase();
    }

    public static DataBaseManager getInstance(Context context) {
        if(dataBaseManager == null) {
            dataBaseManager = new DataBaseManager(context);
        }
        return dataBaseManager;
    }

    public long addMessage(MyMessage message) {
        // Starts at -1, which is also what SQLiteDatabase.insert returns on failure, so a null
        // message and a failed insert look the same to the caller.
        long id = -1;

        if(message != null) {
            ContentValues contentValues = new ContentValues();

            // The "id" column is not put, so the database assigns it, and insert returns that row
            // id.
            contentValues.put("otherId", message.getOtherId());
            contentValues.put("myId", message.getMyId());
            contentValues.put("groupId", message.getGroupId());
            contentValues.put("type", message.getType());
            contentValues.put("time", message.getTime());
            contentValues.put("otherName", message.getOtherName());
            contentValues.put("groupName", message.getGroupName());
            contentValues.put("message", message.getMessage());
            contentValues.put("data", message.getData());

            id = sqLiteDatabase.insert("tab_message", null, contentValues);
        }

        return id;
    }

    public MyMessage getMessage(long messageId) {
        // The id is bound as a string parameter rather than concatenated into the SQL.
        String[] selectionArgs = new String[] {messageId + ""};
        Cursor cursor = sqLiteDatabase.query("tab_message", null, "id = ?", selectionArgs, null, null, null);

        // Only the first matching row is read; with no match the method returns null. The cursor
        // is closed on both return paths.
        if(cursor.moveToFirst()) {
            MyMessage message = new MyMessage();

            // Columns are looked up by name, so their position in the table does not matter.
            message.setId(cursor.getInt(cursor.getColumnIndex("id")));
            message.setOtherId(cursor.getLong(cursor.getColumnIndex("otherId")));
            message.setMyId(cursor.getLong(cursor.getColumnIndex("myId")));
            message.setGroupId(cursor.getInt(cursor.getColumnIndex("groupId")));
            message.setType(cursor.getInt(cursor.getColumnIndex("type")));
            message.setTime(cursor.getString(cursor.getColumnIndex("time")));
            message.setOtherName(cursor.getString(cursor.getColumnIndex("otherName")));
            message.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
            message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
            message.setData(cursor.getBlob(cursor.getColumnIndex("data")));

            cursor.close();
            return message;
        }

        cursor.close();
        return null;
    }

    public void getUserMessages(ArrayList<MyMessage> messages, long myId, long otherId) {
        // Cleared first so the list holds only this query's rows; if a read fails, the exception
        // is printed and rows read before it stay in the list.
        messages.clear();

        Cursor cursor = null;
        try {
            // Order matches the placeholders in GetUserMessages: myId first, then otherId.
            String[] selectionArgs = new String[]{myId+"", otherId+""};
            cursor = sqLiteDatabase.rawQuery(GetUserMessages, selectionArgs);

            while(cursor.moveToNext()) {
                MyMessage message = new MyMessage();

                message.setId(cursor.getInt(cursor.getColumnIndex("id")));
                message.setOtherId(cursor.getLong(cursor.getColumnIndex("otherId")));
                message.setMyId(cursor.getLong(cursor.getColumnIndex("myId")));
                message.setGroupId(cursor.getInt(cursor.getColumnIndex("groupId")));
                message.setType(cursor.getInt(cursor.getColumnIndex("type")));
                message.setTime(cursor.getString(cursor.getColumnIndex("time")));
                message.setOtherName(cursor.getString(cursor.getColumnIndex("otherName")));
                message.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
                message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                message.setData(cursor.getBlob(cursor.getColumnIndex("data")));

                messages.add(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // The cursor is still null if rawQuery itself threw, hence the check before closing.
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    public void getGroupMessages(ArrayList<MyMessage> messages, long myId, long groupId) {
        // Same pattern as getUserMessages, but rows come from one group, so messages from every
        // sender in that group are included.
        messages.clear();

        Cursor cursor = null;
        try {
            String[] selectionArgs = new String[]{myId+"", groupId+""};
            cursor = sqLiteDatabase.rawQuery(GetGroupMessages, selectionArgs);

            while(cursor.moveToNext()) {
                MyMessage message = new MyMessage();

                message.setId(cursor.getInt(cursor.getColumnIndex("id")));
                message.setOtherId(cursor.getLong(cursor.getColumnIndex("otherId")));
                message.setMyId(cursor.getLong(cursor.getColumnIndex("myId")));
                message.setGroupId(cursor.getLong(cursor.getColumnIndex("groupId")));
                message.setType(cursor.getInt(cursor.getColumnIndex("type")));
                message.setTime(cursor.getString(cursor.getColumnIndex("time")));
                message.setOtherName(cursor.getString(cursor.getColumnIndex("otherName")));
                message.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
                message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                message.setData(cursor.getBlob(cursor.getColumnIndex("data")));

                messages.add(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills the list with the latest row of each conversation. Example: rows 1 and 2 with otherId
     * 5, row 3 in group 7 and row 4 with otherId 9 give max ids 2, 3 and 4, so the list holds rows
     * 4, 3, 2 in that order.
     */
    public void getSortMessages(ArrayList<MyMessage> messages, long myId) {
        messages.clear();

        Cursor cursor = null;
        try {
            // myId appears twice because GetSortMessages has one placeholder in each branch of its
            // union.
            String[] selectionArgs = new String[]{myId+"", myId+""};
            cursor = sqLiteDatabase.rawQuery(GetSortMessages, selectionArgs);

            while(cursor.moveToNext()) {
                MyMessage message = new MyMessage();

                message.setId(cursor.getInt(cursor.getColumnIndex("id")));
                message.setOtherId(cursor.getLong(cursor.getColumnIndex("otherId")));
                message.setMyId(cursor.getLong(cursor.getColumnIndex("myId")));
                message.setGroupId(cursor.getInt(cursor.getColumnIndex("groupId")));
                message.setType(cursor.getInt(cursor.getColumnIndex("type")));
                message.setTime(cursor.getString(cursor.getColumnIndex("time")));
                message.setOtherName(cursor.getString(cursor.getColumnIndex("otherName")));
                message.setGroupName(cursor.getString(cursor.getColumnIndex("groupName")));
                message.setMessage(cursor.getString(cursor.getColumnIndex("message")));
                message.setData(cursor.getBlob(cursor.getColumnIndex("data")));

                messages.add(message);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes every row of this account, private and group alike.
     */
    public void deleteMessages(long myId) {
        String[] whereArgs = new String[] {myId + ""};
        sqLiteDatabase.delete("tab_message", "myId=?", whereArgs);
    }

    /**
     * Removes all rows of one group for this account, whatever their sender.
     */
    public void deleteGroupMessages(long groupId, long myId) {
        String[] whereArgs = new String[] {groupId + "", myId + ""};
        sqLiteDatabase.delete("tab_message", "groupId=? and myId=?", whereArgs);
    }

    /**
     * The groupId=0 condition keeps group messages from the same sender, so only the private chat
     * is cleared.
     */
    public void deleteUserMessages(long otherId, long myId) {
        String[] whereArgs = new String[] {otherId + "", myId + ""};
        sqLiteDatabase.delete("tab_message", "otherId=? and myId=? and groupId=0", whereArgs);

    }

    /**
     * No ORDER BY, so rows come back in whatever order SQLite returns them.
     */
    private final static String GetUserMessages = "select * from tab_message where myId=? and otherId=? and groupId=0";

    /**
     * Unlike GetUserMessages this does not filter on otherId; groupId alone picks the
     * conversation.
     */
    private final static String GetGroupMessages = "select * from tab_message where myId=? and groupId=?";

    // Latest message of every private chat and every group, newest first
    private final static String GetSortMessages = "select * from tab_message m join " +
            "(select max(id) id from tab_message where myId=? and groupId=0 group by otherId " +
            "union " +
            "select max(id) id from tab_message where myId=? and groupId>0 group by groupId) mid " +
            "on m.id=mid.id order by m.id desc";
}
