/*
 * Singleton SQLiteOpenHelper that makes sure a prebuilt database exists, then answers per-country
 * number lookups from it. The constructor stores the database directory in DatabasePaths. If the
 * file cannot be opened, it copies the file from the app's assets. getInstance then opens a
 * separate read-only handle, which every lookup reads through. Each get...Detail method queries
 * one table by the given series or area code and writes the result into the CallInfo the caller
 * passes in, then returns that same object; most of the simpler tables go through the shared
 * getArea.
 */
package com.dravilix.calltalk.location;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;
import android.util.Log;

import com.dravilix.calltalk.R;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The empty onCreate and onUpgrade mean SQLiteOpenHelper never builds a schema; every table must
 * already exist in the copied asset.
 */
public class CallTracerDatabase extends SQLiteOpenHelper {
    /**
     * Set on the first getInstance call and reused after that; the Context passed on that first
     * call is the one kept.
     */
    private static CallTracerDatabase instance = null;
    private Context context;
    /**
     * Read-only handle opened by openDatabase; it stays null until then.
     */
    private SQLiteDatabase database;

    private CallTracerDatabase(Context context) {
        super(context, "CallTracerDB6", null, 5);
        this.context = context;
        // The directory holding the database file, plus a trailing slash, stored globally so that
        // checkDatabase, copyDatabase and openDatabase can each append the file name.
        String path = this.context.getDatabasePath("CallTracerDB6").getParent() + "/";
        DatabasePaths.databasePath = path;
        // createDatabase turns a copy failure into an Error, which is not an Exception, so it
        // escapes this catch and reaches the caller.
        try {
            createDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkDatabase() {
        SQLiteDatabase checkDb = null;
        try {
            // The open only tests whether the file exists and is a readable database; failure
            // means it must be copied.
            checkDb = SQLiteDatabase.openDatabase(DatabasePaths.databasePath + "CallTracerDB6", null, SQLiteDatabase.OPEN_READONLY);
        } catch (SQLiteException e) {
        }
        if (checkDb != null) {
            checkDb.close();
        }
        return checkDb != null;
    }

    private void copyDatabase() throws IOException {
        // Both streams are closed on return and also when a read or write fails.
        try (InputStream open = this.context.getAssets().open("CallTracerDB6");
             FileOutputStream fileOutputStream = new FileOutputStream(DatabasePaths.databasePath + "CallTracerDB6")) {
            byte[] buffer = new byte[1024];
            while (true) {
                int read = open.read(buffer);
                // InputStream.read returns -1 at the end of the asset, which ends the loop with a
                // flush and a return.
                if (read > 0) {
                    fileOutputStream.write(buffer, 0, read);
                } else {
                    fileOutputStream.flush();
                    return;
                }
            }
        }
    }

    public static CallTracerDatabase getInstance(Context context) {
        // Order matters: the constructor copies the file if needed, then openDatabase sets the
        // handle the lookups use, and getReadableDatabase opens the helper's own connection.
        if (instance == null) {
            Log.i("DatabaseHandlerOld", "Database handler is null");
            instance = new CallTracerDatabase(context);
            instance.openDatabase();
            // The helper's connection runs onCreate or onUpgrade if the file's stored version
            // differs from 5; both do nothing here.
            instance.getReadableDatabase();
        }
        return instance;
    }

    public void createDatabase() {
        if (!checkDatabase()) {
            // getReadableDatabase runs first so the database directory and file exist;
            // copyDatabase then overwrites that file with the asset.
            getReadableDatabase();
            try {
                copyDatabase();
            } catch (IOException e) {
                throw new Error("Error copying database");
            }
        }
    }

    /**
     * Same lookup as getArea, against tbl_australia_codes, but it also logs at error level when no
     * row matches.
     */
    public CallInfo getAustraliaDetail(String series, CallInfo callInfo) {
        Cursor cursor = null;
        try {
            String[] columns = new String[]{"code", "area"};
            cursor = this.database.query("tbl_australia_codes", columns, "code=?", new String[]{series}, null, null, null);
            // A null or closed cursor, or no first row, counts as a miss: numSeries becomes 0, and
            // carrier and telCircle get the unknown string.
            if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                Log.e("DatabaseHandler", "(getNumberDetail) Inside");
                callInfo.setNumSeries(0);
                callInfo.setCarrier(this.context.getString(R.string.unknown));
                callInfo.setTelCircle(this.context.getString(R.string.unknown));
            } else {
                // On a match the area goes into carrier, and telCircle keeps the value the caller
                // set.
                callInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("code")));
                callInfo.setCarrier(cursor.getString(cursor.getColumnIndex("area")));
            }
        } catch (Exception e) {
            callInfo.setNumSeries(0);
            callInfo.setCarrier(this.context.getString(R.string.unknown));
            callInfo.setTelCircle(this.context.getString(R.string.unknown));
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return callInfo;
    }

