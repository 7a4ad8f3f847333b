/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException: the root of SQLCipher's SQL errors. Like the
 * real one it is unrelated to android.database.SQLException, so the two can share a multi-catch.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {

    public SQLException() {
    }

    public SQLException(String error) {
        super(error);
    }
}
