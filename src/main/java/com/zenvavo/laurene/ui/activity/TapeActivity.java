package com.zenvavo.laurene.ui.activity;

import android.os.Bundle;
import android.webkit.WebView;

import com.zenvavo.laurene.R;
import com.zenvavo.laurene.ui.activity.general.BaseActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * Shows the calculator's tape (extras HTML and TITLE) and saves it in the tapes folder, or shows a
 * saved tape (extra FILE_NAME, from the saved files list).
 */
public class TapeActivity extends BaseActivity {

    /**
     * The folder of the saved tapes.
     */
    public static File getTapesDir(File filesDir) {
        return new File(filesDir, "tapes");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tape);

        String html = getIntent().getStringExtra("HTML");
        String title = getIntent().getStringExtra("TITLE");
        String fileName = getIntent().getStringExtra("FILE_NAME");

        File tapesDir = getTapesDir(getFilesDir());
        try {
            if (fileName != null) {
                html = new String(Files.readAllBytes(new File(tapesDir, fileName).toPath()), StandardCharsets.UTF_8);
            } else if (savedInstanceState == null) {
                // The tape is saved once, when it is first shown.
                saveTape(tapesDir, html);
            }
        } catch (IOException e) {
            Timber.e(e, "Tape file %s", fileName);
        }

        setTitle(title);
        WebView webView = findViewById(R.id.tape_web_view);
        webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
    }

    private void saveTape(File tapesDir, String html) throws IOException {
        String date = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.US).format(new Date());
        String name = getString(R.string.saved_tape_filename_base_string) + " " + date + ".html";

        tapesDir.mkdirs();
        Files.write(new File(tapesDir, name).toPath(), html.getBytes(StandardCharsets.UTF_8));
        Timber.d("Saved tape %s", name);
    }
}
