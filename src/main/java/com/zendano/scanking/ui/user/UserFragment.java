/*
 * Shows either a login panel or an account panel for the user tab, plus a password-recovery flow
 * that checks an SMS code. Every server call is an asynchronous OkHttp form POST to
 * CheckOrderActivity.urlString with a cmd field, and its callbacks reach the UI through runOnUi.
 * The account lives in the "scankingInfo" preferences. saveUser writes name, password and vip from
 * the first userList entry of a reply, and getUser reads them back to choose the panel and the vip
 * badge. onResume starts this cycle by re-querying the stored credentials, so a shown account is
 * refreshed from the server each time the tab resumes.
 */
package com.zendano.scanking.ui.user;

import Decoder.BASE64Encoder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.aliyun.dysmsapi20170525.Client;
import com.aliyun.dysmsapi20170525.models.SendSmsRequest;
import com.aliyun.teaopenapi.models.Config;
import com.zendano.scanking.R;
import com.zendano.scanking.ui.AboutMeActivity;
import com.zendano.scanking.ui.CheckOrderActivity;
import com.zendano.scanking.ui.UpdatePasswordActivity;

import java.io.IOException;
import java.security.SecureRandom;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are bound once in onCreateView and stay null until then, so every handler and
 * network callback below assumes the view has been created.
 */
public class UserFragment extends Fragment {
    private ImageView usr_img;
    private Button login_btn;
    private Button forget_btn;
    private EditText user_name;
    private EditText user_password;
    private TextView name_text;
    private ImageView vip_img;
    private TextView vip_text;
    private Button vip_btn;
    private TextView back_text;
    private TextView logout_text;
    private TextView update_password_text;
    private TextView getpassword_text;
    private EditText user_name_get_password;
    private EditText yanzhengma;
    private Button get_password_login_btn;
    private Button get_password_btn;
    private Button yanzhengma_btn;
    private RelativeLayout get_password_layout;
    private RelativeLayout get_password_layout2;
    private RelativeLayout get_password_layout3;
    private RelativeLayout usrinfo_layout;
    private RelativeLayout login_layout;
    private RelativeLayout usrinfo_vip;
    private ImageView back;
    private TextView yinsi_text;
    private TextView yinsi_text2;
    /**
     * Set in onCreateView from the host activity; onResume and every account method read it, so
     * they rely on onCreateView having run first.
     */
    private SharedPreferences mSharedPreferences;
    /**
     * Holds the body of the last successful getUser or getUser2 reply; get_password_login_btn
     * hands it to saveUser, so after recovery it is the recovered account that gets stored.
     */
    private String userJson;

