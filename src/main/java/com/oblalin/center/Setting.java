/*
 * Builds a settings screen whose notification checkbox is stored under the "notify" key of the
 * inherited settingPreferences, and whose rows open an about page, a plain-text share chooser or
 * UpdateActivity. onCreateView inflates the layout, and findViews binds the rows and then calls
 * initViews, so listeners are wired once per created view.
 */
package com.oblalin.center;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.smartown.oblalin.R;

public class Setting extends ParentFragment {

    LinearLayout messageButton;
    LinearLayout aboutButton;
    LinearLayout updateButton;
    LinearLayout shareButton;
    CheckBox messageState;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated without a parent, so the XML root's layout params are not resolved against a
        // container.
        View view = inflater.inflate(R.layout.fragment_setting, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        messageButton = (LinearLayout) view.findViewById(R.id.setting_message);
        aboutButton = (LinearLayout) view.findViewById(R.id.setting_about);
        updateButton = (LinearLayout) view.findViewById(R.id.setting_update);
        shareButton = (LinearLayout) view.findViewById(R.id.setting_share);
        messageState = (CheckBox) view.findViewById(R.id.setting_message_state);
        initViews();
    }

    private void initViews() {
        // The saved value, which defaults to true when the key is absent, is applied before the
        // listener is attached, so loading the state does not write it back.
        messageState.setChecked(settingPreferences.getBoolean("notify", true));
        messageState.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit() writes synchronously, so each toggle persists at once.
                settingPreferences.edit().putBoolean("notify", isChecked).commit();
            }
        });
        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // setChecked fires the change listener above, so a row click stores the value the
                // same way as a direct checkbox tap.
                messageState.setChecked(!messageState.isChecked());
            }
        });
        aboutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jump(About.class.getName(), "关于");
            }
        });
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareMsg("分享逗芽", Constants.URL_DOWNLOAD);
            }
        });
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), UpdateActivity.class));
            }
        });
    }

    public void shareMsg(String msgTitle, String msgText) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, msgTitle);
        intent.putExtra(Intent.EXTRA_TEXT, msgText);
        // The flag goes on the inner send intent; the chooser built below wraps it and is what
        // gets started.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, "分享逗芽给好友"));
    }
}
