/*
 * Hosts UserFragment in the R.id.fl_layout container, added through a fragment transaction in
 * onCreate; the activity's own click handler does nothing.
 */
package com.zendano.scanking.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.zendano.scanking.R;
import com.zendano.scanking.ui.user.UserFragment;

public class UserActivity extends AppCompatActivity implements View.OnClickListener {
    private SharedPreferences mSharedPreferences;
    private SharedPreferences.Editor localEditor;

    /**
     * A public static flag starting as true; nothing in this class reads or changes it.
     */
    public static boolean isDgree = true;
    private TextView note;
    private Button disagree_btn,agree_btn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//隐去标题
        setContentView(R.layout.activity_user);

        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();   //开启一个Fragment事务
        UserFragment userFragment = new UserFragment();
        fragmentTransaction.add(R.id.fl_layout,userFragment);
        // commit schedules the add rather than running it at once, so the fragment attaches after
        // onCreate returns.
        fragmentTransaction.commit();

    }

    @Override
    public void onClick(View v) {
    }
}
