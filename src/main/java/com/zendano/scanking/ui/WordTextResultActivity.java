/*
 * Shows recognized text that the user can edit, copy, save as a .txt or .doc file, or delete.
 * onCreate reads the "name" and "path" extras and rewrites path to its ".txt" form. It opens the
 * database, then on a worker thread getString reads that text file into ocrResult. The save
 * panel's confirm button captures the text and file name, and a worker thread writes the file into
 * SplashActivity.scankingpath. insert then replaces the matching history rows, where the file
 * column is 1 for text and 2 for Word. The database handle is opened in onCreate and closed in
 * onDestroy, so it is used between those two calls.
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
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

/**
 * 识别的内容展示在此
 */
public class WordTextResultActivity extends Activity {

    private Context context;

    private EditText ocrResult;
    private EditText name_edit;
    private TextView path_text;
    private TextView path_titl;
    private Spinner class_spinner;
    private ImageView cancel_img;
    private ImageView copy_img;
    private ImageView save_img;
    private RelativeLayout save_note;
    private ImageView cancel_save;
    private ImageView ok_save;
    private String file_name;
    private String name;
    /**
     * Holds the "path" extra, rewritten in onCreate so that it points at the ".txt" form of the
     * file. getString and delete() both use this rewritten value.
     */
    private String path;
    private String result;
    /**
     * Chooses the output format on save: 1 writes a .doc through saveword, and any other value
     * writes a .txt through savetxt.
     */
    private int fileInt=0;
    private String TAG = "OcrResultActivity";
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    /**
     * Same press feedback as in the PDF result screen. It returns false so the click listeners
     * below still fire.
     */
    private  View.OnTouchListener listener=new View.OnTouchListener(){

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN)
            {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            if(event.getAction()==MotionEvent.ACTION_UP)
            {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_up));
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE)
            {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            return false;
        }

    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txt_result);
        context=this;
        ocrResult=findViewById(R.id.ocrResult);
        name_edit=findViewById(R.id.name_edit);
        path_text=findViewById(R.id.path_text);
        path_titl=findViewById(R.id.path_titl);
        class_spinner=findViewById(R.id.class_spinner);
        cancel_img=findViewById(R.id.cancel_img);
        copy_img=findViewById(R.id.copy_img);
        save_img=findViewById(R.id.save_img);
        save_note=findViewById(R.id.save_note);
        cancel_save=findViewById(R.id.cancel_save);
        ok_save=findViewById(R.id.ok_save);
        cancel_img.setOnTouchListener(listener);
        copy_img.setOnTouchListener(listener);
        save_img.setOnTouchListener(listener);
        cancel_save.setOnTouchListener(listener);
        ok_save.setOnTouchListener(listener);
        // Only hides the save panel; the edited text and name stay in the fields.
        cancel_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_note.setVisibility(View.GONE);
            }
        });
        // The loading dialog is shown at once on the UI thread, while the file and database work
        // happens on the worker thread. saveword and savetxt each hide the dialog again from the
        // UI thread.
        ok_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadingDialog.getInstance(WordTextResultActivity.this).show();
                LoadingDialog.getInstance(WordTextResultActivity.this).setText("");
                LoadingDialog.getInstance(WordTextResultActivity.this).setNote("保存中...");
                // Field values are read here, on the UI thread, when the button is tapped.
                final String text = ocrResult.getText().toString(), fileName = name_edit.getText().toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if(fileInt==1){
                            saveword(text,fileName);
                        }else{
                            savetxt(text,fileName);
                        }
                    }
                }).start();
            }
        });
        Intent intent=getIntent();
        name=intent.getStringExtra("name");
        path=intent.getStringExtra("path");
        // The title shows the path as received, before the ".txt" rewrite below, with the storage
        // prefix shortened as in "/storage/emulated/0/a.doc" to "/sdcard/a.doc".
        path_titl.setText(path.replace("storage/emulated/0","sdcard"));
        // Only the final ".doc" becomes ".txt", so "/x/doc/a.doc" becomes "/x/doc/a.txt";
        // delete() later reverses it the same way.
        path=path.replaceFirst("\\.doc$",".txt");
        // mkdir creates only the last directory level, so the save folder is made here if its
        // parent already exists. Both save methods write into this folder.
        File file= new File(SplashActivity.scankingpath);
        if(!file.exists()){
            file.mkdir();
        }
        // Deleting asks for confirmation first, then runs delete() on a worker thread; that method
        // finishes the activity itself.
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建提示框
                new AlertDialog.Builder(WordTextResultActivity.this)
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
                        }).setNegativeButton("否", null)
                        .show();//显示对话框


            }
        });
        //复制按钮
        copy_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Copies the current, possibly edited, contents of the text field rather than the
                // text read from the file.
                copyStr(ocrResult.getText().toString());
                Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });

        //保存按钮
        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only reveals the panel; nothing is written until ok_save is tapped.
                save_note.setVisibility(View.VISIBLE);
            }
        });

        applyLicense();
        //初始化资源列表
        initClass();
        // The name field starts with the "name" extra, and the save methods add ".doc" or ".txt"
        // to whatever the user leaves there.
        name_edit.setText(name);
        path_text.setText(SplashActivity.scankingpath);
        //数据库
        dbHelper = new DatabaseHelper(this, "scanking.db", null, 1);
        db = dbHelper.getWritableDatabase();
            // The file read runs off the UI thread, and ocrResult stays empty until getString
            // posts its result.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    getString(path);
                }
            }).start();

    }

    /**
     * 复制
     */
    private boolean copyStr(String copyStr) {
        // Puts the string on the system clipboard as plain text under the label "Label". It
        // returns false if anything in that throws.
        try {
            //获取剪贴板管理器：
            ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            // 创建普通字符型ClipData
            ClipData mClipData = ClipData.newPlainText("Label", copyStr);
            // 将ClipData内容放到系统剪贴板里。
            cm.setPrimaryClip(mClipData);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same license setup as in the PDF screen: a failure is printed, and saveword then runs
     * without the license.
     */
    public void applyLicense() {
        License license = new License();
        InputStream is = getResources().openRawResource(R.raw.license);
        try {
            license.setLicense(is);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Runs on a worker thread. It builds a one-run document from the whole text, saves it as
     * "<name>.doc" in the save folder and records it in history with file type 2.
     */
    public void saveword(String text,String name){
        try{
            // 获取默认文档
            Document doc = new Document();
            // 创建明细
            DocumentBuilder builder = new DocumentBuilder(doc);
            Font font = builder.getFont();
            // 设置字体大小
            font.setSize(12);
            // 设置字体样式
            font.setBold(false);
            // 设置段落
            ParagraphFormat paragraphFormat = builder.getParagraphFormat();
            // 首行缩进
            paragraphFormat.setFirstLineIndent(12);
            // 保持段落的完整性
            paragraphFormat.setKeepTogether(true);
            builder.write(text);
            // 保存修改过的文档
            doc.save(SplashActivity.scankingpath+"/"+name+".doc");
            // The history row is written only after the save succeeds, because a failed save jumps
            // to the catch block first.
            insert(name + ".doc", SplashActivity.scankingpath+"/"+name+".doc",2);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(WordTextResultActivity.this).hide();
                    Toast.makeText(WordTextResultActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                    save_note.setVisibility(View.GONE);
                }
            });

        }catch(Exception excp){
            // On failure the save panel stays open, so the user can change the name and try again;
            // the dialog is still hidden.
            excp.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(WordTextResultActivity.this).hide();
                    Toast.makeText(context, "保存出错！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Runs on a worker thread, like saveword, but catches nothing: only the success path hides the
     * dialog and the panel.
     */
    private void savetxt(String str,String name){
        new File(SplashActivity.scankingpath+"/"+name+".txt").delete();//重写，writeTxtToFile会追加
        FileUtils.writeTxtToFile(str, SplashActivity.scankingpath + "/", name+".txt");
        // File type 1 marks a text entry, and 2 marks a Word entry written by saveword.
        insert(name + ".txt", SplashActivity.scankingpath+"/"+name+".txt",1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance(WordTextResultActivity.this).hide();
                Toast.makeText(WordTextResultActivity.this, "保存成功！", Toast.LENGTH_SHORT).show();
                save_note.setVisibility(View.GONE);
            }
        });
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Cleared on every pause. The save handler calls getInstance afresh on each tap instead of
        // keeping a reference.
        LoadingDialog.setInstance(null);
    }
    @Override
    protected void onDestroy() {
        // Closes the helper opened in onCreate, which also ends use of the db handle taken from
        // it.
        dbHelper.close();
        super.onDestroy();
    }
    private void  initClass(){

    }
    /**
     * 插入库
     *
     * @param filename
     * @param filepath
     * @param file
     */
    private void insert(String filename,String filepath,int file) {
        // Clears rows under both the given name and its ".doc" twin before inserting, so a text
        // save replaces an earlier Word entry. For example, "note.txt" deletes "note.txt" and
        // "note.doc" and inserts "note.txt". For "note.doc" both deletes hit "note.doc", so a
        // "note.txt" row is kept.
        delete(filename);
        deleteDOC(filename);
        // 开始组装第一条数据
        ContentValues values = new ContentValues();
        values.put("name", filename);
        values.put("path", filepath);
        values.put("file", file);
        db.insert("history", null, values);
    }
    private void delete(String filename) {
        // Matches the name exactly through a bound argument, so one call removes every row with
        // that name.
        db.delete("history", "name = ?", new String[]{filename});
    }
    private void deleteDOC(String filename) {
        // Only the final ".txt" becomes ".doc", so "txtnote.txt" becomes "txtnote.doc".
        filename=filename.replaceFirst("\\.txt$",".doc");
        db.delete("history", "name = ?", new String[]{filename});
    }
    private void update() {
        ContentValues values = new ContentValues();
        values.put("pages", 520);
        db.update("history", values, "name = ?", new String[] { "Jane Eyre" });
    }
    private  void search(){
        Cursor cursor = db.query("history", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                String name = cursor.getString(cursor.getColumnIndex("name"));
                String author = cursor.getString(cursor.getColumnIndex("author"));
                int pages = cursor.getInt(cursor.getColumnIndex("pages"));
                double price = cursor.getDouble(cursor.getColumnIndex("price"));
                Log.d(TAG, name);
                Log.d(TAG, author);
                Log.d(TAG, String.valueOf(pages));
                Log.d(TAG, String.valueOf(price));
            } while (cursor.moveToNext());
        }
        cursor.close();
    }
    /**
     * Runs on a worker thread. It decodes the file as UTF-8, line by line, and posts the joined
     * text to ocrResult on the UI thread.
     */
    public void getString(String filePath) {
        FileInputStream inputStream = null;
        try {
            // If the file is missing, an empty stream stands for it and ocrResult shows an empty text.
            inputStream = new FileInputStream(filePath);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        InputStreamReader inputReader = null;
        try {
            inputReader = new InputStreamReader(inputStream != null ? inputStream : new ByteArrayInputStream(new byte[0]), "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Closing the buffered reader through the try-with-resources below also closes the file
        // stream under it.
        BufferedReader bufReader = new BufferedReader(inputReader);
        String line="";
        final StringBuffer sb=new StringBuffer("");
        try (bufReader) {
            while ((line = bufReader.readLine()) != null){
                sb.append(line);
                // readLine drops the line ending, so each line gets "\n" back. "a\r\nb" comes out
                // as "a\nb\n", always ending in a newline.
                sb.append("\n");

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
    }
    /**
     * Runs on a worker thread. It removes the history rows for the "name" extra and its ".txt" to
     * ".doc" twin, then the files at path and its ".doc" twin.
     */
    private void delete(){
        delete(name);
        deleteDOC(name);
        File file=new File(path);
        if(file.exists()){
            file.delete();
        }
        // Since onCreate turned a trailing ".doc" into ".txt", this brings the original back. For
        // example, "/x/a.doc" as the extra leads to deleting both "/x/a.txt" and "/x/a.doc".
        File file1=new File(path.replaceFirst("\\.txt$",".doc"));
        if(file1.exists()){
            file1.delete();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WordTextResultActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
}
