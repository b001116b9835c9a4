/*
 * Lets the user pick images from the device, keeps each as a centred square scaled to at most 400
 * pixels per side, and uploads them all on request. Images chosen through chooseImg come back in
 * onActivityResult, are cropped and scaled, then stored in imgRes as maps with keys "bitmap" and
 * "name". ImageAdapter shows imgRes as a horizontal strip of squares, each with a delete button.
 * UploadTask uploads the entries in order to the current account's folder; every success sets
 * Values.isupdate so Album refetches on resume, and the activity finishes only when every upload
 * succeeded.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class AlbumAdd extends ParentFragment {
	RecyclerView imageList;
	TextView addImageButton;
	ImageAdapter imageAdapter;
	/**
	 * Each map holds a cropped Bitmap under "bitmap" and an upload file name under "name"; the
	 * adapter and UploadTask both index into this list.
	 */
	List<HashMap<String, Object>> imgRes;
	LayoutInflater inflater;
	int imageSize = 0;
	/**
	 * Filled in by UploadTask just before uploading, and only when at least one image is queued.
	 */
	String imageFolder = "";// 保存上传相片的文件夹名字

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
							 @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_album_add, null);
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album_upload, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.albumupload) {
			// 上传图片
			new UploadTask().execute();
		}
		return true;
	}

	private void init() {
		new RecoveryValues(getActivity());
		measureScreen();
		imgRes = new ArrayList<HashMap<String, Object>>();
		imageAdapter = new ImageAdapter();
	}

	private void findViews(View view) {
		addImageButton = (TextView) view.findViewById(R.id.album_image_add_bt);
		imageList = (RecyclerView) view.findViewById(R.id.album_image_add);
		initViews();
	}

	private void initViews() {
		LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
		linearLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
		imageList.setLayoutManager(linearLayoutManager);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth / 3);
		imageList.setLayoutParams(params);
		imageList.setAdapter(imageAdapter);
		addImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				chooseImg();
			}
		});
	}

	/** 选择图片 */
	private void chooseImg() {
		Intent getAlbum = new Intent(Intent.ACTION_GET_CONTENT);
		getAlbum.setType("image/*");
		// Request code 1024 is the one onActivityResult checks to accept the picked image.
		startActivityForResult(getAlbum, 1024);
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap cropBitmap, bitmap = null;
		// On cancel or any other request bitmap stays null and nothing is added, but the adapter
		// is still refreshed below.
		if (resultCode == Activity.RESULT_OK && requestCode == 1024) {
			ContentResolver resolver = getActivity().getContentResolver();
			Uri originalUri = data.getData(); // 获得图片的uri
			try {
				bitmap = MediaStore.Images.Media.getBitmap(resolver, originalUri);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (bitmap != null) {
			// The shorter side is scaled to 400 if it exceeds 400; for example 1200x800 gives
			// scale 400/800 = 0.5, while 300x500 keeps scale 1.
			float scale = 1;
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			if (width > height) {
				// 横图
				if (height > 400) {
					scale = (float) 400 / height;
				}
			} else {
				// 竖图
				if (width > 400) {
					scale = (float) 400 / width;
				}
			}
			// The crop takes a centred square with side equal to the shorter dimension; for
			// 1200x800 it starts at x = 200, takes 800x800 and scales it to 400x400, and for
			// 300x500 it starts at y = 100 and takes 300x300 unscaled.
			if (scale < 1) {
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				if (width > height) {
					cropBitmap = Bitmap.createBitmap(bitmap,
							(width - height) / 2, 0, height, height, matrix,
							true);
				} else {
					cropBitmap = Bitmap.createBitmap(bitmap, 0,
							(height - width) / 2, width, width, matrix, true);
				}
			} else {
				if (width > height) {
					// 横图
					cropBitmap = Bitmap.createBitmap(bitmap,
							(width - height) / 2, 0, height, height);
				} else {
					// 竖图
					cropBitmap = Bitmap.createBitmap(bitmap, 0,
							(height - width) / 2, width, width);
				}
			}
			HashMap<String, Object> map = new HashMap<>();
			map.put("bitmap", cropBitmap);
			// The file name is the current time formatted by folderDateFormat plus ".jpg".
			map.put("name", folderDateFormat.format(new Date()) + ".jpg");
			imgRes.add(map);
		}
		imageAdapter.notifyDataSetChanged();
	}

	/** 上传图片任务类 */
	class UploadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingUncancelable();
			// With no images queued the folder stays as it was; the upload loop then does nothing
			// and returns 0, so the activity simply finishes.
			if (imgRes.size() > 0) {
				imageFolder = UserModel.getInstance().getUserAccount();
			}
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			// Uploads run one after another; the first exception returns 1 and skips the rest,
			// while images already sent stay uploaded and the update flag is already set for them.
			for (int i = 0; i < imgRes.size(); i++) {
				try {
					netUtil.uploadImage((String) imgRes.get(i).get("name"),
							"mobileuser", imageFolder, (Bitmap) imgRes.get(i)
									.get("bitmap"));
					Values.isupdate = true;
					valuesPreferences.edit().putBoolean("isupdate", true).commit();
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
			// Only a full success closes the screen; after a failure the queued images stay listed
			// and can be uploaded again.
			if (result == 0) {
				getActivity().finish();
			}
		}
	}

	class ImageAdapter extends RecyclerView.Adapter<AlbumAdd.ImageAdapter.ViewHolder> {

		@Override
		public int getItemCount() {
			return imgRes.size();
		}

		@Override
		public void onBindViewHolder(ImageAdapter.ViewHolder viewHolder, int i) {
			viewHolder.imageView.setImageBitmap((Bitmap) imgRes
					.get(i).get("bitmap"));
			// The position is captured at bind time; notifyDataSetChanged after a removal rebinds
			// every row, so later items get listeners with their new positions.
			final int index = i;
			viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					imgRes.remove(index);
					imageAdapter.notifyDataSetChanged();
				}
			});
		}

		@Override
		public ImageAdapter.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
			View convertView;
			convertView = inflater.inflate(R.layout.list_image_item, null);
			// Square cells one third of screenWidth wide, matching the strip height set in
			// initViews.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth / 3,
					screenWidth / 3);
			convertView.setLayoutParams(params);
			ViewHolder holder = new ViewHolder(convertView);
			holder.deleteButton = (TextView) convertView.findViewById(R.id.list_image_item_delete);
			holder.imageView = (ImageView) convertView.findViewById(R.id.list_image_item_image);
			return holder;
		}

		public class ViewHolder extends RecyclerView.ViewHolder {
			TextView deleteButton;
			ImageView imageView;

			public ViewHolder(View itemView) {
				super(itemView);
			}
		}
	}
}