    /**
     * Plays the press animation on ACTION_DOWN and ACTION_MOVE and the release animation on
     * ACTION_UP; returning false leaves the event unconsumed, so the view's click listener still
     * fires.
     */
    private View.OnTouchListener listener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //设置按下的图片
            if(event.getAction()== MotionEvent.ACTION_DOWN){
                v.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.rfid_item_down));
            }
            if(event.getAction()== MotionEvent.ACTION_UP){
                v.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.rfid_item_up));
            }
            if(event.getAction()== MotionEvent.ACTION_MOVE){
                v.startAnimation(AnimationUtils.loadAnimation(getContext(),R.anim.rfid_item_down));
            }
            return false;
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // Preferences are bound before any view so that onResume and the click handlers can read
        // them; requireActivity throws if the fragment is not attached.
        mSharedPreferences = requireActivity().getSharedPreferences("scankingInfo", Context.MODE_PRIVATE); // 上下文,要Activity,
        View view = inflater.inflate(R.layout.fragment_user, container, false);
        usr_img = view.findViewById(R.id.usr_img);
        login_btn = view.findViewById(R.id.login_btn);
        forget_btn = view.findViewById(R.id.forget_btn);
        user_name = view.findViewById(R.id.user_name);
        user_password = view.findViewById(R.id.user_password);
        usrinfo_layout = view.findViewById(R.id.usrinfo_layout);
        login_layout = view.findViewById(R.id.login_layout);
        name_text = view.findViewById(R.id.name_text);
        vip_img = view.findViewById(R.id.vip_img);
        vip_text = view.findViewById(R.id.vip_text);
        usrinfo_vip = view.findViewById(R.id.usrinfo_vip);
        vip_btn = view.findViewById(R.id.vip_btn);
        back_text = view.findViewById(R.id.back_text);
        logout_text = view.findViewById(R.id.logout_text);
        update_password_text = view.findViewById(R.id.update_password_text);
        get_password_layout = view.findViewById(R.id.get_password_layout);
        get_password_btn = view.findViewById(R.id.get_password_btn);
        user_name_get_password = view.findViewById(R.id.user_name_get_password);
        yanzhengma = view.findViewById(R.id.yanzhengma);
        get_password_login_btn = view.findViewById(R.id.get_password_login_btn);
        get_password_layout3 = view.findViewById(R.id.get_password_layout3);
        get_password_layout2 = view.findViewById(R.id.get_password_layout2);
        getpassword_text = view.findViewById(R.id.getpassword_text);
        yinsi_text = view.findViewById(R.id.yinsi_text);
        yinsi_text2 = view.findViewById(R.id.yinsi_text2);
        // setFlags replaces the paint's whole flag set with the underline bit alone, which is why
        // anti-aliasing is switched back on right after; the same pair repeats for each link.
        update_password_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        update_password_text.getPaint().setAntiAlias(true);

        back_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        back_text.getPaint().setAntiAlias(true);

        logout_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        logout_text.getPaint().setAntiAlias(true);

        yinsi_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        yinsi_text.getPaint().setAntiAlias(true);

        yinsi_text2.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        yinsi_text2.getPaint().setAntiAlias(true);

        // Both privacy links open the same AboutMeActivity; getUser and clearUser show or hide
        // yinsi_text depending on whether an account is stored.
        yinsi_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AboutMeActivity.class);
                startActivity(intent);
            }
        });

        yinsi_text2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(getContext(), AboutMeActivity.class);
                startActivity(intent);
            }
        });

        update_password_text.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        update_password_text.getPaint().setAntiAlias(true);
        // Ends recovery: it clears the entered code and stores the account from userJson (filled
        // by getuser2) through saveUser, whose getUser call then picks the panel. It also resets
        // the recovery sub-panels so the code-entry panel is the visible one next time.
        get_password_login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                yanzhengma.setText("");
                saveUser(userJson);
                get_password_layout.setVisibility(View.GONE);
                get_password_layout3.setVisibility(View.GONE);
                get_password_layout2.setVisibility(View.VISIBLE);
            }
        });
        get_password_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The typed code must equal the last one sent, and the phone field must still hold
                // the number it went to. code is null until sendCode has run, so a check before
                // any send fails. For example, sending 4821 to one number and then editing the
                // phone field rejects even 4821.
                if(code != null && code.equals(yanzhengma.getText().toString())
                        && codePhone.equals(user_name_get_password.getText().toString())){
                    Toast.makeText(getContext(),"验证码正确",Toast.LENGTH_SHORT).show();
                    // Looks the account up by phone number alone; getuser2 then reveals its
                    // password in the recovery panel.
                    getuser2(user_name_get_password.getText().toString());
                }else{
                    Toast.makeText(getContext(),"验证码错误",Toast.LENGTH_SHORT).show();
                }
            }
        });
        back = view.findViewById(R.id.back);
        yanzhengma_btn = view.findViewById(R.id.yanzhengma_btn);
        yanzhengma_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only input longer than 10 characters (so 11 or more) gets a code; shorter input
                // only shows the error toast.
                if (user_name_get_password.getText().toString().length() > 10) {
                    try {
                        // sendCode makes a blocking network call, so it runs on a new thread and
                        // reports back through runOnUi.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // 在子线程中发送短信验证码
                                    sendCode();
                                    runOnUi(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getContext(),"验证码发送成功",Toast.LENGTH_SHORT).show();
                                            // After a successful send the button is hidden for
                                            // 30000 ms, so no new code can be requested for 30
                                            // seconds. The Handler is created inside the runOnUi
                                            // action, so it binds to the main looper and the
                                            // delayed re-show also runs on the UI thread.
                                            yanzhengma_btn.setVisibility(View.GONE);
                                            Handler handler = new Handler();
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    yanzhengma_btn.setVisibility(View.VISIBLE);
                                                }
                                            },30000);
                                        }
                                    });
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    runOnUi(() ->
                                            Toast.makeText(getContext(),"验证码发送失败",Toast.LENGTH_SHORT).show());
                                }
                            }
                        });
                        thread.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    Toast.makeText(getContext(),"手机号错误！",Toast.LENGTH_SHORT).show();
                }
            }
        });
        back.setOnTouchListener(listener);
        // Returns to the login panel without clearing code or codePhone, so a code sent earlier
        // still checks if the user comes back through forget_btn with the same number.
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                get_password_layout.setVisibility(View.GONE);
                login_layout.setVisibility(View.VISIBLE);
            }
        });

        // Signs out locally only: clearUser empties the stored account and no server request is
        // made.
        back_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearUser();
                login_layout.setVisibility(View.VISIBLE);
                usrinfo_layout.setVisibility(View.GONE);
            }
        });

        logout_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation first; "是" runs logout, which sends the deleteUser
                // command, and "否" only closes the dialog.
                new AlertDialog.Builder(getContext())
                        .setMessage("是否注销？")
                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton("否",null)
                        .show();
            }
        });

        update_password_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(requireActivity(), UpdatePasswordActivity.class);
                startActivity(intent);
            }
        });

        // Starts checkout for the vip upgrade, passing the order as the JSON text {"vip":1} in the
        // trade_json extra.
        vip_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject jsonObject=new JSONObject();
                try {
                    jsonObject.put("vip",1);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String trade_json=jsonObject.toString();
                Intent intent = new Intent(requireActivity(), CheckOrderActivity.class);
                intent.putExtra("trade_json",trade_json);
                startActivity(intent);
            }
        });

        login_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Requires at least 11 characters of phone number and a non-empty password. The
                // one registerlogin request both registers a new number and logs an existing one
                // in, as its reply codes show.
                if(user_name.getText().toString().length() < 11){
                    Toast.makeText(getContext(),"手机号错误",Toast.LENGTH_SHORT).show();
                }else if(user_password.getText().toString().length() <1){
                    Toast.makeText(getContext(),"密码不能为空",Toast.LENGTH_SHORT).show();
                }else {
                    // 调用登录或注册接口
                    registerlogin();
                }
            }
        });
        forget_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Carries the typed number into the recovery form and clears the password field
                // before switching panels.
                user_name_get_password.setText(user_name.getText().toString());
                get_password_layout.setVisibility(View.VISIBLE);
                login_layout.setVisibility(View.GONE);
                user_password.setText("");
            }
        });
        usr_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return view;
    }

    /**
     * 生命周期管理
     */
    @Override
    public void onResume() {
        super.onResume();
        // Re-fetches the stored account on every resume. When the stored name or password is null
        // or empty, getuser returns without a request and the panels keep their inflated state.
        getuser(mSharedPreferences.getString("userName", null),mSharedPreferences.getString("userPassword", null));
    }


    // the code of the last SMS and the number it went to: a code checks for that number alone
    private String code;
    private String codePhone;
    /**
     * Builds a four-character code from four independent SecureRandom draws joined as text; draws
     * 3, 0, 7, 1 give "3071", which goes out as the template parameter {"code":"3071"}. It stores
     * the code and the target number for get_password_btn, runs on a worker thread and throws on
     * any client failure.
     */
    public void sendCode() throws Exception {
        SecureRandom random = new SecureRandom();
        String code1 = random.nextInt(9)+"";
        String code2 = random.nextInt(9)+"";
        String code3 = random.nextInt(9)+"";
        String code4 = random.nextInt(9)+"";
        code = code1+code2+code3+code4;
        codePhone = user_name_get_password.getText().toString();
        String accessKeyId = "YOUR_ACCESS_KEY_ID";
        String accessKeySecret = "YOUR_ACCESS_KEY_SECRET";
        Client client = createClient(accessKeyId, accessKeySecret);

        SendSmsRequest sendSmsRequest = new SendSmsRequest()
                .setSignName("扫描全能者")
                .setTemplateCode("SMS_238945686")
                .setPhoneNumbers(user_name_get_password.getText().toString())
                .setTemplateParam("{\"code\":\""+code+"\"}")
                ;
        client.sendSms(sendSmsRequest);

    }
    public Client createClient(String accessKeyId, String accessKeySecret) throws Exception {
        Config config = new Config()
                // 您的 AccessKey ID
                .setAccessKeyId(accessKeyId)
                // 您的 AccessKey Secret
                .setAccessKeySecret(accessKeySecret);
        // 访问的域名; the scanking.server setting points it at the loopback stand-in (plain http) in runs
        String server = System.getProperty("scanking.server");
        config.protocol = server == null ? "https" : "http";
        config.endpoint = server == null ? "dysmsapi.aliyuncs.com" : java.net.URI.create(server).getAuthority();
        return new Client(config);
    }
    /**
     * Posts cmd=registerlogin with the name and the Base64 of the password's bytes in the platform
     * default charset. The reply is matched by substring: loginSuccess and registerSuccess both
     * show the account panel and load the account through getuser, while the two fail codes only
     * toast. A reply containing none of the four changes nothing.
     */
    private void registerlogin() {

        String name = user_name.getText().toString();
        String password = user_password.getText().toString();
        BASE64Encoder encoder = new BASE64Encoder();
        byte[] plaintext_bytes = password.getBytes();
        String encryptedPassword = encoder.encode(plaintext_bytes);

        OkHttpClient client = new OkHttpClient();
        // 将参数设置到请求中
        RequestBody requestBody = new FormBody.Builder()
                .add("cmd","registerlogin")
                .add("name", name)
                .add("password", encryptedPassword)
                .build();
        // 使用 POST 请求发送数据
        Request request = new Request.Builder()
                .url(CheckOrderActivity.urlString)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    // 在主线程更新 UI
                    runOnUi(() -> {
                        // 处理响应数据
                        if(jsonResponse.contains("loginSuccess")){
                            requireActivity().runOnUiThread(() -> {
                                usrinfo_layout.setVisibility(View.VISIBLE);
                                login_layout.setVisibility(View.GONE);
                                // getuser stores the returned account through saveUser, which
                                // redraws through getUser once the reply arrives.
                                getuser(name,user_password.getText().toString());
                                get_password_login_btn.setVisibility(View.GONE);
                                get_password_layout.setVisibility(View.GONE);

                            });
                        }else if(jsonResponse.contains("registerSuccess")) {
                            requireActivity().runOnUiThread(() -> {
                                usrinfo_layout.setVisibility(View.VISIBLE);
                                login_layout.setVisibility(View.GONE);
                                getuser(name,user_password.getText().toString());
                                get_password_login_btn.setVisibility(View.GONE);
                                get_password_layout.setVisibility(View.GONE);
                            });
                        }else if(jsonResponse.contains("registerFail")) {
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(),"注册失败",Toast.LENGTH_SHORT).show();
                            });
                        }else if(jsonResponse.contains("loginFail")){
                            requireActivity().runOnUiThread(() -> {
                                Toast.makeText(getContext(),"用户名或密码错误",Toast.LENGTH_SHORT).show();
                            });
                        }
                    });

                } else {
                    // The body is closed explicitly only on this path; on the success path
                    // string() reads the body and closes it.
                    response.close();
                    runOnUi(() -> {
                        Toast.makeText(getContext(),"网络错误",Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }
    /**
     * Fetches the account for stored or just-typed credentials with cmd=getUser, and sends nothing
     * when either value is null or empty. A reply containing "success" is kept in userJson and
     * passed to saveUser, which stores the first userList entry and redraws. Other successful
     * replies are ignored, and both HTTP and transport errors toast.
     */
    private void getuser(String name, String password) {
        if (!TextUtils.isEmpty(name)) {
            if (!TextUtils.isEmpty(password)) {
                //Base64编码
                BASE64Encoder encoder = new BASE64Encoder();
                byte[] plaintext_bytes = password.getBytes();
                String encryptedPassword = encoder.encode(plaintext_bytes);

                OkHttpClient client = new OkHttpClient();
                // 将参数设置到请求中
                RequestBody requestBody = new FormBody.Builder()
                        .add("cmd","getUser")
                        .add("name", name)
                        .add("password", encryptedPassword)
                        .build();
                // 使用 POST 请求发送数据
                Request request = new Request.Builder()
                        .url(CheckOrderActivity.urlString)
                        .post(requestBody)
                        .build();

                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        runOnUi(() -> {
                            Toast.makeText(getContext(),"网络错误",Toast.LENGTH_SHORT).show();
                        });
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (response.isSuccessful()) {
                            String jsonResponse = response.body().string();
                            // 在主线程更新 UI
                            runOnUi(() -> {
                                // 处理响应数据
                                if(jsonResponse.contains("success")){
                                    requireActivity().runOnUiThread(() -> {
                                        userJson = jsonResponse;
                                        saveUser(jsonResponse);
                                    });
                                }
                            });
                        } else {
                            response.close();
                            runOnUi(() -> {
                                Toast.makeText(getContext(),"网络错误",Toast.LENGTH_SHORT).show();
                            });
                        }
                    }
                });
            }
        }
    }

    /**
     * Looks an account up by name only with cmd=getUser2 once the SMS code has matched. A
     * "success" reply is kept in userJson, and the first userList entry's password is shown in the
     * recovery panel along with the button that stores and uses it. Other replies do nothing, and
     * transport failures reach only stderr.
     */
    private void getuser2(String name) {
        BASE64Encoder encoder = new BASE64Encoder();

        OkHttpClient client = new OkHttpClient();
        // 将参数设置到请求中
        RequestBody requestBody = new FormBody.Builder()
                .add("cmd","getUser2")
                .add("name", name)
                .build();
        // 使用 POST 请求发送数据
        Request request = new Request.Builder()
                .url(CheckOrderActivity.urlString)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    // 在主线程更新 UI
                    if(jsonResponse.contains("success")){
                        runOnUi(() -> {
                            userJson = jsonResponse;
                            // 处理响应数据
                            com.alibaba.fastjson.JSONObject user2 =  (com.alibaba.fastjson.JSONObject) JSON.parseObject(jsonResponse).getJSONArray("userList").get(0);
                            if(user2 != null){
                                String password = user2.getString("password");
                                getpassword_text.setText("密码："+password);
                                get_password_layout3.setVisibility(View.VISIBLE);
                                get_password_login_btn.setVisibility(View.VISIBLE);
                                get_password_layout2.setVisibility(View.GONE);
                            }
                        });
                    }
                } else {
                    response.close();
                    runOnUi(() -> {
                        Toast.makeText(getContext(),"网络错误",Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

    /**
     * Parses the reply with fastjson and copies name, password and vip of the first userList entry
     * into the preferences. commit is synchronous, so getUser, called right after, reads the new
     * values. getIntValue gives 0 when vip is absent. getUser runs even when the entry is null,
     * and then shows whatever was stored before.
     */
    private void saveUser(String jsonResponse) {
        com.alibaba.fastjson.JSONObject user = (com.alibaba.fastjson.JSONObject) JSON.parseObject(jsonResponse).getJSONArray("userList").get(0);
        if(user != null){
            String name2 = user.getString("name");
            String password = user.getString("password");
            int vip = user.getIntValue("vip");
            SharedPreferences.Editor editor = mSharedPreferences.edit();  //获取编辑器
            editor.putString("userName",name2);
            editor.putString("userPassword",password);
            editor.putInt("userVip",vip);
            editor.commit();  //提交修改
        }
        getUser();
    }

    /** Runs action on the UI thread while the fragment is attached; an answer that comes after it is left is dropped. */
    private void runOnUi(Runnable action) {
        Activity activity = getActivity();
        // isAdded is checked again on the UI thread because the fragment can detach between
        // posting the action and running it.
        if (activity != null) activity.runOnUiThread(() -> { if (isAdded()) action.run(); });
    }

    /**
     * Renders the preferences. A non-empty name and password show the account panel: vip 1 gets
     * the premium badge and any other value the normal one. The upgrade row appears only for
     * non-vip users when CheckOrderActivity.money is above zero, so vip 0 with money 0 hides it.
     * Otherwise the login panel shows, and the privacy link is visible only there.
     */
    private void getUser() {
        String name = mSharedPreferences.getString("userName",null);
        String password = mSharedPreferences.getString("userPassword",null);
        int vip = mSharedPreferences.getInt("userVip",0);
        // Published before the empty check, so an empty or cleared account also sets the shared
        // vip flag to the default 0.
        CheckOrderActivity.userVip = vip;

        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(password) ) {
            name_text.setText(name);
            login_layout.setVisibility(View.GONE);
            usrinfo_layout.setVisibility(View.VISIBLE);
            usrinfo_vip.setVisibility(View.GONE);
            if(vip == 1){
                vip_img.setImageResource(R.drawable.ic_premier_account);
                vip_text.setText("高级");
            }else {
                vip_img.setImageResource(R.drawable.ic_nonvip);
                vip_text.setText("普通");
                if(CheckOrderActivity.money > 0){
                    usrinfo_vip.setVisibility(View.VISIBLE);
                }else {
                    usrinfo_vip.setVisibility(View.GONE);
                }
            }
            yinsi_text.setVisibility(View.GONE);
        } else {
            login_layout.setVisibility(View.VISIBLE);
            usrinfo_layout.setVisibility(View.GONE);
            yinsi_text.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes empty strings instead of removing the keys; TextUtils.isEmpty treats them like
     * missing values, so getUser and onResume see no account afterwards. Callers switch the panels
     * themselves.
     */
    private void clearUser() {
        SharedPreferences.Editor editor = mSharedPreferences.edit();  //获取编辑器
        editor.putString("userName","");
        editor.putString("userPassword","");
        editor.putInt("userVip",0);
        editor.commit();  //提交修改
        // Resets the shared vip flag directly because getUser, which would otherwise publish it,
        // is not called here.
        CheckOrderActivity.userVip = 0;
        yinsi_text.setVisibility(View.VISIBLE);
    }

    /**
     * Sends cmd=deleteUser with the stored name and the Base64 of the stored password. Only a
     * reply containing deleteSuccess clears local state and shows the login panel. Any other reply
     * or HTTP error toasts a failure, and a transport failure is only logged.
     */
    private void logout() {
        BASE64Encoder encoder = new BASE64Encoder();
        String name = mSharedPreferences.getString("userName",null);
        String password = mSharedPreferences.getString("userPassword",null);
        byte[] plaintext_bytes = password.getBytes();
        String encryptedPassword = encoder.encode(plaintext_bytes);

        OkHttpClient client = new OkHttpClient();
        // 将参数设置到请求中
        RequestBody requestBody = new FormBody.Builder()
                .add("cmd","deleteUser")
                .add("name", name)
                .add("password", encryptedPassword)
                .build();
        // 使用 POST 请求发送数据
        Request request = new Request.Builder()
                .url(CheckOrderActivity.urlString)
                .post(requestBody)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                System.err.println("请求失败: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String jsonResponse = response.body().string();
                    // 在主线程更新 UI
                    runOnUi(() -> {
                        // 处理响应数据
                        if(jsonResponse.contains("deleteSuccess")){
                            clearUser();
                            login_layout.setVisibility(View.VISIBLE);
                            usrinfo_layout.setVisibility(View.GONE);
                            Toast.makeText(getContext(),"注销成功！",Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(getContext(),"注销失败！",Toast.LENGTH_SHORT).show();
                        }
                    });

                } else {
                    response.close();
                    runOnUi(() -> {
                        Toast.makeText(getContext(),"注销失败",Toast.LENGTH_SHORT).show();
                    });
                }
            }
        });
    }

}
