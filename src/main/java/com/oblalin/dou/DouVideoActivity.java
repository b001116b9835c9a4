/*
 * Plays one video full screen in landscape from the URL in the videoUrl intent extra, using a
 * VideoView with a MediaController. A cancelable progress dialog covers loading until the prepared
 * callback dismisses it and starts playback. Completion, a playback error, the back key or the
 * return button each close the activity. Touching the video shows the return button, which hides
 * itself after three seconds.
 */
package com.oblalin.dou;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnErrorListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.oblalin.ParentActivity;
import com.smartown.oblalin.R;

public class DouVideoActivity extends ParentActivity {
	Uri uri;
	VideoView videoView;
	MediaController mc;
	View return_bt;
	private Dialog dialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so the title and fullscreen
		// setup comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videoview);

		String videoUrl = getIntent().getStringExtra("videoUrl");
		uri = Uri.parse(videoUrl);

		dialog = ProgressDialog
				.show(DouVideoActivity.this, "视频加载中...", "请您稍候");
		dialog.setCancelable(true);

		videoView = (VideoView) findViewById(R.id.mtyd_videoView);
		return_bt = findViewById(R.id.mtyd_return);
		// Hidden at start; only the touch listener makes it visible.
		return_bt.setVisibility(View.GONE);
		mc = new MediaController(this);
		videoView.setMediaController(mc);
		videoView.setVideoURI(uri);
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				dialog.dismiss();
				videoView.start();
			}
		});

		videoView
				.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						finish();
					}
				});

		// Called before setFixedSize, which reads screenWidth and screenHeight.
		measureScreen();
		videoView.getHolder().setFixedSize(screenWidth, screenHeight);
		videoView.setOnErrorListener(new OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				dialog.dismiss();
				finish();
				// Returning false leaves the error unhandled, so MediaPlayer goes on to invoke the
				// completion listener as well.
				return false;
			}
		});
		videoView.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {

				if (return_bt.getVisibility() == View.GONE) {

					return_bt.setVisibility(View.VISIBLE);

					Handler handler = new Handler();
					// 3秒后将返回按钮隐藏掉
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							return_bt.setVisibility(View.GONE);
						}
					}, 3000);
				}
				else{
					return_bt.setVisibility(View.GONE);
				}

				// Returning false passes the event on to the VideoView's own touch handling, which
				// toggles the MediaController.
				return false;
			}
		});

		return_bt.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		videoView.requestFocus();

	}

	@Override
	protected void onResume() {
		// Forces landscape on every resume; the check skips re-requesting an orientation already
		// set.
		if (this.getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}
		super.onResume();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first event of a held back key counts. The dialog is dismissed first so it does
		// not outlive the finished activity.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {

			if (dialog.isShowing()) {
				dialog.dismiss();
			}

			finish();

			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

}
