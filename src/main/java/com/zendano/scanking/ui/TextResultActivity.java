/*
 * Shows the text of a .txt file given by the intent's "path" extra, lets the user edit it, and
 * offers copy, share, delete and save-as actions. onCreate wires the views and listeners, then
 * reads the file on a background thread with getString and posts the text into ocrResult on the UI
 * thread. Saving runs on a worker thread. savetxt or saveword writes the file under
 * SplashActivity.scankingpath, insert replaces the matching rows in the "history" table through
 * db, and the UI thread then hides LoadingDialog. The spinner position held in fileInt picks the
 * writer. applyLicense runs in onCreate before any document can be built.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.aspose.words.Document;
import com.aspose.words.DocumentBuilder;
import com.aspose.words.Font;
import com.aspose.words.License;
import com.aspose.words.ParagraphFormat;
import com.zendano.scanking.FileUtils;
import com.zendano.scanking.R;
import com.zendano.scanking.sqlite.DatabaseHelper;
import com.zendano.scanking.widget.LoadingDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class TextResultActivity extends Activity {
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private ImageView cancel_img,copy_img,save_img,share_img;
    private TextView path_text;
    private TextView path_titl;
    private EditText name_edit;

    private RelativeLayout save_note;
    private Spinner class_spinner;
    private ImageView cancel_save,ok_save;
    private EditText ocrResult;
    private String result,path,name;

    private String file_name;

    /**
     * Set to the spinner position by the listener in initClass, where 1 selects saveword and
     * anything else savetxt. initClass adds only the single "文本" entry at position 0, so saves go
     * through savetxt.
     */
    private int fileInt = 0;//文件类型

    private Context context;
    private String TAG="OcrResultActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt_result);

        context = this;
        ocrResult=findViewById(R.id.ocrResult);
        name_edit = findViewById(R.id.name_edit);
        path_text = findViewById(R.id.path_text);
        path_titl = findViewById(R.id.path_titl);

        Intent intent = getIntent();
        // The "name" extra must be present, or replaceFirst is called on null. Only one trailing
        // ".txt" is stripped, so "scan.txt" becomes "scan" while "scan.txt.bak" is kept whole. The
        // bare name is the default save name and the history key used by delete().
        name = intent.getStringExtra("name").replaceFirst("\\.txt$","");
        path = intent.getStringExtra("path");
        // The "sdcard" form is for display only; the path field keeps the real location used for
        // reading, sharing and deleting.
        path_titl.setText(path.replace("storage/emulated/0","sdcard"));


        cancel_img = findViewById(R.id.cancel_img);
        copy_img = findViewById(R.id.copy_img);
        save_img = findViewById(R.id.save_img);
        share_img = findViewById(R.id.share_img);
        class_spinner = findViewById(R.id.class_spinner);
        save_note = findViewById(R.id.save_note);
        cancel_save = findViewById(R.id.cancel_save);
        ok_save = findViewById(R.id.ok_save);

        // The shared touch listener returns false, so these views still get the click listeners
        // set below after the press animation plays; share_img gets no animation.
        cancel_img.setOnTouchListener(listener);
        copy_img.setOnTouchListener(listener);
        save_img.setOnTouchListener(listener);
        cancel_save.setOnTouchListener(listener);
        ok_save.setOnTouchListener(listener);

        share_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareFile(path,context);
            }
        });

        cancel_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_note.setVisibility(View.GONE);
            }
        });

        ok_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog is shown before the worker starts, and savetxt or saveword hides it
                // again on the UI thread.
                LoadingDialog.getInstance(TextResultActivity.this).show();
                LoadingDialog.getInstance(TextResultActivity.this).setText("");
                LoadingDialog.getInstance(TextResultActivity.this).setNote("保存中...");

                // File and database work stay off the UI thread; the text and name are read from
                // the EditTexts when the thread runs.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (fileInt == 1){
                            //保存doc
                            saveword(ocrResult.getText().toString(),name_edit.getText().toString());
                        }else {
                            savetxt(ocrResult.getText().toString(),name_edit.getText().toString());
                        }
                    }
                }).start();

            }
        });

        // mkdir creates only the last folder level, so the parent of scankingpath must already
        // exist.
        File file = new File(SplashActivity.scankingpath);
        if (!file.exists()){
            file.mkdir();
        }

        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is removed until "是" is chosen. delete() then does the file and database
                // work on a new thread and finishes the activity.
                new AlertDialog.Builder(TextResultActivity.this)
                        .setMessage("是否删除？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        delete();
                                    }
                                }).start();

                            }
                        }).setNegativeButton("否",null).show();
            }
        });

        copy_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyStr(ocrResult.getText().toString());
                Toast.makeText(context,"复制成功！",Toast.LENGTH_SHORT).show();
            }
        });

        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_note.setVisibility(View.VISIBLE);
            }
        });

        //读取licence文件
        applyLicense();

        // initClass installs the listener that keeps fileInt in step with the spinner, so it must
        // run before a save can be triggered.
        initClass();
        name_edit.setText(name);
        path_text.setText(SplashActivity.scankingpath);

        //数据库
        dbHelper = new DatabaseHelper(this, "scanking.db", null, 1);
        db = dbHelper.getWritableDatabase();

        // getString blocks on file I/O, so it runs here and hands the text back through
        // runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getString(path);
            }
        }).start();
    }



    /**
     * Plays the press-down animation on ACTION_DOWN and ACTION_MOVE and the release animation on
     * ACTION_UP. Returning false leaves the event unconsumed, so the click listeners still fire.
     */
    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            if(event.getAction() == MotionEvent.ACTION_UP){
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_up));
            }
            if(event.getAction() == MotionEvent.ACTION_MOVE){
                view.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            return false;
        }
    };

    /**
     * Puts the text on the system clipboard as plain text and returns false instead of throwing on
     * any failure. The copy listener shows its toast whatever this returns.
     */
    private boolean copyStr(String copytext){
        try {
            ClipboardManager manager = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData data = ClipData.newPlainText("Label", copytext);
            manager.setPrimaryClip(data);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private void search() {

    }

    /**
     * Loads the Aspose.Words license from the raw resource. Any exception is only printed, and
     * onCreate carries on.
     */
    public void applyLicense() {
        final License asposeWordsLic = new License();

        InputStream inputStream = getResources().openRawResource(R.raw.license);
        try {
            asposeWordsLic.setLicense(inputStream); // 授权
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //保存doc
    public void saveword(String stext,String sname){

        // Builds a single-run Word document from stext in 12 pt, not bold, with a 12-point
        // first-line indent, and saves it as sname + ".doc" in scankingpath. It runs on the worker
        // thread, so UI changes go through runOnUiThread. An exception from building, saving or
        // insert hides the dialog and shows an error toast, but leaves the save panel open.
        try {
            Document doc = new Document();
            DocumentBuilder builder = new DocumentBuilder(doc);
            // 设置字体格式
            Font font = builder.getFont();
            font.setSize(12);// 设置字号
            font.setBold(false);// 不加粗
            // 设置段落
            ParagraphFormat paragraphFormat = builder.getParagraphFormat();

            // 首行缩进
            final int FIRST_LINE_INDENT = 12;
            // 首行缩进
            paragraphFormat.setFirstLineIndent(FIRST_LINE_INDENT);
            paragraphFormat.setKeepTogether(true); // 设置行中分页
            builder.write(stext);// 添加内容
            doc.save(SplashActivity.scankingpath+"/"+sname+".doc");// 保存

            // Type 2 marks a Word entry in history; insert first drops older rows with this name.
            insert(sname+".doc",SplashActivity.scankingpath+"/"+sname+".doc",2);

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(TextResultActivity.this).hide();
                    Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
                    save_note.setVisibility(View.GONE);
                }
            });

        }catch (Exception e){
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(TextResultActivity.this).hide();
                    Toast.makeText(context,"保存出错！",Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    //保存txt
    private void savetxt(String stext,String sname){
        // Writes stext to sname + ".txt" in scankingpath on the calling worker thread, records it
        // in history as type 1, then hides the dialog and the save panel on the UI thread.
        new File(SplashActivity.scankingpath+"/"+sname+".txt").delete();//重写，writeTxtToFile会追加
        FileUtils.writeTxtToFile(stext,SplashActivity.scankingpath+"/",sname+".txt");
        insert(sname+".txt",SplashActivity.scankingpath+"/"+sname+".txt",1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance(TextResultActivity.this).hide();
                Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
                save_note.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Resets the shared LoadingDialog instance to null while paused. A worker that finishes
        // later still calls getInstance again from its runOnUiThread block.
        LoadingDialog.setInstance(null);
    }

    @Override
    protected void onDestroy() {
        // Closing the helper closes db as well.
        dbHelper.close();
        super.onDestroy();
    }

    private void initClass(){
        // The adapter holds one entry, "文本" (text), at position 0.
        ArrayAdapter adapter = new ArrayAdapter(this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adapter.add("文本");
        class_spinner.setAdapter(adapter);

        class_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                fileInt = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Removes the rows named sname and its ".doc" twin, then inserts one row with name, path and
     * the type code, so each name has at most one history row after a save. Example:
     * insert("a.txt", p, 1) deletes rows "a.txt" and "a.doc" first. For "a.doc", deleteDOC leaves
     * the name unchanged, and the same delete simply runs twice.
     */
    private void insert(String sname,String path,int itype){
        delete(sname);
        deleteDOC(sname);
        ContentValues values = new ContentValues();
        values.put("name",sname);
        values.put("path",path);
        values.put("file",itype);
        db.insert("history", null, values);
    }

    private void delete(String sname){
        db.delete("history","name = ?",new String[] { sname });
    }

    /**
     * Replaces only a trailing ".txt" with ".doc"; any other name is passed through unchanged.
     */
    private void deleteDOC(String sname){
        delete(sname.replaceFirst("\\.txt$",".doc"));
    }

    private void update(){
        ContentValues values = new ContentValues();
        values.put("pages",520);
        db.update("history",values,"name = ?",new String[] { "Jane Eyre" });
    }

    //读取txt内容
    public void getString(String filepath) {
        // Reads the file as UTF-8 line by line and appends "\n" after every line, including the
        // last. The result is posted to ocrResult, and a file that cannot be opened gives an empty
        // field instead.
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(filepath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        if (fis != null) {
            InputStreamReader isr = null;
            try {
                isr = new InputStreamReader(fis, "utf-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            BufferedReader br = new BufferedReader(isr);
            final StringBuffer sb = new StringBuffer("");
            String line = null;
            // Closing br in this resource block also closes isr and fis beneath it.
            try (br) {
                // If reading fails partway, the lines gathered so far are still shown.
                while ((line = br.readLine()) != null) {
                    sb.append(line).append("\n");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ocrResult.setText(sb.toString());
                }
            });

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ocrResult.setText("");
                }
            });
        }

    }

    /**
     * Removes the history rows for name.txt and name.doc, then deletes the file at path and its
     * ".doc" sibling, e.g. "/x/a.txt" and "/x/a.doc". Copies saved under another name in
     * scankingpath are left alone. It ends by showing a toast and finishing the activity on the UI
     * thread.
     */
    private void delete(){
        delete(name+".txt");
        deleteDOC(name+".txt");

        File file = new File(path);
        if (file.exists()){
            file.delete();
        }

        File doc = new File(path.replaceFirst("\\.txt$",".doc"));
        if (doc.exists()){
            doc.delete();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(TextResultActivity.this,"删除成功！",Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    
    /**
     * Shares the file at path, not the edited text. The authority packageName + ".provider" must
     * match a provider declared in the manifest, or getUriForFile throws. The read-permission flag
     * lets the receiving app open the content URI.
     */
    public void shareFile(String filePath, Context context) {
        File file = new File(filePath);
        if (!file.exists()) {
            Toast.makeText(context, "文件不存在", Toast.LENGTH_SHORT).show();
            return;
        }

        Uri fileUri = FileProvider.getUriForFile(
                context,
                context.getPackageName() + ".provider", // 根据 Manifest 配置
                file
        );

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(getMimeType(file.getPath())); // 动态设置 MIME 类型
        shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "分享文件"));
    }

    // 获取文件 MIME 类型
    private String getMimeType(String path) {
        // Takes the text after the last dot; with no dot, lastIndexOf returns -1 and the whole
        // path becomes the extension. An unknown extension yields a null MIME type, while "txt"
        // maps to "text/plain".
        String extension = path.substring(path.lastIndexOf('.') + 1);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }
}
