/*
 * Lists the saved tapes from the file names in the folder that TapeActivity writes to. The names
 * are sorted in reverse string order and each one is shown without its ".html" ending. Every saved
 * name is the same prefix plus a "yyyy-MM-dd HH-mm-ss" stamp, so reverse string order puts the
 * newest first. A tapped row opens TapeActivity with FILE_NAME set, so that screen reads the file
 * instead of saving a new tape.
 */
package com.zenvavo.laurene.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lists the saved tapes, newest first; a tapped one opens in TapeActivity.
 */
public class TapeListActivity extends BaseActivity {

    /**
     * Kept in the same order as the rows after sorting, so a click position maps to its file name.
     */
    private final List<String> _fileNames = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tape_list);
        setTitle(R.string.saved_tapes_title);

        // File.list gives null when the folder does not exist yet, as before the first tape is
        // saved. The list then stays empty and the empty view shows.
        String[] names = TapeActivity.getTapesDir(getFilesDir()).list();
        if (names != null) {
            _fileNames.addAll(Arrays.asList(names));
        }
        // The names end in the date and time they were saved.
        Collections.sort(_fileNames, Collections.reverseOrder());

        List<String> titles = new ArrayList<>();
        for (String name : _fileNames) {
            titles.add(titleOf(name));
        }

        ListView listView = findViewById(R.id.tape_list);
        listView.setEmptyView(findViewById(R.id.tape_list_empty));
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        listView.setOnItemClickListener((parent, view, position, id) -> openTape(_fileNames.get(position)));
    }

    private static String titleOf(String fileName) {
        // Cuts off the 5 characters of ".html", so "Tape.html" gives "Tape"; a name without that
        // ending is kept whole.
        return fileName.endsWith(".html") ? fileName.substring(0, fileName.length() - 5) : fileName;
    }

    private void openTape(String fileName) {
        Intent intent = new Intent(this, TapeActivity.class);
        // With FILE_NAME set, TapeActivity loads this file rather than writing a new one.
        intent.putExtra("FILE_NAME", fileName);
        intent.putExtra("TITLE", titleOf(fileName));
        startActivity(intent);
    }
}
