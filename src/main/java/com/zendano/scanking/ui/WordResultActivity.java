/*
 * Converts the Word document named in the launching intent to a PDF and displays it, with an
 * option to delete the document. onCreate reads the "name" and "path" extras, registers the Aspose
 * license, then starts a worker thread for savePdf. savePdf loads the file with Aspose Words,
 * writes a PDF next to it and hands that PDF to the PDFView on the UI thread. The delete button
 * confirms first, then on a worker thread removes the history row and the file and finishes the
 * activity. The database handle it uses is opened in onResume and closed in onPause.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.aspose.words.Document;
import com.aspose.words.License;
import com.github.barteksc.pdfviewer.PDFView;
import com.zendano.scanking.R;
import com.zendano.scanking.sqlite.DatabaseHelper;
import com.zendano.scanking.widget.LoadingDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class WordResultActivity extends Activity {
    private Context context;

    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;

    private PDFView pdfView;

    private TextView path_text;
    private ImageView delete_img;

    private String name;
    private String pdf_path;

    private String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    private final String storageDir = Environment.getExternalStorageDirectory() + "/scanking" + File.separator;

    /**
     * Returns false so the click listeners on the same view still receive the tap. Down and move
     * play the pressed animation and up plays the release one; any other action, such as cancel,
     * plays nothing.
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_result_pdf);
        path_text=findViewById(R.id.path_text);
        pdfView=findViewById(R.id.pdfView);
        context=this;
        delete_img=findViewById(R.id.delete_img);
        delete_img.setOnTouchListener(listener);
        // Nothing is deleted until the positive button is pressed; the negative button passes a
        // null listener and only dismisses the dialog.
        delete_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //创建提示框
                new AlertDialog.Builder(WordResultActivity.this)
                        .setMessage("是否删除？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The row delete and the file delete run off the UI thread;
                                // delete() posts back to the UI thread itself for the toast and
                                // finish().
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
        // Both extras may be absent. When "path" is absent, nothing is converted or shown, and the
        // delete handler would be left without a file path.
        Intent intent=getIntent();
        name=intent.getStringExtra("name");
        pdf_path=intent.getStringExtra("path");
        // Registered before the conversion thread starts, so the Document in savePdf is created
        // after the license call. A license failure is only printed, and conversion still goes
        // ahead.
        applyLicense();
        if(pdf_path!=null){
            // Display only: "/storage/emulated/0/scanking/a.doc" is shown as
            // "/sdcard/scanking/a.doc". The real path in pdf_path is left as it is.
            path_text.setText(pdf_path.replace("storage/emulated/0","sdcard"));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    savePdf();
                }
            }).start();
        }

    }

    /**
     * A new helper and writable handle are created on every resume, to pair with the close in
     * onPause. delete() relies on db from the most recent resume.
     */
    @Override
    protected void onResume() {
        super.onResume();
        //数据库
        dbHelper = new DatabaseHelper(this, "scanking.db", null, 1);
        db = dbHelper.getWritableDatabase();
    }
    @Override
    protected void onPause() {
        super.onPause();
        dbHelper.close();
    }
    /**
     * Runs on a worker thread. It removes the history row whose name equals the "name" extra, then
     * the file at pdf_path, which is the source document rather than the PDF that savePdf writes.
     */
    private void delete(){
        delete(name);
        File file1=new File(pdf_path);
        if(file1.exists()){
            file1.delete();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WordResultActivity.this, "删除成功！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }
    private void delete(String filename) {
        db.delete("history", "name = ?", new String[]{filename});
    }
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }

    /**
     * Runs on a worker thread, so every UI call, including the loading dialog, goes through
     * runOnUiThread. The dialog shown here is hidden on both the success path and the failure
     * path.
     */
    private void savePdf(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //开始动画
                LoadingDialog.getInstance(WordResultActivity.this).show();
                LoadingDialog.getInstance(WordResultActivity.this).setText("");
                LoadingDialog.getInstance(WordResultActivity.this).setNote("加载中...");
            }
        });

        if (pdf_path != null) {
            try (InputStream docStream = new FileInputStream(pdf_path)) {
                Document doc = new Document(docStream);
                // Only a final ".doc" (in any case) gives way to ".pdf", so "a.doc.doc" becomes
                // "a.doc.pdf"; a path without it gains ".pdf", and the save never targets the source.
                final String outputPDF = pdf_path.replaceFirst("(?i)\\.doc$", "") + ".pdf";
                // Any earlier conversion output at the same path is removed before saving, so the
                // save always writes a new file.
                File file=new File(outputPDF);
                if(file.exists()){
                    file.delete();
                }
                // Aspose picks the output format from the ".pdf" extension of outputPDF.
                doc.save(outputPDF);
                // PDFView must be touched on the UI thread, and the dialog is hidden only after
                // the file has been handed to the viewer.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        viewPDFFile(outputPDF);
                        LoadingDialog.getInstance(WordResultActivity.this).hide();
                    }
                });
            } catch (Exception ex) {
                // Any failure, whether opening, parsing or saving, ends here. No PDF is shown, and
                // the user only sees a toast.
                ex.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance(WordResultActivity.this).hide();
                        Toast.makeText(WordResultActivity.this, "加载失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }
    /**
     * Looks the view up again by the same id as the pdfView field. It must be called on the UI
     * thread, as savePdf does.
     */
    public void viewPDFFile(String fileName) {
        PDFView pdfView = findViewById(R.id.pdfView);
        pdfView.fromFile(new File(fileName)).load();
    }
    /**
     * Reads the license from the raw resource. An exception is printed, not rethrown, so callers
     * carry on unlicensed.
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
}
