/*
 * Lets the user pick an image, crop and rotate it, choose a recognition language and turn the
 * cropped area into text, which is passed to OcrResultActivity as the "result" extra. onCreate
 * opens the image picker at once. It also starts a background thread that copies the dictionary
 * file out of the raw resources and creates the MsOcrEngine, under the class lock that
 * copyFilesFromRaw and startOcr also take. The loaded image lives in imageBitmap, which the rotate
 * button replaces and the crop view displays. scan() reads languagePositon, saved in shared
 * preferences, and sends positions 5 and 23 to the MsOcr engine on a worker thread; every other
 * position goes to an ML Kit text processor built by createyytOcr. onResume closes the activity
 * when the picker comes back with no image.
 */
package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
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

/**
 * The crop view holds the selection rectangle; its crop is only read when the scan button is
 * pressed, so rotating and ratio changes only matter for the next scan.
 */
public class CropActivityPicture extends Activity {

    /**
     * Request codes told apart in onActivityResult; only a result matching one of them with
     * RESULT_OK changes the image.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 1001;
    private static final int REQUEST_CHOOSE_IMAGE = 1002;
    /**
     * Holds the MediaStore row created for a camera capture, or the URI returned by the picker;
     * the capture branch of onActivityResult reads the photo back from it.
     */
    private Uri imageUri;
    /**
     * Full, uncropped image currently shown; null until a load succeeds, and onResume uses that
     * null to close the activity.
     */
    private Bitmap imageBitmap;
    private Context context;
    private CropImageView cropImageView;
    private ImageView camara_img;
    private ImageView scan;
    private ImageView xuanzhuan;
    private TextView title;
    /**
     * Index into the language spinner that decides which engine and script scan() uses; it is
     * persisted under "languagePositon" so the choice survives restarts.
     */
    private int languagePositon = 0;
    private SharedPreferences mSharedPreferences;

    /**
     * Replaced by createyytOcr for each ML Kit scan after the previous one is stopped; onPause
     * also stops the current one.
     */
    private VisionImageProcessor imageProcessor;

    private Spinner language_spinner;

    /**
     * True only until the first onResume, which follows onCreate while the picker is being
     * launched, so that resume is not taken as a return without an image.
     */
    private boolean first = true;
    private String dataPath = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Created lazily once, either by the thread started in onCreate or by startOcr, each time
     * inside a block synchronized on CropActivityPicture.class; disposed in onDestroy.
     */
    private MsOcrEngine mMsOcrEngine;

    /**
     * Set true while startOcr walks the engine's results and reset on each of its return paths.
     */
    private boolean isOcring = false;
    private static final String SEPARATOR = File.separator;

