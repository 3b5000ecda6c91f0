package kr.or.alvivik.openauth;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's local store (SQLite): one row per registration (site, service, auth tech) with the
 * device-encrypted NIDCN and its error count, and per auth tech the encrypted private key and the
 * random value mixed into the user's PIN, pattern or fingerprint token.
 */
public class KFTCBioOpenDBManager {
    private static final String DB_NAME = "kftc_bio_open.db";
    private static final int DB_VERSION = 1;
    private static final String TABLE_REG = "BIO_OPEN_REG";
    private static final String TABLE_KEY = "BIO_OPEN_KEY";

    private final Helper helper;
    private SQLiteDatabase db;

    public KFTCBioOpenDBManager(Context context) {
        helper = new Helper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    public void open() throws KFTCBioOpenException {
        try {
            db = helper.getWritableDatabase();
        } catch (Exception e) {
            throw new KFTCBioOpenException(e.getMessage());
        }
    }

    public void close() {
        helper.close();
        db = null;
    }

    /**
     * Rows of a site and service; a null or "" auth tech, reg way or key hash matches any. The
     * rows are copied, so the cursor outlives close().
     */
    public Cursor getColumn(String siteCode, String svcCode, String authTechCode, String regModeCode, String keyHash) {
        StringBuilder where = new StringBuilder("SITE_CODE=? AND SVC_CODE=?");
        List<String> args = new ArrayList<>();
        args.add(siteCode);
        args.add(svcCode);
        if (authTechCode != null && !"".equals(authTechCode)) {
            where.append(" AND AUTH_TECH_CODE=?");
            args.add(authTechCode);
        }
        if (regModeCode != null && !"".equals(regModeCode)) {
            where.append(" AND REG_WAY_CODE=?");
            args.add(regModeCode);
        }
        if (keyHash != null && !"".equals(keyHash)) {
            where.append(" AND KEY_HASH=?");
            args.add(keyHash);
        }
        try (Cursor c = db.query(TABLE_REG, null, where.toString(), args.toArray(new String[0]), null, null, "_id")) {
            MatrixCursor copy = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    switch (c.getType(i)) {
                        case Cursor.FIELD_TYPE_INTEGER: row[i] = c.getLong(i); break;
                        case Cursor.FIELD_TYPE_NULL: row[i] = null; break;
                        default: row[i] = c.getString(i);
                    }
                }
                copy.addRow(row);
            }
            return copy;
        }
    }

    public void deleteColumn(int id) {
        db.delete(TABLE_REG, "_id=?", new String[]{Integer.toString(id)});
    }

    public void insertColumn(String siteCode, String svcCode, String authTechCode, String regWayCode, String eNidcn)
            throws KFTCBioOpenException {
        ContentValues values = new ContentValues();
        values.put("SITE_CODE", siteCode);
        values.put("SVC_CODE", svcCode);
        values.put("AUTH_TECH_CODE", authTechCode);
        values.put("REG_WAY_CODE", regWayCode);
        values.put("E_NIDCN", eNidcn);
        values.put("ERR_CNT", 0);
        if (db.insert(TABLE_REG, null, values) == -1) {
            throw new KFTCBioOpenException("Insert Fail");
        }
    }

    public void updateErrCnt(int id, int errCnt) {
        ContentValues values = new ContentValues();
        values.put("ERR_CNT", errCnt);
        db.update(TABLE_REG, values, "_id=?", new String[]{Integer.toString(id)});
    }

    public static void writeEncPrivKey(Context context, String authTechCode, byte[] encPrivKey) throws KFTCBioOpenException {
        writeKeyColumn(context, authTechCode, "ENC_PRIV_KEY", encPrivKey);
    }

    public static byte[] readRsaPrivateKey(Context context, String authTechCode) throws KFTCBioOpenException {
        return readKeyColumn(context, authTechCode, "ENC_PRIV_KEY");
    }

    public static void delEncPrivKey(Context context, String authTechCode) throws KFTCBioOpenException {
        writeKeyColumn(context, authTechCode, "ENC_PRIV_KEY", null);
    }

    public static void writeRandomValue(Context context, String authTechCode, byte[] randomValue) throws KFTCBioOpenException {
        writeKeyColumn(context, authTechCode, "RANDOM_VALUE", randomValue);
    }

    public static byte[] readRandomValue(Context context, String authTechCode) throws KFTCBioOpenException {
        return readKeyColumn(context, authTechCode, "RANDOM_VALUE");
    }

    private static void writeKeyColumn(Context context, String authTechCode, String column, byte[] value)
            throws KFTCBioOpenException {
        KFTCBioOpenDBManager manager = new KFTCBioOpenDBManager(context);
        manager.open();
        try {
            ContentValues values = new ContentValues();
            values.put("AUTH_TECH_CODE", authTechCode);
            values.put(column, value);
            if (manager.db.update(TABLE_KEY, values, "AUTH_TECH_CODE=?", new String[]{authTechCode}) == 0
                    && manager.db.insert(TABLE_KEY, null, values) == -1) {
                throw new KFTCBioOpenException("Write Fail");
            }
        } finally {
            manager.close();
        }
    }

    private static byte[] readKeyColumn(Context context, String authTechCode, String column) throws KFTCBioOpenException {
        KFTCBioOpenDBManager manager = new KFTCBioOpenDBManager(context);
        manager.open();
        try (Cursor c = manager.db.query(TABLE_KEY, new String[]{column}, "AUTH_TECH_CODE=?",
                new String[]{authTechCode}, null, null, null)) {
            if (!c.moveToFirst() || c.isNull(0)) {
                throw new KFTCBioOpenException(column + " is not saved");
            }
            return c.getBlob(0);
        } finally {
            manager.close();
        }
    }

    private static class Helper extends SQLiteOpenHelper {
        Helper(Context context) {
            super(context, DB_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE " + TABLE_REG + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, SITE_CODE TEXT, "
                    + "SVC_CODE TEXT, AUTH_TECH_CODE TEXT, REG_WAY_CODE TEXT, E_NIDCN TEXT, "
                    + "ERR_CNT INTEGER NOT NULL DEFAULT 0, KEY_HASH TEXT)");
            db.execSQL("CREATE TABLE " + TABLE_KEY + " (AUTH_TECH_CODE TEXT PRIMARY KEY, ENC_PRIV_KEY BLOB, RANDOM_VALUE BLOB)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
