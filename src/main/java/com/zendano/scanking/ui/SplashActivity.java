/*
 * Acts as the launcher and home screen. Each tool button starts its own screen. A list shows the
 * history table through a cursor adapter. The query runs again on every resume, so files saved on
 * other screens appear when the user comes back. A tap, or a long press, on a row opens the file
 * according to its stored type code.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import java.io.File;

import com.zendano.scanking.R;
import com.zendano.scanking.ScanActivity;
import com.zendano.scanking.ScanActivitypdf;
import com.zendano.scanking.ScannerFilesKt;
import com.zendano.scanking.sqlite.DatabaseHelper;

/** The launcher and home: one entry per tool, then the saved files (history), newest first. Saved files go to scankingpath. */
public class SplashActivity extends Activity {
    // the app's folder on external storage, where the result screens save their files
    public static String scankingpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/scanking";

    /**
     * The database is opened once in onCreate and stays open until onDestroy, so the cursor
     * swapped in on each resume can read from it.
     */
    private SQLiteDatabase db;
    private SimpleCursorAdapter files;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题
        setContentView(R.layout.activity_splash);
        open(R.id.saomiao, ScanActivity.class);//扫描
        open(R.id.pdf, ScanActivitypdf.class);//PDF
        open(R.id.shizi, CropActivity.class);//识字
        open(R.id.tupian, CropActivityPicture.class);//图片识字
        open(R.id.my_text, UserActivity.class);//我的
        open(R.id.fanyi, CropActivityTranslate.class);//翻译

        // getWritableDatabase creates the history table on first use.
        db = new DatabaseHelper(this, "scanking.db", null, 1).getWritableDatabase();
        // The adapter starts with no cursor; onResume supplies one. CursorAdapter needs an "_id"
        // column, which is why the query aliases id.
        files = new SimpleCursorAdapter(this, R.layout.item_file, null,
                new String[]{"name"}, new int[]{R.id.name_text}, 0);
        ListView list = findViewById(R.id.file_list);
        list.setAdapter(files);
        // a row opens by its file type: 1 .txt, 2 .doc (its text), 3 .pdf (the viewer)
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item is the adapter's cursor moved to the tapped row. Its columns follow the
                // select order: 0 _id, 1 name, 2 path, 3 file.
                Cursor row = (Cursor) parent.getItemAtPosition(position);
                String name = row.getString(1), path = row.getString(2);
                int file = row.getInt(3);
                if (file == 1) {
                    openFile(TextResultActivity.class, name, path);
                } else if (file == 2) {
                    openFile(WordTextResultActivity.class, name, path);
                } else if (file == 3) {
                    // A type code outside 1 to 3 does nothing on tap.
                    ScannerFilesKt.viewFile(SplashActivity.this, new File(path));
                }
            }
        });
        // a long press on a .doc row shows it as PDF
        list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                Cursor row = (Cursor) parent.getItemAtPosition(position);
                // Returning false leaves the long press unconsumed for every row that isn't type
                // 2.
                if (row.getInt(3) != 2) return false;
                openFile(WordResultActivity.class, row.getString(1), row.getString(2));
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // changeCursor closes the previous cursor. Ids only grow under autoincrement, so "id desc"
        // puts the newest saved file first.
        files.changeCursor(db.rawQuery("select id as _id, name, path, file from history order by id desc", null));
    }

    @Override
    protected void onDestroy() {
        // The cursor is closed before the database it reads from.
        files.changeCursor(null);
        db.close();
        super.onDestroy();
    }

    private void openFile(Class<? extends Activity> screen, String name, String path) {
        startActivity(new Intent(this, screen).putExtra("name", name).putExtra("path", path));
    }

    /**
     * The class is captured by the click listener, so each button starts a fresh instance of its
     * screen.
     */
    private void open(int id, final Class<? extends Activity> activity) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, activity));
            }
        });
    }
}