    /**
     * Fills numSeries and telCircle from table_bangladesh_std_area_code. On a miss only numSeries
     * is reset to 0, and carrier and telCircle are left alone. There is no try block, so query
     * errors reach the caller.
     */
    public CallInfo getBangladeshDetail(String series, CallInfo callInfo) {
        Cursor query = this.database.query("table_bangladesh_std_area_code", new String[]{"location", "area_code"}, "area_code=?", new String[]{series}, null, null, null);
        if (query != null && !query.isClosed() && query.moveToFirst()) {
            // getInt gives the code as a number; if a code is stored as text such as "02", it
            // comes back as 2.
            callInfo.setNumSeries(query.getInt(query.getColumnIndex("area_code")));
            String location = query.getString(query.getColumnIndex("location"));
            callInfo.setTelCircle(location);
        } else {
            callInfo.setNumSeries(0);
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        return callInfo;
    }

    public CallInfo getBrazilDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_brazil_codes");
    }

    public CallInfo getEgyptDetail(String series, CallInfo callInfo) {
        // Same flow as getBangladeshDetail over table_egypt_std_area_code, reading the location
        // from its "locatio" column.
        Cursor query = this.database.query("table_egypt_std_area_code", new String[]{"locatio", "area_code"}, "area_code=?", new String[]{series}, null, null, null);
        if (query != null && !query.isClosed() && query.moveToFirst()) {
            callInfo.setNumSeries(query.getInt(query.getColumnIndex("area_code")));
            String location = query.getString(query.getColumnIndex("locatio"));
            callInfo.setTelCircle(location);
        } else {
            callInfo.setNumSeries(0);
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        return callInfo;
    }

    public CallInfo getFranceDetail(String series, CallInfo callInfo) {
        // Logs the series and the incoming CallInfo at error level before delegating to getArea.
        Log.e("check", "telSeries " + series);
        Log.e("check", "tel " + callInfo.toString());
        return getArea(series, callInfo, "france_series");
    }

    public CallInfo getGermanySeriesDetail(String series, CallInfo callInfo) {
        Log.e("check", "telSeries " + series);
        Log.e("check", "tel " + callInfo.toString());
        return getArea(series, callInfo, "germany_series");
    }

    public CallInfo getIndonesiaDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_indonesia_codes");
    }

