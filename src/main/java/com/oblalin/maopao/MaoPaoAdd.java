/*
 * Lets the user compose and publish a post with text, gallery images, a school and an optional
 * location. Each picked image is cropped to a centered square, shrunk so its side is at most 400
 * px and stored in imgRes. The horizontal image list shows imgRes and can delete from it.
 * Publishing runs UploadTask, which uploads every image into a folder named from the account and
 * the current time. Only if all uploads finish without an exception does AddMaopao send the post
 * fields with that folder name; on a success response it flags an update and finishes the
 * activity.
 */
package com.oblalin.maopao;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.SchoolDialog;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MaoPaoAdd extends ParentFragment
{

	EditText contentEdit;
	RecyclerView imageList;
	TextView addImageButton;
	LinearLayout schoolSelectButton;
	CheckBox locationShow;
	TextView schoolText;
	SchoolDialog school_dialog;
	TextView locationText;

	ImageAdapter imageAdapter;
	/**
	 * Each entry holds a "bitmap" (the square Bitmap) and a "name" (its upload file name).
	 * onActivityResult adds entries, the adapter shows and removes them, and UploadTask reads
	 * them.
	 */
	List<HashMap<String, Object>> imgRes;
	/**
	 * Empty until the first publish attempt. It is set in UploadTask.onPreExecute and read by
	 * AddMaopao, so both send the same folder name.
	 */
	String imageFolder = "";
	/**
	 * Kept from onCreateView because the adapter's onCreateViewHolder has no inflater of its own.
	 */
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_maopao_add, null);

		findViews(view);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.maopao_add, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.maopao_add) {
			maopao();
		}
		return true;
	}

	// 初始化
	private void init() {
		// Constructed again in onResume; the instance itself is not stored.
		new RecoveryValues(getActivity());
		measureScreen();

		// init runs from onCreate, before onCreateView, so the list and adapter already exist when
		// initViews attaches them.
		imgRes = new ArrayList<HashMap<String, Object>>();
		imageAdapter = new ImageAdapter();
	}

	private void findViews(View view) {
		contentEdit = (EditText) view.findViewById(R.id.maopao_add_edit);
		imageList = (RecyclerView) view.findViewById(R.id.maopao_add_image);
		addImageButton = (TextView) view.findViewById(R.id.maopao_add_image_add);
		schoolSelectButton = (LinearLayout) view.findViewById(R.id.maopao_add_school_picker);
		locationShow = (CheckBox) view.findViewById(R.id.maopao_add_location_show);
		schoolText = (TextView) view.findViewById(R.id.maopao_add_school_text);
		locationText = (TextView) view.findViewById(R.id.maopao_add_location_text);

		initViews();
	}

	private void initViews() {
		// Falls back to an empty string when no "location" is stored.
		locationText.setText(locationPreferences.getString("location", ""));
		schoolText.setText(UserModel.getInstance().getUserSchool());

		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(
				getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		imageList.setLayoutManager(linearLayoutManager);

		// The list height is one third of the screen width, the same as each square item built in
		// onCreateViewHolder.
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				screenWidth / 3);
		imageList.setLayoutParams(params);
		imageList.setAdapter(imageAdapter);

		addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseImg();
			}
		});

		// Only the text color changes here. Whether the location is sent is read from isChecked in
		// AddMaopao.
		locationShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				if (isChecked) {
					locationText.setTextColor(getResources().getColor(
							R.color.material_blue_grey_950));
				} else {
					locationText.setTextColor(getResources().getColor(
							R.color.divider));
				}
			}
		});

		schoolSelectButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click. The offsets are fractions of the screen;
				// for a 1080x1920 display, x = 1080/45 = 24 and y = 1920/4 = 480.
				school_dialog = new SchoolDialog(getActivity());

				// 获取屏幕尺寸，用于定位Dialog窗口
				DisplayMetrics dm = new DisplayMetrics();
				WindowManager mWm = (WindowManager) getActivity()
						.getSystemService(Context.WINDOW_SERVICE);
				mWm.getDefaultDisplay().getMetrics(dm);

				int SCREEN_WIDTH = dm.widthPixels;
				int SCREEN_HEIGHT = dm.heightPixels;

				Window dialogWindow = school_dialog.getWindow();
				WindowManager.LayoutParams lp = dialogWindow.getAttributes();
				dialogWindow.setGravity(Gravity.TOP | Gravity.LEFT);
				// 设置偏移量
				lp.x = SCREEN_WIDTH / 45;
				lp.y = SCREEN_HEIGHT / 4;
				dialogWindow.setAttributes(lp);

				school_dialog.setTitle("选择学校");
				school_dialog.setIcon(android.R.drawable.ic_dialog_info);
				school_dialog.setButton("确定",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Copies the chosen school into schoolText, which maopao requires
								// to be non-empty before publishing.
								schoolText.setText(school_dialog.getSchoolname()
										.toString());
							}
						});
				school_dialog.show();

			}
		});

	}

	private void chooseImg() {
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType("image/*");
		// The picked image's Uri comes back to onActivityResult under this same request code.
		startActivityForResult(getAlbum, 1024);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Bitmap bp = null;
		// 1024 must match the request code used in chooseImg. If the pick was cancelled, bp stays
		// null and no image is added.
		if (resultCode == Activity.RESULT_OK && requestCode == 1024) {
			ContentResolver resolver = getActivity().getContentResolver();
			// 照片的原始资源地址
			Uri originalUri = data.getData();
			
			try {
				bp = MediaStore.Images.Media.getBitmap(resolver, originalUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// The scale caps the shorter side at 400 px. For example, 1200x800 is landscape with
		// height 800 > 400, so scale = 0.5; the crop starts at x = (1200-800)/2 = 200, takes
		// 800x800 and scales it to 400x400. For 300x500 the width 300 <= 400 keeps scale at 1, so
		// a 300x300 square is cut from y = 100 without scaling.
		if (bp != null) {
			float scale = 1;

			int bpWidth = bp.getWidth();
			int bpHeight = bp.getHeight();
			if (bpWidth > bpHeight) {// 横图
				if (bpHeight > 400) {
					scale = 400 / (float) bpHeight;
				}
			} else {// 竖图
				if (bpWidth > 400) {
					scale = 400 / (float) bpWidth;
				}
			}
			Bitmap newbp;
			if (scale < 1) {
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				if (bpWidth > bpHeight) {
					newbp = Bitmap
							.createBitmap(bp, (bpWidth - bpHeight) / 2, 0,
									bpHeight, bpHeight, matrix, true);
				} else {
					newbp = Bitmap
							.createBitmap(bp, 0, (bpHeight - bpWidth) / 2,
									bpWidth, bpWidth, matrix, true);
				}
			} else {
				if (bpWidth > bpHeight) {
					newbp = Bitmap.createBitmap(bp, (bpWidth - bpHeight) / 2,
							0, bpHeight, bpHeight);
				} else {
					newbp = Bitmap.createBitmap(bp, 0, (bpHeight - bpWidth)
							/ 2, bpWidth, bpWidth);
				}
			}
			HashMap<String, Object> temp = new HashMap<String, Object>();
			temp.put("bitmap", newbp);
			temp.put("name", folderDateFormat.format(new Date()) + ".jpg");// 将要上传的图片名字
			imgRes.add(temp);
		}

		// Runs even when no image was added, such as after a cancelled pick.
		imageAdapter.notifyDataSetChanged();

		super.onActivityResult(requestCode, resultCode, data);
	}

	private void maopao() {
		// Content is checked first, then the school; the upload starts only when both are
		// non-empty.
		if (contentEdit.length() == 0) {
			Toast.makeText(getActivity(), "请输入内容...", Toast.LENGTH_SHORT).show();
		} else if (schoolText.length() == 0) {
			Toast.makeText(getActivity(), "请选择学校...", Toast.LENGTH_SHORT)
					.show();
		} else {
			new UploadTask().execute();
		}
	}

	class UploadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingUncancelable();

			// Built on the UI thread before doInBackground starts, from the account name and the
			// current time formatted by folderDateFormat.
			imageFolder = UserModel.getInstance().getUserAccount()+"_"+folderDateFormat.format(new Date());
		}

		@Override
		protected Integer doInBackground(Void... params) {
			int i = 0;
			try {
				// Images upload one at a time in list order. The first exception ends the loop and
				// returns 1, so no post is created. With no images the loop does nothing, 0 is
				// returned, and the post is still created with the folder name.
				for (i = 0; i < imgRes.size(); i++) {
					netUtil.uploadImage(
							(String) imgRes.get(i).get("name"),
							"maopao",
							imageFolder,
							(Bitmap) imgRes.get(i).get("bitmap"));
				}
			} catch (Exception e) {
				e.printStackTrace();
				return 1;
			}
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			hideLoading();
			if (result == 0) {
				// The post is only created after every upload has returned without an exception.
				new AddMaopao().execute();
			} else {
				Toast.makeText(getActivity(), "发布失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	class AddMaopao extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> pairs = new ArrayList<NameValuePair>();

			// The "account" field takes the user id, while imageFolder was built from
			// getUserAccount.
			pairs.add(new BasicNameValuePair("account", UserModel.getInstance()
					.getUserId()));
			pairs.add(new BasicNameValuePair("text", contentEdit.getText()
					.toString()));
			pairs.add(new BasicNameValuePair("picture",imageFolder));
			pairs.add(new BasicNameValuePair("school",schoolText.getText().toString()));
			// "launchplace" is sent only when the location checkbox is ticked; otherwise the field
			// is left out.
			if (locationShow.isChecked())
				pairs.add(new BasicNameValuePair("launchplace",locationText.getText()
						.toString()));
			return netUtil.requestData(Constants.URL_MAOPAO_CREATE,
					pairs);
		}

		@Override
		protected void onPostExecute(String result) {
			// The activity may be gone by the time the request returns, so nothing else is touched
			// in that case.
			if (getActivity() == null)
				return;
			// An empty response counts as failure. Otherwise the JSON must have a boolean
			// "success" and a string "msg". The msg toast is shown whether or not success is true,
			// and a missing key lands in the JSONException branch.
			if (result.length() > 0) {
				JSONObject jsonObject;
				try {
					jsonObject = new JSONObject(result);
					if (jsonObject.getBoolean("success")) {
						Values.isupdate=true;
						// The update flag is set in both the static Values field and the
						// preferences before the activity is finished.
						valuesPreferences.edit().putBoolean("isupdate", true).commit();
						getActivity().finish();
					}
					Toast.makeText(getActivity(), jsonObject.getString("msg"),
							Toast.LENGTH_SHORT).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "发布失败",
							Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(getActivity(), "发布失败",
						Toast.LENGTH_SHORT).show();
			}
		}

	}

	class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return imgRes.size();
		}

		@Override
		public void onBindViewHolder(ViewHolder vh, final int position) {
			vh.imageView.setImageBitmap((Bitmap) imgRes.get(position).get("bitmap"));
			vh.deleteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// position is captured when the item is bound. Because the whole data set is
					// then refreshed, every visible item rebinds with its new position.
					imgRes.remove(position);
					imageAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public ViewHolder onCreateViewHolder(ViewGroup arg0, int arg1) {
			View view = inflater.inflate(R.layout.list_image_item, null);
			// Each item is a square one third of the screen width wide, so about three images fit
			// across the list.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 3,
					screenWidth / 3);
			view.setLayoutParams(params);
			ViewHolder viewHolder = new ViewHolder(view);
			viewHolder.deleteButton = (TextView) view
					.findViewById(R.id.list_image_item_delete);
			viewHolder.imageView = (ImageView) view
					.findViewById(R.id.list_image_item_image);
			return viewHolder;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView deleteButton;
			ImageView imageView;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}
	}

	@Override
	public void onResume() {
		// Recreated on every resume, before the superclass handles onResume.
		new RecoveryValues(getActivity());

		super.onResume();
	}

}
