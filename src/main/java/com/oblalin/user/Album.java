/*
 * Shows a user's album as a grid of photos fetched from the server and, when the viewed user is
 * the logged-in one, lets them add or delete photos. init compares the viewed user with the
 * logged-in user before any view exists, so initViews can hide the tips, drop the menu and skip
 * the long-press listener for other people's albums. GetImages turns the server's "msg" list of
 * file names into full URLs stored in imageUrls, which the grid adapter shares. A long press sends
 * message 0x123 to handler, whose confirm dialog removes the URL locally and runs DleteImage.
 * onResume refetches when Values.isupdate has been set.
 */
package com.oblalin.user;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.view.InnerGridView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Album extends ParentFragment {
	InnerGridView imageList;// 网格布局显示相片
	/**
	 * Null until the first GetImages result arrives; the same list object is given to the grid
	 * adapter, so removals here change what the grid shows once the adapter is reset.
	 */
	List<String> imageUrls;// 网上获取相片
	LayoutInflater inflater;
	View welcom_view;
	TextView tipsText;
	TextView wordText;
	/**
	 * Host-relative path passed from the delete dialog to DleteImage, for example
	 * "image/mobileuser/u1/a.jpg" for a URL that starts with Constants.HOST.
	 */
	String imagefileurl = "";// 要删除相片的路径
	/**
	 * Decided in init during onCreate, before onCreateView runs initViews, which reads it.
	 */
	boolean isMyself = true;// 自己或他人

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		init();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.album, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.album_add) {// 添加图片
			jump(AlbumAdd.class.getName(), "添加相片");
		}
		return true;
	}

	private void init() {
		new RecoveryValues(getActivity());
		// 判断是自己进入还是他人进入
		if (Values.userInfoModel.getUserId()
				.equals(UserModel.getInstance().getUserId())) {
			isMyself = true;// 自己
		} else {
			isMyself = false;// 他人
		}
		measureScreen();
		new GetImages().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_album, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		imageList = (InnerGridView) view.findViewById(R.id.album_image);
		welcom_view = view.findViewById(R.id.album_welcom);
		tipsText = (TextView) view.findViewById(R.id.album_tips);
		wordText = (TextView) view.findViewById(R.id.album_text);
		initViews();
	}

	private void initViews() {
		// For someone else's album the tip is hidden, the empty-album text is replaced and the
		// options menu is turned off, so the add item never appears.
		if (!isMyself) {
			tipsText.setVisibility(View.INVISIBLE);
			wordText.setText("这家伙很懒，什么都没留下...");
			setHasOptionsMenu(false);
		}

		imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				showBigImage(imageUrls, position);
			}
		});
		// 删除相片
		if (isMyself) {
			// Only the owner gets the long-press delete path.
			imageList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

				@Override
				public boolean onItemLongClick(AdapterView<?> parent,
						View view, int position, long id) {
					Message m = new Message();
					m.what = 0x123;
					Bundle b = new Bundle();
					b.putInt("location", position);
					m.setData(b);
					handler.sendMessage(m);
					// Returning true consumes the long press, so the item click that opens the
					// large image does not also fire.
					return true;
				}
			});
		}
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		// Set after uploads in AlbumAdd; it is cleared both in memory and in the stored
		// preferences so later resumes do not refetch again.
		if (Values.isupdate) {
			new GetImages().execute();
			Values.isupdate = false;
			valuesPreferences.edit().putBoolean("isupdate", false).commit();
		}
		super.onResume();
	}

	/** 获取网上图片 */
	class GetImages extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("filePath", "mobileuser"));
			parameters.add(new BasicNameValuePair("sourcePath", ""
					+ Values.userInfoModel.getUserAccount()));
			return netUtil.requestData(
					Constants.URL_IMAGE_LIST,
					parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			// The fragment may be detached by the time the request finishes; returning here avoids
			// touching views or making a Toast with a null context.
			if (getActivity() == null) return;
			hideLoading();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					String images = jsonObject.getString("msg");
					List<String> image_url = new ArrayList<String>();
					// An empty "msg" leaves image_url empty: the welcome view stays visible and
					// the grid is given an adapter with no items.
					if (images.length() > 0) {
						String[] strings = images.split(Constants.IMAGE_DIVIDER);
						for (int i = 0; i < strings.length; i++) {
							// For msg "a.jpg" + IMAGE_DIVIDER + "b.jpg" and account "u1" this
							// yields HOST + "image/mobileuser/u1/a.jpg" and HOST +
							// "image/mobileuser/u1/b.jpg".
							image_url.add(Constants.HOST + "image/"
									+ "mobileuser" + "/"
									+ Values.userInfoModel.getUserAccount()
									+ "/" + strings[i]);
						}
					}
					imageUrls = image_url;
					if (imageUrls.size() > 0) {
						welcom_view.setVisibility(View.GONE);
					}
					imageList.setAdapter(new InnerImageAdapter(image_url));
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
							.show();
				}
			} else {
				Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT)
						.show();
			}
		}

	}

	class InnerImageAdapter extends BaseAdapter {
		List<String> imageUrls;

		public InnerImageAdapter(List<String> imageUrls) {
			this.imageUrls = imageUrls;
		}

		@Override
		public int getCount() {
			return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return imageUrls.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_inner_image, null);
				holder.imageView = (ImageView) convertView
						.findViewById(R.id.inner_iamge);
				// Each cell is a square one third of screenWidth wide.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(
						screenWidth / 3, screenWidth / 3);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(imageUrls.get(position), holder.imageView,
					options, displayListener);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}

	/** Handler回调 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 0x123) {
				// Grid position stored by the long-press listener.
				final int location = msg.getData().getInt("location");
				new AlertDialog.Builder(getActivity())
						.setTitle("是否要删除这张相片？")
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setNegativeButton("是",
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The path must be taken before the URL is removed from
										// the list and before DleteImage starts, because its
										// background step reads imagefileurl.
										imagefileurl = imageUrls.get(location)
												.replace(Constants.HOST, "");
										imageUrls.remove(location);
										// A new adapter over the shortened list redraws the grid
										// at once, without waiting for the server's reply.
										imageList
												.setAdapter(new InnerImageAdapter(
														imageUrls));
										new DleteImage().execute();
									}
								}).setNeutralButton("否", null).show();
			}
			super.handleMessage(msg);
		};
	};

	/** 删除相片 */
	class DleteImage extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoading();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Sends only the host-relative path built in the dialog.
			parameters.add(new BasicNameValuePair("filePath", imagefileurl));
			return netUtil.requestData(
					Constants.URL_IMAGE_DEL, parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			result.length();
		}

	}
}
