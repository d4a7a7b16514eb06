/*
 * Shows a full-screen modal that cannot be cancelled and asks whether to accept a plugin update,
 * then reports the choice through a Boolean callback. The constructor sizes the window to the
 * default display and loads the layout and background by name through ResourceHelper. It then
 * looks up five text views and fills them from the PluginUpdateInfo singleton. Confirm dismisses
 * the dialog and reports true, and cancel dismisses it and reports false.
 */
package com.torvenix.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 插件更新提示
 * <p>
 * BM
 */
public final class UpdateDialog extends Dialog {
    /// 屏幕宽度
    private int screenWidth;
    /// 屏幕高度
    private int screenHeight;

    /// 根布局
    private View rootView;
    /// 标题
    private TextView titleView;
    /// 取消
    private TextView cancelView;
    /// 确定
    private TextView confirmView;
    /// 内容
    private TextView contentView;
    ///版本
    private TextView versionView;
    /// 回调
    private Callback<Boolean> callback;

    /**
     * The context is cast to Activity, so any other Context throws ClassCastException. The
     * callback may be null, because both click handlers check for it.
     */
    public UpdateDialog(@NonNull Context context, Callback<Boolean> callback) {
        super(context);

        //去掉那个系统自带的标题
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        // 设置背景为透明。
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // 获取窗口的度量区域。
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // 获取窗口属性。
        WindowManager.LayoutParams params = window.getAttributes();
        // 设置重心为窗口正中心。
        params.gravity = Gravity.CENTER;

        // 获取屏幕尺寸。
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        // Width and height are pixel sizes in the current orientation, and comparing them below
        // chooses the landscape or portrait sizing.
        screenWidth = display.getWidth();
        screenHeight = display.getHeight();
        Log.i("com.torvenix.bm", screenWidth + "::" + screenHeight);
        // 设置窗口属性。
        params.width = screenWidth;
        // The window fills the whole display, so the visible card size comes from the layout and
        // the content sizing below.
        params.height = screenHeight;
        window.setAttributes(params);

        this.callback = callback;
        // ResourceHelper is initialised before the name-based loads, and again with the dialog's
        // own context before the view lookups.
        ResourceHelper.init(context);
        rootView = ResourceHelper.loadLayout("bm_host_dialog_updata.xml");
        Drawable background = ResourceHelper.loadDrawable("bm_host_joke_dialog_bg.xml");
        // When the drawable cannot be loaded, the layout's own background is kept.
        if (background != null)
            rootView.setBackground(background);

        //不能通过系统回退键取消
        setCancelable(false);
        //不能通过触摸外界取消
        setCanceledOnTouchOutside(false);
        setContentView(rootView);
        ResourceHelper.init(getContext());
        titleView = (TextView) ResourceHelper.findViewByName(rootView, "joke_host_title");

        cancelView = (TextView) ResourceHelper.findViewByName(rootView, "joke_host_cacel");

        confirmView = (TextView) ResourceHelper.findViewByName(rootView, "joke_host_confirm");

        contentView = (TextView) ResourceHelper.findViewByName(rootView, "joke_host_content");

        versionView = (TextView) ResourceHelper.findViewByName(rootView, "joke_host_version");
        cancelView.setText("下次再说");
        // Integer division runs before multiplication. At 1920x1080 in landscape the content
        // becomes 960x360, and at 1080x1920 in portrait it becomes 864x480.
        if (screenWidth > screenHeight) {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 2, screenHeight / 3));
        } else {
            contentView.setLayoutParams(new LinearLayout.LayoutParams(screenWidth / 5 * 4, screenHeight / 4));
        }

        confirmView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is dismissed before the callback runs, so the callback never sees it
                // still showing.
                dismiss();
                if (UpdateDialog.this.callback != null)
                    UpdateDialog.this.callback.onResult(true);
            }
        });

        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
                if (UpdateDialog.this.callback != null)
                    UpdateDialog.this.callback.onResult(false);
            }
        });

        //标题
        if (screenWidth > screenHeight) {
            // The title text depends on BMUser.BMID being 1. The portrait variant breaks the line
            // before the last word so it fits the narrower width.
            titleView.setText(BMUser.BMID == 1 ? "红果SDK服务更新提醒" : "八门神器SDK服务更新提醒");
        } else {
            titleView.setText(BMUser.BMID == 1 ? "红果SDK服务更新\n提醒" : "八门神器SDK服务更新\n提醒");
        }
        // The version label is only set when a version name exists; otherwise the layout's default
        // text stays.
        if (!TextUtils.isEmpty(PluginUpdateInfo.getInstance().packageVersionName)) {
            versionView.setText("V" + PluginUpdateInfo.getInstance().packageVersionName);
        }

        if (!TextUtils.isEmpty(PluginUpdateInfo.getInstance().updateContent)) {
            // The update content is rendered as HTML. Empty content clears the view instead of
            // leaving the layout's placeholder text.
            contentView.setText(Html.fromHtml(PluginUpdateInfo.getInstance().updateContent));
        } else {
            contentView.setText("");
        }

    }
}
