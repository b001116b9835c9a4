/*
 * Shows the item held in Values.douModel. Its title, date, video caption and thumbnail come from
 * the model, its body is loaded into a WebView by item id, and a row below the body previews the
 * newest comment. After each page load a script gives every img a click handler that calls back
 * into WebAppInterface.openImage. That method finds the picture's index in the model's list and
 * calls showBigImage with it. onResume starts GetLeavemessage to fetch one comment and onPause
 * cancels it, so the preview refreshes each time the fragment comes back.
 */
package com.oblalin.dou;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserLogin;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 段子详情页
 */
@SuppressLint("SetJavaScriptEnabled")
public class DouDetail extends ParentFragment {
    private WebView myWebView;
    private TextView title, date, videotext;

    private ImageView videoIm, userhead, allcomment_bt;
    private View videoView, play_bt, oneView;
    private TextView comment_count, comment_content;
    private Button comment_bt;
    /**
     * Newest comment as parsed by GetLeavemessage; stays null until that task finishes with at
     * least one row.
     */
    DouCommentModel doucommentModel;
    /**
     * Total comment count read from the server's "total" field and shown in comment_count.
     */
    int count = 0;
    LayoutInflater inflater;
    Dialog commentDialog;
    RelativeLayout comment_layout;
    TextView CommenDialog_bt;
    EditText commentEditText;
    /*************
     * task
     *************/
    GetLeavemessage getLeavemessageTask;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs in onCreate, before onCreateView, so measureScreen has set screenWidth by the
        // time initViews sizes play_bt.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_mtyd_detail, null);
        findViews(view);
        return view;
    }

    private void init() {
        new RecoveryValues(getActivity());
        measureScreen();
    }

    private void findViews(View view) {
        myWebView = (WebView) view.findViewById(R.id.mtyd_detail_webview);
        title = (TextView) view.findViewById(R.id.mtyd_detail_title);
        date = (TextView) view.findViewById(R.id.mtyd_detail_date);
        videoIm = (ImageView) view.findViewById(R.id.mtyd_detail_videoim);
        play_bt = view.findViewById(R.id.mtyd_detail_video_play);
        videotext = (TextView) view.findViewById(R.id.mtyd_detail_text);
        videoView = view.findViewById(R.id.mtyd_detail_video);
        userhead = (ImageView) view.findViewById(R.id.mtyd_detail_jokeleavemessage_userhead);
        comment_content = (TextView) view.findViewById(R.id.mtyd_detail_jokeleavemessage_content);
        comment_bt = (Button) view.findViewById(R.id.mtyd_detail_jokeleavemessage_comment);
        allcomment_bt = (ImageView) view.findViewById(R.id.mtyd_detail_jokeleavemessage_allcomment);
        comment_count = (TextView) view.findViewById(R.id.mtyd_detail_jokeleavemessage_count);
        oneView = view.findViewById(R.id.mtyd_detail_jokeleavemessage_one);
        initViews();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        // The play area fills the width and is half the screen width tall, e.g. a 1080 px wide
        // screen gives a 540 px tall area; FILL_PARENT is the deprecated name the suppression
        // covers.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (screenWidth / 2));
        play_bt.setLayoutParams(params);
        title.setText(Values.douModel.getDouTitle());
        date.setText(Values.douModel.getDouDate());
        videotext.setText(Values.douModel.getVideoText());
        imageLoader.displayImage(Values.douModel.getVideoimageUrl(), videoIm, options, displayListener);
        // JavaScript must be on both for the page and for the script injected by
        // addImageClickListner.
        myWebView.getSettings().setJavaScriptEnabled(true);//支持js
        myWebView.loadUrl(Constants.URL_DOU_SHOWHTML + Values.douModel.getDouId());
        // The name "imagelistner" must match the window.imagelistner object that the injected
        // script calls.
        myWebView.addJavascriptInterface(new WebAppInterface(getActivity()), "imagelistner");
        myWebView.setWebViewClient(new MyWebViewClient());
        play_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Online videos open in the DouWebVideo page; otherwise DouVideoActivity receives
                // the raw URL in the "videoUrl" extra.
                if (Values.douModel.isOnline) {// 在线视频
                    jump(DouWebVideo.class.getName(), "视频");
                } else {
                    Intent i = new Intent(getActivity(), DouVideoActivity.class);
                    i.putExtra("videoUrl", Values.douModel.getVideoUrl());
                    startActivity(i);
                }
            }
        });
        // When Values.isConsumerType is set the user gets a prompt and is sent to login; otherwise
        // the full comment list opens.
        allcomment_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
                    jump(UserLogin.class.getName(), "登录");
                } else
                    jump(DouLeavemessage.class.getName(), "全部评论");
            }
        });
        // Same routing as allcomment_bt, so tapping the preview row also opens the full list.
        oneView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
                    jump(UserLogin.class.getName(), "登录");
                } else
                    jump(DouLeavemessage.class.getName(), "全部评论");
            }
        });
        comment_bt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Values.isConsumerType) {
                    Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
                    jump(UserLogin.class.getName(), "登录");
                } else {
                    // An empty "reply" extra posts a top-level comment on the item, whereas
                    // DouLeavemessage passes the replied-to user's id here.
                    Intent intent = new Intent(getActivity(), CommentActivity.class);
                    intent.putExtra("douid", Values.douModel.getDouId());
                    intent.putExtra("account", UserModel.getInstance().getUserId());
                    intent.putExtra("reply", "");
                    startActivity(intent);
                }

            }
        });
    }

    // 注入js函数监听
    private void addImageClickListner() {
        // 这段js函数的功能就是，遍历所有的img几点，并添加onclick函数，函数的功能是在图片点击的时候调用本地java接口并传递url过去
        myWebView
                .loadUrl("javascript:(function(){"
                        + "var objs = document.getElementsByTagName(\"img\"); "
                        + "for(var i=0;i<objs.length;i++)  " + "{"
                        + "    objs[i].onclick=function()" + "      {"
                        + "          window.imagelistner.openImage(this.src);"
                        + "      }" + "  }" + "})()");
    }

    @Override
    public void onResume() {
        // Constructed before the task and the checks below read Values.douModel.
        new RecoveryValues(this.getActivity());
        // A new task is needed each time because an AsyncTask can execute only once. The preview
        // is therefore re-fetched whenever the fragment resumes, e.g. on returning from
        // CommentActivity.
        getLeavemessageTask = new GetLeavemessage();
        getLeavemessageTask.execute();
        // Hides the video block when the model's video URL is null or empty; nothing in this class
        // makes it visible again.
        if (Values.douModel.getVideoUrl() == null
                || Values.douModel.getVideoUrl().equals("")) {
            videoView.setVisibility(View.GONE);
        }
        super.onResume();
    }

    @Override
    public void onPause() {
        // A cancelled AsyncTask calls onCancelled instead of onPostExecute, so the preview views
        // aren't updated after the fragment has paused.
        if (getLeavemessageTask != null && getLeavemessageTask.getStatus() != AsyncTask.Status.FINISHED) {
            getLeavemessageTask.cancel(true);
        }
        super.onPause();
    }

    /**
     * Keeps link navigation inside this WebView and uses page completion to inject the image click
     * script.
     */
    private class MyWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The default result is false, so the WebView loads every link itself rather than
            // handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Re-asserts the JavaScript setting on every load, matching initViews.
            view.getSettings().setJavaScriptEnabled(true);

            // Injection waits until the page has finished so the img elements exist; each finished
            // load binds the handlers again.
            super.onPageFinished(view, url);
            // html加载完成之后，添加监听图片的点击js函数
            addImageClickListner();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            view.getSettings().setJavaScriptEnabled(true);

            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    public class WebAppInterface {
        private Context context;

        public WebAppInterface(Context context) {
            this.context = context;
        }

        /**
         * The annotation is what makes this method callable from page script on API 17 and later;
         * WebView invokes it on its own background thread, not the UI thread.
         */
        @JavascriptInterface
        public void openImage(String img) {
            // Maps the clicked src back to its index by exact string match, e.g. clicking the
            // third listed URL gives position 2. An src not found in the list, or an empty list,
            // leaves position at 0.
            List<String> pictures=Values.douModel.getPictureUrls();
            int position=0;
            for (int i=0;i<pictures.size();i++){
                if (pictures.get(i).equals(img)){
                    position=i;
                    break;
                }
            }
            showBigImage(Values.douModel.getPictureUrls(), position);
        }
    }


    /**
     * Fetches only the newest comment for the preview: page "0", one row, sorted by launchtime
     * descending.
     */
    class GetLeavemessage extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.add(new BasicNameValuePair("joke",
                    Values.douModel.getDouId()));
            parameters.add(new BasicNameValuePair("page", "0"));
            parameters.add(new BasicNameValuePair("rows", "1"));
            parameters.add(new BasicNameValuePair("sort", "launchtime"));
            parameters.add(new BasicNameValuePair("order", "desc"));
            // The response string returned here is passed to onPostExecute on the UI thread.
            return netUtil
                    .requestData(
                            Constants.URL_DOU_LEAVEMESSAGE,
                            parameters);
        }

        @Override
        protected void onPostExecute(String result) {
            // An empty response leaves the preview as it was. For a non-empty one, a missing
            // "rows" or "total" throws a JSONException that is only logged.
            int length=result.length();
            try {
                if (length>0) {
                JSONObject object = new JSONObject(result);
                JSONArray array = object.getJSONArray("rows");
                count = object.getInt("total");
                if (array.length() > 0) {
                    // Only the first row is used, matching rows=1 in the request.
                    doucommentModel = new DouCommentModel(array.getJSONObject(0));
                    userhead.setVisibility(View.VISIBLE);
                    // An empty avatar URL falls back to the default portrait drawable.
                    if (doucommentModel.getCommentUserhead().length() > 0)
                        imageLoader
                                .displayImage(doucommentModel.getCommentUserhead(), userhead, options, displayListener);
                    else
                        userhead.setImageResource(R.drawable.rc_default_portrait);
                    // Text over 10 characters is cut to its first 10 plus "...", e.g. a
                    // 14-character comment shows 10 characters and the ellipsis; text of 10 or
                    // fewer is shown whole.
                    if (doucommentModel.getCommentText().length() > 10)
                        comment_content.setText(doucommentModel.getCommentText().substring(0, 10)+"...");
                    else
                        comment_content.setText(doucommentModel.getCommentText());
                    comment_count.setText(Integer.toString(count));
                }
                else {
                    // No rows: the avatar is hidden, a prompt to comment first is shown and the
                    // count is set to "0".
                    userhead.setVisibility(View.GONE);
                    comment_content.setText("还没有人评论快点抢沙发哦！");
                    comment_count.setText("0");
                }
            }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
