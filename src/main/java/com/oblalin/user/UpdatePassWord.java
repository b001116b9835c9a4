/*
 * Lets the signed-in user change their password. onCreate reads the user id, and two text watchers
 * enable the submit button once the new password is at least six characters long and matches the
 * confirmation field. A click sends the old and new passwords to the server in a background task,
 * which disables the button while it runs. When the reply arrives the task re-enables the button
 * and shows the server's message, and on success it closes the hosting activity. The ispw and
 * issure flags are shared by both watchers, so each watcher sees the other field's last verdict.
 */
package com.oblalin.user;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdatePassWord extends ParentFragment {

    /**
     * Id of the current user, read once in onCreate from the UserModel singleton and sent as the
     * "id" parameter of the update request.
     */
    String userid;

    EditText oldPw, newPw, sure_pw;
    Button update_bt;

    /**
     * ispw means the new password is at least 6 characters; issure means the confirmation equals
     * the new password after trimming. A watcher enables the button only when both hold.
     */
    boolean issure = false, ispw = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        init();
    }

    private void init() {
        userid = UserModel.getInstance().getUserId();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_updatepw, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        oldPw = (EditText) view.findViewById(R.id.updatepw_old_pw);
        newPw = (EditText) view.findViewById(R.id.updatepw_new_pw);
        sure_pw = (EditText) view.findViewById(R.id.updatepw_sure);
        update_bt = (Button) view.findViewById(R.id.updatepw_updatebt);

        // Listeners are attached only after all four view fields are bound, because the handlers
        // read every one of them.
        initViews();
    }

    private void initViews() {
        update_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the old password is checked here; the length and match rules come from the
                // watchers that enable the button. Disabling the button before starting the task
                // blocks a second submit until onPostExecute re-enables it.
                if (oldPw.getText().toString().trim() != null && !oldPw.getText().toString().trim().equals("")) {
                    update_bt.setEnabled(false);
                    new UpdateMobileUserPassword().execute();
                } else {
                    Toast.makeText(getActivity(), "原密码不能为空！", Toast.LENGTH_SHORT).show();
                }
            }
        });

        sure_pw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Both sides are trimmed, so "abc123 " and "abc123" count as a match.
                if (sure_pw.getText().toString().trim().equals(newPw.getText().toString().trim())) {
                    issure = true;
                } else {
                    issure = false;
                    update_bt.setEnabled(false);
                    update_bt.setBackgroundResource(R.drawable.btn_disenable);
                }
                // ispw was last set by the new-password watcher, so typing the confirmation can
                // enable the button only if the new password already passed the length check.
                if (issure && ispw) {
                    update_bt.setEnabled(true);
                    update_bt.setBackgroundResource(R.drawable.button_teal_red);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }

        });


        newPw.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Length is measured on the raw, untrimmed text, while the match check below
                // trims; e.g. "12345 " is 6 characters long and passes.
                if (charSequence.length() >= 6) {
                    ispw = true;
                } else {
                    ispw = false;
                    update_bt.setEnabled(false);
                    update_bt.setBackgroundResource(R.drawable.btn_disenable);
                }
                // The match is checked again here, so editing the new password after the
                // confirmation was typed disables the button whenever the two diverge.
                if (sure_pw.getText().toString().trim().equals(newPw.getText().toString().trim())) {
                    issure = true;
                } else {
                    issure = false;
                    update_bt.setEnabled(false);
                    update_bt.setBackgroundResource(R.drawable.btn_disenable);
                }
                if (issure && ispw) {
                    update_bt.setEnabled(true);
                    update_bt.setBackgroundResource(R.drawable.button_teal_red);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    class UpdateMobileUserPassword extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // pagenum is an inherited counter; the loading indicator is shown only when this
            // increment brings it to 1.
            pagenum++;
            if (pagenum == 1) {
                showLoading();
            }
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("id", userid));
            // Trimmed values are sent, the same form the watchers validated.
            valuePairs.add(new BasicNameValuePair("oldpassword", oldPw.getText().toString().trim()));
            valuePairs.add(new BasicNameValuePair("newpassword", newPw.getText().toString().trim()));
            return netUtil.requestData(Constants.URL_USER_UPDATEPW, valuePairs);
        }

        protected void onPostExecute(String result) {
            // Returns early when the fragment is detached, because the toasts and finish() below
            // need the activity.
            if (getActivity() == null) return;
            hideLoading();
            // The button is re-enabled whatever the outcome, so the user can retry after a failed
            // attempt.
            update_bt.setEnabled(true);
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    // The "success" value is read as a Boolean. The "msg" text is shown in both
                    // branches, and only success closes the activity.
                    if ((Boolean) object.get("success"))
                    {
                        Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                        getActivity().finish();
                    }
                    else
                        {
                        Toast.makeText(getActivity(), object.getString("msg"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    // A missing "success" or "msg" key, or unparsable JSON, ends here with a
                    // generic failure toast.
                    e.printStackTrace();
                    Toast.makeText(getActivity(),"数据获取失败",Toast.LENGTH_SHORT).show();
                }

            }
            else
            {
                // An empty reply gets the same failure toast as a parse error.
                Toast.makeText(getActivity(),"数据获取失败",Toast.LENGTH_SHORT).show();
            }
        }
    }
}