    /**
     * Wires the rotate, scan and pick buttons, the aspect-ratio controls and the guideline
     * spinner, and restores the saved language. It then launches the picker and starts the
     * dictionary setup thread, which runs off the UI thread because it writes a large file.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop2);
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        languagePositon = mSharedPreferences.getInt("languagePositon", 0);
        context = this;

        final ToggleButton fixedAspectRatioToggle = findViewById(R.id.fixedAspectRatioToggle);
        final TextView aspectRatioX = findViewById(R.id.aspectRatioX);
        final SeekBar aspectRatioXSeek = findViewById(R.id.aspectRatioXSeek);
        final TextView aspectRatioY = findViewById(R.id.aspectRatioY);
        final SeekBar aspectRatioYSeek = findViewById(R.id.aspectRatioYSeek);
        final Spinner showGuidelinesSpin = findViewById(R.id.showGuidelinesSpin);

        cropImageView = findViewById(R.id.CropImageView);
        final ImageView croppedImageView = findViewById(R.id.croppedImageView);
        camara_img = findViewById(R.id.camara_img);

        scan = findViewById(R.id.scan);

        xuanzhuan = findViewById(R.id.xuanzhuan);
        language_spinner = findViewById(R.id.language_spinner);
        // initLanguage fills the spinner first so the restored index points at a real entry; the
        // selection listener then stores the same value back.
        initLanguage();
        language_spinner.setSelection(languagePositon);

        // The shared touch listener only plays press animations and returns false, so the click
        // listeners set below still receive the tap.
        scan.setOnTouchListener(listener);
        camara_img.setOnTouchListener(listener);
        xuanzhuan.setOnTouchListener(listener);
        xuanzhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Rotating needs a loaded image; each tap turns it a further 90 degrees and
                // replaces imageBitmap, so later scans crop the rotated image.
                if (imageBitmap == null) return;
                imageBitmap = adjustPhotoRotation(imageBitmap, 90);
                cropImageView.setImageBitmap(imageBitmap);
            }
        });

        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // isScan also increments the stored scan count, so an allowed press is counted
                // even if recognition later yields no text.
                if (isScan()) {
                    scan();
                }
            }
        });

        camara_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startChooseImageIntentForResult();
            }
        });

        title = findViewById(R.id.title);

        // Listener to toggle fixed aspect ratio
        fixedAspectRatioToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Toggling re-applies the current seek bar values so the ratio matches the visible
                // numbers at once; the bars are only adjustable while the ratio is fixed.
                cropImageView.setFixedAspectRatio(isChecked);
                cropImageView.setAspectRatio(aspectRatioXSeek.getProgress(),
                        aspectRatioYSeek.getProgress());
                aspectRatioXSeek.setEnabled(isChecked);
                aspectRatioYSeek.setEnabled(isChecked);
            }
        });

        // Disable the aspect ratio seek bars
        aspectRatioXSeek.setEnabled(false);
        aspectRatioYSeek.setEnabled(false);

        aspectRatioX.setText(String.valueOf(aspectRatioXSeek.getProgress()));
        aspectRatioY.setText(String.valueOf(aspectRatioYSeek.getProgress()));

        // Add listener to update aspect ratio X value and crop view on change
        aspectRatioXSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                // A ratio term of zero is not allowed. setProgress(1) re-enters this listener with
                // 1, and the outer call then reads getProgress() as 1 too, so dragging X to 0
                // yields a ratio of 1:Y.
                if (p < 1)
                    seekBar.setProgress(1);

                // Sets the aspect ratio to the specified amounts
                cropImageView.setAspectRatio(seekBar.getProgress(),
                        aspectRatioYSeek.getProgress());
                aspectRatioX.setText(String.valueOf(seekBar.getProgress()));
            }
        });

        // Add listener to update aspect ratio Y value and crop view on change
        aspectRatioYSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Do nothing
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int p, boolean b) {
                // Same clamp as the X bar, keeping the Y term at 1 or more.
                if (p < 1)
                    seekBar.setProgress(1);

                // Sets the aspect ratio to the specified amounts
                cropImageView.setAspectRatio(aspectRatioXSeek.getProgress(),
                        seekBar.getProgress());
                aspectRatioY.setText(String.valueOf(seekBar.getProgress()));
            }
        });

        // Add onItemSelectedListener to the spinner
        showGuidelinesSpin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is passed straight through as the guideline mode, so
                // reordering the spinner entries changes which mode each entry selects.
                cropImageView.setGuidelines(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { /* Do nothing*/ }
        });

        // Set initial spinner value
        showGuidelinesSpin.setSelection(1);

        // Launched immediately; if the user backs out, imageBitmap stays null and the following
        // onResume finishes the activity.
        startChooseImageIntentForResult();

        new Thread(new Runnable() {
            @Override
            public void run() {
                /**
                 * 如果没有找到我们的目录，则创建一个，
                 * 然后把核心字典从 raw 拷贝进目录。
                 */

                File developdir = new File(dataPath + "/moye");
                if (!developdir.exists()) {
                    // mkdir creates only the last level, which is enough here because dataPath is
                    // the external storage root.
                    developdir.mkdir();
                }
                // copyFilesFromRaw is static synchronized, so it holds the same class lock as the
                // block below and startOcr; a scan that reaches that lock waits until the copy
                // ends.
                copyFilesFromRaw(CropActivityPicture.this, R.raw.moye, "msocrres.orp", dataPath + "/moye",35651584);
                // 加载核心码
                synchronized (CropActivityPicture.class) {
                    // Checked under the lock because startOcr may have created the engine first;
                    // this keeps a single instance.
                    if (mMsOcrEngine == null) {
                        mMsOcrEngine = new MsOcrEngine(dataPath + "/moye" );
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reached after the picker returns. onActivityResult runs before onResume, so a cancelled
        // or failed load leaves imageBitmap null here and the screen closes. Returning from
        // OcrResultActivity with an image loaded keeps it open.
        if(!first && imageBitmap == null)finish();
         if(first)first = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops the ML Kit processor whenever the activity leaves the foreground; a new one is
        // created on the next scan.
        if(imageProcessor != null){
            imageProcessor.stop();
        }
        LoadingDialog.setInstance(null);
    }

    /**
     * Builds the language list. The order of the add calls fixes each entry's index, and scan()
     * branches on those indices (0 and 1 Chinese, 3 Japanese, 4 Korean, 5 Russian, 23 Greek, 24 to
     * 26 Devanagari), so inserting or reordering entries changes which engine each language gets.
     */
    private void initLanguage() {
        ArrayAdapter<String> arr_adapter = new ArrayAdapter<>(this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        // 简体中文, 繁体中文, 英语, 日语, 韩语, 俄语, 德语, 法语, 越南语, 菲律宾, 马来语, 西班牙, 葡萄牙, 意大利, 波兰, 荷兰, 芬兰, 丹麦语, 挪威语, 匈牙利, 土耳其, 捷克语, 瑞典语, 希腊语, 印地语, 马拉地, 尼泊尔, 阿尔巴尼亚, 加泰罗尼亚, 克罗地亚, 爱沙尼亚, 冰岛, 印度尼西亚, 拉脱维亚, 立陶宛, 罗马尼亚, 塞尔维亚, 斯洛伐克, 斯洛文尼亚
        arr_adapter.add("简体中文");
        arr_adapter.add("繁体中文");
        arr_adapter.add("英语");
        arr_adapter.add("日语");
        arr_adapter.add("韩语");
        arr_adapter.add("俄语");
        arr_adapter.add("德语");
        arr_adapter.add("法语");
        arr_adapter.add("越南语");
        arr_adapter.add("菲律宾");
        arr_adapter.add("马来语");
        arr_adapter.add("西班牙");
        arr_adapter.add("葡萄牙");
        arr_adapter.add("意大利");
        arr_adapter.add("波兰");
        arr_adapter.add("荷兰");
        arr_adapter.add("芬兰");
        arr_adapter.add("丹麦语");
        arr_adapter.add("挪威语");
        arr_adapter.add("匈牙利");
        arr_adapter.add("土耳其");
        arr_adapter.add("捷克语");
        arr_adapter.add("瑞典语");
        arr_adapter.add("希腊语");
        arr_adapter.add("印地语");
        arr_adapter.add("马拉地");
        arr_adapter.add("尼泊尔");
        arr_adapter.add("阿尔巴尼亚");
        arr_adapter.add("加泰罗尼亚");
        arr_adapter.add("克罗地亚");
        arr_adapter.add("爱沙尼亚");
        arr_adapter.add("冰岛");
        arr_adapter.add("印度尼西亚");
        arr_adapter.add("拉脱维亚");
        arr_adapter.add("立陶宛");
        arr_adapter.add("罗马尼亚");
        arr_adapter.add("塞尔维亚");
        arr_adapter.add("斯洛伐克");
        arr_adapter.add("斯洛文尼亚");

        language_spinner.setAdapter(arr_adapter);
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                languagePositon = position;
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("languagePositon", languagePositon);
                // commit writes synchronously, so the stored choice is on disk before this
                // listener returns; scan() itself reads the field, not the preference.
                editor.commit();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Only launches when the camera package named in the intent resolves. It first inserts an
     * empty MediaStore image row and passes its URI as EXTRA_OUTPUT, so the camera writes the
     * full-size photo there. If nothing resolves, imageUri stays null and no request is sent.
     */
    private void startCameraIntentForResult() {
        imageUri = null;
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.setPackage("com.android.camera");
        if (intent.resolveActivity(getPackageManager()) != null) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.TITLE, "New Picture");
            values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
            imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            startActivityForResult(intent, REQUEST_IMAGE_CAPTURE);
        }
    }

    private void startChooseImageIntentForResult() {
        // From API 33 the system photo picker is used directly. Older versions go through an
        // ACTION_GET_CONTENT chooser, and a missing handler only shows a toast, leaving
        // imageBitmap as it was.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Intent intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("image/*");
            startActivityForResult(intent, REQUEST_CHOOSE_IMAGE);
        } else {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CHOOSE_IMAGE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, "未找到图片", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The capture branch reads the photo back from the URI saved before launch, since
        // EXTRA_OUTPUT makes the camera write there; on IOException the previous image stays.
        // Results that are not RESULT_OK match neither branch and change nothing.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
                cropImageView.setImageBitmap(imageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == RESULT_OK) {// In this case, imageUri is returned by the chooser, save it.
            // The choose branch resets imageBitmap first, so a failed decode leaves null in both
            // the field and the crop view rather than the previous image.
            imageUri = data.getData();
            imageBitmap = null;
            try {
                imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cropImageView.setImageBitmap(imageBitmap);
        }
    }

    /**
     * Pads the crop and hands it to the ML Kit processor built by createyytOcr, then opens
     * OcrResultActivity when the processor reports its text; createyytOcr must run first.
     */
    private void yytOcr(Bitmap imageBitmap) {
        if (imageBitmap == null) return;

        // The pixel at (1, 1) gives the padding colour, so the border takes that pixel's colour;
        // getPixel requires the bitmap to be at least 2 by 2 pixels.
        int color = imageBitmap.getPixel(1, 1);

        // 10 pixels are added left and right and 20 top and bottom, so a 300x120 crop becomes
        // 320x160.
        Bitmap paddedBitmap = bitmapCombine(imageBitmap, 10, 20, color);

        ByteBuffer input = ByteBuffer.allocate(paddedBitmap.getByteCount());
        paddedBitmap.copyPixelsToBuffer(input);

        OcrResult ocrResult = new OcrResult() {
            @Override
            public void result(String result) {
                // Hiding the dialog and starting an activity must happen on the UI thread, so the
                // callback posts both there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance(CropActivityPicture.this).hide();
                        Intent intent = new Intent();
                        intent.setClass(context, OcrResultActivity.class);
                        intent.putExtra("result", result);
                        startActivity(intent);

                    }
                });
            }
        };

        imageProcessor.setOcrResult(ocrResult);

        if (imageProcessor != null) {
            imageProcessor.processBitmap(paddedBitmap);
        }

    }

    /**
     * Maps an engine index to an ML Kit recognizer with its script tag: 1 Chinese, 2 Japanese, 3
     * Korean, 4 Devanagari, 5 Latin. The current processor is stopped before a new one is
     * assigned.
     */
    private void createyytOcr(int index) {

        if (imageProcessor != null) {
            imageProcessor.stop();
        }
        // 中文
        if (index == 1) {
            imageProcessor = new TextRecognitionProcessor(this, new ChineseTextRecognizerOptions.Builder().build(), "cn");
        }

        if (index == 2) {
            imageProcessor = new TextRecognitionProcessor(this, new JapaneseTextRecognizerOptions.Builder().build(), "ja");
        }

        if (index == 3) {
            imageProcessor = new TextRecognitionProcessor(this, new KoreanTextRecognizerOptions.Builder().build(), "kr");
        }

        if (index == 4) {
            imageProcessor = new TextRecognitionProcessor(this, new DevanagariTextRecognizerOptions.Builder().build(), "dev");
        }

// sc 英文字母
        if (index == 5) {
            imageProcessor = new TextRecognitionProcessor(this, new TextRecognizerOptions.Builder().build(), "latin");
        }
    }

    /**
     * Returns a new ARGB_8888 bitmap widened by startx on the left and right and by starty on the
     * top and bottom, filled with color, with the original drawn inside; a null input gives null.
     */
    private Bitmap bitmapCombine(Bitmap bitmap, int startx, int starty, int color) {
        //传入原始图片、带填充宽度、填充的颜色(透明为Color.TRANSPARENT、白色为Color.WHITE、黑色为Color.BLACK)

        if (bitmap == null) return null;
        final int oldWidth = bitmap.getWidth();// 原始尺寸
        final int oldHeight = bitmap.getHeight();
        int newWidth = oldWidth + startx * 2;//新图的尺寸
        int newHeight = oldHeight + starty * 2;
        Bitmap result = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);//创建一个四周加了填充的新图片
        Canvas canvas = new Canvas(result);//将创建的图片作为画布
        Paint paint = new Paint();
        paint.setColor(color);
        canvas.drawRect(new Rect(0, 0, newWidth, newHeight), paint);//设置摭罩型，否则会有黑像素

        // Both offset terms reduce to zero, since newWidth - oldWidth equals 2 * startx; for
        // startx 10 and starty 20 the image is drawn at (10, 20).
        canvas.drawBitmap(bitmap, startx +(newWidth-oldWidth-2*startx)/2, starty +(newHeight-oldHeight-2*starty)/2, null);
        canvas.save();
        canvas.restore();
        return result;


    }


    /**
     * Runs on the worker thread from scan(). It makes sure the dictionary exists, pads the crop,
     * copies its raw pixels into a byte array and passes them with the padded size and
     * languageType to the MsOcr engine. It then joins the recognized words into text, returning an
     * empty string when the bitmap is null or the engine returns nothing.
     */
    private String startOcr(Bitmap imageBitmap, int languageType) {
        File developdir = new File(Environment.getExternalStorageDirectory() + "/moye");
        if (!developdir.exists()) {
            developdir.mkdirs();
        }
        File dicFile = new File(Environment.getExternalStorageDirectory() + "/moye/msocrres.orp");
        // The copy only runs when the file is missing; an existing file of any length is used as
        // is.
        if (!dicFile.exists()) {
            copyFilesFromRaw(this, R.raw.moye, "msocrres.orp", Environment.getExternalStorageDirectory() + "/moye", 35651584);
        }
        if (imageBitmap == null) return "";

        isOcring = true;

        int mask = imageBitmap.getPixel(1, 1);

        Bitmap paddedBitmap = bitmapCombine(imageBitmap, 10, 20, mask);
        // The padded bitmap is ARGB_8888, so the buffer holds 4 bytes per pixel; a 320x160 padded
        // image gives 204800 bytes.
        ByteBuffer input = ByteBuffer.allocate(paddedBitmap.getByteCount());
        paddedBitmap.copyPixelsToBuffer(input);

        String resultforshow = "";
        byte[] frameData = input.array();
        // The copy and the engine take one lock, so the engine never reads a file being rewritten.
        synchronized (CropActivityPicture.class) {
            // The engine may already exist from the thread started in onCreate; if that thread is
            // still copying, this block waits for it.
            if (null == mMsOcrEngine) {
                // 加载核心码
                mMsOcrEngine = new MsOcrEngine(dataPath + "/moye");
            }
        }

        MsOcrResults resultsBlock = mMsOcrEngine.recognizeImage(frameData, paddedBitmap.getWidth(), paddedBitmap.getHeight(), languageType);
        /**
         * 待取得结果的区域块
         */
        if (resultsBlock == null) {
            isOcring = false;
            return resultforshow;
        }
        // Results are nested as region, line and word. A null region or line stops the walk and
        // returns the text gathered so far.
        for (int j = 0; j < resultsBlock.getRegionCount(); j++) {
            // 获取结果区域
            MsOcrRegion region = resultsBlock.getRegionWithIndex(j);
            if (region == null) {
                isOcring = false;
                return resultforshow;
            }
            // 获取每一行
            for (int z = 0, lineCount = region.getLineCount(); z < lineCount; z++) {
                MsOcrLine line = region.getLineWithIndex(z);
                if (line == null) {
                    isOcring = false;
                    return resultforshow;
                }
                // 获取字
                for (int k = 0, wordCount = line.getWordCount(); k < wordCount; k++) {
                    String wordstr = line.getWordWithIndex(k).getText();
                    // The first word starts the text. Later words of a line are appended with a
                    // space, except for types 2, 3 and 14, where they are appended directly.
                    if (TextUtils.isEmpty(resultforshow)) {
                        resultforshow = wordstr;
                    } else {
                        if (languageType == 2 || languageType == 3 || languageType == 14) {//这些语言的字之间不加空格
                            resultforshow += wordstr;
                        } else {
                            resultforshow += (resultforshow.endsWith("\n") ? "" : " ") + wordstr;
                        }
                    }

                }
                // Every line, including the last, ends with a newline, so lines "ab cd" and "ef"
                // give "ab cd\nef\n"; the endsWith check above keeps the first word of a new line
                // from getting a leading space.
                resultforshow += "\n";
            }
        }

        isOcring = false;
        return resultforshow;

    }

    /**
     * Copies raw resource id to storagePath/fileName, replacing any existing file, and copies once
     * more from a fresh stream when the result is shorter than size bytes. Being static
     * synchronized, it locks CropActivityPicture.class.
     */
    public static synchronized void copyFilesFromRaw(Context context, int id, String fileName, String storagePath, long size) {
        InputStream inputStream = context.getResources().openRawResource(id); // 通过raw得到数据资源
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        File f = readInputStream(storagePath + SEPARATOR + fileName, inputStream);
        if (f.length() < size) {
            f = readInputStream(storagePath + SEPARATOR + fileName, context.getResources().openRawResource(id));
        }
    }

    /**
     * Deletes any file at storagePath, streams the input into it in 1024-byte chunks, and closes
     * both streams on success or failure. The File is returned even when the copy failed, so
     * callers judge the result by its length.
     */
    public static File readInputStream(String storagePath, InputStream inputStream) {
        File file = new File(storagePath);
        FileOutputStream fos = null;
        try {
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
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

    /**
     * 图像旋转
     *
     * @param bitmap  原图
     * @param degrees 旋转角度
     * @return 旋转后的图像
     */
    Bitmap adjustPhotoRotation(Bitmap bitmap, int degrees) {
        //Matrix 3*3的矩阵，所有的图像变换都是通过该矩阵来实现
        Matrix matrix=new Matrix();
        //设置图像绕中心旋转degrees
        matrix.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        // For 90 degrees the output is height x width. The translation terms MTRANS_X and MTRANS_Y
        // are subtracted so the rotated image lands at the origin. For example, a 100x50 image
        // rotated about (50, 25) has MTRANS_X = 75 and MTRANS_Y = -25. It is shifted by
        // (-25, 25), so (x, y) maps to (50 - y, x) inside a 50x100 output.
        float translateX = 0;
        float translateY = 0;
        // The rotate button passes 90 and so takes this branch, giving the quarter turn described
        // above.
        if (degrees == 90) {
            translateX = bitmap.getHeight() ;
            translateY = 0;
        } else {
            translateX = bitmap.getHeight() ;
            translateY = bitmap.getWidth();
        }
        float[] values = new float[9];
        matrix.getValues(values);//获取数组中的值
        //计算旋转之后的图像在平移时需要X轴平移的距离
        translateX -= values[Matrix.MTRANS_X];
        //计算旋转之后的图像在平移时需要Y轴平移的距离
        translateY -= values[Matrix.MTRANS_Y];
        //偏移Matrix,使得旋转之后的图像不在出现在屏幕之外的现象
        matrix.postTranslate(translateX, translateY);
        //创建一个输出图像的bitmap
        Bitmap outBitmap=Bitmap.createBitmap(bitmap.getHeight() , bitmap.getWidth(), Bitmap.Config.ARGB_8888);
        //创建一个画笔
        Paint paint=new Paint();
        Canvas canvas=new Canvas(outBitmap);
        canvas.drawBitmap(bitmap, matrix, paint);//把原图通过矩阵绘制到画布上
        return outBitmap;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the engine created by the onCreate thread or by startOcr.
        if (mMsOcrEngine != null) {
            mMsOcrEngine.dispose();
        }
    }

    /**
     * Gatekeeper for each scan. It blocks and opens UserActivity when the stored count exceeds
     * CheckOrderActivity.freeTimes while money is positive and userVip is below 1; otherwise it
     * stores the count plus one and allows the scan. If freeTimes were 3, counts 0 to 3 pass and
     * become 1 to 4, and the next press, reading 4, is blocked.
     */
    private Boolean isScan() {
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        int scanTimes = getScanTimes();
        if(scanTimes > CheckOrderActivity.freeTimes && CheckOrderActivity.money > 0 && CheckOrderActivity.userVip<1){
            Toast.makeText(this,"试用期已经结束，请升级到高级会员",Toast.LENGTH_SHORT).show();
            Intent intent = new Intent();
            intent.setClass(this,UserActivity.class);
            startActivity(intent);
            return false;
        }else {
            scanTimes++;
            SharedPreferences.Editor editor = mSharedPreferences.edit();
            editor.putInt("scanTimes",scanTimes);
            editor.commit();
        }
        return true;
    }

    private int getScanTimes(){
        return mSharedPreferences.getInt("scanTimes",0);
    }

    /**
     * Shows the loading dialog, takes the crop, then routes by language. Positions 5 and 23 run
     * startOcr on a new thread with engine types 19 and 11, and everything else goes to ML Kit
     * through createyytOcr and yytOcr. Either path hides the dialog and opens OcrResultActivity
     * from the UI thread.
     */
    private void scan() {
        LoadingDialog.getInstance(this).show();
        LoadingDialog.getInstance(this).setText("");
        // The crop is taken here on the UI thread, before any worker starts, so the worker only
        // receives a finished bitmap.
        final Bitmap croppedImage = cropImageView.getCroppedImage();
        // 俄语和希腊语使用 MsOcr，其余语言使用 ML Kit
        if (languagePositon == 5 || languagePositon == 23) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    int type = 1;
                    if (languagePositon == 5) {
                        type = 19; // 俄语
                    } else if (languagePositon == 23) {
                        type = 11; // 希腊语
                    }
                    String finalResult = startOcr(croppedImage, type);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance(CropActivityPicture.this).hide();
                            Intent intent = new Intent();
                            intent.setClass(context, OcrResultActivity.class);
                            intent.putExtra("result", finalResult);
                            startActivity(intent);

                        }
                    });
                }
            }).start();
        } else if (languagePositon == 0 || languagePositon == 1) {
// sc cn
            createyytOcr(1);
            yytOcr(croppedImage);
        } else if (languagePositon == 3) {
            createyytOcr(2);
            yytOcr(croppedImage);

        } else if (languagePositon == 4) {

            createyytOcr(3);
            yytOcr(croppedImage);

        } else if (languagePositon == 24 || languagePositon == 25 || languagePositon == 26) {

            createyytOcr(4);
            yytOcr(croppedImage);

        } else {
            // Position 2 and every other position not matched above use the Latin-script
            // recognizer.
            createyytOcr(5);
            yytOcr(croppedImage);
        }

    }

    /**
     * Plays the press animation on down and move and the release animation on up; returning false
     * leaves the event unconsumed so onClick still fires.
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
}
