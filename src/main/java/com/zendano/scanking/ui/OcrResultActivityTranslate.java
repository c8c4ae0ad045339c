/*
 * Shows OCR text passed in the launching intent, translates it through an HTTP translation
 * service, and saves, copies or shares the original text together with its translation. onCreate
 * binds the views and listeners, fills lisCode so that its indexes line up with the positions of
 * the two language spinners, and opens the history database that insert and delete use. Saving
 * runs on a worker thread: fileInt, set from class_spinner, chooses between writing a .doc with
 * Aspose.Words plus a .txt, or a .txt alone, and each branch records one history row. The
 * translate button sends an asynchronous GET and shows the tgt_text field of the JSON reply in
 * tanslateResult.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class OcrResultActivityTranslate extends Activity {
    private EditText ocrResult;
    private TextView path_text;
    private ImageView cancel_img;
    private ImageView copy_img;
    private ImageView save_img;
    private EditText name_edit;
    /**
     * Default base name for saved files, set from a timestamp near the end of onCreate and copied
     * into name_edit, where the user can change it.
     */
    private String file_name;
    private Spinner class_spinner;
    private RelativeLayout save_note;
    private ImageView cancel_save;
    private ImageView ok_save;
    private Context context;
    /**
     * Mirrors class_spinner's selected position; ok_save writes the .doc branch only when this is
     * 1, and any other value writes a plain .txt.
     */
    private int fileInt = 0;

    private ImageView  share_img;
    private DatabaseHelper dbHelper;
    private SQLiteDatabase db;
    /**
     * Root of external storage, read once when the activity is constructed; the background
     * raw-resource copy writes under its "moye" subfolder.
     */
    private String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();

    private static final String SEPARATOR = File.separator;

    /**
     * 翻译功能
     */
    private Spinner language_spinner;
    private Spinner language_spinner2;
    private SharedPreferences mSharedPreferences;
    private ImageView translate_img;
    private TextView tanslateResult;
    private String result;
    /**
     * Shared press animation for the toolbar icons; it returns false so the touch is not consumed
     * and the click listeners set in onCreate still fire.
     */
    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_up));
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            return false;
        }
    };
    /**
     * Index into lisCode for the source language, taken from the intent's "language" extra
     * (default 0, the first entry "zh"); an extra of 2 selects "en".
     */
    private int languagePositon1 = 0;
    /**
     * Index into lisCode for the target language; the initial 2 is always replaced in onCreate by
     * the stored preference, whose default is 0.
     */
    private int languagePositon2 = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ocr_result_translate);
        context = this;
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        // The last chosen target language is restored before initLanguage runs, because
        // initLanguage selects this position in the second spinner.
        languagePositon2 = mSharedPreferences.getInt("languagePositon2", 0);
        ocrResult = findViewById(R.id.ocrResult);
        name_edit = findViewById(R.id.name_edit);
        path_text = findViewById(R.id.path_text);
        language_spinner = findViewById(R.id.language_spinner);
        language_spinner2 = findViewById(R.id.language_spinner2);
        Intent intent = getIntent();
        result = intent.getStringExtra("result");
        languagePositon1 = intent.getIntExtra("language", 0);
        ocrResult.setText(result);
        cancel_img = findViewById(R.id.cancel_img);
        copy_img = findViewById(R.id.copy_img);
        save_img = findViewById(R.id.save_img);
        share_img = findViewById(R.id.share_img);
        class_spinner = findViewById(R.id.class_spinner);
        save_note = findViewById(R.id.save_note);
        cancel_save = findViewById(R.id.cancel_save);
        ok_save = findViewById(R.id.ok_save);
        translate_img = findViewById(R.id.translate_img);
        tanslateResult = findViewById(R.id.tanslateResult);
        cancel_img.setOnTouchListener(listener);
        copy_img.setOnTouchListener(listener);
        save_img.setOnTouchListener(listener);
        translate_img.setOnTouchListener(listener);
        cancel_save.setOnTouchListener(listener);
        ok_save.setOnTouchListener(listener);

        // lisCode is filled later in onCreate by initLanguage, but this lambda only runs on click,
        // so the list is complete by then; both positions must be valid indexes into its 39
        // entries.
        translate_img.setOnClickListener(view -> xiaoniu(ocrResult.getText().toString(), lisCode.get(languagePositon1), lisCode.get(languagePositon2)));
        // Shares the .txt that has the name currently typed in name_edit; shareFile writes that
        // file first if it does not exist yet.
        share_img.setOnClickListener(view -> {
            String path = SplashActivity.scankingpath + "/";
            shareFile((path + name_edit.getText().toString() + ".txt"), context);
        });
        cancel_save.setOnClickListener(v -> save_note.setVisibility(View.GONE));
        // The dialog is shown on the UI thread before the worker starts; each save method hides it
        // again through runOnUiThread when it finishes.
        ok_save.setOnClickListener(v -> {
            LoadingDialog.getInstance(OcrResultActivityTranslate.this).show();
            LoadingDialog.getInstance(OcrResultActivityTranslate.this).setText("");
            LoadingDialog.getInstance(OcrResultActivityTranslate.this).setNote("保存中...");
            new Thread(() -> {
                // In the .doc branch the same combined text is also written to a .txt of the same
                // name, but only the .doc is recorded in history.
                if (fileInt == 1) {
                    saveword(ocrResult.getText().toString() + "\n" + tanslateResult.getText().toString(), name_edit.getText().toString());
                    savetxtDoc(ocrResult.getText().toString() + "\n" + tanslateResult.getText().toString() + "", name_edit.getText().toString());
                }else{
                    savetxt(ocrResult.getText().toString() + "\n" + tanslateResult.getText().toString(), name_edit.getText().toString());
                }
            }).start();

        });
        // The raw resource copy runs off the UI thread; mkdir creates only the last folder level,
        // which works here because dataPath already exists.
        new Thread(() -> {
            File noFile = new File(dataPath + "/moye");
            if (!noFile.exists()) {
                noFile.mkdir();
            }
            // The last argument is the minimum length the copied file must reach; copyFilesFromRaw
            // copies once more when the first result is shorter.
            copyFilesFromRaw(OcrResultActivityTranslate.this,R.raw.moye, "msocrres.orp", dataPath + "/moye",(long)35651584);
        }).start();


        // Makes sure the save folder exists before any save or share builds paths under it; mkdir
        // does not create missing parent folders.
        File file = new File(SplashActivity.scankingpath);
        if (!file.exists()) {
            file.mkdir();
        }
        cancel_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        copy_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                copyStr(ocrResult.getText().toString() + "\n" + tanslateResult.getText().toString());
                Toast.makeText(context, "复制成功！", Toast.LENGTH_SHORT).show();
            }
        });
        save_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save_note.setVisibility(View.VISIBLE);
            }
        });
        // The license is applied here, before any click can reach saveword and create a Document.
        applyLicense();
        initClass();
        // A yyyy-MM-dd-HHmmss name changes every second; two saves within the same second reuse
        // the name, so the .txt is rewritten and insert replaces its history row.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
        file_name = sdf.format(new Date());
        name_edit.setText(file_name);
        path_text.setText(SplashActivity.scankingpath);
        initLanguage();
        //数据库
        dbHelper = new DatabaseHelper(this, "scanking.db", null, 1);
        db = dbHelper.getWritableDatabase();
    }

    /**
     * Any exception from the clipboard service yields false instead of propagating.
     */
    private boolean copyStr(String text) {
        try {
            ClipboardManager cmb = (ClipboardManager) this.getSystemService(CLIPBOARD_SERVICE);
            ClipData cipp = ClipData.newPlainText("Label", text);
            cmb.setPrimaryClip(cipp);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * When loading the license fails, the error is only printed and saving still goes ahead.
     */
    public void applyLicense() {
        License license = new License();
        InputStream isLicense = getResources().openRawResource(R.raw.license);
        try {
            license.setLicense(isLicense);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the whole text as one write with 12-point, non-bold font, a first-line indent of 12
     * and keep-together paragraphs, saves it as <name>.doc in the scan folder, then records it in
     * history with file = 1; if anything throws, no history row is added.
     */
    public void saveword(String text, String fileName) {
        //创建word文档
        try {
            Document doc = new Document();
            DocumentBuilder builder = new DocumentBuilder(doc);
            Font font = builder.getFont();
            font.setSize(12);
            font.setBold(false);
            ParagraphFormat paragraphFormat = builder.getParagraphFormat();
            paragraphFormat.setFirstLineIndent(12);
            paragraphFormat.setKeepTogether(true);
            builder.write(text);

            doc.save(SplashActivity.scankingpath + "/" + fileName + ".doc");
            insert(fileName + ".doc", SplashActivity.scankingpath + "/" + fileName + ".doc",1);
            runOnUiThread(() -> {
                LoadingDialog.getInstance(this).hide();
                Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
                save_note.setVisibility(View.GONE);
            });
        } catch (Exception e) {
            e.printStackTrace();
            LoadingDialog.getInstance(this).hide();
            Toast.makeText(context, "保存出错！", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Runs on the worker thread and records the file in history keyed by its name, so saving again
     * under the same name leaves one row.
     */
    private void savetxt(String src, String name) {
        String path = SplashActivity.scankingpath + "/";
        new File(path + name + ".txt").delete();//重写，writeTxtToFile会追加
        FileUtils.writeTxtToFile(src, path, name + ".txt");
        insert(name + ".txt", path + name +".txt",1);
        runOnUiThread(() -> {
            LoadingDialog.getInstance(this).hide();
            Toast.makeText(context, "保存成功！", Toast.LENGTH_SHORT).show();
            save_note.setVisibility(View.GONE);
        });
    }

    /**
     * Unlike savetxt, it removes no existing file first, adds no history row and does not touch
     * the dialog; saveword handles the UI for this branch.
     */
    private void savetxtDoc(String src, String name) {
        String path = SplashActivity.scankingpath + "/";
        FileUtils.writeTxtToFile(src, path, name + ".txt");
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Clears the instance held by LoadingDialog when the activity pauses, so later calls do
        // not reuse the one built for this activity.
        LoadingDialog.setInstance(null);
    }

    @Override
    protected void onDestroy() {
        // Closing the helper also closes the database it returned, so db must not be used after
        // this.
        dbHelper.close();
        super.onDestroy();
    }

    /**
     * The adapter holds a single entry, so the listener reports position 0 when it is selected.
     */
    private void initClass() {
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        arr_adapter.add("文本");
        class_spinner.setAdapter(arr_adapter);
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
     * Parallel to the spinner adapter built in initLanguage: the spinner item at position i maps
     * to lisCode.get(i), for example position 4 ("韩语") maps to "ko".
     */
    private ArrayList<String> lisCode = new ArrayList<>();//翻译语言对应的代码；
    /**
     * Each add to the adapter is paired with one add to lisCode on the same line, which keeps the
     * two lists index-aligned; both spinners share the same adapter.
     */
    private void initLanguage() {
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<String>(this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        arr_adapter.add("简体中文");lisCode.add("zh");
        arr_adapter.add("繁体中文");lisCode.add("cht");
        arr_adapter.add("英语");lisCode.add("en");
        arr_adapter.add("日语");lisCode.add("ja");
        arr_adapter.add("韩语");lisCode.add("ko");
        arr_adapter.add("俄语");lisCode.add("ru");
        arr_adapter.add("德语");lisCode.add("de");
        arr_adapter.add("法语");lisCode.add("fr");
        arr_adapter.add("越南语");lisCode.add("vi");
        arr_adapter.add("菲律宾");lisCode.add("fil");
        arr_adapter.add("马来语");lisCode.add("ms");
        arr_adapter.add("西班牙");lisCode.add("es");
        arr_adapter.add("葡萄牙");lisCode.add("pt");
        arr_adapter.add("意大利");lisCode.add("it");
        arr_adapter.add("波兰");lisCode.add("pl");
        arr_adapter.add("荷兰");lisCode.add("nl");
        arr_adapter.add("芬兰");lisCode.add("fi");
        arr_adapter.add("丹麦语");lisCode.add("da");
        arr_adapter.add("挪威语");lisCode.add("no");
        arr_adapter.add("匈牙利");lisCode.add("hu");
        arr_adapter.add("土耳其");lisCode.add("tr");
        arr_adapter.add("捷克语");lisCode.add("cs");
        arr_adapter.add("瑞典语");lisCode.add("sv");
        arr_adapter.add("希腊语");lisCode.add("el");
        arr_adapter.add("印地语");lisCode.add("hi");
        arr_adapter.add("马拉地");lisCode.add("mr");
        arr_adapter.add("尼泊尔");lisCode.add("ne");
        arr_adapter.add("阿尔巴尼亚");lisCode.add("sq");
        arr_adapter.add("加泰罗尼亚");lisCode.add("ca");
        arr_adapter.add("克罗地亚");lisCode.add("hr");
        arr_adapter.add("爱沙尼亚");lisCode.add("et");
        arr_adapter.add("冰岛");lisCode.add("is");
        arr_adapter.add("印度尼西亚");lisCode.add("jv");
        arr_adapter.add("拉脱维亚");lisCode.add("lv");
        arr_adapter.add("立陶宛");lisCode.add("lt");
        arr_adapter.add("罗马尼亚");lisCode.add("ro");
        arr_adapter.add("塞尔维亚");lisCode.add("sr");
        arr_adapter.add("斯洛伐克");lisCode.add("sk");
        arr_adapter.add("斯洛文尼亚");lisCode.add("sl");

        language_spinner.setAdapter(arr_adapter);
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                languagePositon1 = i;


            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // languagePositon1 comes from the intent extra; setting the selection also updates it
        // again through the listener above.
        language_spinner.setSelection(languagePositon1, true);


        language_spinner2.setAdapter(arr_adapter);
        language_spinner2.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                languagePositon2 = i;
                // Every target selection is saved at once; commit writes synchronously, so the
                // choice survives even if the activity is killed right after.
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("languagePositon2", languagePositon2);
                editor.commit();

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        language_spinner2.setSelection(languagePositon2, true);

    }

    /**
     * Encodes the text as UTF-8 for the query string; Java always supports UTF-8, so in practice
     * the catch does not run and the original text would be used.
     */
    public void xiaoniu(String str, String language1, String language2) {
        try {
            str = URLEncoder.encode(str, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The from and to values are lisCode entries, and the text goes in the query string of a
        // GET request.
        // the scanking.server setting points it at the loopback stand-in in runs
        String url = System.getProperty("scanking.server", "https://api.niutrans.com") + "/NiuTransServer/translation?from=" + language1 + "&to=" + language2 + "&apikey=YOUR_API_KEY" + "&src_text=" + str;
        // A new client is created on every click; enqueue runs the callbacks on an OkHttp worker
        // thread, which is why every view update goes through runOnUiThread.
        OkHttpClient okHttpClient = new OkHttpClient();
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(context, "翻译失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    String resultString;
                    // The body is parsed whatever the HTTP status; a reply without a tgt_text
                    // field throws JSONException and shows the same failure toast as a network
                    // error.
                    String json = response.body().string();
                    JSONObject jsonObject = new JSONObject(json);
                    resultString = jsonObject.getString("tgt_text");
                    String finalResultString = resultString;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tanslateResult.setText(finalResultString);
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(() -> Toast.makeText(context, "翻译失败！", Toast.LENGTH_SHORT).show());
                }
            }
        });

    }

    /**
     * 数据库
     *
     * @param str
     */
    private void insert(String str, String path,int file) {
        // Deleting by name first keeps at most one history row per file name, so saving test.txt
        // twice leaves a single row pointing at the latest path.
        delete(str);
        ContentValues values = new ContentValues();
        values.put("name", str);
        values.put("path", path);
        values.put("file", file);
        db.insert("history", null, values);
    }

    /**
     * 删除
     */
    private void delete(String str) {
        // Removes every history row whose name matches exactly, extension included.
        db.delete("history", "name = ?", new String[]{str});
    }

    /**
     * 将插入一次性数据库的文件copy到对应路径下
     *
     * @param context     上下文对象
     * @param rawId       文件资源id
     * @param fileName    文件名称
     * @param storagePath 存储文件目录
     */
    public static void copyFilesFromRaw(Context context, int rawId, String fileName, String storagePath, long size) {
        // This first stream is closed by readInputStream, so the retry below has to open a new
        // one.
        InputStream inputStream = context.getResources().openRawResource(rawId);
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The target folder is created with mkdirs first so that the FileOutputStream in
        // readInputStream can create the file.
        File file2 = readInputStream(storagePath + SEPARATOR + fileName, inputStream);
        // If the first copy comes out shorter than size, readInputStream runs again on the same
        // path from a freshly opened stream. It deletes the short file before writing.
        if (file2.length() < size) {
            // At most one retry is made, and its result is not checked again.
            readInputStream(storagePath + SEPARATOR + fileName, context.getResources().openRawResource(rawId));
        }
    }

    /**
     * 读取输入流
     *
     * @param filePath String
     * @param inputStream InputStream
     */
    public static File readInputStream(String filePath, InputStream inputStream) {
        // Returns the File object whatever happens, even when opening or copying fails, so callers
        // should check its length rather than assume success.
        File file = new File(filePath);
        // try-with-resources on the passed stream closes it when the block ends, on both success
        // and failure.
        try (inputStream) {
            if (file.exists()) {
                file.delete();
            }
            try (FileOutputStream fos = new FileOutputStream(file)) {
                byte[] buffer = new byte[1024];
                int len = 0;
                // read returns -1 at end of stream; the last chunk can be shorter than 1024 bytes,
                // which is why only len bytes are written each time.
                while ((len = inputStream.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);//从0开始写起，直到最后一个，这样保证数据正确性
                }
                /**
                 * 特别注意：
                 * 关闭流一定要注意先后顺序，
                 * 一般用谁即关闭谁，先定义的最后关闭
                 */
                fos.flush();
                fos.close();
                // This method closes the caller's stream, on success or failure.
                inputStream.close();
            }
        } catch (Exception e) {
            // Errors are only logged and printed; the caller sees a missing or short file.
            Log.e("kkkk", "err:" + e.toString());
            e.printStackTrace();
        }
        return file;
    }

    /**
     * 分享文件
     *
     * @param filePath 文件的路径
     * @param context  上下文对象
     */
    public void shareFile(String filePath, Context context) {
        // When the .txt is missing, savetxt writes only the OCR text, without the translation,
        // adds a history row and also shows the save toast and hides the save panel.
        File file = new File(filePath);
        if (!file.exists()) {
            savetxt(ocrResult.getText().toString(),name_edit.getText().toString());
        }
        // 使用FileProvider生成文件的Uri
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".provider", file);
        // 创建分享Intent
        Intent intent = new Intent(Intent.ACTION_SEND);
        // getMimeType can return null for an unknown extension, and the intent type is then null.
        intent.setType(getMimeType(file.getPath())); // 设置MIME类型
        intent.putExtra(Intent.EXTRA_STREAM, uri); // 添加文件Uri
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 授予读取权限
        // 启动分享界面
        context.startActivity(Intent.createChooser(intent, "分享文件"));
    }

    /**
     * Takes the text after the last dot, lower-cases it and asks the platform table, so
     * "/x/Scan.TXT" gives "txt" and then "text/plain"; with no dot, lastIndexOf gives -1 and the
     * whole path is used as the extension.
     */
    private String getMimeType(String filePath) {
        // The extension is what follows the last dot, also in a name with spaces or non-ASCII letters.
        String extension = filePath.substring(filePath.lastIndexOf('.') + 1);
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
    }

}
