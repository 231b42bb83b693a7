/*
 * Stores call records in a local SQLite table and reads them back for the call log screens. Each
 * instance shares one static connection and one pair of read and write handles, so the first
 * constructor opens the database and later ones reuse it until close() drops the connection. Rows
 * are written through insertEntry and updateEntry, listed raw, by number or grouped, and removed
 * by ID lists, by the newest ID or by a size-and-age prune.
 */
package com.mimenia.mbuzzzglobal.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;

import com.mimenia.mbuzzzglobal.ui.calllog.CalllogModel;
import com.mimenia.mbuzzzglobal.ui.util.Utils;

import java.util.ArrayList;

public class CdrDataBaseAdapter
{
    static final String DATABASE_NAME = "cdrcalllog.db";
    static final int DATABASE_VERSION = 1;

    // SQL Statement to create the call log table.
    static final String DATABASE_CREATE = "create table " + 
    CDRDBTable.TABLE_NAME + "( " +
    "ID" + " integer primary key autoincrement," +                      
    CDRDBTable.COLUMN_NAME_NUMBER + " text" +
    ", " + CDRDBTable.COLUMN_NAME_NAME + " text" +
    ", " + CDRDBTable.COLUMN_NAME_STARTDATE + " text" +
    ", " + CDRDBTable.COLUMN_NAME_ENDDATE + " text" +
    ", " + CDRDBTable.COLUMN_NAME_DURATION + " text" +
    ", " + CDRDBTable.COLUMN_NAME_COST + " text" +
	", " + CDRDBTable.COLUMN_NAME_CALLTYPE + " integer" +
    "); ";

    // Variable to hold the database instance
    private static SQLiteDatabase dbwrite;
    private static SQLiteDatabase dbread;

    private static CdrDataBaseConnect dbhandle;
    
    public CdrDataBaseAdapter(Context _context) 
    {
        // Only the first construction, or the first after close(), opens the database; later calls
        // ignore their Context.
        if(dbhandle==null)
        {
        	dbhandle = new CdrDataBaseConnect(_context, DATABASE_NAME, null, DATABASE_VERSION);
        	dbwrite = dbhandle.getWritableDatabase();
        	dbread = dbhandle.getReadableDatabase();
        }
    }

    public void close() 
    {
    	// Clearing dbhandle makes the next constructor open a fresh connection and replace both
    	// handles.
    	if(dbhandle!=null){
    		dbhandle.close();
    		dbhandle = null;
    	}
    }
    
    public void insertEntry(CalllogModel entry) 
    {
        ContentValues newValues = new ContentValues();
        // Assign values for each row.
        newValues.put(CDRDBTable.COLUMN_NAME_NUMBER, entry.getNumber());
        newValues.put(CDRDBTable.COLUMN_NAME_NAME, entry.getName());
        newValues.put(CDRDBTable.COLUMN_NAME_STARTDATE, entry.getStartDate());
        newValues.put(CDRDBTable.COLUMN_NAME_ENDDATE, entry.getEndDate());
        newValues.put(CDRDBTable.COLUMN_NAME_DURATION, entry.getDuration());
        newValues.put(CDRDBTable.COLUMN_NAME_COST, entry.getCost());
        newValues.put(CDRDBTable.COLUMN_NAME_CALLTYPE, entry.getCallType());
        
        // Insert the row.
        dbwrite.insert(CDRDBTable.TABLE_NAME, null, newValues);
    }
    	    
