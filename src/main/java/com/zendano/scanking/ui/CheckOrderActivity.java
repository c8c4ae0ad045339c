package com.zendano.scanking.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zendano.scanking.R;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * The VIP purchase screen: shows the price of the order handed in as "trade_json" and asks the
 * billing service whether it has been paid. The trial settings below are read by the scan screens.
 */
public class CheckOrderActivity extends Activity {
    // free scans before the trial ends; price of the VIP membership; the signed-in user's VIP level
    public static int freeTimes = 3;
    /**
     * Read by other screens as well. Shown here by string concatenation, so 9.9 appears as ￥9.9.
     */
    public static double money = 9.9;
    public static int userVip = 0;
    // the server of the account and billing services: the scanking.server setting, else this machine
    private static final String server = System.getProperty("scanking.server", "http://127.0.0.1:8080");
    /**
     * The account service shares the server with /pay.
     */
    public static String urlString = server + "/user";

    private TextView pay_result_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题
        setContentView(R.layout.activity_check_order);
        TextView moneyText = findViewById(R.id.money);
        moneyText.setText("高级会员：￥" + money);
        pay_result_text = findViewById(R.id.pay_result_text);
        Button to_pay_button = findViewById(R.id.to_pay_button);
        Button cancle_pay_button = findViewById(R.id.cancle_pay_button);
        to_pay_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        cancle_pay_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    //向支付服务查询订单是否已支付
    private void pay() {
        // Gives an empty name when nobody has signed in; the request is still sent.
        String name = getSharedPreferences("scankingInfo", Context.MODE_PRIVATE).getString("userName", "");
        FormBody formBody = new FormBody.Builder()
                .add("name", name)
                .add("trade", getIntent().getStringExtra("trade_json"))
                .build();
        Request request = new Request.Builder().url(server + "/pay").post(formBody).build();
        // enqueue runs the callbacks on OkHttp's worker thread, so every view change goes through
        // runOnUiThread.
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Any transport failure shows the network message. userVip is not changed on any
                // path here.
                runOnUiThread(() -> pay_result_text.setText("网络错误"));
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx answer counts as unpaid without reading the body. Only a JSON body
                // with paid true counts as paid; a missing field reads as false.
                boolean paid = response.isSuccessful() && JSON.parseObject(response.body().string()).getBooleanValue("paid");
                runOnUiThread(() -> pay_result_text.setText(paid ? "支付成功" : "未支付，仍为普通用户"));
            }
        });
    }
}
