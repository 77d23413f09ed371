/*
 * Stores watch lists, and the securities on them, in two SQLite tables named watch_list and
 * watched_security, through a helper that owns the database file. open() must run before any other
 * data method, because each one uses the database handle that open() sets, and close() releases
 * it. Each read turns cursor rows into WatchList or WatchedSecurity objects using two private
 * mappers, which rely on the fixed column order of the select statements. getDeviceWatchList
 * creates one reserved list the first time it is called and returns that same row afterwards.
 */
package com.solrazo.ncx.domain.mds.watchlist;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.solrazo.ncx.domain.MySQLiteHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class WatchListDAO {

    /**
     * Reserved value for the name column of the device list. Every other list gets a random UUID
     * string as its name, and a UUID's hex-and-dash text can never equal this value, so the lookup
     * in getDeviceWatchList finds only the reserved row.
     */
    private static final String DEFAULT_WATCH_LIST_CODE = "__DEFAULT__";

    /**
     * Null until open() is called; every query and write below goes through it.
     */
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;

    public WatchListDAO(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }
    
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public WatchList createWatchList(String watchListName) {
        // Public lists always get a generated UUID name, so several lists can share a label while
        // their names stay distinct.
        return createWatchList(watchListName, null);
    }
    
    /**
     * When a row with the same watchlist_id and security_id already exists, it is returned as
     * stored and the securityName passed in is not written; only a missing pair is inserted.
     */
    public WatchedSecurity addSecurityToWatchList(Long watchListId, String securityId, String securityName) {
        
        WatchedSecurity watchListSecurity;
        
        Cursor cursor = database.rawQuery("select _id,watchlist_id,security_id,security_name from watched_security where watchlist_id = ? and security_id = ?",
                new String[] {String.valueOf(watchListId), securityId});
        
        if (cursor.moveToFirst()) {
            watchListSecurity = cursorToWatchedSecurity(cursor);
        } else {
            // The empty cursor is closed here because the variable is reassigned below; the final
            // close only reaches the second cursor.
            cursor.close();
            
            ContentValues values = new ContentValues();
            values.put("watchlist_id", watchListId);
            values.put("security_id", securityId);
            values.put("security_name", securityName);
            
            database.insert("watched_security", null, values);
            
            // The row is read back by the same two keys so the returned object carries the _id
            // that the insert generated.
            cursor = database.rawQuery("select _id,watchlist_id,security_id,security_name from watched_security where watchlist_id = ? and security_id = ?",
                    new String[] {String.valueOf(watchListId), securityId});
            
            cursor.moveToFirst();
            
            watchListSecurity = cursorToWatchedSecurity(cursor);
            
        }
        cursor.close();
        
        return watchListSecurity;
        
    }
    
    public List<WatchedSecurity> getSecuritiesForWatchList(Long watchListId) {
        
        List<WatchedSecurity> securities = new ArrayList<WatchedSecurity>();
        
        // Rows come back sorted by security_name, so callers get an alphabetical list.
        Cursor cursor = database.rawQuery("select _id,watchlist_id,security_id,security_name from watched_security where watchlist_id = ? order by security_name",
                new String[] {String.valueOf(watchListId)});
        
        cursor.moveToFirst();
        
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop does
        // not run and an empty list is returned.
        while (!cursor.isAfterLast()) {
            WatchedSecurity security = cursorToWatchedSecurity(cursor);
            securities.add(security);
            cursor.moveToNext();
        }
        
        cursor.close();

        return securities;
        
    }

    private WatchList createWatchList(String watchListName, String watchListCode) {
        
        ContentValues values = new ContentValues();
        // A null code means an ordinary list with a random UUID name; getDeviceWatchList passes
        // the reserved code instead.
        values.put("name", (watchListCode == null ? UUID.randomUUID().toString() : watchListCode));
        values.put("label", watchListName);
        
        long insertId = database.insert("watch_list", null, values);
        
        // The new row is read back by the id that insert returned, so the result holds the stored
        // name and label.
        Cursor cursor = database.rawQuery("select _id,name,label from watch_list where _id = ?",
                new String[] {String.valueOf(insertId)});
        
        cursor.moveToFirst();
        
        WatchList newWatchList = cursorToWatchList(cursor);
        
        cursor.close();
        
        return newWatchList;
        
    }
    
    public WatchList getDeviceWatchList() {
        
        WatchList foundWatchList = null;
        
        Cursor cursor = database.rawQuery("select _id, name, label from watch_list where  name = ?",
                new String[] {DEFAULT_WATCH_LIST_CODE});
                
        if (cursor.moveToFirst()) {
            foundWatchList = cursorToWatchList(cursor);
        }
        
        cursor.close();
        
        // On a fresh database no reserved row exists yet, so it is created here with the label
        // Device Watch List; later calls find it by name.
        if (foundWatchList == null) {
            foundWatchList = createWatchList("Device Watch List", DEFAULT_WATCH_LIST_CODE);
        }
        
        return foundWatchList;
        
    }
    
    public void deleteWatchList(WatchList watchList) {
        long id = watchList.getId();
        database.delete("watch_list", "_id"
            + " = " + id, null);
    }
    
    public void deleteWatchListSecurity(WatchedSecurity watchedSecurity) {
        database.delete("watched_security", "_id"
            + " = " + watchedSecurity.getId(), null);
    }
    
    public List<WatchList> getAllWatchLists() {
        
        List<WatchList> watchLists = new ArrayList<WatchList>();

        Cursor cursor = database.rawQuery("select _id,name,label from watch_list order by label", null);

        cursor.moveToFirst();
        
        while (!cursor.isAfterLast()) {
            WatchList watchList = cursorToWatchList(cursor);
            watchLists.add(watchList);
            cursor.moveToNext();
        }
        
        cursor.close();
        
        return watchLists;
        
    }
    
    /**
     * Returns null when no row has the given id.
     */
    public WatchList findWatchListById(Long watchListId) {
        
        WatchList watchList = null;
        
        Cursor cursor = database.rawQuery("select _id,name,label from watch_list where _id = ?",
                new String[] {String.valueOf(watchListId)});
        
        if (cursor.moveToFirst()) {
            watchList = cursorToWatchList(cursor);
        }
        
        cursor.close();
        
        return watchList;
        
    }
    
    /**
     * Column indexes 0, 1 and 2 must match the _id, name, label order used by every watch_list
     * select in this class.
     */
    private WatchList cursorToWatchList(Cursor cursor) {
        
        WatchList watchList = new WatchList();
        
        watchList.setId(cursor.getLong(0));
        watchList.setName(cursor.getString(1));
        watchList.setLabel(cursor.getString(2));
        
        return watchList;
        
    }
    
    /**
     * Reads _id, watchlist_id, security_id and security_name by position, which is the order used
     * by each watched_security select above.
     */
    private WatchedSecurity cursorToWatchedSecurity(Cursor cursor) {
        
        WatchedSecurity watchedSecurity = new WatchedSecurity();
        
        watchedSecurity.setId(cursor.getLong(0));
        watchedSecurity.setWatchListId(cursor.getLong(1));
        watchedSecurity.setSecurityId(cursor.getString(2));
        watchedSecurity.setSecurityName(cursor.getString(3));
        
        return watchedSecurity;
        
    }

}
