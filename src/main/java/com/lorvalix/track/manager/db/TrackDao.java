/*
 * Stores tracking strings in the event and error tables, then reads and removes them again. Public
 * methods only choose a table and pass on to the private insert, getBatchData and delete methods.
 * Each of those gets the database from DBHelper and closes it before returning. Reads return up to
 * five rows, or one, and deletes take the ids carried by TableDTO rows.
 */
package com.lorvalix.track.manager.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.lorvalix.track.constants.TrackConstants;
import com.lorvalix.track.utils.TrackLog;

import java.util.ArrayList;
import java.util.List;

public class TrackDao {

    private static final int sBatchCount = 5;

    private DBHelper dbHelper;

    public TrackDao(Context context) {
        dbHelper = new DBHelper(context);
    }

    public void insertEvent(String data) {
        insert(DBHelper.TB_EVENT, data);
    }

    public void insertError(String data) {
        insert(DBHelper.TB_ERROR, data);
    }

    public List<TableDTO> getEventDataList() {
        return getBatchData(DBHelper.TB_EVENT, sBatchCount);
    }

    public List<TableDTO> getErrorDataList() {
        return getBatchData(DBHelper.TB_ERROR, sBatchCount);
    }

    /**
     * Returns one event row, or null when the table is empty.
     */
    public TableDTO getEventData() {
        List<TableDTO> list = getBatchData(DBHelper.TB_EVENT, 1);
        if (list != null && !list.isEmpty())
            return list.get(0);
        return null;
    }

    public TableDTO getErrorData() {
        List<TableDTO> list = getBatchData(DBHelper.TB_ERROR, 1);
        if (list != null && !list.isEmpty())
            return list.get(0);
        return null;
    }

    public boolean deleteEventData(List<TableDTO> list) {
        return delete(DBHelper.TB_EVENT, list);
    }

    /**
     * Single-row deletes skip null rows and ids of zero or below, and drop the success result.
     */
    public void deleteEventData(TableDTO dto) {
        delete(DBHelper.TB_EVENT, dto);
    }

    public boolean deleteErrorData(List<TableDTO> list) {
        return delete(DBHelper.TB_ERROR, list);
    }

    public void deleteErrorData(TableDTO dto) {
        delete(DBHelper.TB_ERROR, dto);
    }

    /**
     * Binds the data through the placeholder inside a transaction. If execSQL throws,
     * setTransactionSuccessful is skipped, so endTransaction rolls back and the error is only
     * logged.
     */
    private void insert(String tableName, String data) {
        String sql = "insert into " + tableName + "( __i ) values(?)";
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.execSQL(sql, new Object[]{data});
            db.setTransactionSuccessful();
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, e);
        } finally {
            db.endTransaction();
            db.close();
        }
        // This debug line is written whether or not the insert succeeded.
        TrackLog.d(TrackConstants.LOG_TAG, getClass(), sql + " ; " + data);
    }

    /**
     * Returns at most batchCount rows, in whatever order SQLite yields them, since the query has
     * no ORDER BY.
     */
    private List<TableDTO> getBatchData(String tableName, int batchCount) {
        String sql = "select * from " + tableName;
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, null);
        int index = 0;
        List<TableDTO> list = new ArrayList<>(batchCount);
        // The && short-circuits, so index only grows when a row exists. With batchCount 5 and
        // eight rows, the sixth row makes index 6 and ends the loop with five entries.
        while (cursor.moveToNext() && ++index <= batchCount) {
            // Column positions must match the layout created in DBHelper.
            TableDTO dto = new TableDTO(cursor.getInt(0), cursor.getString(1));
            list.add(dto);
        }
        cursor.close();
        db.close();
        return list;
    }

    private void delete(String tableName, TableDTO dto) {
        if (dto == null || dto.getId() <= 0)
            return;

        List<TableDTO> list = new ArrayList<>(1);
        list.add(dto);
        delete(tableName, list);
    }

    /**
     * Returns whether the rows were deleted; a failure is logged and reported as false.
     */
    private boolean delete(String tableName, List<TableDTO> list) {
        if (TextUtils.isEmpty(tableName) || list == null || list.isEmpty())
            return false;

        // Builds one statement for all ids; ids 3, 7 and 9 give delete from tb_event where id in
        // (3,7,9).
        StringBuffer sql = new StringBuffer("delete from ");
        sql.append(tableName);
        sql.append(" where id in (");
        for (int i = 0; i < list.size(); i++) {
            if (i != 0)
                sql.append(",");
            sql.append(list.get(i).getId());
        }
        sql.append(")");

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean deleted = false;
        try {
            db.beginTransaction();
            db.execSQL(sql.toString());
            db.setTransactionSuccessful();
            // Set only after execSQL returns, so an exception leaves it false.
            deleted = true;
        } catch (Exception e) {
            TrackLog.e(TrackConstants.LOG_TAG, e);
        } finally {
            db.endTransaction();
            db.close();
        }
        TrackLog.d(TrackConstants.LOG_TAG, getClass(), sql.toString());
        return deleted;
    }
}
