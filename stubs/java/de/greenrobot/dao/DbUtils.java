/*
 * Stand-in for greenDAO's de.greenrobot.dao.DbUtils (2.1.0 logic): runs an SQL script from the
 * assets. Takes the app's SQLiteDatabaseHolder where greenDAO takes a platform SQLiteDatabase.
 */
package de.greenrobot.dao;

import android.content.Context;
import android.util.Log;

import com.pelnenix.bearing.client.util.db.database.SQLiteDatabaseHolder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DbUtils {

    /**
     * Reads the asset as UTF-8, splits it at each ';' that ends a line, and executes every
     * non-blank statement (trimmed). With transactional, all of them run in one transaction that is
     * rolled back if any fails. Returns the number of statements executed.
     */
    public static int executeSqlScript(Context context, SQLiteDatabaseHolder db, String assetFilename,
            boolean transactional) throws IOException {
        byte[] bytes = readAsset(context, assetFilename);
        String sql = new String(bytes, "UTF-8");
        String[] lines = sql.split(";(\\s)*[\n\r]");
        int count;
        if (transactional) {
            db.beginTransaction();
            try {
                count = executeSqlStatements(db, lines);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } else {
            count = executeSqlStatements(db, lines);
        }
        Log.i("greenDAO", "Executed " + count + " statements from SQL script '" + assetFilename + "'");
        return count;
    }

    private static int executeSqlStatements(SQLiteDatabaseHolder db, String[] statements) {
        int count = 0;
        for (String line : statements) {
            line = line.trim();
            if (line.length() > 0) {
                db.execSQL(line);
                count++;
            }
        }
        return count;
    }

    private static byte[] readAsset(Context context, String filename) throws IOException {
        InputStream in = context.getResources().getAssets().open(filename);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
