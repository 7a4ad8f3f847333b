/*
 * Debug screen that runs whatever SQL is typed against StorageManager's database and prints the
 * result as text. The button reads the query at click time, and runQuery builds the output on the
 * main thread. The output is one line per row, a message for a null cursor, or the exception
 * message after any rows already printed.
 */
package com.pelnenix.bearing.client.debug.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.pelnenix.appRlu4oSX2JZ.R;
import com.pelnenix.bearing.client.util.db.StorageManager;

/**
 * Debug database screen (nx://debugDatabase): runs the typed query on the open event's database and
 * shows the rows, one line each, columns separated by " | ", a message when the database refuses the
 * query (its rawQuery answers null), or the error.
 */
public class DebugDatabaseFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.view_debug_database, container, false);
        view.findViewById(R.id.debug_database_run).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View button) {
                // Read at each click, so editing the query and pressing again reruns it.
                String query = ((EditText) view.findViewById(R.id.debug_database_query)).getText().toString();
                ((TextView) view.findViewById(R.id.debug_text)).setText(runQuery(query));
            }
        });
        return view;
    }

    private String runQuery(String query) {
        StringBuilder rows = new StringBuilder();
        // try-with-resources closes the cursor on every exit, including the early return for a
        // null cursor.
        try (Cursor cursor = StorageManager.getInstance().getWritableDatabase().rawQuery(query, null)) {
            if (cursor == null) {
                return getString(R.string.debug_database_query_failed);
            }
            while (cursor.moveToNext()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // A row with columns a, b and c prints as "a | b | c"; a SQL NULL comes back
                    // null and StringBuilder appends it as the text "null".
                    rows.append(i > 0 ? " | " : "").append(cursor.getString(i));
                }
                rows.append('\n');
            }
        } catch (RuntimeException e) {
            // SQLiteException is a RuntimeException, so a bad query lands here; its message
            // follows any rows already read.
            rows.append(e.getMessage());
        }
        return rows.toString();
    }
}