    /**
     * Looks up tbl_india_mobile_data by series and sets numSeries, telCircle from area, carrier
     * from provider, and lat and lon when present. On a miss nothing is written, so the caller's
     * values remain.
     */
    public CallInfo getIndiaDetail(String series, CallInfo callInfo) {
        Cursor cursor = this.database.query("tbl_india_mobile_data", new String[]{"series", "area", "latitude", "longitude", "provider"}, "series=?", new String[]{series}, null, null, null);
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            callInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("series")));
            String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
            callInfo.setTelCircle(cursor.getString(cursor.getColumnIndex("area")));
            callInfo.setCarrier(cursor.getString(cursor.getColumnIndex("provider")));
            // TextUtils.isEmpty is true for null and "", and then lat keeps its earlier value. A
            // value that is not a number makes parseDouble throw NumberFormatException to the
            // caller.
            if (!TextUtils.isEmpty(latitude)) {
                callInfo.setLat(Double.parseDouble(latitude));
            }
            if (!TextUtils.isEmpty(longitude)) {
                callInfo.setLon(Double.parseDouble(longitude));
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return callInfo;
    }

    public CallInfo getMalaysiaDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_malaysia_codes");
    }

    public CallInfo getPakistanDetail(String series, CallInfo callInfo) {
        // Same flow as getBangladeshDetail over pakistan_fixedline_area_code.
        Cursor query = this.database.query("pakistan_fixedline_area_code", new String[]{"location", "area_code"}, "area_code=?", new String[]{series}, null, null, null);
        if (query != null && !query.isClosed() && query.moveToFirst()) {
            callInfo.setNumSeries(query.getInt(query.getColumnIndex("area_code")));
            String location = query.getString(query.getColumnIndex("location"));
            callInfo.setTelCircle(location);
        } else {
            callInfo.setNumSeries(0);
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        return callInfo;
    }

    /**
     * On a match only numSeries and, when it is non-null, carrier are set, and telCircle is
     * untouched. On a miss both carrier and telCircle get the not_found string rather than
     * unknown.
     */
    public CallInfo getRussiaDetail(String series, CallInfo callInfo) {
        Cursor query = this.database.query("Russia_Providers", new String[]{"code", "provider"}, "code=?", new String[]{series}, null, null, null);
        if (query != null && !query.isClosed() && query.moveToFirst()) {
            callInfo.setNumSeries(query.getInt(query.getColumnIndex("code")));
            String provider = query.getString(query.getColumnIndex("provider"));
            if (provider != null) {
                callInfo.setCarrier(provider);
            }
        } else {
            callInfo.setNumSeries(0);
            callInfo.setCarrier(this.context.getString(R.string.not_found));
            callInfo.setTelCircle(this.context.getString(R.string.not_found));
        }
        if (query != null && !query.isClosed()) {
            query.close();
        }
        return callInfo;
    }

    public CallInfo getSingaporeDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_singapore_codes");
    }

    public CallInfo getSwitzerlandDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_switzerland_codes");
    }

    public CallInfo getTaiwanDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_taiwan_codes");
    }

    public CallInfo getUnitedKingdomDetail(String series, CallInfo callInfo) {
        return getArea(series, callInfo, "tbl_unitedkingdom_codes");
    }

    /**
     * Fills city, moreCities from area, telCircle from state, and lat and lon. A miss writes
     * nothing, not even numSeries.
     */
    public CallInfo getUsCanadaDetail(String series, CallInfo callInfo) {
        Cursor cursor = this.database.query("us_canada_series_data", new String[]{"series", "city", "area", "state", "latitude", "longitude"}, "series=?", new String[]{series}, null, null, null);
        // Read before the cursor is checked, so it is fetched even on a miss, where it goes
        // unused.
        String notAvailable = this.context.getString(R.string.na);
        if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
            callInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("series")));
            String city = cursor.getString(cursor.getColumnIndex("city"));
            String state = cursor.getString(cursor.getColumnIndex("state"));
            String area = cursor.getString(cursor.getColumnIndex("area"));
            String latitude = cursor.getString(cursor.getColumnIndex("latitude"));
            String longitude = cursor.getString(cursor.getColumnIndex("longitude"));
            callInfo.setCity(city);
            callInfo.setMoreCities(area);
            // A null state becomes the na string; an empty state string is kept as it is.
            if (state != null) {
                callInfo.setTelCircle(state);
            } else {
                callInfo.setTelCircle(notAvailable);
            }
            if (!TextUtils.isEmpty(latitude)) {
                callInfo.setLat(Double.parseDouble(latitude));
            }
            if (!TextUtils.isEmpty(longitude)) {
                callInfo.setLon(Double.parseDouble(longitude));
            }
        }
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
        return callInfo;
    }

    public void openDatabase() {
        // Opened read-only. Every get...Detail uses this handle, so this must run before
        // any lookup.
        this.database = SQLiteDatabase.openDatabase(DatabasePaths.databasePath + "CallTracerDB6", null, SQLiteDatabase.OPEN_READONLY);
    }

    @Override
    public synchronized void close() {
        // Closes the lookup handle first, then the helper's own connection.
        if (this.database != null) {
            this.database.close();
        }
        super.close();
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Delegates to the empty onCreate, so a version change alters nothing in the copied file.
        onCreate(database);
    }

    // Looks up a "code"/"area" table; unknown values are stored when nothing matches or the query fails.
    private CallInfo getArea(String series, CallInfo callInfo, String tableName) {
        Cursor cursor = null;
        try {
            cursor = this.database.query(tableName, new String[]{"code", "area"}, "code=?", new String[]{series}, null, null, null);
            if (cursor == null || cursor.isClosed() || !cursor.moveToFirst()) {
                callInfo.setNumSeries(0);
                callInfo.setCarrier(this.context.getString(R.string.unknown));
                callInfo.setTelCircle(this.context.getString(R.string.unknown));
            } else {
                // Example: series "33" matching a row with code 33 sets numSeries to 33 and
                // carrier to that row's area, while telCircle keeps its earlier value.
                callInfo.setNumSeries(cursor.getInt(cursor.getColumnIndex("code")));
                callInfo.setCarrier(cursor.getString(cursor.getColumnIndex("area")));
            }
        } catch (Exception e) {
            callInfo.setNumSeries(0);
            callInfo.setCarrier(this.context.getString(R.string.unknown));
            callInfo.setTelCircle(this.context.getString(R.string.unknown));
        } finally {
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return callInfo;
    }
}
