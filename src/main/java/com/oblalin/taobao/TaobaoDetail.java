/*
 * A description screen with a single button that leads to the post form. If Values.isConsumerType
 * is set, a toast asks the user to log in and the login screen is opened instead; otherwise
 * TaobaoAdd is opened through jump.
 */
package com.oblalin.taobao;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.oblalin.ParentFragment;
import com.oblalin.Values;
import com.oblalin.user.UserLogin;
import com.smartown.oblalin.R;

/**
 * 淘宝说明
 */
public class TaobaoDetail extends ParentFragment {
    Button addTaobaoButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_taobao_description, null);
        addTaobaoButton = (Button) view.findViewById(R.id.taobao_description_add);
        addTaobaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current activity is finished only on the TaobaoAdd branch. On the login
                // branch it stays open.
                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
                    jump(UserLogin.class.getName(), "登录");
                } else {
                    jump(TaobaoAdd.class.getName(), "发布校园淘宝信息");
                    getActivity().finish();
                }
            }
        });
        return view;
    }
}