    /**
     * Returns every row in cursor order, or an empty list when the table is empty; the ID column
     * is not copied.
     */
    public ArrayList<CalllogModel> getCalllogsList() 
    {
    	Cursor c = dbread.rawQuery("SELECT * FROM " + CDRDBTable.TABLE_NAME, null);
    	ArrayList<CalllogModel> calllogs = new ArrayList<CalllogModel>();    	
    	if(c.moveToNext())
    	{
    		do
    		{
    			CalllogModel item = new CalllogModel();
    			item.setName(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NAME)));
    			item.setNumber(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NUMBER)));
    			item.setStartDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_STARTDATE)));
    			item.setDuration(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_DURATION)));
    			item.setCost(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_COST)));
    			item.setEndDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_ENDDATE)));
    			item.setCallType(c.getInt(c.getColumnIndex(CDRDBTable.COLUMN_NAME_CALLTYPE)));
    			
    			calllogs.add(item);
    		}while(c.moveToNext());
    	}    	
    	c.close();
    	return calllogs;
    }

    /**
     * Matches the number exactly and fills only number, call type, duration and start date; the
     * other model fields keep their defaults.
     */
    public ArrayList<CalllogModel> getCalllogByNumber(String searchnum)
    {
    	ArrayList<CalllogModel> arr = new ArrayList<CalllogModel>();
        String[] selectionArgs = {searchnum};

        // Filter results WHERE the number matches
        String selection = CDRDBTable.COLUMN_NAME_NUMBER + " = ?";

        String[] projection = {
        	    CDRDBTable.COLUMN_NAME_NUMBER,
        	    CDRDBTable.COLUMN_NAME_CALLTYPE,
        	    CDRDBTable.COLUMN_NAME_DURATION,
        	    CDRDBTable.COLUMN_NAME_STARTDATE
        	    };
        
        Cursor c = dbread.query(
        		CDRDBTable.TABLE_NAME,   // The table to query
        		projection,             // The array of columns to return (pass null to get all)
        		selection,              // The columns for the WHERE clause
        		selectionArgs,          // The values for the WHERE clause
        		null,                   // don't group the rows
        		null,                   // don't filter by row groups
        		null               // The sort order
        		);

        if(c.moveToNext())
    	{
    		do
    		{
    			CalllogModel item = new CalllogModel();
    			item.setNumber(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NUMBER)));
    			item.setStartDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_STARTDATE)));
    			item.setDuration(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_DURATION)));
    			item.setCallType(c.getInt(c.getColumnIndex(CDRDBTable.COLUMN_NAME_CALLTYPE)));
    			arr.add(item);
    		}while(c.moveToNext());
    	}
    	c.close();
		
    	return arr;
    }
    
    /**
     * Merges runs of consecutive rows with the same number and the same start day into one entry
     * whose name becomes the run length and whose mrowIds lists every merged ID, so deleteByRowIds
     * can remove the whole group.
     */
    public ArrayList<CalllogModel> getCalllogListWithGrouping()
    {
    	Cursor c = dbread.rawQuery("SELECT * FROM " + CDRDBTable.TABLE_NAME, null);
    	ArrayList<CalllogModel> calllogs = new ArrayList<CalllogModel>();
    	// Counts rows merged into itemlast; it resets to 1 whenever a group is emitted.
    	int groupcount = 1;
    	// Holds the group being built; it is added to the result only once a different row arrives
    	// or the cursor ends.
    	CalllogModel itemlast = null;
    	if(c.moveToNext())
    	{
    		do
    		{
    			CalllogModel item = new CalllogModel();
    			item.mrowIds 		= String.valueOf(c.getInt(c.getColumnIndex("ID")));
    			item.setName(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NAME)));
    			item.setNumber(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NUMBER)));
    			item.setStartDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_STARTDATE)));
    			item.setDuration(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_DURATION)));
    			item.setCost(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_COST)));
    			item.setEndDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_ENDDATE)));
    			item.setCallType(c.getInt(c.getColumnIndex(CDRDBTable.COLUMN_NAME_CALLTYPE)));
    			
    			if(itemlast!=null)
    			{
    				// The day is the start date text before the first whitespace, so two calls on
    				// the same date but at different times compare equal.
    				String val1 = itemlast.getStartDate().split("\\s")[0];
    				String val2 = item.getStartDate().split("\\s")[0];
    				// Groups stop growing at 50 rows; the 51st matching row starts a new group.
    				if(itemlast.getNumber().equals(item.getNumber()) && groupcount<50 && val1.equals(val2))
    				{
    					// If a row's type differs from the group so far, the group is marked
    					// CALL_GROUP_BOTH, and later rows are compared against that value.
    					if(itemlast.getCallType()!=item.getCallType()){
    						item.setCallType(CalllogModel.CALL_GROUP_BOTH);
    					}
    					groupcount++;
    					String rowid = itemlast.mrowIds;
    					// The newest row replaces itemlast, so a group shows the last row's fields
    					// with IDs accumulated; for rows 1, 2, 3 with the same number and day the
    					// result is one entry named "3" with mrowIds "1,2,3".
    					itemlast = item;
    					itemlast.mrowIds = rowid + "," + item.mrowIds;
    				}else{
    					if(groupcount!=1) itemlast.setName(Integer.toString(groupcount));
    					calllogs.add(itemlast);
    					groupcount = 1;
    					itemlast = item;
    				}
    			}else{
    				itemlast = item;
    			}
    		}while(c.moveToNext());
    		
    		// The last group is still pending after the loop, so it gets its count and is added
    		// here.
    		if(groupcount!=1) itemlast.setName(Integer.toString(groupcount));
        	
			if(itemlast!=null) calllogs.add(itemlast);
    	}    	
    	c.close();
    	return calllogs;
    }
    	
    /**
     * Rows are matched on start date plus number; the start date is rewritten with the same value
     * it was matched on.
     */
    public void updateEntry(String callstartdatetime, String number, String name, String duration)
    {
        // New values for the columns
        ContentValues updatedValues = new ContentValues();
        updatedValues.put(CDRDBTable.COLUMN_NAME_NAME, name);
        updatedValues.put(CDRDBTable.COLUMN_NAME_STARTDATE, callstartdatetime);
        updatedValues.put(CDRDBTable.COLUMN_NAME_DURATION, duration);

        // Which row to update, based on the start date and number
        String where = CDRDBTable.COLUMN_NAME_STARTDATE + " = ? and " + CDRDBTable.COLUMN_NAME_NUMBER + " = ?";

        dbwrite.update(CDRDBTable.TABLE_NAME, updatedValues, where, new String[] {callstartdatetime, number});
    }
    
    /**
     * Accepts a comma-separated list such as the mrowIds built by getCalllogListWithGrouping and
     * issues one delete per ID.
     */
    public void deleteByRowIds(String rowids)
    {
    	// Define 'where' part of query.
       String where = "ID" + "=?";
        // Specify arguments in placeholder order.
        String[] ids = rowids.split(",");
       
        for(String id : ids)
        {
	        // Delete the rows.
	        dbwrite.delete(CDRDBTable.TABLE_NAME, where, new String[] {id});
        }
    }
    
    /**
     * Returns the row with the highest ID, or null when the table is empty.
     */
    public CalllogModel getLastEntry()
    {
    	Cursor c = dbread.rawQuery("SELECT * FROM " + CDRDBTable.TABLE_NAME +" ORDER BY " + "ID" +" DESC LIMIT 1" , null);
    	CalllogModel item = null;
    	if(c.moveToNext())
    	{
    		do
    		{
    			item = new CalllogModel();
    			item.setName(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NAME)));
    			item.setNumber(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_NUMBER)));
    			item.setStartDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_STARTDATE)));
    			item.setDuration(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_DURATION)));
    			item.setCost(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_COST)));
    			item.setEndDate(c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_ENDDATE)));
    			item.setCallType(c.getInt(c.getColumnIndex(CDRDBTable.COLUMN_NAME_CALLTYPE)));
    		}while(c.moveToNext());
    	}
		c.close();
		return item;
    }
    
    public void removeOldCalllogsFromDate()
    {
    	final String[] from = { "ID",
                CDRDBTable.COLUMN_NAME_STARTDATE};
    	
    	// Reads only ID and start date for every row, in cursor order.
    	Cursor c = dbread.query(CDRDBTable.TABLE_NAME,from,null, null, null, null, null);
    	
    	int rowid = 0;
    	long utccurtime = 0;
    	
    	// Only prune once the log holds more than 200 entries
    	if(c.getCount()>200)
    	{
    	utccurtime = Utils.GetLastMonthUTCtime();
    	
    	// Stops at the first row whose start day is later than the cutoff from
    	// Utils.GetLastMonthUTCtime; that row's ID becomes the boundary.
    	while(c.moveToNext()){
    		String strcaldate = c.getString(c.getColumnIndex(CDRDBTable.COLUMN_NAME_STARTDATE));
    		strcaldate = strcaldate.split(" ")[0];
    		long caldateutc = Utils.getUTCfromCDRDate(strcaldate);
    		if(caldateutc>utccurtime){
    			rowid = c.getInt(c.getColumnIndex("ID"));
    			break;
    		}
    	}
    	c.close();
    	c = null;
    	
    	// A boundary of 0 means no row was later than the cutoff, so nothing is deleted.
    	if(rowid!=0)
    		deleteTillRow(rowid); 
    	}
    	else
    	{
    		c.close();
    	}
    }
    
    /**
     * Deletes every row with an ID below the given one, keeping that row and all later inserts.
     */
    public void deleteTillRow(int id)
    {
    	String selection = "ID" + " < ?";
        String[] selectionArgs = { String.valueOf(id) };
        dbread.delete(CDRDBTable.TABLE_NAME, selection, selectionArgs);
    }
    
    // Class that defines the table contents
    public static abstract class CDRDBTable implements BaseColumns {
        public static final String TABLE_NAME = "CALLLOG";
        public static final String COLUMN_NAME_NUMBER = "C_NUMBER";
        public static final String COLUMN_NAME_NAME = "C_NAME";
        public static final String COLUMN_NAME_STARTDATE = "C_STARTDATE";
        public static final String COLUMN_NAME_ENDDATE = "C_ENDDATE";
        public static final String COLUMN_NAME_DURATION = "C_DUR";
        public static final String COLUMN_NAME_COST = "C_COST";
        public static final String COLUMN_NAME_CALLTYPE = "C_CALLTYPE";
        /**
         * Always null; it names no column.
         */
        public static final String COLUMN_NAME_TC_NULLABLE = null;
    }
}
