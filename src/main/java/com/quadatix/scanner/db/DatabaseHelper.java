/*
 * Stores scanned barcodes in one SQLite table and reads them back as ScannedBarcode objects
 * through a single shared instance obtained from getInstance. Every list read goes through
 * queryBarcodes, which returns rows ordered by the timestamp column, descending. Writes open the
 * writable database on each call. The schema is at version 2: onCreate builds all seven columns
 * for new installs, and onUpgrade adds the two later columns to version 1 databases, whose old
 * rows then hold NULL in them. getBarcodeStatistics runs its own grouped query to count scans per
 * format.
 */
package com.quadatix.scanner.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "barcode_scanner.db";
    // Version history:
    // 1- Initial version
    // 2- Added plainLocation and barcodeFormat columns
    private static final int DATABASE_VERSION = 2;

    private static final String TABLE_NAME = "scanned_barcodes";
    private static final String COLUMN_ID = "id";
    private static final String COLUMN_VALUE = "value";
    private static final String COLUMN_TIMESTAMP = "timestamp";
    private static final String COLUMN_LOCATION = "location";
    private static final String COLUMN_IMAGE_PATH = "image_path";
    private static final String COLUMN_PLAIN_LOCATION = "plain_location";
    private static final String COLUMN_BARCODE_FORMAT = "barcode_format";

    /**
     * Marker kept in plain_location for rows still waiting for an address;
     * getBarcodesWithUnknownLocation matches this exact text, and updateBarcodeLocation replaces
     * it.
     */
    public static final String UNKNOWN_LOCATION = "Unknown Location";

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the long-lived singleton does not hold on to
            // whichever Activity or Service first asked for it.
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        String CREATE_BARCODES_TABLE = "CREATE TABLE " + TABLE_NAME + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                COLUMN_VALUE + " TEXT, " +
                COLUMN_TIMESTAMP + " TEXT, " +
                COLUMN_LOCATION + " TEXT, " +
                COLUMN_IMAGE_PATH + " TEXT, " +
                COLUMN_PLAIN_LOCATION + " TEXT, " +
                COLUMN_BARCODE_FORMAT + " TEXT" +
                ")";
        // Runs only when no database file exists yet, so this statement must already include every
        // column that onUpgrade adds.
        db.execSQL(CREATE_BARCODES_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // from 1 to 2
        if (oldVersion < 2) {
            // Steps are guarded by oldVersion alone, so a version 1 database gets both columns in
            // one upgrade; rows written before it read NULL there, which ScannedBarcode turns into
            // empty strings.
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_PLAIN_LOCATION + " TEXT;");
            db.execSQL("ALTER TABLE " + TABLE_NAME + " ADD COLUMN " + COLUMN_BARCODE_FORMAT + " TEXT;");
        }
    }

    /**
     * No id is put, so SQLite assigns the next AUTOINCREMENT key and the id held by the passed
     * object is ignored.
     */
    public void insertScannedBarcode(ScannedBarcode barcode) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_VALUE, barcode.getValue());
        values.put(COLUMN_TIMESTAMP, barcode.getTimestamp());
        values.put(COLUMN_LOCATION, barcode.getLocation());
        values.put(COLUMN_IMAGE_PATH, barcode.getImagePath());
        values.put(COLUMN_PLAIN_LOCATION, barcode.getPlainLocation());
        values.put(COLUMN_BARCODE_FORMAT, barcode.getBarcodeFormat());
        db.insert(TABLE_NAME, null, values);
    }

    public ArrayList<ScannedBarcode> getAllScannedBarcodes() {
        return queryBarcodes(null, null, null);
    }

    public ArrayList<ScannedBarcode> getRecentScannedBarcodes(int limit) {
        // The limit becomes SQL LIMIT text; with the descending timestamp order it keeps the first
        // rows, e.g. a limit of 10 returns at most ten rows.
        return queryBarcodes(null, null, String.valueOf(limit));
    }

    public long getScannedBarcodeCount() {
        // Counts rows in SQL without building objects, unlike taking the size of
        // getAllScannedBarcodes.
        return DatabaseUtils.queryNumEntries(this.getReadableDatabase(), TABLE_NAME);
    }

    public ScannedBarcode getLatestScannedBarcode() {
        ArrayList<ScannedBarcode> list = this.getRecentScannedBarcodes(1);
        // Null when the table is empty.
        return list.isEmpty() ? null : list.get(0);
    }

    public ScannedBarcode getScannedBarcodeById(int id) {
        // id is the primary key, so at most one row can match; the "1" limit just stops the query
        // early.
        ArrayList<ScannedBarcode> list = this.queryBarcodes(
                COLUMN_ID + "=?",
                new String[]{String.valueOf(id)},
                "1"
        );
        return list.isEmpty() ? null : list.get(0);
    }

    public List<ScannedBarcode> getBarcodesWithUnknownLocation() {
        // SQL equality is never true for NULL, so version 1 rows with no plain_location are not
        // returned; only rows holding exactly UNKNOWN_LOCATION are.
        return this.queryBarcodes(
                COLUMN_PLAIN_LOCATION + "=?",
                new String[]{UNKNOWN_LOCATION},
                null
        );
    }

    /**
     * Null where clause, arguments or limit mean no filter or no limit, which is how
     * getAllScannedBarcodes reads every row.
     */
    private ArrayList<ScannedBarcode> queryBarcodes(String whereClause, String[] whereArgs, String limit) {
        ArrayList<ScannedBarcode> barcodes = new ArrayList<>();
        // The order compares timestamp strings as text, so newest-first holds only as far as the
        // stored strings sort in time order.
        try (Cursor cursor = this.getReadableDatabase().query(TABLE_NAME, null, whereClause, whereArgs, null, null, COLUMN_TIMESTAMP + " DESC", limit)) { // Querying the table

            // Checking whether the cursor moves to the first row
            if (cursor.moveToFirst()) {
                // Indexes are looked up once before the loop; getColumnIndexOrThrow throws if a
                // column is absent instead of returning -1.
                int idIndex = cursor.getColumnIndexOrThrow(COLUMN_ID);
                int valueIndex = cursor.getColumnIndexOrThrow(COLUMN_VALUE);
                int timestampIndex = cursor.getColumnIndexOrThrow(COLUMN_TIMESTAMP);
                int locationIndex = cursor.getColumnIndexOrThrow(COLUMN_LOCATION);
                int imagePathIndex = cursor.getColumnIndexOrThrow(COLUMN_IMAGE_PATH);
                int plainLocationIndex = cursor.getColumnIndexOrThrow(COLUMN_PLAIN_LOCATION);
                int barcodeFormatIndex = cursor.getColumnIndexOrThrow(COLUMN_BARCODE_FORMAT);
                do {
                    ScannedBarcode scannedBarcode = new ScannedBarcode(
                            cursor.getInt(idIndex),
                            cursor.getString(valueIndex),
                            cursor.getString(timestampIndex),
                            cursor.getString(locationIndex),
                            cursor.getString(imagePathIndex),
                            cursor.getString(plainLocationIndex),
                            cursor.getString(barcodeFormatIndex)
                            );
                    barcodes.add(scannedBarcode);
                } while (cursor.moveToNext()); // Looping through all the rows
            }
            // No matching rows gives an empty list, never null; the cursor is closed by the
            // try-with-resources on the way out.
            return barcodes;
        }
    }

    public List<FormatStats> getBarcodeStatistics() {
        List<FormatStats> out = new ArrayList<>();

        // NULL and empty formats are both grouped under UNKNOWN_FORMAT. Example: rows
        // (QR_CODE,"a"), (QR_CODE,"a"), ("","b") give QR_CODE with 2 scans and 1 unique value,
        // then UNKNOWN_FORMAT with 1 and 1.
        String sql =
                "SELECT COALESCE(NULLIF(" + COLUMN_BARCODE_FORMAT + ", ''), 'UNKNOWN_FORMAT') AS format, "
                        + "COUNT(*) AS scan_count, "
                        + "COUNT(DISTINCT " + COLUMN_VALUE + ") AS unique_values "
                        + "FROM " + TABLE_NAME + " "
                        + "GROUP BY format "
                        + "ORDER BY scan_count DESC";

        try (Cursor cursor = getReadableDatabase().rawQuery(sql, null)) {
            while (cursor.moveToNext()) {
                // Columns are read by position, so they must stay in the select order format,
                // scan_count, unique_values.
                String format = cursor.getString(0);
                int totalScans = cursor.getInt(1);
                int uniqueValues = cursor.getInt(2);
                out.add(new FormatStats(format, totalScans, uniqueValues));
            }
        }
        return out;
    }

    public void deleteScannedBarcode(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        // An id with no row deletes nothing and raises no error.
        db.delete(TABLE_NAME, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    public void updateBarcodeLocation(int id, String plainLocation) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(COLUMN_PLAIN_LOCATION, plainLocation);
        // Only plain_location changes; the raw coordinates in location are kept. Once the marker
        // is replaced, the row no longer appears in getBarcodesWithUnknownLocation.
        db.update(TABLE_NAME, values, COLUMN_ID + "=?", new String[]{String.valueOf(id)});
    }

    public void deleteAllScannedBarcodes() {
        SQLiteDatabase db = this.getWritableDatabase();
        // A null where clause deletes every row; AUTOINCREMENT keeps later inserts from reusing
        // the cleared ids.
        db.delete(TABLE_NAME, null, null);
    }

    /**
     * One result row of getBarcodeStatistics, with fields fixed at construction.
     */
    public static class FormatStats {
        public final String format;
        public final int scanCount;
        public final int uniqueValues;

        FormatStats(String format, int scanCount, int uniqueValues) {
            this.format = format;
            this.scanCount = scanCount;
            this.uniqueValues = uniqueValues;
        }
    }
}
