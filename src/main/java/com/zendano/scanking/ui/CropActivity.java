/*
 * Lets the user load a photo from the camera into a crop view, rotate it, set the crop aspect
 * ratio and guideline mode, pick a recognition language and run text recognition on the cropped
 * area, then opens OcrResultActivity with the text. Spinner positions 5 and 23 go to MsOcrEngine
 * on a worker thread through startOcr; every other position builds a TextRecognitionProcessor with
 * ML Kit options and gets its text back through an OcrResult callback. onCreate starts a thread
 * that copies a raw resource into dataPath/moye and creates the engine, and both steps take the
 * CropActivity.class lock. The chosen language and a scan counter are kept in the "scankingInfo"
 * preferences, and each scan must first pass the counter check in isScan.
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
import android.os.PersistableBundle;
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

public class CropActivity extends Activity  {
    /**
     * Used only by copyFilesFromRaw to join the storage directory and the file name.
     */
    private static final String SEPARATOR=File.separator;

    private ImageView camara_img;
    /**
     * Replaced on each non-MsOcrEngine scan by createyytOcr, which stops the old one first;
     * onPause stops it too.
     */
    private VisionImageProcessor imageProcessor;

    private static final int REQUEST_IMAGE_CAPTURE = 1001;
    private static final int REQUEST_CHOOSE_IMAGE = 1002;
    /**
     * The guideline spinner passes its position straight to setGuidelines, so this value is both a
     * spinner index and a guideline mode.
     */
    private static final int GUIDELINES_ON_TOUCH = 1;//引导线行为

    private ImageView scan;
    private ImageView xuanzhuan;//逆时针旋转90度
    private CropImageView cropImageView;
    private Spinner language_spinner;//选择语言
    /**
     * Index into the 39 labels added by initLanguage. It is restored from preferences in onCreate,
     * written back on every selection, and mapped to an engine in scan().
     */
    private int languagePositon=0;//语言标致

    /**
     * Last image loaded or rotated here; when null, the rotate button falls back to the drawable
     * already inside the crop view.
     */
    private Bitmap imageBitmap;
    /**
     * For the camera, this is the MediaStore row created before launch, and the photo is read back
     * from it in onActivityResult; for a gallery pick it is the returned content URI.
     */
    private Uri imageUri;//识别图片Uri
    private TextView title;//标题
    private Context context;
    /**
     * Created lazily under the CropActivity.class lock by whichever runs first, the startup thread
     * or startOcr, and disposed in onDestroy.
     */
    private MsOcrEngine mMsOcrEngine;//微软识别
    private SharedPreferences mSharedPreferences;//数据库
    private boolean first=true;

    /**
     * Root of external storage; the engine's data file is copied into the "moye" folder below it.
     */
    private String dataPath= Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Set to true once startOcr has a bitmap, and set back to false on every return after that.
     */
    private boolean isOcring=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_crop);
        // One preferences file holds both the language position and the "scanTimes" counter.
        mSharedPreferences = getSharedPreferences("scankingInfo", Activity.MODE_PRIVATE);
        languagePositon = mSharedPreferences.getInt("languagePositon",0);

        context=this;
        final ToggleButton fixedAspectRatioToggle = findViewById(R.id.fixedAspectRatioToggle);
        final TextView aspectRatioX= findViewById(R.id.aspectRatioX);
        final SeekBar aspectRatioXSeek = findViewById(R.id.aspectRatioXSeek);
        final TextView aspectRatioY= findViewById(R.id.aspectRatioY);
        final SeekBar aspectRatioYSeek = findViewById(R.id.aspectRatioYSeek);
        final Spinner showGuidelinesSpinner = findViewById(R.id.showGuidelinesSpin);
        cropImageView = findViewById(R.id.CropImageView);
        final ImageView croppedImageView = findViewById(R.id.croppedImageView);//预览
        camara_img = findViewById(R.id.camara_img);
        scan = findViewById(R.id.scan);
        xuanzhuan=findViewById(R.id.xuanzhuan);
        language_spinner = findViewById(R.id.language_spinner);
        initLanguage();
        // Runs after initLanguage so the adapter already has items; the selection fires the
        // listener, which writes the same value back.
        language_spinner.setSelection(languagePositon);
        // The same touch listener serves all three buttons; it returns false, so the click
        // listeners below still receive their clicks.
        scan.setOnTouchListener(listener);
        camara_img.setOnTouchListener(listener);
        xuanzhuan.setOnTouchListener(listener);
        xuanzhuan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each tap turns the image a quarter turn through adjustPhotoRotation, so four
                // taps bring it back to the starting orientation.
                if( imageBitmap!=null ){
                    imageBitmap=adjustPhotoRotation(imageBitmap,90);
                    cropImageView.setImageBitmap(imageBitmap);
                }
                else{
                    // When no bitmap was loaded here, the crop view's own ImageView drawable is
                    // taken, turned into a bitmap and rotated, and from then on that result is
                    // kept in imageBitmap.
                    Drawable image = ((ImageView) cropImageView.findViewById(com.edmodo.cropper.R.id.ImageView_image)).getDrawable();
                    if (image != null) {
                        imageBitmap =( (BitmapDrawable)image).getBitmap();
                        imageBitmap=adjustPhotoRotation(imageBitmap,90);
                        cropImageView.setImageBitmap(imageBitmap);
                    }
                }
            }
        });
        scan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // isScan both checks and increments the counter, so a scan is counted before
                // recognition starts, whatever its outcome.
                if(  isScan() )
                {
                    scan();
                }
            }
        });
        camara_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Either opens the camera at once or first shows the explanation dialog that leads
                // to the permission request.
                checkCameraPermission(); // 检查并申请相机权限.
            }
        });
        title= findViewById(R.id.title);

        // Sets the listener for when the Fixed Aspect Ratio button is clicked
        fixedAspectRatioToggle
                .setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {

                        // The ratio is set from the current seek values right away, so turning the
                        // toggle on applies the ratio already shown in the labels.
                        cropImageView.setFixedAspectRatio(isChecked);
                        cropImageView.setAspectRatio(aspectRatioXSeek.getProgress(),
                                aspectRatioYSeek.getProgress());
                        aspectRatioXSeek.setEnabled(isChecked);
                        aspectRatioYSeek.setEnabled(isChecked);
                    }
                });
        // Both seek bars start disabled to match the toggle's initial off state, and their labels
        // show the starting progress.
        aspectRatioXSeek.setEnabled(false);
        aspectRatioYSeek.setEnabled(false);
        aspectRatioX.setText(String.valueOf(aspectRatioXSeek.getProgress()));
        aspectRatioY.setText(String.valueOf(aspectRatioYSeek.getProgress()));
        // Sets the seek bar listener for when the Aspect Ratio Values are being changed
        aspectRatioXSeek
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Updates the aspect ratio
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Zero is pushed up to 1. Dragging to 0 calls setProgress(1), which
                        // re-enters this method with 1 and sets the ratio; the outer call then
                        // reads getProgress() as 1 and sets the same ratio again.
                        if(progress<1){
                            seekBar.setProgress(1);
                        }
                        cropImageView.setAspectRatio(seekBar.getProgress(),
                                aspectRatioYSeek.getProgress());
                        aspectRatioX.setText(String.valueOf(seekBar.getProgress()));
                    }

                    // Do nothing when touching the SeekBar
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Do nothing when stopping touching the SeekBar
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });
        // Sets the seek bar listener for when the Aspect Ratio Values are being changed
        aspectRatioYSeek
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    // Updates the aspect ratio
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser) {
                        // Same clamp as the X bar: a progress of 0 becomes 1 before the ratio and
                        // label are updated.
                        if(progress<1){
                            seekBar.setProgress(1);
                        }
                        cropImageView.setAspectRatio(aspectRatioXSeek.getProgress(),
                                seekBar.getProgress());
                        aspectRatioY.setText(String.valueOf(seekBar.getProgress()));
                    }

                    // Do nothing when touching the SeekBar
                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // Do nothing when stopping touching the SeekBar
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

        // Sets the guideline behavior when an option is selected
        showGuidelinesSpinner
                .setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    // Sets the guideline's behavior to the selected option
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView,
                                               View view, int position, long id) {
                        // The position is used directly as the guideline mode, so the spinner's
                        // entry order must follow the crop view's mode values.
                        cropImageView.setGuidelines(position);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> arg0) {
                    }

                });
        // Selecting position 1 fires the listener above, so the crop view starts in that guideline
        // mode.
        showGuidelinesSpinner.setSelection(GUIDELINES_ON_TOUCH);

        // Copying the raw resource can take a while, so it runs off the UI thread at startup.
        new Thread(new Runnable() {
            @Override
            public void run() {
                File tessdata = new File(dataPath + "/moye");
                if (!tessdata.exists()) {
                    tessdata.mkdir();
                }
                // This copy runs on every onCreate and overwrites the file; startOcr copies only
                // when the file is missing. The last argument is the minimum byte length below
                // which the copy is done once more.
                copyFilesFromRaw(CropActivity.this,R.raw.moye,"msocrres.orp", dataPath + "/moye",35651584);
                // Both this thread and startOcr test for null under the same class lock, so two
                // engines are never built for one activity.
                synchronized (CropActivity.class) {
                    if( mMsOcrEngine==null){
                        mMsOcrEngine = new MsOcrEngine( dataPath + "/moye");
                    }
                }
            }
        }).start();
    }
    // 定义权限请求码
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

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
        // The next scan that uses ML Kit builds a new processor through createyytOcr, so stopping
        // this one here does not block later scans.
        if (this.imageProcessor != null) {
            this.imageProcessor.stop();
        }
        LoadingDialog.setInstance(null);
    }
    private void initLanguage() {
        // The order of these labels defines the positions that scan() maps to engines: 0 and 1 are
        // Chinese, 3 Japanese, 4 Korean, 5 Russian, 23 Greek, 24 to 26 Hindi, Marathi and Nepali.
        // Reordering them changes both that mapping and the meaning of stored positions.
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(this, androidx.appcompat.R.layout.support_simple_spinner_dropdown_item);
        adapter.add("简体中文");
        adapter.add("繁体中文");
        adapter.add("英语");
        adapter.add("日语");
        adapter.add("韩语");
        adapter.add("俄语");
        adapter.add("德语");
        adapter.add("法语");
        adapter.add("越南语");
        adapter.add("菲律宾");
        adapter.add("马来语");
        adapter.add("西班牙");
        adapter.add("葡萄牙");
        adapter.add("意大利");
        adapter.add("波兰");
        adapter.add("荷兰");
        adapter.add("芬兰");
        adapter.add("丹麦语");
        adapter.add("挪威语");
        adapter.add("匈牙利");
        adapter.add("土耳其");
        adapter.add("捷克语");
        adapter.add("瑞典语");
        adapter.add("希腊语");
        adapter.add("印地语");
        adapter.add("马拉地");
        adapter.add("尼泊尔");
        adapter.add("阿尔巴尼亚");
        adapter.add("加泰罗尼亚");
        adapter.add("克罗地亚");
        adapter.add("爱沙尼亚");
        adapter.add("冰岛");
        adapter.add("印度尼西亚");
        adapter.add("拉脱维亚");
        adapter.add("立陶宛");
        adapter.add("罗马尼亚");
        adapter.add("塞尔维亚");
        adapter.add("斯洛伐克");
        adapter.add("斯洛文尼亚");
        language_spinner.setAdapter(adapter);
        language_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // commit writes synchronously, so the next onCreate restores this choice.
                languagePositon=position;
                SharedPreferences.Editor editor = mSharedPreferences.edit();
                editor.putInt("languagePositon",languagePositon);
                editor.commit();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
    }

    /** 启动相机拍照
     *
     * */
    private void startCameraIntentForResult(){
        // 清除之前的 Uri
        imageUri = null;
        // 创建一个显式 Intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 设置相机包名，确保启动正确的相机应用
        takePictureIntent.setPackage("com.android.camera");

        // 检查是否有相机应用可处理此 Intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {

            // 尝试在 MediaStore 中创建一张图片的记录，以便相机应用可以将图片保存到这个 URI
            try {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
                // Inserting creates an empty MediaStore row, and its URI becomes the camera's
                // output target. With EXTRA_OUTPUT set, the photo is read back from imageUri
                // rather than from the result intent.
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                // 设置 URI 作为 Intent 的 extra 信息，这样相机应用可以将拍摄的图片保存到这个 URI
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                // The result comes back to onActivityResult under REQUEST_IMAGE_CAPTURE.
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
            } catch (Exception e) {
                Log.e("CameraError", "无法创建图像 Uri: " + e.getMessage());
                Toast.makeText(this, "无法打开相机，请检查存储权限或设备状态", Toast.LENGTH_SHORT).show();
            }
        } else {
            // 相机方案 - 兼容不同手机处理相机方案
            try {
                // 尝试使用另一种方式处理相机
                Intent alternativeCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // This fallback Intent has no package set, so any app that handles
                // ACTION_IMAGE_CAPTURE can take it; a fresh MediaStore row is inserted for it.
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                values.put(MediaStore.Images.Media.DESCRIPTION, "From Camera");
                imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                alternativeCameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                if (alternativeCameraIntent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(alternativeCameraIntent, REQUEST_IMAGE_CAPTURE);
                } else {
                    Toast.makeText(this, "设备不支持相机", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                Log.e("CameraError", "备用相机方案失败: " + e.getMessage());
            }
        }
    }



    private void startChooseImageIntentForResult() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // The chooser wraps ACTION_GET_CONTENT for any image type, and the picked URI arrives in
        // onActivityResult under REQUEST_CHOOSE_IMAGE.
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), REQUEST_CHOOSE_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results that are not RESULT_OK, such as a cancel, fall through both branches and leave
        // the current image as it is.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {
            try {
                imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
                cropImageView.setImageBitmap(imageBitmap);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, "图片读取失败", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQUEST_CHOOSE_IMAGE && resultCode == RESULT_OK) {
            // imageBitmap is cleared first, so if decoding throws, rotation falls back to the crop
            // view's drawable rather than turning the previous image.
            imageUri = data.getData();
            imageBitmap=null;
            try {
                 imageBitmap = BitmapUtils.getBitmapFromContentUri(getContentResolver(), imageUri);
            } catch (IOException e) {
                e.printStackTrace();
            }
            cropImageView.setImageBitmap(imageBitmap);
        }
    }

    // 裁剪图片识别
    private void  yytOcr( Bitmap bitmap) {
        // A null crop returns at once, before any processor callback is registered.
        if( bitmap==null )
            return;

        // Pads 10 px left and right and 20 px top and bottom, filling with the colour of pixel
        // (1,1) so the border matches the edge. A 300x100 crop becomes 320x140, and the input must
        // be at least 2x2 for getPixel(1,1).
        Bitmap result = bitmapCombine( bitmap,10,20,bitmap.getPixel(1,1));
        ByteBuffer byteBuffer = ByteBuffer.allocate(result.getByteCount());
        result.copyPixelsToBuffer(byteBuffer);
        //图片CallBack
        OcrResult ocrResult=new OcrResult() {
            @Override
            public void result(String final_mString) {
                // runOnUiThread puts the dialog hide and startActivity on the main thread,
                // whichever thread calls result.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LoadingDialog.getInstance(CropActivity.this).hide();
                        Intent intent=new Intent();
                        intent.setClass(context,OcrResultActivity.class);
                        intent.putExtra("result",final_mString);
                        startActivity(intent);
                    }
                });
            }
        };
        imageProcessor.setOcrResult(ocrResult);
        // 图片识别
        if (imageProcessor != null) {
            // The padded bitmap is handed over, and the recognised text comes back through
            // ocrResult.
            imageProcessor.processBitmap(result);
        }
    }

    /**
     * Indexes 1 to 5 choose the Chinese, Japanese, Korean, Devanagari and Latin option sets. Any
     * other index creates nothing, so the field keeps the processor that was just stopped, or
     * null.
     */
    private void  createyytOcr(int index){
        if (imageProcessor != null) {
            // The previous processor is stopped before the field is replaced, so one scan never
            // leaves an older processor running.
            imageProcessor.stop();
        }
        if( index==1 ){
            imageProcessor = new TextRecognitionProcessor(this, new ChineseTextRecognizerOptions.Builder().build(),"cn");
        }
        else if( index==2 ){
            imageProcessor = new TextRecognitionProcessor(this, new JapaneseTextRecognizerOptions.Builder().build(),"ja");
        }
        else if( index==3 ){
            imageProcessor = new TextRecognitionProcessor(this, new KoreanTextRecognizerOptions.Builder().build(),"kr");
        }
        else if( index==4 ){
            imageProcessor = new TextRecognitionProcessor(this, new DevanagariTextRecognizerOptions.Builder().build(),"dev");
        }
        else if( index==5 ){
            imageProcessor = new TextRecognitionProcessor(this, new TextRecognizerOptions.Builder().build(),"latin");
        }
    }

    /**
     * 图片四周padding
     *
     * @param bitmap
     * @param paddingX
     *            .左右宽度
     * @param paddingY
     *            .上下高度
     * @param color
     *            .颜色
     */
    private Bitmap bitmapCombine(Bitmap bitmap, int paddingX, int paddingY, int color) {
        // A null input gives a null result and draws nothing.
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // 加绘边框之后宽、高
        int outputWidth = width + 2 * paddingX;
        // With paddingX 10 and paddingY 20, a 300x100 bitmap gives 320x140.
        int outputHeight = height + 2 * paddingY;
        // 在原图外围绘边
        Bitmap outputBmp = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);// 创建一个原图加边框大小的空白图片
        Canvas canvas = new Canvas(outputBmp);
        Paint paint = new Paint();
        paint.setColor(color);
        // The whole canvas is filled with the colour first; the source is then drawn over the
        // middle, so only the padding keeps that colour.
        canvas.drawRect(new Rect(0, 0, outputWidth, outputHeight), paint);
        // The bracketed term is always 0, so l equals paddingX and t equals paddingY; for 10 and
        // 20 the source is drawn at (10,20).
        int l =paddingX + (outputWidth - width - 2*paddingX) / 2;
        int t = paddingY + (outputHeight - height -2*paddingY) / 2;
        canvas.drawBitmap(bitmap,l,t,null);//将原图绘入空白图片
        canvas.save();
        canvas.restore();
        return outputBmp;
    }




    /**
     * This runs MsOcrEngine on a worker thread and joins words into lines. languageType is the
     * engine's own language code, not the spinner index. It returns "" for a null bitmap or null
     * results, and it returns the partial text if a region or line comes back null.
     */
    private String startOcr(Bitmap bitmap,int languageType){
        // The folder and the data file are recreated if missing, so recognition can still run if
        // the startup copy did not produce them.
        File tessdata = new File(dataPath + "/moye");
        if (!tessdata.exists()) {
            tessdata.mkdirs();
        }
        File langDataFile = new File(dataPath + "/moye/msocrres.orp");
        if (!langDataFile.exists()) {
            copyFilesFromRaw(this,R.raw.moye,"msocrres.orp", dataPath + "/moye",35651584);
        }
        // The data files are checked even when the bitmap is null, because this test comes after
        // them.
        if(bitmap==null) return "";
        //调用OCR识别接口
        final String[] m_mString = {""};
        isOcring=true;
        int defaultColor=bitmap.getPixel(1,1);
        Bitmap result = bitmapCombine( bitmap,10,20,defaultColor);
        ByteBuffer byteBuffer = ByteBuffer.allocate(result.getByteCount());
        result.copyPixelsToBuffer(byteBuffer);
        // array() returns the backing array of the allocated buffer, holding ARGB_8888 pixels row
        // by row; the width and height passed next let the engine split it into rows. A 320x140
        // image gives 179200 bytes.
        byte[] byteArray = byteBuffer.array();
        // 图片识别
        // The copy and the engine take one lock, so the engine never reads a file being rewritten.
        synchronized (CropActivity.class) {
            if( mMsOcrEngine==null ){
                mMsOcrEngine =new MsOcrEngine(dataPath + "/moye");
            }
        }
        // recognizeImage blocks the calling thread; scan() calls startOcr only from its own worker
        // thread.
        MsOcrResults ocrResults = mMsOcrEngine.recognizeImage(byteArray, result.getWidth(), result.getHeight(), languageType);
        if (ocrResults == null) {
            isOcring=false;
            return "";
        }
        // Regions, then lines, then words are walked in index order, and each word's text is
        // appended in that order.
        for (int index = 0; index < ocrResults.getRegionCount(); index++) {
            // Get the result for a region
            MsOcrRegion ocrRegion = ocrResults.getRegionWithIndex(index);
            if ( ocrRegion == null) {
                isOcring=false;
                return  m_mString[0];
            }
            for (int lineindex = 0; lineindex < ocrRegion.getLineCount(); lineindex++) {
                MsOcrLine ocrLine = ocrRegion.getLineWithIndex(lineindex);
                if (ocrLine == null) {
                    isOcring=false;
                    return  m_mString[0];
                }
                for (int wordindex = 0; wordindex < ocrLine.getWordCount(); wordindex++) {
                    // Get the word text
                    String ocrWord_text =ocrLine.getWordWithIndex(wordindex).getText();
                    // The first non-empty text goes in with no separator, and the isEmpty test
                    // also applies while the earlier words were empty.
                    if(TextUtils.isEmpty(m_mString[0])){
                        m_mString[0]=ocrWord_text;
                    }
                    else
                    {
                        // For codes 2, 3 and 14, words are joined with no space. For all other
                        // codes, a single space goes between the words of a line. Every line ends
                        // with "\n", even an empty one.
                        if( languageType==2||languageType==3||languageType==14){
                            m_mString[0] =m_mString[0]+ocrWord_text;
                        }
                        else{
                            // Example with code 1: words "Hello" and "world" on one line and "Foo"
                            // on the next give "Hello", "Hello world", "Hello world\n", then
                            // "Hello world\nFoo" with no space because the text ends in "\n", and
                            // finally "Hello world\nFoo\n".
                            m_mString[0] =m_mString[0]+(m_mString[0].endsWith("\n") ? "" : " ") +ocrWord_text;
                        }
                    }
                }
                m_mString[0]=m_mString[0]+"\n";
            }
        }
        isOcring=false;
        return  m_mString[0];
    }

    /**
     * Static synchronized, so it holds the CropActivity.class lock that also guards engine
     * creation. It always overwrites storagePath/filename, and if the written file is shorter than
     * max bytes it copies once more from a newly opened stream; the length is not checked after
     * that second copy.
     */
    public static synchronized void copyFilesFromRaw(Context context, int id, String filename, String storagePath, long max) {
        InputStream inputStream = context.getResources().openRawResource(id);

        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
        String savePath = storagePath + SEPARATOR + filename;
        File savefile = new File(savePath);
        readInputStream(savePath, inputStream);
        if (savefile.length() < max) {
            // 首次读取已关闭输入流，重试时重新打开资源
            readInputStream(savePath, context.getResources().openRawResource(id));
        }
    }

    /**
     * Deletes any existing file, copies the stream into it in 1024-byte chunks and closes both
     * streams; the File is returned in every case.
     */
    public static File readInputStream(String storageFile, InputStream inputStream) {
        File file = new File(storageFile);
        FileOutputStream fos = null;
        try {
            if (file.exists()) {
                file.delete();

            }
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int length = -1;

            // read returns -1 at the end of the stream, and only length bytes are written, so a
            // short last read never writes leftover buffer bytes.
            while ((length = inputStream.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.flush();
            fos.close();
            // On an exception both streams are closed too, and the file is returned anyway; it may
            // be partial or empty, so callers must check its length.
            inputStream.close();
            return file;
        } catch (Exception e) {
            Log.e("kkkk","err:"+e.toString());
            e.printStackTrace();
            try { inputStream.close(); if (fos != null) fos.close(); } catch (IOException ignored) { }
        }
        return file;
    }

    /**
     * The result has width and height swapped. For a 400x300 bitmap and 90 degrees, rotating about
     * (200,150) moves the origin to (350,-50); postTranslate(300-350, 0+50) then places it at
     * (300,0), so the source's top-left corner lands at the top-right of a 300x400 result. Only 90
     * is passed by the callers in this class.
     */
    Bitmap adjustPhotoRotation(Bitmap bm, final int orientationDegree)
    {

        Matrix m = new Matrix();
        m.setRotate(orientationDegree, (float) bm.getWidth() / 2, (float) bm.getHeight() / 2);
        float targetX, targetY;
        if (orientationDegree == 90)
        {
            targetX = bm.getHeight();
            targetY = 0;
        } else
        {
            targetX = bm.getHeight();
            targetY = bm.getWidth();
        }

        final float[] values = new float[9];
        m.getValues(values);

        float x0 = values[Matrix.MTRANS_X];
        float y0 = values[Matrix.MTRANS_Y];

        m.postTranslate(targetX - x0, targetY - y0);

        // Height and width are swapped here to hold the quarter-turned image.
        Bitmap bm1 = Bitmap.createBitmap(bm.getHeight(), bm.getWidth(), Bitmap.Config.ARGB_8888);

        Paint paint = new Paint();
        Canvas canvas = new Canvas(bm1);
        canvas.drawBitmap(bm, m, paint);

        return bm1;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The engine is released with the activity; a new activity creates its own in onCreate or
        // startOcr.
        if( mMsOcrEngine!=null)
            mMsOcrEngine.dispose();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        // All setup is done in onCreate(Bundle); this overload only forwards to super.
        super.onCreate(savedInstanceState, persistentState);
    }
    // 点击动画


    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Down and every move event play the pressed animation, and up plays the release
            // animation; returning false leaves the event unconsumed so clicks still fire.
            if(event.getAction()==MotionEvent.ACTION_DOWN)
            {
                //按下
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            if(event.getAction()==MotionEvent.ACTION_UP)
            {
                //离开
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_up));
            }
            if(event.getAction()==MotionEvent.ACTION_MOVE)
            {
                v.startAnimation(AnimationUtils.loadAnimation(context, R.anim.rfid_item_down));
            }
            return false;
        }
    };
    /**查询扫描次数是否过多
     * */
    private Boolean isScan() {
        // Reloaded if null so getScanTimes always has a preferences object to read.
        if( mSharedPreferences==null){
            mSharedPreferences = getSharedPreferences("scankingInfo", Activity.MODE_PRIVATE);
        }
        // A scan is blocked only when all three hold: the count is above
        // CheckOrderActivity.freeTimes, money is above 0 and userVip is below 1. With freeTimes 3
        // and a stored count of 3 the scan is allowed and 4 is stored; the next call sees 4 > 3
        // and opens UserActivity instead.
        int times=getScanTimes();
        if( times>CheckOrderActivity.freeTimes&&CheckOrderActivity.money>0&& CheckOrderActivity.userVip< 1) {
            Toast.makeText(this, "试用期已经结束，请升级到高级会员", Toast.LENGTH_SHORT).show();
            Intent intent=new Intent();
            intent.setClass(this,UserActivity.class);
            startActivity(intent);
            return false;
        }
        // Only allowed scans raise the count; a blocked attempt leaves it unchanged.
        times=times+1;
        SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putInt("scanTimes",times);
        editor.commit();
        return true;
    }

    private int getScanTimes(){
        // Returns 0 when no scan has been stored yet.
        return  mSharedPreferences.getInt("scanTimes",0);
    }
    /**扫描文件
     * */
    private void scan() {
        // The dialog is shown before cropping and is hidden by whichever result callback runs.
        LoadingDialog.getInstance(CropActivity.this).show();
        LoadingDialog.getInstance(CropActivity.this).setText("");
        // The crop comes from the crop view's current image and selection, not from imageBitmap.
        Bitmap croppedImageBitmap=cropImageView.getCroppedImage();
        // Only positions 5 and 23 use MsOcrEngine, with engine codes 19 and 11; every other
        // position goes to an ML Kit processor below.
        if( languagePositon==5||languagePositon==23){
            new Thread(new Runnable(){
                @Override
                public void run() {
                    int languageType=1;
                    if( languagePositon==5 )//俄语
                    {
                        languageType=19;
                    }
                    else if( languagePositon==23 )//希腊语
                    {
                        languageType=11;
                    }
                    // Runs on this worker thread; an empty string from a failure still opens the
                    // result screen.
                    final String  ocrResult=startOcr(croppedImageBitmap,languageType);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            LoadingDialog.getInstance(CropActivity.this).hide();
                            Intent intent=new Intent();
                            intent.setClass(context,OcrResultActivity.class);
                            intent.putExtra("result",ocrResult);
                            startActivity(intent);
                        }
                    });
                }
            }).start();
        }
        else
        {
            // Both Chinese labels share the Chinese options, and 24 to 26 share the Devanagari
            // ones.
            if( languagePositon==0||languagePositon==1){//中文
                createyytOcr(1);
                yytOcr(croppedImageBitmap);
            }
            else  if( languagePositon==3) {//日文
                createyytOcr(2);
                yytOcr(croppedImageBitmap);
            }
            else  if( languagePositon==4) {//韩文
                createyytOcr(3);
                yytOcr(croppedImageBitmap);
            }
            else  if( languagePositon==24||languagePositon==25||languagePositon==26) {//印地语，马拉地语，尼泊尔语
                createyytOcr(4);
                yytOcr(croppedImageBitmap);
            }
            else{
                // Every position not matched above, such as 2 and the European labels, uses the
                // Latin options.
                createyytOcr(5);//other
                yytOcr(croppedImageBitmap);
            }

        }
    }
    /**
     *检查相机权限
     *判断是否获得相机权限
     * */
    private void checkCameraPermission() {
        // 检查相机权限是否已授予
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // 说明为什么需要相机权限
                 showPermissionExplanationDialog();
        } else {
            // When the permission is already granted, the camera opens at once with no dialog.
            startCameraIntentForResult();
        }
    }


    /**
     * 请求相机权限
     */
    private void requestCameraPermission() {
        // The request code lets onRequestPermissionsResult tell this request apart from others.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                CAMERA_PERMISSION_REQUEST_CODE);
    }

    /**
     * 处理权限请求结果
     * @param requestCode 请求码
     * @param permissions 权限数组
     * @param grantResults 授权结果数组
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array counts as a denial. After a denial, the rationale check
        // picks between a short toast and the toast that points to the settings screen.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 权限已授予，打开相机
                startCameraIntentForResult();
            } else {
                // 权限被拒绝或永久拒绝
                if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {
                    // 用户点击了拒绝（未勾选"不再询问"）
                    showPermissionExplanation();
                } else {
                    // 用户点击了永久拒绝（勾选"不再询问"）
                    showGoToSettingsDialog();
                }
            }
        }
    }

    /**
     * 显示权限说明
     */
    private void showPermissionExplanation() {
        Toast.makeText(this, "没有相机权限将无法实现扫描！", Toast.LENGTH_SHORT).show();
    }

    /**
     * 提示到设置中手动开启相机权限
     */
    private void showGoToSettingsDialog() {
        Toast.makeText(this, "没有相机权限，请到设置中手动开启相机权限！", Toast.LENGTH_SHORT).show();
    }

    // 显示权限说明对话框
  private void showPermissionExplanationDialog() {
    // The dialog cannot be cancelled, so the user must choose: agreeing starts the system
    // permission request, and cancelling only shows a toast.
    new AlertDialog.Builder(this)
            .setTitle("需要相机权限支持")
            .setMessage("我们申请相机权限用于扫描文字，以便识别内容。请允许权限以继续使用该功能。")
            .setPositiveButton("同意", (dialog, which) -> {
                requestCameraPermission();
            })
            .setNegativeButton("取消", (dialog, which) -> {
                // 功能无法使用的提示
                Toast.makeText(this, "功能受限，无法使用", Toast.LENGTH_SHORT).show();
            })
            .setCancelable(false)
            .show();
}
}
