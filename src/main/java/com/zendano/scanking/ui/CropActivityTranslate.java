/*
 * Lets the user load a photo from the camera, rotate and crop it, and turn the crop into text that
 * is passed to OcrResultActivityTranslate along with the chosen language position. The language
 * spinner picks one of two recognizers. Positions 5 and 23 run MsOcrEngine on a worker thread,
 * using a model file copied from a raw resource into a "moye" folder on external storage. Every
 * other position builds a TextRecognitionProcessor, whose callback opens the result screen. The
 * selected position and a scan counter persist in the "scankingInfo" preferences, and the counter
 * gates each scan. The engine field is created under the class-object lock from both the startup
 * thread and the scan path, and is disposed in onDestroy.
 */
package com.zendano.scanking.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.edmodo.cropper.CropImageView;
import com.google.mlkit.vision.text.chinese.ChineseTextRecognizerOptions;
import com.google.mlkit.vision.text.devanagari.DevanagariTextRecognizerOptions;
import com.google.mlkit.vision.text.japanese.JapaneseTextRecognizerOptions;
import com.google.mlkit.vision.text.korean.KoreanTextRecognizerOptions;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;
import com.microsoft.msocr.MsOcrEngine;
import com.microsoft.msocr.MsOcrLine;
import com.microsoft.msocr.MsOcrRegion;
import com.microsoft.msocr.MsOcrResults;
import com.zendano.scanking.BitmapUtils;
import com.zendano.scanking.R;
import com.zendano.scanking.widget.LoadingDialog;
import com.yyt.mlkit.vision.ocr.OcrResult;
import com.yyt.mlkit.vision.ocr.VisionImageProcessor;
import com.yyt.mlkit.vision.ocr.java.textdetector.TextRecognitionProcessor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class CropActivityTranslate extends Activity {
    private static final String SEPARATOR = File.separator;
    /**
     * Index into the language spinner's list. It is restored from and saved to preferences, and it
     * is the only input scan uses to choose a recognizer and an engine code.
     */
    private int languagePositon = 0;
    private static final int GUIDELINES_ON_TOUCH = 1;
    private static final int REQUEST_IMAGE_CAPTURE = 1001;
    private static final int REQUEST_CHOOSE_IMAGE = 1002;
    private boolean first = true;
    /**
     * The image last loaded or rotated. The rotate button works on it, and when it is null the
     * button falls back to the bitmap shown inside the crop view.
     */
    private Bitmap imageBitmap;
    private CropImageView cropImageView;
    /**
     * For a camera capture this is the MediaStore row created before launch, which
     * onActivityResult decodes. For a gallery pick it is the URI taken from the result intent.
     */
    private Uri imageUri;
    private ImageView scan,camara_img,xuanzhuan;
    private TextView title;
    private Spinner language_spinner;
    /**
     * Shared between the startup thread and the scan thread. Each creation sits inside
     * synchronized(CropActivityTranslate.class) with a null check, so one activity instance ends
     * up with at most one engine.
     */
    private MsOcrEngine mMsOcrEngine;
    /**
     * Root of external storage, read when the activity object is constructed. The model lives in
     * its "moye" subfolder.
     */
    private String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * True only while startOcr is walking the engine's results; every return path sets it back to
     * false.
     */
    private boolean isOcring = false;
    private Context context;
    /**
     * Rebuilt by createyytOcr before each scan that does not use MsOcrEngine, after stopping the
     * previous processor. It is stopped again in onPause.
     */
    private VisionImageProcessor imageProcessor;
    private SharedPreferences mSharedPreferences;
    /**
     * Wires the buttons and crop controls, restores the saved language position, and starts a
     * thread that copies the model file and creates the engine ahead of any scan.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop_translate);
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        languagePositon = mSharedPreferences.getInt("languagePositon", 0);
        context = this;
        final ToggleButton fixedAspectRatioToggleButton = findViewById(R.id.fixedAspectRatioToggle);
        final TextView aspectRatioXTextView = findViewById(R.id.aspectRatioX);
        final SeekBar aspectRatioXSeek = findViewById(R.id.aspectRatioXSeek);
        final TextView aspectRatioYTextView = findViewById(R.id.aspectRatioY);
        final SeekBar aspectRatioYSeek = findViewById(R.id.aspectRatioYSeek);
        final Spinner showGuidelinesSpinner = findViewById(R.id.showGuidelinesSpin);
        cropImageView = findViewById(R.id.CropImageView);
        final ImageView croppedImageView = findViewById(R.id.croppedImageView);
        camara_img = findViewById(R.id.camara_img);
        scan = findViewById(R.id.scan);
        xuanzhuan = findViewById(R.id.xuanzhuan);
        language_spinner = findViewById(R.id.language_spinner);
        // initLanguage must run before setSelection so the spinner has an adapter with items to
        // select.
        initLanguage();
        language_spinner.setSelection(languagePositon);
        // The shared touch listener only plays press animations and returns false, so the click
        // listeners below still receive the tap.
        scan.setOnTouchListener(listener);
        camara_img.setOnTouchListener(listener);
        xuanzhuan.setOnTouchListener(listener);
        xuanzhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap turns the image a further 90 degrees clockwise and stores the result,
                // so four taps bring it back to its first orientation.
                if(imageBitmap!=null){
                    imageBitmap = adjustPhotoRotation(imageBitmap,90);
                    cropImageView.setImageBitmap(imageBitmap);
                }else {
                    // With no stored bitmap, the one shown inside the crop view is read from its
                    // inner ImageView. The cast requires that drawable to be a BitmapDrawable.
                    Drawable drawable = ((ImageView) cropImageView.findViewById(com.edmodo.cropper.R.id.ImageView_image)).getDrawable();
                    if (drawable != null) {
                        imageBitmap = ((BitmapDrawable) drawable).getBitmap();
                        imageBitmap = adjustPhotoRotation(imageBitmap,90);
                        cropImageView.setImageBitmap(imageBitmap);
                    }
                }
            }
        });
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isScan both checks and increments the stored counter. A refused attempt is not
                // counted, and an allowed one is counted before recognition starts.
                if(isScan()){
                    scan();
                }
            }
        });
        camara_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                checkCameraPermission(); // 调用封装的检查和请求权限的方法
            }
        });
        title = findViewById(R.id.title);
        fixedAspectRatioToggleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(final CompoundButton buttonView,
                                                 final boolean isChecked) {
                        // The ratio is reapplied from the seek bars on every toggle, and the bars
                        // can be moved only while the ratio is fixed.
                        cropImageView.setFixedAspectRatio(isChecked);
                        cropImageView.setAspectRatio(
                                aspectRatioXSeek.getProgress(),
                                aspectRatioYSeek.getProgress());
                        aspectRatioXSeek.setEnabled(isChecked);
                        aspectRatioYSeek.setEnabled(isChecked);
                    }
                });
        // Both bars stay disabled until the toggle is checked.
        aspectRatioXSeek.setEnabled(false);
        aspectRatioYSeek.setEnabled(false);
        aspectRatioXTextView.setText(String.valueOf(aspectRatioXSeek
                .getProgress()));
        aspectRatioYTextView.setText(String.valueOf(aspectRatioYSeek
                .getProgress()));
        aspectRatioXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Do nothing.
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Do nothing.
            }

            public void onProgressChanged(final SeekBar seekBar,
                                          final int progress, final boolean fromUser) {
                // setProgress(1) re-enters this listener with 1, and the outer call then reads 1
                // back through getProgress. The ratio therefore never gets a zero term.
                if (progress < 1) {
                    seekBar.setProgress(1);
                }
                cropImageView.setAspectRatio(seekBar.getProgress(),
                        aspectRatioYSeek.getProgress());
                aspectRatioXTextView.setText(String.valueOf(seekBar
                        .getProgress()));
            }
        });
        aspectRatioYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            public void onStopTrackingTouch(final SeekBar seekBar) {
                // Do nothing.
            }

            public void onStartTrackingTouch(final SeekBar seekBar) {
                // Do nothing.
            }

            public void onProgressChanged(final SeekBar seekBar,
                                          final int progress, final boolean fromUser) {
                // Same floor of 1 as the X bar, so the Y term is never zero either.
                if (progress < 1) {
                    seekBar.setProgress(1);
                }
                cropImageView.setAspectRatio(
                        aspectRatioXSeek.getProgress(),
                        seekBar.getProgress());
                aspectRatioYTextView.setText(String.valueOf(seekBar
                        .getProgress()));
            }
        });
        showGuidelinesSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(final AdapterView<?> parent,
                                               final View view, final int pos, final long id) {
                        // The spinner position is passed straight to setGuidelines as its mode
                        // value.
                        cropImageView.setGuidelines(pos);
                    }

                    public void onNothingSelected(final AdapterView<?> parent) {
                        // Do nothing.
                    }
                });
        // Selects index 1, GUIDELINES_ON_TOUCH, which reaches setGuidelines through the listener
        // above.
        showGuidelinesSpinner.setSelection(GUIDELINES_ON_TOUCH);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on every launch. copyFilesFromRaw deletes and rewrites the model file each
                // time, not only when it is missing, and 35651584 is the minimum length it accepts
                // before copying a second time.
                File moye = new File(dataPath + "/moye");
                if (!moye.exists()) {
                    moye.mkdir();
                }
                copyFilesFromRaw(CropActivityTranslate.this, R.raw.moye, "msocrres.orp", dataPath + "/moye", 35651584);
                // Same monitor as the check in startOcr and as the static synchronized
                // copyFilesFromRaw, so concurrent first uses still create a single engine.
                synchronized (CropActivityTranslate.class) {
                    if (mMsOcrEngine == null) {
                        mMsOcrEngine = new MsOcrEngine(dataPath + "/moye");
                    }
                }
            }
        }).start();
    }
    @Override
    protected void onResume() {
        super.onResume();
        if (first) {
            first = false;
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        //关闭processor
        if (imageProcessor != null) {
            // Stops the recognition processor while the screen is hidden. The next scan builds a
            // fresh one in any case.
            imageProcessor.stop();
        }
        //实时移除loading
        LoadingDialog.setInstance(null);
    }

    /**
     * 初始化语言
     */
    private void initLanguage() {
        // Item order fixes the positions that scan maps to recognizers: 0–1 Chinese, 3 Japanese, 4
        // Korean, 24–26 Devanagari, and 5 and 23 MsOcrEngine. Every other position, 2 included,
        // uses the Latin recognizer.
        ArrayAdapter<String> mLanguageList = new ArrayAdapter<String>(this,
                androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        mLanguageList.add("简体中文");
        mLanguageList.add("繁体中文");
        mLanguageList.add("英语");
        mLanguageList.add("日语");
        mLanguageList.add("韩语");
        mLanguageList.add("俄语");
        mLanguageList.add("德语");
        mLanguageList.add("法语");
        mLanguageList.add("越南语");
        mLanguageList.add("菲律宾");
        mLanguageList.add("马来语");
        mLanguageList.add("西班牙");
        mLanguageList.add("葡萄牙");
        mLanguageList.add("意大利");
        mLanguageList.add("波兰");
        mLanguageList.add("荷兰");
        mLanguageList.add("芬兰");
        mLanguageList.add("丹麦语");
        mLanguageList.add("挪威语");
        mLanguageList.add("匈牙利");
        mLanguageList.add("土耳其");
        mLanguageList.add("捷克语");
        mLanguageList.add("瑞典语");
        mLanguageList.add("希腊语");
        mLanguageList.add("印地语");
        mLanguageList.add("马拉地");
        mLanguageList.add("尼泊尔");
        mLanguageList.add("阿尔巴尼亚");
        mLanguageList.add("加泰罗尼亚");
        mLanguageList.add("克罗地亚");
        mLanguageList.add("爱沙尼亚");
        mLanguageList.add("冰岛");
        mLanguageList.add("印度尼西亚");
        mLanguageList.add("拉脱维亚");
        mLanguageList.add("立陶宛");
        mLanguageList.add("罗马尼亚");
        mLanguageList.add("塞尔维亚");
        mLanguageList.add("斯洛伐克");
        mLanguageList.add("斯洛文尼亚");
        language_spinner.setAdapter(mLanguageList);
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // commit writes synchronously on the UI thread, and the stored value is what
                // onCreate restores on the next launch.
                languagePositon = i;
                SharedPreferences.Editor memberEdit = mSharedPreferences.edit();
                memberEdit.putInt("languagePositon", languagePositon);
                memberEdit.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
    private void startCameraIntentForResult() {
        // Clean up last time's image
        imageUri = null;
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Restricts the intent to one camera package. If that package cannot resolve the intent,
        // the else branch retries without the restriction.
        takePictureIntent.setPackage("com.android.camera");
        // 检查设备是否有相机应用（重要！避免崩溃）
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
                // The camera writes the photo into this MediaStore URI, passed as EXTRA_OUTPUT.
                // onActivityResult reads the field rather than the result intent.
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (Exception e) {
                // 捕获权限或存储错误（如SD卡不可用）
                Log.e("CameraError", "无法创建图像 Uri: " + e.getMessage());
                Toast.makeText(this, "无法打开相机，请检查存储权限或设备状态", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 备用方案：如果 Intent 不可用，尝试直接启动系统相机
            try {
                // 示例：使用 MediaStore 直接启动（需确保权限已授予）
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);

                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
                } else {
                    Toast.makeText(this, "设备不支持相机功能", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // 处理严重错误（如缺少 CAMERA 权限）
                Log.e("CameraError", "备用相机方案失败: " + e.getMessage());
            }
        }
    }

    /**
     * Opens a chooser for any image type. The picked URI comes back in onActivityResult under
     * REQUEST_CHOOSE_IMAGE.
     */
    private void startChooseImageIntentForResult() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CHOOSE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both branches require RESULT_OK, so a cancelled capture or pick leaves the current image
        // in place.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                // Decodes from the URI stored before the camera launched. On IOException the stack
                // trace is printed and the crop view keeps its previous image.
                imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
                cropImageView.setImageBitmap(imageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }

        } else if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == RESULT_OK) {
            // In this case, imageUri is returned by the chooser, save it.
            imageUri = data.getData();
            // Reset first, so a failed decode hands null to the crop view and leaves no earlier
            // bitmap for the rotate button.
            imageBitmap = null;
            try {
                imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cropImageView.setImageBitmap(imageBitmap);
        }
    }
    private void yytOcr(Bitmap bitmap) {
        if (bitmap == null) return;
        // The padding colour is sampled at pixel (1, 1), so the crop must be at least 2×2 or
        // getPixel throws.
        int backColor = bitmap.getPixel(1, 1);
        int imageLW = 10, imageTW = 20;
        // Pads by the same 10 px at the sides and 20 px at top and bottom as startOcr before
        // handing the bitmap to the processor.
        bitmap = bitmapCombine(bitmap, imageLW, imageTW, backColor);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        // Hiding the dialog and starting the result activity are posted with runOnUiThread,
        // because both must happen on the UI thread whatever thread delivers the callback.
        OcrResult ocrResult = new OcrResult() {
            @Override
            public void result(String result) {
                CropActivityTranslate.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance(CropActivityTranslate.this).hide();
                        Intent intent = new Intent();
                        intent.setClass(context, OcrResultActivityTranslate.class);
                        intent.putExtra("result", result);
                        intent.putExtra("language", languagePositon);
                        startActivity(intent);
                    }
                });
            }
        };
        imageProcessor.setOcrResult(ocrResult);
        if (imageProcessor != null) {
            imageProcessor.processBitmap(bitmap);
        }
    }
    /**
     * Maps type 1 to 5 to Chinese, Japanese, Korean, Devanagari or Latin options, each with its
     * own tag. Any other type leaves imageProcessor pointing at the processor just stopped.
     */
    private void createyytOcr(int type){
        //关闭processor
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        if (type == 1) {
            ChineseTextRecognizerOptions options = new ChineseTextRecognizerOptions.Builder().build();
            imageProcessor = new TextRecognitionProcessor(this, options, "cn");
        }else if (type == 2) {
            JapaneseTextRecognizerOptions options = new JapaneseTextRecognizerOptions.Builder().build();
            imageProcessor = new TextRecognitionProcessor(this, options, "ja");
        }else if (type == 3) {
            KoreanTextRecognizerOptions options = new KoreanTextRecognizerOptions.Builder().build();
            imageProcessor = new TextRecognitionProcessor(this, options, "kr");
        }else if (type == 4) {
            DevanagariTextRecognizerOptions options = new DevanagariTextRecognizerOptions.Builder().build();
            imageProcessor = new TextRecognitionProcessor(this, options, "dev");
        }else if (type == 5) {
            TextRecognizerOptions options = new TextRecognizerOptions.Builder().build();
            imageProcessor = new TextRecognitionProcessor(this, options, "latin");
        }
    }

    /**
     * 图片合成
     *
     * @param bitmap  原图片
     * @param addW    添加的宽度
     * @param addH    添加的高度
     * @param bgColor 添加区域的背景色
     * @return 合成后的图片
     */
    private Bitmap bitmapCombine(Bitmap bitmap, int addW, int addH, int bgColor) {
        if (bitmap == null) return null;
        int oldW = bitmap.getWidth();
        int oldH = bitmap.getHeight();
        int newW = oldW + addW * 2;
        int newH = oldH + addH * 2;
        Bitmap newbitmap = Bitmap.createBitmap(newW, newH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(newbitmap);
        // 绘制一个背景
        Paint paint = new Paint();
        paint.setColor(bgColor);
        canvas.drawRect(new Rect(0, 0, newW, newH), paint);
        // 将原图画上去
        canvas.drawBitmap(bitmap, (newW - oldW - addW * 2) / 2 + addW, (newH - oldH - addH * 2) / 2 + addH, null);
        canvas.save();
        canvas.restore();
        return newbitmap;
    }
    private String startOcr(Bitmap bitmap, int language) {
        // Called on a worker thread from scan, and it blocks until the engine returns. Here the
        // model is copied only when the file is missing, unlike on the startup thread.
        File moye = new File(dataPath + "/moye");
        if (!moye.exists()) {
            moye.mkdirs();
        }
        File file1 = new File(dataPath + "/moye/msocrres.orp");
        if (!file1.exists()) {
            copyFilesFromRaw(this, R.raw.moye, "msocrres.orp", dataPath + "/moye", 35651584);
        }
        // A null crop returns an empty string before isOcring is touched.
        if(bitmap==null)return "";
        isOcring = true;
        String result = "";
        int backColor = bitmap.getPixel(1, 1);
        int imageLW = 10, imageTW = 20;
        // The crop is padded by 10 px left and right and 20 px top and bottom. A 100×50 crop
        // becomes 120×90.
        bitmap = bitmapCombine(bitmap, imageLW, imageTW, backColor);
        ByteBuffer byteBuffer = ByteBuffer.allocate(bitmap.getByteCount());
        bitmap.copyPixelsToBuffer(byteBuffer);
        // The engine gets the raw ARGB_8888 bytes, four per pixel, plus width and height. array()
        // works because allocate returns a heap buffer.
        byte[] pixel = byteBuffer.array();
        // The engine is created lazily on first use and reused. onDestroy disposes it. The copy
        // and the engine take one lock, so the engine never reads a file being rewritten.
        synchronized (CropActivityTranslate.class) {
            if (mMsOcrEngine == null) {
                mMsOcrEngine = new MsOcrEngine(dataPath + "/moye");
            }
        }
        MsOcrResults msOcrResults = mMsOcrEngine.recognizeImage(pixel, bitmap.getWidth(), bitmap.getHeight(), language);
        // A null result from the engine yields an empty string.
        if (msOcrResults == null) {
            isOcring = false;
            return "";
        }
        // Walks regions, then lines, then words. A null region or line stops the walk and returns
        // the text gathered so far.
        for (int i = 0; i < msOcrResults.getRegionCount(); i++) {
            MsOcrRegion region = msOcrResults.getRegionWithIndex(i);
            if (region == null) {
                isOcring = false;
                return result;
            }
            int lineCount = region.getLineCount();
            for (int j = 0; j < lineCount; j++) {
                MsOcrLine line = region.getLineWithIndex(j);
                if (line == null) {
                    isOcring = false;
                    return result;
                }
                int wordCount = line.getWordCount();
                for (int k = 0; k < wordCount; k++) {
                    String ocrResult = line.getWordWithIndex(k).getText();
                    // The first word starts the result, with no separator before it.
                    if (TextUtils.isEmpty(result)) {
                        result = ocrResult;
                    } else {
                        // For engine language codes 2, 3 and 14, words are joined with no space.
                        // All other codes put one space between the words of a line.
                        if (language == 2 || language == 3 || language == 14) {
                            result = result + ocrResult;
                        } else {
                            // The endsWith check keeps the first word of each new line from
                            // getting a leading space. With code 1 and lines "a b" and "c", the
                            // result goes "a", "a b", "a b\n", "a b\nc", then "a b\nc\n".
                            result = result + (result.endsWith("\n") ? "" : " ") + ocrResult;
                        }
                    }
                }
                // Each line, an empty one included, ends with a newline, so any non-empty result
                // returned here ends in "\n".
                result = result + "\n";
            }
        }
        isOcring = false;
        return result;
    }

    /**
     * 复制模型数据
     *
     * @param context           context
     * @param id                raw id
     * @param fileName          file name
     * @param storageDirectory  存储目录
     * @param minFileLengthByte 文件最小字节，用于简单判断文件是否正确。如果小则会删除源文件，重新复制
     */
    public static synchronized void copyFilesFromRaw(Context context, int id, String fileName,
                                        String storageDirectory, long minFileLengthByte) {
        InputStream inputStream = context.getResources().openRawResource(id);
        File file = new File(storageDirectory);
        if (!file.exists()) {
            file.mkdirs();
        }
        // static synchronized locks CropActivityTranslate.class, the same monitor the
        // engine-creation blocks use. The file is always written once. If it is shorter than
        // minFileLengthByte, it is written once more from a freshly opened stream, with no further
        // retry or error if it is still short.
        File file2 = readInputStream(storageDirectory + SEPARATOR + fileName, inputStream);
        long length = file2.length();
        if (length < minFileLengthByte) {
            // 第一次读取已关闭流，重新打开后再复制
            file2 = readInputStream(storageDirectory + SEPARATOR + fileName,
                    context.getResources().openRawResource(id));
        }
    }

    /**
     * 读取流文件
     *
     * @param storageFile 存储文件绝对路径
     * @param inputStream 文件流
     */
    public static File readInputStream(String storageFile, InputStream inputStream) {
        // Deletes any existing file and streams the input out in 1 KB chunks, closing both streams
        // on success and on failure. The File is returned even after an exception, possibly short
        // or empty, which the length check in copyFilesFromRaw then sees.
        File file = new File(storageFile);
        FileOutputStream fos = null;
        try {
            // 如果文件存在则删除
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;
            while ((length = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            inputStream.close();
        } catch (Exception e) {
            Log.e("kkkk", "err:" + e.toString());
            e.printStackTrace();
            try { inputStream.close(); if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
        return file;
    }
    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree)

    {
        Matrix matrix = new Matrix();

        // Rotates about the centre, then shifts the result so it fills a canvas with width and
        // height swapped. For 90 degrees and a 200×100 bitmap, the centre rotation has translation
        // (150, -50). postTranslate adds (100 - 150, 0 + 50) = (-50, 50), so the old top-left
        // lands at (100, 0), the top-right of the new 100×200 canvas.
        matrix.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);

        float targetX, targetY;

        // Only 90 is passed by the calls in this class. Any other angle puts the original origin
        // at (height, width).
        if (orientationDegree == 90) {

            targetX = bm.getHeight();

            targetY = 0;

        } else {

            targetX = bm.getHeight();

            targetY = bm.getWidth();

        }

        final float[] values = new float[9];

        matrix.getValues(values);

        float x1 = values[Matrix.MTRANS_X];

        float y1 = values[Matrix.MTRANS_Y];

        matrix.postTranslate(targetX - x1, targetY - y1);

        // A new ARGB_8888 bitmap is made on each rotation, and the input bitmap is not changed.
        Bitmap canvasBitmap = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();

        Canvas canvas = new Canvas(canvasBitmap);

        canvas.drawBitmap(bm, matrix, paint);

        return canvasBitmap;

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine created by the startup thread or by startOcr for this activity.
        if(mMsOcrEngine!=null){
            mMsOcrEngine.dispose();
        }
    }
    private Boolean isScan() {
        // Reloads the same preferences file that onCreate opened.
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        int scanTimes = getScanTimes();
        int num = scanTimes+1;
        // A scan is refused only when all three hold: the stored count is above
        // CheckOrderActivity.freeTimes, money is positive, and userVip is below 1. A refusal opens
        // UserActivity and leaves the count unchanged. With freeTimes 3, stored counts 0 to 3 pass
        // and become 1 to 4, and the next tap at count 4 is refused.
        if(scanTimes>CheckOrderActivity.freeTimes&&CheckOrderActivity.money>0&&CheckOrderActivity.userVip<1){
            Toast.makeText(this, "试用期已经结束，请升级到高级会员", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(this, UserActivity.class);
            startActivity(intent);
            return false;
        }else {
            SharedPreferences.Editor memberEdit = mSharedPreferences.edit();
            memberEdit.putInt("scanTimes", num);
            memberEdit.commit();
            return true;
        }
    }
    private int getScanTimes() {
        // Returns 0 when the key has never been written.
        return mSharedPreferences.getInt("scanTimes", 0);
    }
    /**
     * Plays the press animation on down and move and the release animation on up. Returning false
     * leaves the event unconsumed, so the view's click handling still runs.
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
     * 扫描文字
     */
    private void scan () {
        // The dialog is shown before a path is chosen. Each path hides it from the UI thread when
        // its result arrives.
        LoadingDialog.getInstance(CropActivityTranslate.this).show();
        LoadingDialog.getInstance(CropActivityTranslate.this).setText("");
        // The crop is taken on the UI thread before any worker starts, so later changes to the
        // crop view do not affect this scan.
        Bitmap croppedImage = cropImageView.getCroppedImage();
        if(languagePositon==5||languagePositon==23){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Positions 5 and 23 map to engine codes 19 and 11, replacing the initial 1.
                    // startOcr blocks, so it runs here on a new thread, and the result activity is
                    // started through runOnUiThread.
                    int language = 1;
                    if (languagePositon == 5) language = 19;
                    if (languagePositon == 23) language = 11;
                    String finalResult = startOcr(croppedImage, language);
                    CropActivityTranslate.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance(CropActivityTranslate.this).hide();
                            Intent intent = new Intent();
                            intent.setClass(context, OcrResultActivityTranslate.class);
                            intent.putExtra("result", finalResult);
                            intent.putExtra("language", languagePositon);
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        }else if (languagePositon==0||languagePositon==1){
            // These branches rebuild the processor for the chosen script and call yytOcr on the UI
            // thread. The result screen opens from the processor's callback.
            createyytOcr(1);
            yytOcr(croppedImage);
        }else if (languagePositon == 3){
            createyytOcr(2);
            yytOcr(croppedImage);
        }else if (languagePositon == 4){
            createyytOcr(3);
            yytOcr(croppedImage);
        }else if (languagePositon == 24||languagePositon == 25||languagePositon == 26){
            createyytOcr(4);
            yytOcr(croppedImage);
        }else {
            createyytOcr(5);
            yytOcr(croppedImage);
        }
    }
    /**
     * Matched in onRequestPermissionsResult, and distinct from the activity-result codes 1001 and
     * 1002.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;
    private void checkCameraPermission() {
        // 检查 CAMERA 权限
        int permissionStatus = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // When the permission is missing, the explanation dialog comes first. The system request
        // is made only from its positive button.
        if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
            // 权限未授予，向用户解释原因
            showPermissionExplanationDialog();
        } else {
            // 权限已授予，直接启动相机
            startCameraIntentForResult();
        }
    }
    // 请求 CAMERA 权限
    private void requestCameraPermission() {
        ActivityCompat.requestPermissions(
                this,
                new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE
        );
    }
    // 处理权限请求结果
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            // An empty grantResults array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，启动相机
                startCameraIntentForResult();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                // 权限被拒绝但用户未选择"不再询问"，提示原因
                showPermissionExplanation();
            } else {
                // 权限被永久拒绝，引导去设置页手动开启
                showGoToSettingsDialog();
            }
        }
    }
    // 显示权限解释（首次申请或短暂拒绝时）
    private void showPermissionExplanation() {
        Toast.makeText(this, "没有相机权限将无法实现扫描！", Toast.LENGTH_SHORT).show();
    }
    // 引导用户去设置页手动开启权限
    private void showGoToSettingsDialog() {
        Toast.makeText(this, "没有相机权限，请到设置中手动开启相机权限！", Toast.LENGTH_SHORT).show();
    }
    private void showPermissionExplanationDialog() {
        // Not cancelable, so the user must choose agree or cancel. Cancel only shows a toast and
        // never requests the permission.
        new AlertDialog.Builder(this)
                .setTitle("需要相机权限支持")
                .setMessage("我们申请相机权限用于扫描文字，以便识别内容。请允许权限以继续使用该功能。")
                .setPositiveButton("同意", (dialog, which) -> {
                    // 用户点击同意，请求权限
                    requestCameraPermission();
                })
                .setNegativeButton("取消", (dialog, which) -> {
                    // 用户取消，功能被限制
                    Toast.makeText(this, "功能受限，无法使用", Toast.LENGTH_SHORT).show();
                })
                .setCancelable(false)
                .show();
    }

}
