/*
 * Keeps a single-choice list on screen in step with the shared GreetingFileList. Each add, rename
 * or remove goes to that list first, and then refresh() rebuilds the row names from it. The
 * picker's answer arrives in onActivityResult, which stores the document's display name together
 * with its URI string. Rename and remove both act on the row found by checkedPosition, and refresh
 * clears the check afterwards, so each action needs a fresh selection.
 */
package com.alrivia.remoteagent.ui;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.alrivia.remoteagent.R;
import com.alrivia.remoteagent.call.GreetingFileList;
import com.alrivia.remoteagent.model.GreetingInfo;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

/** Greeting files: add one from the system's document picker, rename or remove the checked one. */
public class GreetingFilesActivity extends BaseActivity {

    /**
     * Request code that onActivityResult matches to know the result came from the audio picker
     * started below.
     */
    private static final int REQ_PICK_AUDIO = 300;

    private GreetingFileList greetings;
    private ListView lvGreetings;
    /**
     * Backing list of the adapter; refresh refills this same object in place, so the adapter sees
     * the change after notifyDataSetChanged.
     */
    private final List<String> names = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greeting_files);
        setupToolbar(R.string.app_name, true);
        setTitle("Greeting Files");

        greetings = GreetingFileList.get(this);
        lvGreetings = findViewById(R.id.lvGreetings);
        // Single-choice rows give the ListView a checked position, which checkedPosition reads.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names);
        lvGreetings.setAdapter(adapter);
        refresh();

        findViewById(R.id.btnAddGreeting).setOnClickListener(v -> {
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.setType("audio/*");
            startActivityForResult(pick, REQ_PICK_AUDIO);
        });
        findViewById(R.id.btnRenameGreeting).setOnClickListener(v -> rename());
        findViewById(R.id.btnRemoveGreeting).setOnClickListener(v -> {
            int pos = checkedPosition();
            if (pos < 0) return;
            // Row positions equal GreetingFileList indices because refresh adds the descriptions
            // in index order.
            greetings.remove(pos);
            refresh();
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, another request code or a result without a URI leaves the list
        // unchanged.
        if (requestCode != REQ_PICK_AUDIO || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // Keeps read access to the file after a restart, so the call screen can still open it.
        try {
            getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (SecurityException ignored) { }
        greetings.add(displayName(uri), uri.toString());
        refresh();
    }

    private String displayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // Uses the first row's display name; a null cursor, no row, a null name or any
            // exception falls through to the URI-based name.
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception ignored) { }
        // The last path segment, or the whole URI string when the URI has no segments.
        return uri.getLastPathSegment() == null ? uri.toString() : uri.getLastPathSegment();
    }

    private void rename() {
        int pos = checkedPosition();
        if (pos < 0) return;
        GreetingInfo gi = greetings.get(pos);
        EditText input = new EditText(this);
        // The field starts with the current description so the user edits it instead of retyping.
        input.setText(gi.description);
        new MaterialAlertDialogBuilder(this)
                .setTitle("Rename greeting")
                .setView(input)
                .setPositiveButton("Save", (d, w) -> {
                    // Keeps the stored path and replaces only the description with the trimmed
                    // text.
                    greetings.edit(pos, input.getText().toString().trim(), gi.path);
                    refresh();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** The checked row, or -1 after telling the user to pick one. */
    private int checkedPosition() {
        int pos = lvGreetings.getCheckedItemPosition();
        // The count check also turns away a checked position the list no longer has.
        if (pos == ListView.INVALID_POSITION || pos >= greetings.getCount()) {
            Toast.makeText(this, "Select a greeting first", Toast.LENGTH_SHORT).show();
            return -1;
        }
        return pos;
    }

    private void refresh() {
        names.clear();
        for (int i = 0; i < greetings.getCount(); i++) {
            names.add(greetings.get(i).description);
        }
        // Clearing the check keeps an old position from pointing at a different greeting after
        // rows shift.
        lvGreetings.clearChoices();
        adapter.notifyDataSetChanged();
    }
}
