// Stand-in for the strongSwan Android library: replaces its VpnProfileDataSource, the SQLite store
// of VPN profiles, with only the members the app calls. Values are bound as parameters.
package org.strongswan.android.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Keeps VPN profiles as rows of one SQLite table at schema version 1. open() must run before any
 * read or write, since every query uses the database it sets, and close() clears that reference
 * again. A profile becomes column values and is read back by column position, with the VPN type
 * stored as its enum name and rebuilt with valueOf.
 */
public class VpnProfileDataSource {

    private static final String DATABASE_NAME = "strongswan.db";
    private static final String TABLE = "vpnprofile";
    private static final String[] COLUMNS = {"_id", "name", "gateway", "remote_id", "vpn_type",
            "mtu", "port", "excluded_subnets", "username", "password"};

    private final SQLiteOpenHelper helper;
    private SQLiteDatabase database;

    public VpnProfileDataSource(Context context) {
        helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " name TEXT, gateway TEXT, remote_id TEXT, vpn_type TEXT, mtu INTEGER,"
                        + " port INTEGER, excluded_subnets TEXT, username TEXT, password TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only version 1 exists.
            }
        };
    }

    /** Opens the store. */
    public void open() {
        database = helper.getWritableDatabase();
    }

    /** Closes the store. */
    public void close() {
        helper.close();
        database = null;
    }

    public VpnProfile getVpnProfile(long id) {
        try (Cursor cursor = database.query(TABLE, COLUMNS, "_id = ?",
                new String[]{Long.toString(id)}, null, null, null)) {
            if (!cursor.moveToFirst()) {
                return null;
            }
            VpnProfile profile = new VpnProfile();
            profile.id = cursor.getLong(0);
            profile.name = cursor.getString(1);
            profile.gateway = cursor.getString(2);
            profile.remoteId = cursor.getString(3);
            profile.vpnType = cursor.isNull(4) ? null : VpnType.valueOf(cursor.getString(4));
            profile.mtu = cursor.isNull(5) ? null : cursor.getInt(5);
            profile.port = cursor.isNull(6) ? null : cursor.getInt(6);
            profile.excludedSubnets = cursor.getString(7);
            profile.username = cursor.getString(8);
            profile.password = cursor.getString(9);
            return profile;
        }
    }

    /** Inserts the profile and gives it the new row's id. */
    public void insertProfile(VpnProfile profile) {
        profile.id = database.insert(TABLE, null, toValues(profile));
    }

    /** Updates the stored profile with the same id. */
    public void updateVpnProfile(VpnProfile profile) {
        database.update(TABLE, toValues(profile), "_id = ?",
                new String[]{Long.toString(profile.id)});
    }

    private static ContentValues toValues(VpnProfile profile) {
        ContentValues values = new ContentValues();
        values.put("name", profile.name);
        values.put("gateway", profile.gateway);
        values.put("remote_id", profile.remoteId);
        values.put("vpn_type", profile.vpnType == null ? null : profile.vpnType.name());
        values.put("mtu", profile.mtu);
        values.put("port", profile.port);
        values.put("excluded_subnets", profile.excludedSubnets);
        values.put("username", profile.username);
        values.put("password", profile.password);
        return values;
    }
}
