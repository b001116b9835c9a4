/*
 * Shows the profile of the user named by the "account" intent extra. onCreate binds the views and
 * starts GetUserinfo; its reply builds userModel and only then calls initViews, which fills the
 * screen and wires the buttons. For another user's profile, initViews also asks the server whether
 * the current user follows them (IsMyIdol) and asks the RongIM client for their blacklist status.
 * Follow, unfollow and blacklist actions each end by re-querying the matching status, and that
 * query rebuilds the button's text and click handler. The loaded model is kept in the static
 * userModel and saved to preferences under "centerUserModel". An isUserCenter flag is set in
 * Values and in preferences while the activity exists.
 */
package com.oblalin.user;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentActivity;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.maopao.MaoPao;
import com.oblalin.relationship.ConversationInfo;
import com.oblalin.relationship.IdolModel;
import com.oblalin.taobao.Taobao;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;
import io.rong.imlib.RongIMClient;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserCenterActivity extends ParentActivity {

    Toolbar toolbar;
    FrameLayout userHeadLayout;
    ImageView userHeadImage;

    TextView addIdolButton, sendMessageButton;
    TextView blackButton;
    TextView signText;
    TextView notification;

    LinearLayout maopaoButton, taobaoButton, infoButton, commentButton, albumButton;
    LinearLayout contactPart;
    TextView maopaoText, taobaoText, infoText, albumText;

    /**
     * Static, so it is shared by every instance of this activity and readable from other screens;
     * any instance's GetUserinfo overwrites it, which is why onResume puts back this instance's
     * model.
     */
    public static UserModel userModel;
    /**
     * This instance's own loaded profile; it stays null until GetUserinfo succeeds, so onResume
     * skips the restore before then.
     */
    UserModel ownUserModel;
    /**
     * Account taken from the intent extra; it is used for the info request and for the blacklist
     * add, remove and status calls made from the buttons.
     */
    String userAccount;

    /**
     * The two callbacks form a loop: every blacklist add or remove finishes in operationCallback,
     * which queries the status into getUserBlacklistCallback, which resets blackButton's label and
     * click action.
     */
    RongIM.GetUserBlacklistCallback getUserBlacklistCallback;
    RongIM.OperationCallback operationCallback;

    boolean isMyself = false;
    /**
     * isBlack and isIdol mirror the last status replies; the click handlers read them to decide
     * whether a follow or blacklist action also needs the opposite action undone.
     */
    boolean isBlack = false;
    boolean isIdol = false;
    /**
     * Follow record from the last IsMyIdol reply that found one; DeleteIdol sends its id, so an
     * unfollow depends on IsMyIdol having found a record first.
     */
    IdolModel idolModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_center);
        Values.isUserCenter = true;
        // The flag is written both to the static Values field and to preferences with a
        // synchronous commit; onDestroy clears both the same way.
        valuesPreferences.edit().putBoolean("isUserCenter", true).commit();
        init();
        findViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        new RecoveryValues(this);
        // Takes back the static userModel and its saved copy, since a profile screen opened from
        // here may have overwritten both.
        if (ownUserModel != null) {
            userModel = ownUserModel;
            valuesPreferences.edit().putString("centerUserModel", userModel.getJsonObject().toString()).commit();
        }
        // Runs on every resume, so the badge reflects counts that changed while another screen was
        // in front.
        showNotificationCount();
    }

    @Override
    protected void onDestroy() {
        Values.isUserCenter = false;
        valuesPreferences.edit().putBoolean("isUserCenter", false).commit();
        super.onDestroy();
    }

    private void init() {

        measureScreen();
        new RecoveryValues(this);

        Bundle bundle = getIntent().getExtras();

        // The caller must supply the account of the profile to show as the "account" extra.
        userAccount = bundle.getString("account");

        getUserBlacklistCallback = new RongIM.GetUserBlacklistCallback() {
            @Override
            public void onSuccess(RongIMClient.BlacklistStatus status) {
                // Closes the loading dialog opened by the blacklist click handlers, because each
                // of their operations ends in a status query that lands here.
                hideLoading();
                // EXIT_BLACK_LIST is treated as "already blacklisted", so the button offers
                // removal; any other status makes it offer adding.
                if (status == RongIMClient.BlacklistStatus.EXIT_BLACK_LIST) {
                    isBlack = true;
                    blackButton.setText("取消拉黑");
                    blackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showLoadingUncancelable();
                            RongIM.getInstance().removeFromBlacklist(userAccount, operationCallback);
                        }
                    });
                } else {
                    isBlack = false;
                    blackButton.setText("拉黑");
                    blackButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Blacklisting a followed user also unfollows them. DeleteIdol opens
                            // the uncancelable dialog in its onPreExecute, so the else branch
                            // opens it only when no unfollow runs.
                            if (isIdol) {
                                new DeleteIdol().execute();
                            } else {
                                showLoadingUncancelable();
                            }
                            // The add runs in both branches; its operationCallback then refreshes
                            // the button.
                            RongIM.getInstance().addToBlacklist(userAccount, operationCallback);
                        }
                    });
                }
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // On error only the dialog is closed; the button keeps its previous label, action
                // and isBlack value.
                hideLoading();
            }
        };

        operationCallback = new RongIM.OperationCallback() {
            @Override
            public void onSuccess() {
                // Success and error both re-query the status, so the button follows the client's
                // actual state either way.
                RongIM.getInstance().getBlacklistStatus(userAccount, getUserBlacklistCallback);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // Without this query, a failed operation would leave the loading dialog open,
                // since only the status callback hides it.
                RongIM.getInstance().getBlacklistStatus(userAccount, getUserBlacklistCallback);
            }
        };
    }

    private void findViews() {
        toolbar = (Toolbar) findViewById(R.id.user_center_toolbar);

        userHeadLayout = (FrameLayout) findViewById(R.id.user_center_headpart);
        userHeadImage = (ImageView) findViewById(R.id.user_center_headimage);

        addIdolButton = (TextView) findViewById(R.id.user_center_contact_idol);
        sendMessageButton = (TextView) findViewById(R.id.user_center_contact_message);
        blackButton = (TextView) findViewById(R.id.user_center_contact_black);

        signText = (TextView) findViewById(R.id.user_center_sign);

        maopaoButton = (LinearLayout) findViewById(R.id.user_center_maopao);
        taobaoButton = (LinearLayout) findViewById(R.id.user_center_taobao);
        infoButton = (LinearLayout) findViewById(R.id.user_center_info);
        commentButton = (LinearLayout) findViewById(R.id.user_center_comment);
        albumButton = (LinearLayout) findViewById(R.id.user_center_album);

        contactPart = (LinearLayout) findViewById(R.id.user_center_contact);

        maopaoText = (TextView) findViewById(R.id.user_center_maopao_text);
        taobaoText = (TextView) findViewById(R.id.user_center_taobao_text);
        infoText = (TextView) findViewById(R.id.user_center_info_text);
        albumText = (TextView) findViewById(R.id.user_center_album_text);

        notification = (TextView)findViewById(R.id.user_center_notification);

        // Views are bound before the request starts because initViews, run from the task's
        // onPostExecute, uses them; nothing is filled until the reply arrives.
        new GetUserinfo().execute();
    }

    private void initViews() {

        // Any VIP value other than the non-member text turns the title red.
        if (!userModel.getUserVipNumber().equals("非会员")) {
            toolbar.setTitleTextColor(Color.parseColor("#FF0000"));
        }
        Log.e("userCenterActivit---userid", userModel.getUserId());
        Log.e("userCenterActivit---instanceid", UserModel.getInstance().getUserId());
        // The profile counts as the user's own when its id equals the id of the logged-in
        // UserModel singleton.
        if (userModel.getUserId().equals(UserModel.getInstance().getUserId())) {
            isMyself = true;
        } else {
            isMyself = false;
        }
        toolbar.setTitle(userModel.getUserName());

        signText.setText(userModel.getUserSign());


        imageLoader.displayImage(userModel.getImageUrl(), userHeadImage, options, displayListener);

        setSupportActionBar(toolbar);

        // On their own profile the contact row is hidden and the comment entry shown; for another
        // user it is the reverse, and both status queries start.
        if (isMyself) {
            maopaoText.setText("我冒的泡");
            taobaoText.setText("我的淘宝");
            infoText.setText("我的资料");
            albumText.setText("我的相册");

            contactPart.setVisibility(View.GONE);
            commentButton.setVisibility(View.VISIBLE);
        } else {
            maopaoText.setText("TA冒的泡");
            taobaoText.setText("TA的淘宝");
            infoText.setText("TA的资料");
            albumText.setText("TA的相册");

            contactPart.setVisibility(View.VISIBLE);
            commentButton.setVisibility(View.GONE);

            new IsMyIdol().execute();
            Log.e("userCenterActivit---useraccount", userModel.getUserAccount());
            // The blacklist query uses the model's account, while the click handlers use
            // userAccount from the intent.
            RongIM.getInstance().getBlacklistStatus(userModel.getUserAccount(), getUserBlacklistCallback);
        }

        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });

        // The head image becomes a square whose side is the screen width measured in init.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(screenWidth, screenWidth);
        userHeadImage.setLayoutParams(params);

        maopaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is written again before each jump, so the target screen finds it set in
                // both memory and preferences.
                Values.isUserCenter = true;
                valuesPreferences.edit().putBoolean("isUserCenter", true).commit();
                jump(MaoPao.class.getName(), maopaoText.getText().toString());
            }
        });
        taobaoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Values.isUserCenter = true;
                valuesPreferences.edit().putBoolean("isUserCenter", true).commit();
                jump(Taobao.class.getName(), taobaoText.getText().toString());
            }
        });
        infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The detail screen receives the model through Values and through a JSON copy
                // saved under "userInfoModel"; the album button does the same.
                Values.userInfoModel = userModel;
                valuesPreferences.edit().putString("userInfoModel", userModel.getJsonObject().toString()).commit();
                jump(UserDetail.class.getName(), infoText.getText().toString());
            }
        });
        sendMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chat partner's account, name and image are stored in Values before RongIM
                // opens the private chat with the account as the target id.
                Values.conversationInfo = new ConversationInfo(userModel.getUserAccount(), userModel.getUserName(), userModel.getImageUrl());
                RongIM.getInstance().startPrivateChat(UserCenterActivity.this, userModel.getUserAccount(), userModel.getUserName());
            }
        });
        commentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jump(UserComment.class.getName(), "我的评论");
            }
        });
        albumButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Values.userInfoModel = userModel;
                valuesPreferences.edit().putString("userInfoModel", userModel.getJsonObject().toString()).commit();
                jump(Album.class.getName(), albumText.getText().toString());
            }
        });
    }

    private void showNotificationCount() {
        // Missing counts default to 0.
        int maopaoCount = notificationPreferences.getInt("maopao", 0);
        int douCount = notificationPreferences.getInt("dou", 0);

        // The badge shows when the sum is above zero; e.g. maopao 0 and dou 3 give 3, so it is
        // visible, while 0 and 0 hide it.
        int totalCount = douCount + maopaoCount;
        if (totalCount > 0)
        {
            notification.setVisibility(View.VISIBLE);
        } else {
            notification.setVisibility(View.GONE);
        }
    }

    class GetUserinfo extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("account", userAccount));
            return netUtil.requestData(Constants.URL_USER_INFO, valuePairs);
        }

        protected void onPostExecute(String result) {
            // An empty reply, malformed JSON or an empty "rows" array all end with the same
            // failure toast, and initViews does not run, so the screen stays unfilled.
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    JSONArray array = object.getJSONArray("rows");
                    if (array.length() > 0) {
                        // Only the first row is used; assigning both fields keeps the copy that
                        // onResume restores.
                        userModel = ownUserModel = new UserModel(array.getJSONObject(0));
                        valuesPreferences.edit().putString("centerUserModel", userModel.getJsonObject().toString()).commit();
                        initViews();
                    } else {
                        Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "数据获取失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class IsMyIdol extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            // "account" carries the current user's id and "idol" the viewed user's id; AddIdol
            // sends the same pair.
            valuePairs.add(new BasicNameValuePair("account", UserModel.getInstance().getUserId()));
            valuePairs.add(new BasicNameValuePair("idol", userModel.getUserId()));
            return netUtil.requestData(Constants.URL_FANS_IDOL, valuePairs);
        }

        protected void onPostExecute(String result) {
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    // A reply without "total", or one that fails to parse, leaves the button's
                    // previous text and action in place.
                    if (object.has("total")) {
                        if (object.getInt("total") > 0) {
                            isIdol = true;
                            JSONArray array = object.getJSONArray("rows");
                            // Only the first row is kept; its id is what a later DeleteIdol
                            // removes.
                            idolModel = new IdolModel(array.getJSONObject(0));
                            addIdolButton.setText("取消关注");
                            addIdolButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new DeleteIdol().execute();
                                }
                            });
                        } else {
                            isIdol = false;
                            addIdolButton.setText("关注TA");
                            addIdolButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    new AddIdol().execute();
                                    // Following a blacklisted user also takes them off the
                                    // blacklist; operationCallback then refreshes blackButton.
                                    if (isBlack) {
                                        RongIM.getInstance().removeFromBlacklist(userAccount, operationCallback);
                                    }
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    class AddIdol extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingUncancelable();
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            valuePairs.add(new BasicNameValuePair("account", UserModel.getInstance().getUserId()));
            valuePairs.add(new BasicNameValuePair("idol", userModel.getUserId()));
            return netUtil.requestData(Constants.URL_IDOL_ADD, valuePairs);
        }

        protected void onPostExecute(String result) {
            // Closes the dialog opened in onPreExecute before any outcome is reported.
            hideLoading();
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("success")) {
                        if (object.getBoolean("success")) {
                            Toast.makeText(getApplicationContext(), "关注成功", Toast.LENGTH_SHORT).show();
                            // Running IsMyIdol again fetches the new follow record and switches
                            // the button to unfollow.
                            new IsMyIdol().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "关注失败", Toast.LENGTH_SHORT).show();
            }
        }
    }

    class DeleteIdol extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingUncancelable();
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> valuePairs = new ArrayList<NameValuePair>();
            // Needs idolModel from an earlier IsMyIdol reply whose total was above zero.
            valuePairs.add(new BasicNameValuePair("id", idolModel.getId()));
            return netUtil.requestData(Constants.URL_IDOL_DELETE, valuePairs);
        }

        protected void onPostExecute(String result) {
            // Closes the dialog from onPreExecute, including the one used by the
            // blacklist-and-unfollow click.
            hideLoading();
            if (result.length() > 0) {
                try {
                    JSONObject object = new JSONObject(result);
                    if (object.has("success")) {
                        if (object.getBoolean("success")) {
                            Toast.makeText(getApplicationContext(), "取消关注成功", Toast.LENGTH_SHORT).show();
                            // The re-query finds total 0 and turns the button back into a follow
                            // action.
                            new IsMyIdol().execute();
                        } else {
                            Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Parse errors and replies without "success" get the same failure toast as an
                    // explicit false.
                    Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "取消关注失败", Toast.LENGTH_SHORT).show();
            }
        }
    }


}
