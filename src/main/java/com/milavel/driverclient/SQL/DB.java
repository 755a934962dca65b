/*
 * Keeps a local SQLite log of orders, each with a take time, from and to addresses and a price.
 * open() must run before any other method, because it builds the helper and sets mDB; close()
 * releases the helper. Queries filter on take_time, either over a half-open interval or over the
 * last N days counted back from TimeUtil.unixTimestamp(). The statistic methods reduce the same
 * filters to a count and a price sum in an OrderStatistic.
 */
package com.milavel.driverclient.SQL;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milavel.driverclient.Model.OrderStatistic;
import com.milavel.driverclient.Utils.TimeUtil;

public class DB {

    private static final String DB_NAME = "kolibri";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate for a database file
     * that already exists.
     */
    private static final int DB_VERSION = 1;

    private static final String DB_TABLE = "orders";

    /**
     * Android cursor adapters expect the row id column to be named exactly _id.
     */
    public static final String COLUMN_ID = "_id";
    /**
     * Stored in seconds: the day-based queries compare it with a Unix timestamp minus
     * dayCount*24*60*60.
     */
    public static final String COLUMN_TAKE_TIME = "take_time";
	public static final String COLUMN_FROM = "address_from";
	public static final String COLUMN_TO = "address_to";
	public static final String COLUMN_PRICE = "price";

	// скрипт создания таблицы
    private static final String DB_CREATE = "create table " + DB_TABLE + "("
            + COLUMN_ID + " integer primary key autoincrement, "
            + COLUMN_TAKE_TIME + " int(10), "
            + COLUMN_FROM + " text, "
            + COLUMN_TO + " text, "
            + COLUMN_PRICE + " int(5) " + ");";

    private final Context mCtx;
    private DBHelper mDBHelper;
    private SQLiteDatabase mDB;

    public DB(Context ctx) {
        mCtx = ctx;
    }

    public void open() {
        // Each call builds a new helper; getWritableDatabase runs onCreate the first time the file
        // has no schema.
        mDBHelper = new DBHelper(mCtx, DB_NAME, null, DB_VERSION);
        mDB = mDBHelper.getWritableDatabase();
    }

    public void close() {
        // The null check makes close() harmless when open() was never called.
        if (mDBHelper!=null) mDBHelper.close();
    }

    public Cursor getOrders(int interval_start, int interval_stop) {
    	// The interval is half-open, with start included and stop excluded. With start=1000 and
    	// stop=2000, a row at 1000 is counted and a row at 2000 is not, so adjacent intervals
    	// never count a row twice.
    	String whereClause = COLUMN_TAKE_TIME + " >= ? and " + COLUMN_TAKE_TIME + " < ?";
    	String[] whereArgs = new String[]{ String.valueOf(interval_start), String.valueOf(interval_stop) };
    	
    	// Rows come back newest-inserted first, ordered by _id and not by take_time.
    	return mDB.query(DB_TABLE, null, whereClause, whereArgs, null, null, "_id DESC");
    }
    
    public Cursor getOrders(int dayCount) {
    	String whereClause = COLUMN_TAKE_TIME + " > ?";
    	// For dayCount=1 the label is now minus 86400; the strict > leaves out a row taken exactly
    	// at the label.
    	int timeLabel = TimeUtil.unixTimestamp() - dayCount * 24*60*60;
    	String[] whereArgs = new String[]{ String.valueOf(timeLabel) };
    	
    	return mDB.query(DB_TABLE, null, whereClause, whereArgs, null, null, "_id DESC");
    }
    
    public OrderStatistic getStatistic(int intervalStart, int intervalStop) {
    	// An aggregate without GROUP BY always yields one row. The inner coalesce counts a null
    	// price as 0, and the outer one turns the null sum of an empty set into 0, so no matches
    	// gives orderCount 0 and totalPrice 0.
    	String sql = "select count(*) order_count, coalesce(sum(coalesce(price,0)),0) from orders where take_time >= ? and take_time < ?";
    	String[] args = {String.valueOf(intervalStart), String.valueOf(intervalStop)};
    	Cursor c = mDB.rawQuery(sql, args);
    	OrderStatistic result = new OrderStatistic();
    	while ( c.moveToNext() ) {
    		result.orderCount = c.getInt(0);
    		// The sum is read as a long so that many int prices added together do not wrap.
    		result.totalPrice = c.getLong(1);
    	}
    	c.close();
    	return result;
    }
    
	public OrderStatistic getStatistic(int dayCount) {
    	String sql = "select count(*) order_count, coalesce(sum(coalesce(price,0)),0) from orders where take_time > ?";
    	// This is the same cutoff as getOrders(int dayCount), so the statistic covers exactly the
    	// rows that method lists.
    	int timeLabel = TimeUtil.unixTimestamp() - dayCount * 24*60*60;
    	String[] args = new String[]{ String.valueOf(timeLabel) };
    	Cursor c = mDB.rawQuery(sql, args);
    	OrderStatistic result = new OrderStatistic();
    	while ( c.moveToNext() ) {
    		result.orderCount = c.getInt(0);
    		result.totalPrice = c.getLong(1);
    	}
    	c.close();
    	return result;
    }

    public void addRec(String from, String to, int takeTime, int price) {
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_FROM, from);
        cv.put(COLUMN_TO, to);
        cv.put(COLUMN_TAKE_TIME, takeTime);
        cv.put(COLUMN_PRICE, price);
        mDB.insert(DB_TABLE, null, cv);
    }

    public void delRec(long id) {
        // The delete matches on the primary key, so it removes at most one row.
        mDB.delete(DB_TABLE, COLUMN_ID + " = " + id, null);
    }

    /**
     * Binds table creation to the database lifecycle; SQLiteOpenHelper calls onCreate only for a
     * file without a schema.
     */
    private class DBHelper extends SQLiteOpenHelper {

        public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                        int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(DB_CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }
}
