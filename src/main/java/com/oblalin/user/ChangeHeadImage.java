/*
 * Lets the user pick a new avatar from the device, cut it to a centred square, upload it and point
 * the user record at it. The picked image is loaded in onActivityResult, cropped into headBitmap
 * and previewed; the apply button then starts a chain of AsyncTasks. UploadTask uploads the bitmap
 * into a new folder. On success, ChangeImage saves that folder name on the server, then may start
 * DeleteOldImage, and starts GetUserinfo, which refreshes the stored profile and finishes the
 * activity. headBitmap and imageFolder are the state the handlers and tasks share.
 */
package com.oblalin.user;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.smartown.oblalin.R;

import io.rong.imkit.RCloudContext;
import io.rong.imlib.RongIMClient;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChangeHeadImage extends ParentFragment {
	ImageView imageView;
	TextView chooseButton, applyButton;

	/**
	 * Stays null until a picked image has been decoded and cropped; the apply handler refuses to
	 * upload while it is null.
	 */
	Bitmap headBitmap = null;

	/**
	 * Set in UploadTask.onPreExecute and later sent by ChangeImage as "head", so the server record
	 * names the same folder the bitmap was uploaded into.
	 */
	String imageFolder = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		new RecoveryValues(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_user_head, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		chooseButton = (TextView) view.findViewById(R.id.head_delete);
		applyButton = (TextView) view.findViewById(R.id.head_apply);
		imageView = (ImageView) view.findViewById(R.id.head_image);
		initViews();
	}

	private void initViews() {
		// Shows the current avatar from the user's stored image URL before anything is picked.
		imageLoader.displayImage(UserModel.getInstance().getImageUrl(), imageView, options, displayListener);

		chooseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (imageView.isShown()) {
					chooseImg();
				}
			}
		});

		applyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (headBitmap == null) {
					Toast.makeText(getActivity(), "请选择图片", Toast.LENGTH_SHORT).show();
				} else {
					new UploadTask().execute();
				}
			}
		});
	}

	private void chooseImg() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		// The request code 1024 is the one onActivityResult checks to tell this pick apart from
		// other results.
		startActivityForResult(intent, 1024);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled pick, or a decode that throws, leaves bitmap null, so headBitmap and the
		// preview keep their previous values.
		if (resultCode == Activity.RESULT_OK) {
			Bitmap bitmap = null;

			if (requestCode == 1024) {
				ContentResolver resolver = getActivity().getContentResolver();
				Uri originalUri = data.getData();

				try {
					bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (bitmap != null) {
				// The shorter side decides the scale. For a 1200x800 image the height is shorter
				// and above 400, so scale = 400/800 = 0.5. A 300x500 image keeps scale 1, because
				// its shorter side is already at most 400.
				float scale = 1f;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();

				if (width > height) {
					if (height > 400) {
						scale = 400f / height;
					}
				} else {
					if (width > 400) {
						scale = 400f / width;
					}
				}

				headBitmap = bitmap;

				// The crop takes a square as wide as the shorter side, centred on the longer one.
				// For 1200x800 that is x = (1200-800)/2 = 200, an 800x800 square scaled to
				// 400x400. For 300x500 it is y = 100, an unscaled 300x300 square. Equal sides take
				// the else branch with offset 0.
				if (scale < 1f) {
					Matrix matrix = new Matrix();
					matrix.postScale(scale, scale);

					if (width > height) {
						headBitmap = Bitmap.createBitmap(bitmap, (width - height) / 2, 0, height, height, matrix, true);
					} else {
						headBitmap = Bitmap.createBitmap(bitmap, 0, (height - width) / 2, width, width, matrix, true);
					}
				} else {
					if (width > height) {
						headBitmap = Bitmap.createBitmap(bitmap, (width - height) / 2, 0, height, height);
					} else {
						headBitmap = Bitmap.createBitmap(bitmap, 0, (height - width) / 2, width, width);
					}
				}

				imageView.setVisibility(View.VISIBLE);
				imageView.setImageBitmap(headBitmap);
			}
		}
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	class UploadTask extends AsyncTask<Void, Void, Integer> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingUncancelable();
			// The folder name is the account plus the inherited date format applied to now, so
			// each upload gets a fresh folder.
			imageFolder = UserModel.getInstance().getUserAccount() + "_" + folderDateFormat.format(new Date());
		}

		@Override
		protected Integer doInBackground(Void... voids) {
			if (headBitmap != null) {
				try {
					// The file is named after the account and placed under "mobileuser" in the new
					// folder; any exception turns into result 1.
					netUtil.uploadImage(UserModel.getInstance().getUserAccount() + ".jpg", "mobileuser", imageFolder,
							headBitmap);
				} catch (Exception e) {
					e.printStackTrace();
					return 1;
				}
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideLoading();
			// Only a clean upload goes on to record the new folder on the server; a failure shows
			// a failure toast.
			if (result == 0) {
				new ChangeImage().execute();
			} else {
				Toast.makeText(getActivity(), "修改头像失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class ChangeImage extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			showLoadingUncancelable();
		}

		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("id", UserModel.getInstance().getUserId()));
			params.add(new BasicNameValuePair("head", imageFolder));

			return netUtil.requestData(Constants.URL_USER_UPDATE, params);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();

			// An empty response and success=false both count as failure. A JSONException is only
			// logged, so no toast is shown for it.
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						// The previous folder is deleted only when the user already had one; an
						// empty folder string means there is nothing to remove.
						if (UserModel.getInstance().getImageFolder().length() > 0) {
							new DeleteOldImage().execute();
						}

						new GetUserinfo().execute();
						Toast.makeText(getActivity(), "修改头像成功", Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), "修改头像失败", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Toast.makeText(getActivity(), "修改头像失败", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class GetUserinfo extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("account", UserModel.getInstance().getUserAccount()));

			return netUtil.requestData(Constants.URL_USER_INFO, params);
		}

		@Override
		protected void onPostExecute(String result) {
			// Only the first row of the response is kept, as a JSON string under "user_info". The
			// steps after this block still run when the response is empty or does not parse.
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						userPreferences.edit().putString("user_info", jsonArray.getJSONObject(0).toString()).commit();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Returns when the fragment is no longer attached. Otherwise UserModel is
			// re-initialised, the new name and image URL go into the chat user cache, and the
			// activity closes.
			if (getActivity() == null) return;
			UserModel.getInstance().init(getActivity());
			RongIMClient.UserInfo userInfo = new RongIMClient.UserInfo(UserModel.getInstance().getUserAccount(),
					UserModel.getInstance().getUserName(), UserModel.getInstance().getImageUrl());

			RCloudContext.getInstance().getUserInfoCache().put(UserModel.getInstance().getUserAccount(), userInfo);

			getActivity().finish();
		}
	}

	/**
	 * Asks the server to remove the folder UserModel currently reports, under "mobileuser". The
	 * response is ignored.
	 */
	class DeleteOldImage extends AsyncTask<Void, Void, String> {
		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("filePath", "mobileuser"));
			params.add(new BasicNameValuePair("sourcePath", UserModel.getInstance().getImageFolder()));

			return netUtil.requestData(Constants.URL_IMAGE_DELETE, params);
		}

		@Override
		protected void onPostExecute(String result) {

		}
	}
}
