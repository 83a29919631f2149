/*
 * Hosts the app's five bottom tabs in a pager whose fragments the inner adapter creates lazily and
 * caches in activity fields, so page-selection handling can call RefreshUrl on the live instances.
 * Choosing the last tab while logged out opens a web login screen for a result and sends the pager
 * back to the previous tab; any result other than cancelled then returns to that tab and reloads
 * it. Each resume re-checks a fixed permission list and opens a permission screen if one is
 * missing, and a denial reported back from that screen exits the app. On creation it also forwards
 * a push bundle to NoticeActivity, and it tracks foreground state in a static flag.
 */
package com.pelnemex.guoqi.Activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import com.jaeger.library.StatusBarUtil;
import com.lhh.apst.library.AdvancedPagerSlidingTabStrip;
import com.pelnemex.guoqi.CustomView.APSTSViewPager;
import com.pelnemex.guoqi.Fragments.TabExchangeFragment;
import com.pelnemex.guoqi.Fragments.TabExpertFragment;
import com.pelnemex.guoqi.Fragments.TabHangQingFragment;
import com.pelnemex.guoqi.Fragments.TabHomeFragment;
import com.pelnemex.guoqi.Fragments.TabMeFragment;
import com.pelnemex.guoqi.GQApplication;
import com.pelnemex.guoqi.Helper.PermissionsHelper;
import com.pelnemex.guoqi.Helper.PushUtil;
import com.pelnemex.guoqi.Helper.UnitHelper;
import com.pelnemex.guoqi.Manager.DataManager;
import com.pelnemex.guoqi.Manager.UpdateManager;
import com.pelnemex.guoqi.Model.WebConfig;
import com.pelnemex.guoqi.R;

public class MainTabActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener {
    /**
     * Number of tabs; it bounds every adapter lookup and is also the off-screen page limit, so
     * every created page stays alive.
     */
    private static final int VIEW_SIZE = 5;

    public static final int VIEW_FIRST = 0;
    public static final int VIEW_SECOND = 1;
    public static final int VIEW_THIRD = 2;
    public static final int VIEW_FOURTH = 3;
    public static final int VIEW_FIVE = 4;
    /**
     * Request code that onActivityResult matches to spot the return from the login screen opened
     * when the last tab is chosen while logged out.
     */
    public static final int VIEW_FIVE_LOGIN = 99;

    public APSTSViewPager mVP;
    public AdvancedPagerSlidingTabStrip mAPSTS;
    private TabHomeFragment mHomeFragment = null;
    private TabHangQingFragment mHangQingFragment = null;
    private TabExchangeFragment mExchangeFragment = null;
    private TabExpertFragment mExpertFragment = null;
    private TabMeFragment mMeFragment = null;
    /**
     * Index of the tab selected before the current change; onPageSelected uses it to refresh the
     * expert tab being left and as the tab to go back to when login is required.
     */
    private int mLastFragment = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();
        GQApplication.getInstance().addActivity(this);
        setContentView(R.layout.activity_main_tab);

        mPermissionsChecker = new PermissionsHelper(this);

        // A launch intent carrying a "jpush" bundle opens NoticeActivity on top at once, with the
        // bundle's entries copied into that intent; the tabs are still built underneath.
        Bundle bundle = getIntent().getBundleExtra("jpush");
        if (bundle!=null){
            Intent itt = new Intent(MainTabActivity.this, NoticeActivity.class);
            itt.putExtras(bundle);
            startActivity(itt);
        }

        StatusBarUtil.setColor(this,getResources().getColor(R.color.appmain_bg_color));
        // findViews must run before init, which uses both views.
        findViews();
        init();
        // Paired with the unregisterReceiver call in onDestroy.
        registerMessageReceiver();

