package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.Window;

import com.zendano.scanking.R;

/** The launcher and home: one entry per tool. Saved files go to scankingpath. */
public class SplashActivity extends Activity {
    // the app's folder on external storage, where the result screens save their files
    public static String scankingpath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/scanking";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题
        setContentView(R.layout.activity_splash);
        open(R.id.shizi, CropActivity.class);//识字
        open(R.id.tupian, CropActivityPicture.class);//图片识字
        open(R.id.my_text, UserActivity.class);//我的
        open(R.id.fanyi, CropActivityTranslate.class);//翻译
    }

    private void open(int id, final Class<? extends Activity> activity) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SplashActivity.this, activity));
            }
        });
    }
}
