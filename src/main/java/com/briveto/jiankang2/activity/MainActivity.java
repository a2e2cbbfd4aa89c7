/*
 * Hosts the two-tab main screen. It swaps HomeFragment and PersonalCenterFragment into one
 * container and rebuilds the title bar with a new-message dot. onCreate registers a receiver for
 * new-message and chat-message broadcasts and starts a Umeng update check whose outcome is written
 * into app.Config; onDestroy unregisters the receiver. Two AsyncTasks, each started through a
 * guard method that allows one running instance, fetch the conversation list and the phone
 * consultation history using app.user's id and session, then notify the home fragment's adapters.
 * State is shared through the app object (user, Config, haveNewMessage) and the conversations and
 * phoneConversations fields.
 */
package com.briveto.jiankang2.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briveto.jiankang.constant.MyValue;
import com.briveto.jiankang.constant.MyAction;
import com.briveto.jiankang.entity.Conversation;
import com.briveto.jiankang.entity.MsgEntity;
import com.briveto.jiankang.net.NetInterface;
import com.briveto.jiankang.ui.CustomTitleBar;
import com.briveto.jiankang.until.CustomerHttpClient;
import com.briveto.jiankang2.BaseActivity;
import com.briveto.jiankang2.R;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * 主页面
 * 
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {
    final String tag = "MainActivity";
    RelativeLayout home, center, wechat, plan;
    /**
     * Tab roots in index order (0 home, 1 personal centre). setCurTab expects child 0 of each root
     * to be a TextView and child 1 an ImageView.
     */
    RelativeLayout[] tabs = new RelativeLayout[2];
    TextView homeT, centerT, wechatT, planT;
    ImageView homeI, centerI, wechatI, planI;
    HomeFragment homeFragment;
    PersonalCenterFragment personalCenterFragment;

    ArrayList<MsgEntity> msgs = new ArrayList<MsgEntity>();
    /**
     * The fetch tasks replace these lists wholesale and then notify homeFragment's adapters.
     */
    ArrayList<Conversation> conversations = new ArrayList<Conversation>();
    ArrayList<JSONObject> phoneConversations = new ArrayList<JSONObject>();
    GetConversationListTask getConversationListTask;
    GetPhoneAskHisListTask getPhoneAskHisListTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is registered here and unregistered in onDestroy, so the two calls must
        // stay paired.
        filter = new IntentFilter(MyAction.GOT_NEW_MSG);
        filter.addAction(MyAction.MSG_CHAT_MSG);
        registerReceiver(receiver, filter);
        UmengUpdateAgent.setDefault();
        // 用户可以通过该接口设置只在wifi(无线局域网不考虑2G/3G)下更新或在所有联网情况下进行更新
        UmengUpdateAgent.setUpdateOnlyWifi(false);
        // 设置是否自动弹出下载框
        UmengUpdateAgent.setUpdateAutoPopup(false);
        // 获取升级结果
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus, UpdateResponse updateInfo) {
                // Status 0 stores "新版本 " plus updateInfo.version and status 1 stores "最新". Any
                // other status leaves the saved label untouched. Nothing is shown to the user
                // because auto-popup is off.
                switch (updateStatus) {
                    case 0:// "新版本 + version"

                        SharedPreferences.Editor e = app.Config.edit();
                        e.putString(MyValue.versionName, "新版本 " + updateInfo.version);
                        e.commit();

                        break;
                    case 1:// "最新"

                        SharedPreferences.Editor e2 = app.Config.edit();
                        e2.putString(MyValue.versionName, "最新");
                        e2.commit();

                        break;

                    default:
                        break;
                }
            }
        });
        // 检查更新
        UmengUpdateAgent.update(this);
    }

    @Override
    protected void initTitle(CustomTitleBar titleBar) {

    }

    @Override
    protected void initView(RelativeLayout mContentView) {
        setMyContentView(R.layout.activity_main);

        home = (RelativeLayout) findViewById(R.id.home);
        home.setOnClickListener(this);
        tabs[0] = home;
        homeT = (TextView) findViewById(R.id.home_txt);
        homeI = (ImageView) findViewById(R.id.home_img);

        center = (RelativeLayout) findViewById(R.id.persional_center);
        center.setOnClickListener(this);
        tabs[1] = center;
        centerT = (TextView) findViewById(R.id.persional_center_txt);
        centerI = (ImageView) findViewById(R.id.persional_center_img);

        homeFragment = new HomeFragment();
        personalCenterFragment = new PersonalCenterFragment();

        setCurTab(0);
    }

    ImageView msgTip;

    @Override
    protected void onResume() {
        // Rebuilt on every resume so the red dot reflects app.haveNewMessage after returning from
        // other screens.
        fetchTitle(curTitleId);
        super.onResume();
    }

    /**
     * Passed to fetchTitle on resume and on each broadcast.
     */
    int curTitleId = 0;

    @SuppressLint("InflateParams")
    protected void fetchTitle(int id) {
        // Each call drops the previous title content and inflates a new one, so repeated calls do
        // not stack views.
        titleBar.removeContentView();
        RelativeLayout home = (RelativeLayout) LayoutInflater.from(
                getApplicationContext()).inflate(R.layout.title_home, null);

        FrameLayout msg = (FrameLayout) home.findViewById(R.id.home_msg);

        msg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A null user id means no one is logged in, so the message icon opens
                // LoginActivity instead of MessageActivity.
                if (app.user.getId() == null) {
                    Intent intent = new Intent(MainActivity.this,
                            LoginActivity.class);
                    startActivity(intent);
                    return;
                }
                Intent intent = new Intent(MainActivity.this,
                        MessageActivity.class);
                startActivity(intent);
            }
        });

        TextView title = (TextView) home.findViewById(R.id.home_title);
        title.setText("1020健康专家");

        ImageView redTip = (ImageView) home.findViewById(R.id.msg_point);
        // The dot's visibility is fixed when the title is built; a later change to
        // app.haveNewMessage shows only after the next fetchTitle.
        if (app.haveNewMessage) {
            redTip.setVisibility(View.VISIBLE);
        } else {
            redTip.setVisibility(View.GONE);
        }
        titleBar.setContentView(home);
    }

    protected void setCurTab(int cur) {
        // An index outside tabs is ignored entirely. For a valid index, the chosen tab gets green
        // text and a selected icon, every other tab the grey style, and then its fragment replaces
        // the container contents.
        if (cur < tabs.length) {
            for (int i = 0; i < tabs.length; i++) {
                if (i == cur) {
                    TextView t = (TextView) tabs[i].getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.main_green));
                    ImageView img = (ImageView) tabs[i].getChildAt(1);
                    img.setSelected(true);
                } else {
                    TextView t = (TextView) tabs[i].getChildAt(0);
                    t.setTextColor(getResources().getColor(R.color.text_888888));
                    ImageView img = (ImageView) tabs[i].getChildAt(1);
                    img.setSelected(false);
                }
            }

            switch (cur) {
                case 0:
                    fetchTitle(R.id.home);

                    // The same fragment instances, created once in initView, are swapped in on
                    // every tab change.
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, homeFragment)
                            .commit();
                    break;
                case 1:
                    fetchTitle(R.id.persional_center);
                    getSupportFragmentManager()
                            .beginTransaction()
                            .replace(R.id.fragment_container,
                                    personalCenterFragment).commit();
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.home:
                setCurTab(0);
                break;
            case R.id.persional_center:
                setCurTab(1);
                break;
            default:
                break;
        }
    }

    IntentFilter filter;

    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only chat messages reload the home list, but both registered actions rebuild the
            // title so the dot follows app.haveNewMessage.
            if (intent.getAction().equals(
                    MyAction.MSG_CHAT_MSG)) {
                homeFragment.fetchData();
            }
            fetchTitle(curTitleId);
        }
    };

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        CustomerHttpClient.Eixt();
        super.onDestroy();
    }

    public void getConversationList() {
        // Starts a fetch only when none is running, so calls made during a load are ignored.
        if (getConversationListTask == null
                || getConversationListTask.getStatus() != AsyncTask.Status.RUNNING) {
            getConversationListTask = new GetConversationListTask();
            getConversationListTask.execute();
        }
    }

    public void getPhoneAskHisList() {
        if (getPhoneAskHisListTask == null
                || getPhoneAskHisListTask.getStatus() != AsyncTask.Status.RUNNING) {
            getPhoneAskHisListTask = new GetPhoneAskHisListTask();
            // Unlike the conversation task, this task is also recorded in TaskList.
            TaskList.add(getPhoneAskHisListTask);
            getPhoneAskHisListTask.execute();
        }
    }

    class GetConversationListTask extends
            AsyncTask<String, Void, ArrayList<Conversation>> {
        @Override
        protected void onPreExecute() {
            showProcessDialog("处理中...");
            super.onPreExecute();
        }

        @Override
        protected ArrayList<Conversation> doInBackground(String... params) {
            // Runs off the UI thread with the logged-in user's id and session; a null result is
            // reported as failure.
            return NetInterface.getConversationList(MainActivity.this,
                    app.user.getId(), app.user.getSessionId());
        }

        @Override
        protected void onPostExecute(ArrayList<Conversation> result) {
            if (!isCancelled()) {
                dismissProcessDialog();
                if (result != null) {
                    if (result.size() > 0) {
                        // The old list object is cleared before the field points at the new
                        // result, so anything still holding the old list sees it empty. An empty
                        // result keeps the previous list and shows a toast instead.
                        conversations.clear();
                        conversations = result;
                        homeFragment.adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "无对话",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "失败",
                            Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        }
    }

    /**
     * 获取电话咨询列表
     */
    class GetPhoneAskHisListTask extends
            AsyncTask<String, Void, ArrayList<JSONObject>> {
        @Override
        protected void onPreExecute() {
            showProcessDialog("处理中...");
            super.onPreExecute();
        }

        @Override
        protected ArrayList<JSONObject> doInBackground(String... params) {
            return NetInterface.getPhoneConversationList(MainActivity.this,
                    app.user.getId(), app.user.getSessionId());
        }

        @Override
        protected void onPostExecute(ArrayList<JSONObject> result) {
            // Handled like the conversation task, except the old list is replaced without being
            // cleared.
            if (!isCancelled()) {
                dismissProcessDialog();
                if (result != null) {
                    if (result.size() > 0) {
                        phoneConversations = result;
                        homeFragment.phoneConvAdapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(getApplicationContext(), "未有电话咨询",
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "失败",
                            Toast.LENGTH_SHORT).show();
                }
                super.onPostExecute(result);
            }
        }
    }
}