        UpdateManager updateManager = new UpdateManager(this);
        updateManager.checkUpdate();
    }

    private void findViews(){
        mAPSTS = findViewById(R.id.tabs);
        mVP = findViewById(R.id.vp_main);

    }

    private void init(){
        mVP.setOffscreenPageLimit(VIEW_SIZE);
        mVP.setNoFocus(true);

        FragmentAdapter adapter = new FragmentAdapter(getSupportFragmentManager());
        mVP.setAdapter(new FragmentAdapter(getSupportFragmentManager()));
        adapter.notifyDataSetChanged();
        mAPSTS.setViewPager(mVP);
        // Page changes are observed through the tab strip, so this activity's onPageSelected runs
        // on each tab switch.
        mAPSTS.setOnPageChangeListener(this);
        // Starts on the first tab, matching the initial value of mLastFragment.
        mVP.setCurrentItem(VIEW_FIRST);
    }

    /**
     * Supplies each tab's fragment, title, normal icon and selected icon by index, and as an
     * IconTabProvider gives icon resources to the tab strip.
     */
    public class FragmentAdapter extends FragmentStatePagerAdapter implements AdvancedPagerSlidingTabStrip.IconTabProvider {

        public FragmentAdapter(FragmentManager fm){
            super(fm);
        }

        /**
         * Returns the cached fragment for a tab, creating it on first request and storing it in
         * the activity field that onPageSelected and onActivityResult read; positions outside 0 to
         * 4 yield null.
         */
        @Override
        public Fragment getItem(int position) {
            if (position < 0 || position >= VIEW_SIZE){
                return null;
            }

            switch (position){
                case VIEW_FIRST: {
                    if (mHomeFragment == null){
                        mHomeFragment = TabHomeFragment.instance();
                    }
                    return mHomeFragment;
                }
                case VIEW_SECOND: {
                    if (mHangQingFragment == null){
                        mHangQingFragment = TabHangQingFragment.instance();
                    }
                    return mHangQingFragment;
                }
                case VIEW_THIRD: {
                    if (mExchangeFragment == null){
                        mExchangeFragment = TabExchangeFragment.instance();
                    }
                    return mExchangeFragment;
                }
                case VIEW_FOURTH: {
                    if (mExpertFragment == null){
                        mExpertFragment = TabExpertFragment.instance();
                    }
                    return mExpertFragment;
                }
                case VIEW_FIVE: {
                    if (mMeFragment == null){
                        mMeFragment = TabMeFragment.instance();
                    }
                    return mMeFragment;
                }
                default: {
                    return null;
                }
            }
        }

        @Override
        public int getCount() {
            return VIEW_SIZE;
        }

        /**
         * Maps each index to a fixed tab title; any other index returns null.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position < 0 || position >= VIEW_SIZE){
                return null;
            }

            switch (position) {
                case VIEW_FIRST:
                    return "首页";
                case VIEW_SECOND:
                    return "行情";
                case VIEW_THIRD:
                    return "交易";
                case VIEW_FOURTH:
                    return "直播";
                case VIEW_FIVE:
                    return "我";
            }
            return null;
        }

        /**
         * Returns the unselected icon resource for a tab, or 0 for an index outside 0 to 4;
         * getPageSelectIcon mirrors this with the highlighted variants.
         */
        @Override
        public Integer getPageIcon(int index) {
            if (index < 0 || index >= VIEW_SIZE){
                return 0;
            }

            switch (index) {
                case VIEW_FIRST:
                    return R.mipmap.tab_home;
                case VIEW_SECOND:
                    return R.mipmap.tab_discover;
                case VIEW_THIRD:
                    return R.mipmap.tab_information;
                case VIEW_FOURTH:
                    return R.mipmap.tab_expert;

                case VIEW_FIVE:
                    return R.mipmap.tab_me;
            }
            return 0;
        }

        @Override
        public Integer getPageSelectIcon(int index) {
            if (index < 0 || index >= VIEW_SIZE){
                return 0;
            }

            switch (index) {
                case VIEW_FIRST:
                    return R.mipmap.tab_home2;
                case VIEW_SECOND:
                    return R.mipmap.tab_discover2;
                case VIEW_THIRD:
                    return R.mipmap.tab_information2;
                case VIEW_FOURTH:
                    return R.mipmap.tab_expert2;

                case VIEW_FIVE:
                    return R.mipmap.tab_me2;
            }
            return 0;
        }

        /**
         * No custom bounds are supplied for any tab icon.
         */
        @Override
        public Rect getPageIconBounds(int position) {
            return null;
        }
    }

    // 界面重建时标签页由FragmentManager恢复，不经过getItem，在这里记下
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only the expert and me tabs are recaptured here because they are the two fragments the
        // page handlers call RefreshUrl on.
        if (fragment instanceof TabExpertFragment) {
            mExpertFragment = (TabExpertFragment) fragment;
        } else if (fragment instanceof TabMeFragment) {
            mMeFragment = (TabMeFragment) fragment;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Leaving the expert tab always reloads it. Entering it reloads only when DataManager reports
     * a changed login state, and that flag is then cleared so the next visit doesn't reload again.
     */
    @Override
    public void onPageSelected(int position) {
        if (mLastFragment == VIEW_FOURTH) {
            mExpertFragment.RefreshUrl();
        }
        switch (position) {
            case VIEW_FOURTH: {
                if (DataManager.getInstance().isLoginStateisChange()) {
                    mExpertFragment.RefreshUrl();
                    DataManager.getInstance().setLoginStateisChange(false);
                }
                break;
            }
            case VIEW_FIVE: {
                // Example: logged out and moving from tab 1 to tab 4 starts the login screen,
                // sends the pager back to tab 1 and returns early, so mLastFragment stays 1.
                if (!DataManager.getInstance().getIsLogin(this)) {
                    //登录页面
                    Intent itt = new Intent(this, WebActivity.class);
                    WebConfig wc = new WebConfig();
                    wc.setMWebURL("http://app.sample-host.example/login.aspx");
                    wc.setMWebTitle("登录");
                    wc.setMShowRightBtn(false);
                    itt.putExtra("webconfig", wc);
                    startActivityForResult(itt, VIEW_FIVE_LOGIN);
                    mVP.setCurrentItem(mLastFragment);
                    return;
                } else {
                    // Guards against the me fragment not having been created yet.
                    if (mMeFragment != null) {
                        mMeFragment.RefreshUrl();
                    }
                }
                break;
            }

        }
        // Recorded only for switches that were not redirected to login.
        mLastFragment = position;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than cancelled counts as a finished login: the pager moves to the last
        // tab and its page is reloaded.
        if (requestCode == VIEW_FIVE_LOGIN && resultCode != RESULT_CANCELED) {
            mVP.setCurrentItem(VIEW_FIVE);
            mMeFragment.RefreshUrl();

        }

        // A denial reported by the permission screen hands off to the application's exit rather
        // than just finishing this activity.
        if (requestCode == PERMISSIONS_REQUEST_CODE && resultCode == PermissionsActivity.PERMISSIONS_DENIED) {
            GQApplication.getInstance().exit();
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first, non-repeated back press is consumed and shows the exit dialog; every
        // other key goes to the default handling.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            UnitHelper.showExitDialog(this);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    private static final int PERMISSIONS_REQUEST_CODE = 9900;

    /**
     * Permissions checked on every resume; if any one is missing, the permission screen opens.
     */
    static final String[] PERMISSIONS = new String[]{
            Manifest.permission.CAMERA,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_FINE_LOCATION,
    };

    private PermissionsHelper mPermissionsChecker; // 权限检测器

    @Override
    protected void onResume() {
        isForeground = true;
        // 缺少权限时, 进入权限配置页面
        if (mPermissionsChecker.lacksPermissions(PERMISSIONS)) {
            // Because this runs on every resume, coming back from the permission screen checks
            // again and reopens it while any permission is still missing.
            startPermissionsActivity();
        }
        super.onResume();
    }

    private void startPermissionsActivity() {
        PermissionsActivity.startActivityForResult(this, PERMISSIONS_REQUEST_CODE, PERMISSIONS);
    }

    /**
     * Shared static flag, true between this activity's onResume and onPause.
     */
    public static boolean isForeground = false;


    @Override
    protected void onPause() {
        isForeground = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // mMessageReceiver is set in onCreate through registerMessageReceiver, so it is non-null
        // here.
        unregisterReceiver(mMessageReceiver);
        super.onDestroy();
    }

    //for push
    public static final String MESSAGE_RECEIVED_ACTION = "com.pelnemex.guoqi.MESSAGE_RECEIVED_ACTION";
    public static final String KEY_TITLE = "title";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_EXTRAS = "extras";
    private MessageReceiver mMessageReceiver;

    /**
     * Registers a receiver for this app's message action with the highest system priority, which
     * only affects the order of delivery for ordered broadcasts.
     */
    public void registerMessageReceiver() {
        mMessageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter();
        filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
        filter.addAction(MESSAGE_RECEIVED_ACTION);
        registerReceiver(mMessageReceiver, filter);
    }

    public class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the message and extras from a broadcast with the matching action and builds
            // one text line per field; the extras line is added only when PushUtil reports them
            // non-empty.
            if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
                String message = intent.getStringExtra(KEY_MESSAGE);
                String extras = intent.getStringExtra(KEY_EXTRAS);
                StringBuilder showMsg = new StringBuilder();
                showMsg.append(KEY_MESSAGE + " : " + message + "\n");
                if (!PushUtil.isEmpty(extras)) {
                    showMsg.append(KEY_EXTRAS + " : " + extras + "\n");
                }
            }
        }
    }
}
