/*
 * Main screen: a three-page ViewPager (home, rooms, me) switched from a popup menu. When the
 * "switch_serial" preference is off, it fetches the boxes, warns if the first is offline, hands
 * them to MqttBiz and opens MQTT, then loads the selected box's system state to build the home
 * page, and also checks for an app update. When the preference is on, the home page is built from
 * LocalControlService instead. A box-change local broadcast and RECONNECT events make the pages
 * reload, and onDestroy closes MQTT only in network mode.
 */
package com.app.ral;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.app.devlib.app.App;
import com.app.devlib.biz.BoxBiz;
import com.app.devlib.biz.SystemBiz;
import com.app.devlib.event.StringEvent;
import com.app.devlib.models.AppVersionBean;
import com.app.devlib.models.SystemStateBean;
import com.app.devlib.service.LocalControlService;
import com.app.devlib.service.VersionUpgradeService;
import com.app.devlib.util.SharedPrefUtils;
import com.app.devlib.util.ToastUtils;
import com.app.devlib.util.Utils;
import com.app.devlib.util.mqtt.MqttBiz;
import com.app.ral.home.HomeFragment;
import com.app.ral.me.MeFragment;
import com.app.ral.room.RoomFragment;
import com.app.ral.views.MenuPop;
import com.app.ral.views.dialogs.ConfirmDialog;
import com.app.ral.views.dialogs.VersionUpGradeDialog;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MainActivity extends CBaseActivity {

    private View btn_menu;
    private ViewPager viewpager;

    /**
     * Null until the system state or the local info arrives; a new instance replaces it on each
     * load.
     */
    private HomeFragment homeFragment;
    private final RoomFragment roomFragment = new RoomFragment();
    private final MeFragment meFragment = new MeFragment();
    private VersionUpGradeDialog upGradeDialog;
    private MenuPop menuPop;

    @Override
    public void initViews() {
        btn_menu = getView(R.id.btn_menu);
        viewpager = (ViewPager) getView(R.id.viewpager);
    }

    @Override
    public void initListeners() {
        // Makes the button square, with both sides set to the scaled width for 160.
        btn_menu.getLayoutParams().width = btn_menu.getLayoutParams().height = getViewWidth(160);
        btn_menu.setOnClickListener(v -> {
            // Any previous popup is dismissed first so only one menu is ever shown.
            if (menuPop != null) {
                menuPop.dismiss();
                menuPop = null;
            }

            menuPop = new MenuPop(this);
            menuPop.setMenuSelectListener(this::changeMenu);
            menuPop.setOnDismissListener(() -> {
                showPopBg(false);
            });
            // The popup is offset 200 to the right and up by the scaled height for 10.
            menuPop.showAsDropDown(v, 200, -getViewHeight(10));
            showPopBg(true);
        });

        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {
                // Keeps the inherited fragment field on the page being scrolled (0 home, 1 rooms,
                // otherwise me); permission results for codes other than 111 are forwarded to it.
                fragment = i == 0 ? homeFragment : i == 1? roomFragment: meFragment;
            }

            @Override
            public void onPageSelected(int i) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // Unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("com.app.ral.CHANGE_BOX_ACTION"));
    }

    private void showPopBg(boolean show) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the window to alpha 0.7 while the popup shows; the dismiss listener restores 1.0.
        lp.alpha = show ? 0.7f : 1.0f;
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setAttributes(lp);
    }

    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing status defaults to 0, so it shows no offline dialog; only 2 does.
            int status = intent.getIntExtra("status", 0);
            checkBoxStatus(status);

            // Subscribes for the newly selected box and posts RECONNECT so the pages reload its
            // data.
            MqttBiz.getInstance().subscribeTopics();
            EventBus.getDefault().post(new StringEvent().setTitle(StringEvent.RECONNECT));
        }
    };

    @SuppressLint("NewApi")
    @Override
    public void initDatas() {
        // Defaults to false, meaning the network and MQTT path.
        if (!SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false)) {
            refreshBoxs();
            checkAppUpdate();
        } else {
            initLocalControlServer();
        }
    }

    private void initLocalControlServer() {
        // Local mode builds the home page from the service's system info and never opens MQTT.
        SystemStateBean bean = LocalControlService.get().getSystemInfo();
        homeFragment = new HomeFragment(bean);
        fragment = homeFragment;
        viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
    }

    @SuppressLint("NewApi")
    private void checkAppUpdate() {
        SystemBiz.appVersion(this, (code, message, bean) -> {
            if (bean == null) return;
            // An update is offered only when the server's number is greater than the installed
            // code, e.g. 121 against 120 shows the dialog, 120 does not.
            if (bean.number > Utils.obtainVersionCode(getApplicationContext()))
                appUpdate(bean);
        });
    }

    private void appUpdate(AppVersionBean versionBean) {
        upGradeDialog = new VersionUpGradeDialog(this)
                .setUpgradeText(versionBean.msg)
                .setUpgradeUrl(versionBean.downloadUrl);

        // The dialog cannot be dismissed by back or by touching outside it.
        upGradeDialog.setCancelable(false);
        upGradeDialog.setCanceledOnTouchOutside(false);
        upGradeDialog.show();
    }

    private void refreshBoxs() {
        // A null or empty list ends here, so MQTT stays closed; only the first box's status is
        // checked.
        BoxBiz.getBoxs(this, (code, message, beans) -> {
            if (beans != null) {
                if (beans.isEmpty())
                    return;
                checkBoxStatus(beans.get(0).status);

                // The boxes are set before open so that connectComplete's subscription pass sees
                // them.
                MqttBiz.getInstance().setBoxs(beans).open(getApplicationContext());
                // Passing false means a missing state does not clear the saved box selection.
                refreshSystemState(false);

            }
        });
    }

    ConfirmDialog boxOfflineDialog;

    public void checkBoxStatus(int status) {
        // Status 2 is treated as offline; the previous dialog is closed first so dialogs do not
        // stack.
        if (2 == status) {
            closeDialog(boxOfflineDialog);
            boxOfflineDialog = new ConfirmDialog(this);
            boxOfflineDialog.setShowBtnNo(2)
                    .setTitle(getString(R.string.device_offline_title))
                    .setContent(getString(R.string.device_offline_text))
                    .setGravity(Gravity.CENTER)
                    .setRight(getString(R.string.i_know))
                    .show();
        }
    }

    private void refreshSystemState(boolean init) {
        BoxBiz.getSystemState(this, App.selectBoxDeviceNo, (code, message, bean) -> {
            if (bean != null) {
                homeFragment = new HomeFragment(bean);
                fragment = homeFragment;
                // A fresh adapter, together with POSITION_NONE, makes the pager drop old pages and
                // show the new HomeFragment.
                viewpager.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
            }else {
                // Only when init is true does a missing state clear the saved "select_box" and
                // fetch the boxes again.
                if (init) {
                    SharedPrefUtils.saveData(getApplicationContext(), "select_box", null);
                    refreshBoxs();
                }
            }
        });
    }

    private void changeMenu(int i) {
        // Menu indices map directly to pages; any other value is ignored.
        switch (i) {
            case 0:
                viewpager.setCurrentItem(0);
                break;
            case 1:
                viewpager.setCurrentItem(1);
                break;
            case 2:
                viewpager.setCurrentItem(2);
                break;
        }
    }

    class FragmentAdapter extends FragmentStatePagerAdapter {

        public FragmentAdapter(@NonNull FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            return i == 0 ? homeFragment : i == 1 ? roomFragment : meFragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;// 每次刷新时重建页面
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 111 belongs to the upgrade dialog's permission request; an empty result for it
        // falls through to super, while every other code goes to the current page fragment.
        if (requestCode == 111) {
            // 请求被取消时grantResults数组为空
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 申请成功，进行相应操作
                if (upGradeDialog != null)
                    upGradeDialog.startVersionUpGrade();
                return;
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                // 申请失败，可以继续向用户解释。
                ToastUtils.showLong(MainActivity.this, "需要前往手机设置 授权App存储相关权限才能正常下载更新版本（如相册）", Gravity.CENTER);
                return;
            }
        }else {
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    long exitTime = 0;

    @Override
    public void onBackPressed() {
        // A second back press within 2000 ms exits, e.g. presses at t and t+1500; at t+2500 the
        // toast shows again and the timer restarts.
        if ((System.currentTimeMillis() - exitTime) > 2000) {
            ToastUtils.showShort(getApplicationContext(), getString(R.string.double_click_exit));
            exitTime = System.currentTimeMillis();
        } else {
            this.finish();
            // finish alone would leave the process alive; exit ends it together with the MQTT
            // thread.
            System.exit(0);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        // MQTT is closed only in network mode, matching where refreshBoxs opened it.
        if (!SharedPrefUtils.obtainBooleanData(getApplicationContext(), "switch_serial", false)) {
            stopService(new Intent(this, VersionUpgradeService.class));
            MqttBiz.getInstance().close();
        }
    }

    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onMessageEvent(StringEvent eventBean) {
        // When delivered, RECONNECT reloads the home page and reloads the rooms page only once it
        // has initialised. Exceptions are caught, including a homeFragment that is still null
        // before the state loads.
        if (eventBean.getTitle().equals(StringEvent.RECONNECT)) {
            try {
                System.out.println("mainActivity refreshData");
                homeFragment.refreshData();
                if (roomFragment.isInit)
                    roomFragment.refreshData();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getContentView() {
        return R.layout.main_layout;
    }

}
