/*
 * Shows OCR text received in the "result" extra in an editable box, and lets the user copy it,
 * save it under SplashActivity.scankingpath, or share it. Saving runs on a worker thread. fileInt,
 * set from the spinner, picks between a .doc built with Aspose Words plus a .txt, or a .txt alone.
 * Each saving path records the file in the "history" table through insert and hides the loading
 * dialog on the UI thread. onCreate also copies a raw resource into a "moye" folder on external
 * storage in the background. It opens the database last, and onDestroy closes it.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The views, the chosen save format and the open database are kept in fields so the click
 * listeners and the worker threads can reach them after onCreate returns.
 */
public class OcrResultActivity extends Activity {
    private Context context;
    private EditText ocrResult;
    private EditText name_edit;
    private TextView path_text;
    private ImageView cancel_img,copy_img,save_img,share_img,cancel_save,ok_save;
    private Spinner class_spinner;
    private RelativeLayout save_note;
    private String result;
    /**
     * Spinner position for the save format: 1 writes .doc plus .txt, any other value writes .txt
     * only. The spinner holds one entry, so the position reported is 0 and saves take the .txt
     * branch.
     */
    private int fileInt=0;
    private String file_name;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    private String TAG = "OcrResultActivity";
    /**
     * Root of external storage, read when the activity is created; the raw resource copy goes to
     * dataPath/moye.
     */
    private  String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String SEPARATOR = File.separator;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result);
        context = OcrResultActivity.this;
        ocrResult =  findViewById(R.id.ocrResult);
        name_edit = findViewById(R.id.name_edit);
        path_text = findViewById(R.id.path_text);
        Intent intent = this.getIntent();
        // If the extra is missing this is null, and the edit box shows empty text because TextView
        // treats null as empty.
        result = intent.getStringExtra("result");
        ocrResult.setText(result);
        cancel_img = findViewById(R.id.cancel_img);
        copy_img = findViewById(R.id.copy_img);
        save_img = findViewById(R.id.save_img);
        share_img = findViewById(R.id.share_img);
        class_spinner = findViewById(R.id.class_spinner);
        save_note = findViewById(R.id.save_note);
        cancel_save = findViewById(R.id.cancel_save);
        ok_save = findViewById(R.id.ok_save);

        // The shared touch listener only plays press and release animations and returns false, so
        // the click listeners set below still fire on the same views.
        cancel_img.setOnTouchListener(listener);
        copy_img.setOnTouchListener(listener);
        save_img.setOnTouchListener(listener);
        cancel_save.setOnTouchListener(listener);
        ok_save.setOnTouchListener(listener);

        share_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //分享文件所在目录
                String sdPath = SplashActivity.scankingpath+"/";
                // The share target is always the .txt of the name currently typed, whichever
                // format the spinner chose.
                String share_file=sdPath+name_edit.getText().toString()+".txt";
                shareFile(share_file,context);
            }
        });

        cancel_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_note.setVisibility(View.GONE);
            }
        });
        ok_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is shown before the worker starts, and the save methods hide it
                // through runOnUiThread on success or failure.
                LoadingDialog.getInstance(OcrResultActivity.this).show();
                LoadingDialog.getInstance(OcrResultActivity.this).setText("");
                LoadingDialog.getInstance(OcrResultActivity.this).setNote("保存中...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // In the .doc branch the companion .txt is written after the .doc and adds
                        // no history row. Only saveword's callback hides the dialog.
                        if(fileInt==1){
                            saveword(ocrResult.getText().toString(),name_edit.getText().toString());
                            savetxtDoc(ocrResult.getText().toString(),name_edit.getText().toString());
                        }else {
                            savetxt(ocrResult.getText().toString(),name_edit.getText().toString());
                        }
                    }
                }).start();
            }
        });
        // The resource copy runs off the UI thread so onCreate is not blocked, and nothing reports
        // when it finishes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File datadirectory = new File( dataPath+ "/moye");
                if (!datadirectory.exists()) {
                    datadirectory.mkdir();
                }
                copyFilesFromRaw(OcrResultActivity.this, R.raw.moye, "msocrres.orp",
                        dataPath + "/moye", 35651584);
            }
        }).start();
        File file = new File(SplashActivity.scankingpath);
        // mkdir creates only the last directory level, so this relies on the parent of
        // scankingpath already existing.
        if (!file.exists()) { file.mkdir(); }
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        copy_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Copies the text as it now stands in the edit box, with the user's corrections.
                copyStr(ocrResult.getText().toString());
                Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });
        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                save_note.setVisibility(View.VISIBLE);
            }
        });
        // The license is applied before any Document is built in saveword; a failure is only
        // printed.
        applyLicense();
        //加载下拉菜单
        initClass();

        // The pattern has no colons, so the result is usable as a file name. It has one-second
        // resolution, so two saves within the same second get the same default name, and insert
        // then replaces the earlier history row.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd-HHmmss");// 设置日期格式
        file_name = df.format(new Date());
        name_edit.setText(file_name);// new Date()为获取当前系统时间
        path_text.setText(SplashActivity.scankingpath);

        // The database opened here is also written from the save worker threads through insert.
        dbHelper = new DatabaseHelper(this, "scanking.db", null, 1);
        db = dbHelper.getWritableDatabase();

    }
    /**
     * Down and move both play the pressed animation and up plays the released one; returning false
     * leaves the event for the click listener.
     */
    private View.OnTouchListener listener=new View.OnTouchListener() {
        public boolean onTouch(View v,MotionEvent event) {
            if(event.getAction()==MotionEvent.ACTION_DOWN){
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.rfid_item_down));
            }
            if(event.getAction()==MotionEvent.ACTION_UP){
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.rfid_item_up));
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE){
                v.startAnimation(AnimationUtils.loadAnimation(context,R.anim.rfid_item_down));
            }
                return false;
            }
    };
    //复制
    private boolean copyStr(String paramStr) {
        try {
            ClipboardManager localClipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData mClipDat = ClipData.newPlainText("Label", paramStr);
            localClipboardManager.setPrimaryClip(mClipDat);
            return true;
        } catch (Exception localException) {
            return false;
        }
    }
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
     * Font and paragraph settings are set on the builder before write, so they apply to the
     * inserted text. Aspose measures the first-line indent in points. The whole content goes in as
     * one run and one paragraph. On failure the save panel stays open so the user can retry.
     */
    public void saveword(String Content, String Name){
        try {
            // 生成空文档。
            Document doc = new Document();
            // 将字符串插入文档。使用指定的格式打开并插入文本。
            // DocumentBuilder类提供了简单的方式将文本、段落、表格以及其他文档元素添加到文档中。
            DocumentBuilder builder = new DocumentBuilder(doc);
            //设置字体
            Font font = builder.getFont();
            font.setSize(12);
            font.setBold(false);
            font.setName("宋体");
            ParagraphFormat paragraphFormat = builder.getParagraphFormat();
            paragraphFormat.setFirstLineIndent(12.00);
            //确保段落不会跨页显示（也就是说只允许在一页显示）
            paragraphFormat.setKeepTogether(true);
            // 插入文本
            builder.write(Content);
            // Aspose chooses the output format from the .doc extension.
            doc.save(SplashActivity.scankingpath+"/"+Name + ".doc");
            // History type 2 marks a .doc, and savetxt uses 1 for a .txt.
            insert(Name + ".doc", SplashActivity.scankingpath+"/"+Name + ".doc",2);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(OcrResultActivity.this).hide();;
                    Toast.makeText(OcrResultActivity.this.context, "保存成功！", Toast.LENGTH_SHORT).show();
                    save_note.setVisibility(View.GONE);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LoadingDialog.getInstance(OcrResultActivity.this).hide();
                    Toast.makeText(context, "保存出错！", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
    /**
     * Has no error handling: the history row is inserted whether or not the write worked. When
     * shareFile calls it on the UI thread, runOnUiThread runs the block at once.
     */
    private void savetxt(String Content, String Name) {
        new File(SplashActivity.scankingpath+"/"+Name + ".txt").delete();//重写，writeTxtToFile会追加
        FileUtils.writeTxtToFile(Content, SplashActivity.scankingpath+"/", Name + ".txt");
        insert(Name + ".txt", SplashActivity.scankingpath+"/"+Name + ".txt",1);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadingDialog.getInstance(OcrResultActivity.this).hide();;
                Toast.makeText(OcrResultActivity.this.context, "保存成功！", Toast.LENGTH_SHORT).show();
                save_note.setVisibility(View.GONE);
            }
        });
    }
    /**
     * Unlike savetxt it neither deletes an existing file first nor touches history or the UI, so
     * text is added to any .txt already under that name.
     */
    private void savetxtDoc(String Content, String Name){
        FileUtils.writeTxtToFile(Content, SplashActivity.scankingpath+"/", Name + ".txt");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // The dialog instance is cleared whenever the activity pauses.
        LoadingDialog.setInstance(null);
    }
    @Override
    protected void onDestroy() {
        // The helper is closed before super.onDestroy, after which the db field must not be used.
        dbHelper.close();
        super.onDestroy();
    }
    /**
     * Fills the format spinner with a single "文本" entry and records the selected position in
     * fileInt.
     */
    private void initClass(){
        //先new出一个下拉菜单适配器并指定下拉选项的样式

        ArrayAdapter<String> adapter=new ArrayAdapter<String>(OcrResultActivity.this,androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        //为适配器添加下拉选项
        adapter.add("文本");
        //将适配器添加到下拉列表上
        class_spinner.setAdapter(adapter);

        class_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            //选中下拉框便调用响应方法
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                                       int position, long id) {
                fileInt=position;
            }
            //未选中下拉框调用，虽然是抽象方法，但如果不需要也应该把它加上
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }
    /**
     * Deleting by name first keeps one history row per file name. Saving "a" as text twice leaves
     * one "a.txt" row, while "a.txt" and "a.doc" are separate rows because the name includes the
     * extension.
     */
    private void insert(String name, String path,int file) {
        delete(name);
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("path", path);
        values.put("file", file);
        db.insert("history", null, values);
    }
    private void  delete(String  name){
        db.delete("history","name = ?", new String[] { name });
    }
    private void update() {
        ContentValues values = new ContentValues();
        values.put("pages", 520);
        // Writes the fixed value 520 into the pages column of rows whose name is "Jane Eyre".
        db.update("history", values, "name = ?", new String[] { "Jane Eyre" });
    }
    /**
     * Logs the name, author, pages and price of every history row. On an empty table moveToFirst
     * is false, the loop is skipped, and the cursor is still closed.
     */
    private void search() {
        // 查询history表中所有的数据
        Cursor cursor = db.query("history", null, null, null, null, null, null);
        if (cursor.moveToFirst()) {
            do {
                // 遍历Cursor对象，取出数据并打印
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
     * Opens the raw resource, makes sure the target directory exists with mkdirs, and writes the
     * file once. If it comes out shorter than orplength it is written one more time, and the
     * length after that second pass is not checked.
     */
    public static void copyFilesFromRaw(Context context,int id, String fileName, String storagePath,long orplength) {
        InputStream inputStream = context.getResources().openRawResource(id);
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File file1 =readInputStream(storagePath + SEPARATOR +fileName, inputStream);
        // A single read can leave the file shorter than the expected size; the retry rewrites it
        // from a freshly opened stream, since the first pass consumed and closed this one.
        if(file1.length()<orplength){
            file1 = readInputStream(storagePath + SEPARATOR +fileName, context.getResources().openRawResource(id));
        }
    }
    /**
     * Replaces any file at storagePath with the stream's bytes, copied in 1024-byte chunks.
     * try-with-resources on the parameter closes the input on every path. On any exception it logs
     * and still returns the file, which may be partial or absent, so callers must check its
     * length.
     */
    public static File readInputStream(String storagePath, InputStream inputStream) {
        File file = new File(storagePath);
        try (inputStream) {
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int len = 0;
                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
                fos.close();
                inputStream.close();
            }
            return file;
        } catch (Exception e) {
            Log.e("kkkk", "err:" + e.toString());
            e.printStackTrace();
            return file;
        }
    }
    // 分享文件
    public void shareFile(String path,Context context) {
        Intent shareIntent = null;
        File file = new File(path);
        if(!file.exists()){
            savetxt(ocrResult.getText().toString(),name_edit.getText().toString());
        }
        Uri shareFileUri = FileProvider.getUriForFile(context,  context.getPackageName() + ".provider", file);
        shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        // For a .txt path this yields "text/plain".
        shareIntent.setType(getMimeType(file.getPath()));
        shareIntent.putExtra(Intent.EXTRA_STREAM, shareFileUri);
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, "分享文件"));
    }
    //获取文件Mime type
    private String getMimeType(String filePath) {
        MimeTypeMap map = MimeTypeMap.getSingleton();
        // The extension is what follows the last dot, whatever other characters (spaces, non-ASCII
        // letters) the name holds; for one with no known type the lookup returns null.
        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
        String type = map.getMimeTypeFromExtension(ext.toLowerCase());
        return type;
    }
}
