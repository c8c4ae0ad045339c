/*
 * Changes an account password on a remote server. onCreate prefills the phone number and old
 * password from the "scankingInfo" preferences through getUser_2, and the button checks the three
 * fields before calling update. update posts the form to CheckOrderActivity.urlString with OkHttp.
 * The reply is examined on OkHttp's background thread, and every UI change, including saveUser
 * storing the new credentials back under the same keys, goes through runOnUiThread.
 */
package com.zendano.scanking.ui;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.zendano.scanking.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UpdatePasswordActivity extends Activity{
    private EditText user_name,user_password_old,user_password_new;
    private Button update_btn;
    private SharedPreferences mSharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题
        setContentView(R.layout.activity_updatepassword);
        user_name = findViewById(R.id.user_name);
        user_password_old = findViewById(R.id.user_password_old);

        user_password_new = findViewById(R.id.user_password_new);

        update_btn = findViewById(R.id.update_btn);

        getUser_2();

        update_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order and stop at the first failure. TextUtils.isEmpty treats only
                // null or zero-length text as empty, so a field of spaces passes. update runs only
                // when all three fields are filled and the new password differs from the old one.
                if (TextUtils.isEmpty(user_name.getText().toString())){
                    Toast.makeText(UpdatePasswordActivity.this,"手机号不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(user_password_old.getText().toString())){
                    Toast.makeText(UpdatePasswordActivity.this,"原密码不能为空",Toast.LENGTH_SHORT).show();
                }else if (TextUtils.isEmpty(user_password_new.getText().toString())){
                    Toast.makeText(UpdatePasswordActivity.this,"新密码不能为空",Toast.LENGTH_SHORT).show();
                }else if (user_password_new.getText().toString().equals(user_password_old.getText().toString())){
                    Toast.makeText(UpdatePasswordActivity.this,"原密码和新密码相同",Toast.LENGTH_SHORT).show();
                }else {
                    update();
                }

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Both passwords are Base64-encoded from their default-charset bytes, while the name is sent
     * as typed. The form carries cmd=updatePwd, name, password (the old one) and newpassword. A
     * new OkHttpClient is made on each call.
     */
    private void update(){
        BASE64Encoder encoder1 = new BASE64Encoder();
        String user = user_name.getText().toString();
        String password_old = encoder1.encode(user_password_old.getText().toString().getBytes());
        String password_new = encoder1.encode(user_password_new.getText().toString().getBytes());

        //创建okhttp对象
        OkHttpClient okHttpClient = new OkHttpClient();
        //创建RequestBody
        FormBody formBody = new FormBody.Builder()
                .add("cmd","updatePwd")
                .add("name",user)
                .add("password",password_old)
                .add("newpassword",password_new)
                .build();
        //创建Request
        Request request = new Request.Builder()
                .url(CheckOrderActivity.urlString)
                .post(formBody)
                .build();
        //创建Call
        Call mcall = okHttpClient.newCall(request);
        //异步执行Call
        mcall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("请求失败: " + e.getMessage());
                // OkHttp callbacks run off the main thread, so toasts are posted through
                // runOnUiThread.
                runOnUiThread(() -> Toast.makeText(UpdatePasswordActivity.this,"更新失败",Toast.LENGTH_SHORT).show());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it. Success means the body contains
                    // "updateSuccess" anywhere; any other 2xx reply is reported as a wrong phone
                    // number or old password.
                    String responseData = response.body().string();
                    if (responseData.contains("updateSuccess")){
                        runOnUiThread(() -> {
                            Toast.makeText(UpdatePasswordActivity.this,"更新成功！",Toast.LENGTH_SHORT).show();
                            // saveUser reads the EditTexts when this runnable runs, not the values
                            // that were sent.
                            saveUser();
                        });

                    }else {
                        runOnUiThread(() -> Toast.makeText(UpdatePasswordActivity.this,"手机号或者原密码错误！",Toast.LENGTH_SHORT).show());
                    }
                } else {
                    // Non-2xx replies are closed here to release the connection.
                    response.close();
                    runOnUiThread(() -> Toast.makeText(UpdatePasswordActivity.this,"更新失败",Toast.LENGTH_SHORT).show());

                }
            }
        });

    }

    //获取登录信息
    private void getUser_2(){
        // 1 获取
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        // Both keys default to null when absent, and the fields are filled only when both stored
        // values are non-empty.
        String userName = mSharedPreferences.getString("userName", null);
        String userPassword = mSharedPreferences.getString("userPassword", null);
        // 2 显示
        if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(userPassword)) {
            user_name.setText(userName);
            user_password_old.setText(userPassword);
        }
    }

    //保存登录信息
    private void saveUser(){
        // Overwrites the same keys getUser_2 reads, with the new password stored as typed. commit
        // writes synchronously on the UI thread.
        mSharedPreferences = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor localEditor = mSharedPreferences.edit(); //获取编辑器
        localEditor.putString("userName", user_name.getText().toString());
        localEditor.putString("userPassword", user_password_new.getText().toString());
        localEditor.commit();
    }

}
