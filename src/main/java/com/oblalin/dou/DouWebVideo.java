/*
 * Fragment that plays the current joke's video page in a WebView. RecoveryValues is constructed
 * with the activity in onCreate, which runs before onCreateView reads Values.douModel for the URL.
 * The WebView runs JavaScript, keeps link navigation inside itself and has a WebChromeClient. It
 * is destroyed when the fragment's view goes away.
 */
package com.oblalin.dou;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

/**
 * 段子在线视频页
 */
@SuppressLint("SetJavaScriptEnabled")
public class DouWebVideo extends ParentFragment {
	WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before onCreateView, which reads Values.douModel below.
		new RecoveryValues(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_dou_web_video, null);
		webView = (WebView) view.findViewById(R.id.dou_web_video);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());// 在本页内打开链接
		webView.setWebChromeClient(new WebChromeClient());// 播放HTML5视频需要
		// Values.douModel must be set when the view is created; its video URL is loaded once.
		webView.loadUrl(Values.douModel.getVideoUrl());
		return view;
	}

	// 离开时销毁WebView，停止播放
	@Override
	public void onDestroyView() {
		// Destroying here is enough, because a later onCreateView inflates and configures a new
		// WebView.
		webView.destroy();
		super.onDestroyView();
	}
}
