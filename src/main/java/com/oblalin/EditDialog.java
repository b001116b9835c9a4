/*
 * Builds an AlertDialog around an inflated edit layout whose text box reports its length in a
 * label and mirrors its content into the word field read by getWord. The constructor inflates and
 * attaches the layout before init looks up its views, so the setters here work only after
 * construction.
 */
package com.oblalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.smartown.oblalin.R;

/**
 * 编辑对话框
 * <p/>
 * 设定EditText的Hint并设定最大输入长度
 */
public class EditDialog extends AlertDialog {

    private EditText word_et;// 输入框
    private TextView sign;// 提示信息
    private String word = "";// 输入的文字内容
    View dialogview;

    public EditDialog(Context context) {
        super(context);
        LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogview = factory.inflate(R.layout.edit_dialog, null);
        setView(dialogview);
        init();
    }

    public String getWord() {
        return word;
    }

    public void setWord(String word) {
        this.word = word;
    }

    public void init() {
        //点击取消按钮
        this.setButton2("取消", new DialogInterface.OnClickListener() {

            // Does nothing; AlertDialog dismisses itself after any button click, so cancel only
            // closes the dialog and word keeps its last text.
            public void onClick(DialogInterface dialog, int which) {
            }
        });


        word_et = (EditText) dialogview.findViewById(R.id.editdialog_edit);
        sign = (TextView) dialogview.findViewById(R.id.editdialog_text);

        word_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The 140 limit here is fixed and separate from setEditMaxLength: at 139
                // characters the label reads 已输入139, and at 140 or more it shows the over-limit
                // text. Both branches copy the text into word, so word always matches the box
                // after each change.
                if (s.length() >= 140) {
                    sign.setText("已超过最大输入字符");
                    word = s.toString();
                } else {
                    sign.setText("已输入" + s.length());
                    word = s.toString();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * 设定EditText内容
     *
     * @param text 内容文字
     */
    public void setEdittext(String text) {
        // Setting text fires the watcher above, so word and the length label update too.
        word_et.setText(text);
    }

    /**
     * 设定EditText的Hint
     *
     * @param text Hint文字
     */
    public void setEdithint(String text) {
        word_et.setHint(text);
    }

    /**
     * 设定EditText的最大输入长度
     *
     * @param maxlength 最大输入长度
     */
    public void setEditMaxLength(int maxlength) {
        // Replaces any filters already on the box with a single length filter; input past
        // maxlength is cut off, so below 140 the label never reaches the over-limit text.
        word_et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxlength)});
    }

    public void setEditPasswordType() {
        word_et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        Editable editable = word_et.getText();
        // Puts the cursor after the last character once the box switches to hidden password input.
        Selection.setSelection(editable, editable.length());
    }

}
