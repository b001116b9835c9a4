/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment, with the message and whether it can
 * be dismissed fixed at construction.
 */
package com.oblalin;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

public class LoadingDialog extends DialogFragment {

    String text = "";
    boolean cancelable = false;

    /**
     * 系统重建页面时使用：默认文字，可取消
     */
    public LoadingDialog() {
        // The fragment framework recreates the dialog through this constructor, and text and
        // cancelable are not saved, so a restored dialog shows the default text and can be
        // cancelled.
        this(true);
    }

    /**
     * 默认文字的提示窗，是否可取消
     * @param cancelable 是否可取消
     */
    public LoadingDialog(boolean cancelable) {
        text = "正在获取数据...";
        this.cancelable = cancelable;
    }

    /**
     * 带文字的提示窗，是否可取消
     * @param text 提示文字
     * @param cancelable 是否可取消
     */
    public LoadingDialog(String text, boolean cancelable) {
        this.text = text;
        this.cancelable = cancelable;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied in onCreate, before onCreateDialog builds the dialog.
        this.setCancelable(cancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return ProgressDialog.show(getActivity(), "", text, true);
    }

}
