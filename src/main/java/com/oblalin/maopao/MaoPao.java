/*
 * Shows a paged, pull-to-refresh list of posts loaded from Constants.URL_MAOPAO_GET, each row with
 * avatar, nick, school, a text preview, an image grid and praise and comment counts. onCreate
 * calls init, which builds the list and adapter and starts the first GetMaoPao; onCreateView then
 * binds the list view to that adapter. Each GetMaoPao bumps the shared pagenum, requests that page
 * and appends the parsed MaopaoModel rows. Clicking a row stores it in Values.maopaoDetail and
 * preferences and records detailPosition. onResume reads the Values.myActionDeleted and
 * Values.isupdate flags to drop that row or reload from page one.
 */
package com.oblalin.maopao;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserCenterActivity;
import com.oblalin.user.UserLogin;
import com.oblalin.view.InnerGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener2;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaoPao extends ParentFragment {

	List<MaopaoModel> maopaoModels;
	PullToRefreshListView refreshListView;
	MaopaoAdapter maopaoAdapter;
	/**
	 * Kept from onCreateView so that both adapters can inflate their row layouts later.
	 */
	LayoutInflater inflater;
	String userId = "";
	/**
	 * Index of the row last opened for detail or comment; onResume removes this index when the
	 * detail screen reports a deletion.
	 */
	int detailPosition = 0;
	private String userAccount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_maopao, null);
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.maopao, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Login is required first when Values.isConsumerType is set; otherwise this opens the post
		// editor. Any other item is also reported as handled.
		if (item.getItemId() == R.id.maopao_add) {
			if (Values.isConsumerType) {
				Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
				jump(UserLogin.class.getName(), "登录");
			} else {
				jump(MaoPaoAdd.class.getName(), "冒个泡");
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
		// Each flag is cleared both in Values and in valuesPreferences so it does not fire again
		// on the next resume.
		if (Values.myActionDeleted) {
			Values.myActionDeleted = false;
			valuesPreferences.edit().putBoolean("myActionDeleted", false).commit();
			maopaoModels.remove(detailPosition);
			maopaoAdapter.notifyDataSetChanged();
		}
		// Resetting pagenum to 0 lets GetMaoPao.onPreExecute raise it to 1 and show the loading
		// view. Mode.BOTH re-enables pull-up in case a short page had turned it off.
		if (Values.isupdate) {
			pagenum = 0;
			refreshListView.setMode(Mode.BOTH);
			// The adapter reads the maopaoModels field on every call, so swapping in a new list
			// and notifying empties the view at once.
			maopaoModels = new ArrayList<MaopaoModel>();
			maopaoAdapter.notifyDataSetChanged();
			new GetMaoPao().execute();
			Values.isupdate = false;
			valuesPreferences.edit().putBoolean("isupdate", false).commit();
		}
	}

	private void init() {
		// Runs in onCreate, before any view exists; the adapter is created here so that initViews
		// can attach it once onCreateView runs.
		valuesPreferences.edit().putBoolean("isupdate", false).commit();
		new RecoveryValues(getActivity());
		measureScreen();
		// In the user center the add-post menu is hidden, and GetMaoPao limits results to that
		// user's account.
		if (Values.isUserCenter) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}
		maopaoModels = new ArrayList<MaopaoModel>();
		maopaoAdapter = new MaopaoAdapter();
		new GetMaoPao().execute();
	}

	private void findViews(View view) {
		refreshListView = (PullToRefreshListView) view.findViewById(R.id.maopao_list);
		initViews();
	}

	private void initViews() {
		refreshListView.setMode(Mode.BOTH);
		refreshListView.setOnRefreshListener(new OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				pagenum = 0;
				refreshListView.setMode(Mode.BOTH);
				maopaoModels = new ArrayList<MaopaoModel>();
				maopaoAdapter.notifyDataSetChanged();
				new GetMaoPao().execute();
			}

			// Leaves pagenum alone; onPreExecute advances it to the next page.
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetMaoPao().execute();
			}
		});
		refreshListView.setAdapter(maopaoAdapter);
	}

	class GetMaoPao extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pagenum is raised before the request and lowered again on an empty or unparsable
			// reply, so the next pull asks for the same page again.
			pagenum++;
			if (pagenum == 1) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Posts are requested newest first by launchtime, pagesize rows per page.
			parameters.add(new BasicNameValuePair("page", pagenum + ""));
			parameters.add(new BasicNameValuePair("rows", pagesize + ""));
			parameters.add(new BasicNameValuePair("sort", "launchtime"));
			parameters.add(new BasicNameValuePair("order", "desc"));
			if (Values.isUserCenter) {
				parameters.add(new BasicNameValuePair("account", UserCenterActivity.userModel.getUserId()));
			}
			return netUtil.requestData(Constants.URL_MAOPAO_GET, parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			// Stops the pull indicator whether or not the request succeeded.
			refreshListView.onRefreshComplete();
			if (result.length() > 0) {
				try {
					JSONArray jsonArray = new JSONObject(result).getJSONArray("rows");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							maopaoModels.add(new MaopaoModel(jsonArray.getJSONObject(i)));
						}
						maopaoAdapter.notifyDataSetChanged();
						// A page shorter than pagesize means no more data, so only pull-down stays
						// enabled. For example, with pagesize 10 and 4 rows returned, pull-up
						// loading is turned off.
						if (jsonArray.length() < pagesize) {
							refreshListView.setMode(Mode.PULL_FROM_START);
						}
					} else {
						// An empty page also leaves only pull-down, whether or not earlier rows
						// exist.
						if (maopaoModels.size() > 0) {
							refreshListView.setMode(Mode.PULL_FROM_START);
						} else {
							refreshListView.setMode(Mode.PULL_FROM_START);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					pagenum--;
				}
			} else {
				pagenum--;
			}
		}
	}

	class GetUserinfo extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("account", userAccount));
			return netUtil.requestData(Constants.URL_USER_INFO, parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.length() > 0) {
				try {
					JSONArray jsonArray = new JSONObject(result).getJSONArray("rows");
					if (jsonArray.length() > 0) {

					} else {

					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Feeds one post's image URLs into its grid; each cell is a square a third of the screen width
	 * wide.
	 */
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
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				// A new cell gets its holder and size only once; recycled cells reuse the tag set
				// here.
				convertView = inflater.inflate(R.layout.list_inner_image, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.inner_iamge);
				LayoutParams lp = new LayoutParams(screenWidth / 3, screenWidth / 3);
				convertView.setLayoutParams(lp);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			imageLoader.displayImage(imageUrls.get(position), holder.imageView, options, displayListener);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}

	/**
	 * Rows map one to one onto maopaoModels by index, and the item id is just the position.
	 */
	class MaopaoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return maopaoModels.size();
		}

		@Override
		public Object getItem(int position) {
			return maopaoModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressLint("ResourceAsColor")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_maopao, null);
				holder.commentButton = (LinearLayout) convertView.findViewById(R.id.list_maopao_comment);
				holder.contentText = (TextView) convertView.findViewById(R.id.list_maopao_content);
				holder.headImage = (ImageView) convertView.findViewById(R.id.list_maopao_userhead);
				holder.locationText = (TextView) convertView.findViewById(R.id.list_maopao_location);
				holder.dateText = (TextView) convertView.findViewById(R.id.list_maopao_date);
				holder.nickText = (TextView) convertView.findViewById(R.id.list_maopao_usernick);
				holder.praiseButton = (LinearLayout) convertView.findViewById(R.id.list_maopao_praise);
				holder.schoolText = (TextView) convertView.findViewById(R.id.list_maopao_school);
				holder.userPart = (LinearLayout) convertView.findViewById(R.id.list_maopao_userpart);
				holder.imageList = (InnerGridView) convertView.findViewById(R.id.list_maopao_images);

				holder.praiseText = (TextView) convertView.findViewById(R.id.list_maopao_praise_text);
				holder.message_count = (TextView) convertView.findViewById(R.id.list_maopao_mesaagecount);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			final MaopaoModel maopaoModel = maopaoModels.get(position);
			// A new InnerImageAdapter is set on every bind because the row view may be recycled
			// from another post.
			holder.imageList.setAdapter(new InnerImageAdapter(maopaoModel.getImageUrls()));
			// An empty avatar URL falls back to the default portrait, so a recycled row never
			// keeps another user's picture.
			if (maopaoModel.getUserHead().length() > 0) {
				imageLoader.displayImage(maopaoModel.getUserHead(), holder.headImage, options, displayListener);
			} else {
				holder.headImage.setImageResource(R.drawable.rc_default_portrait);
			}
			holder.nickText.setText(maopaoModel.getUserNick());
			holder.schoolText.setText(maopaoModel.getMaopaoSchool());
			// Preview: at most 45 characters, cut before the third line break
			String preview = "";
			char content[] = maopaoModel.getMaopaoContent().toCharArray();
			int p = 0, breaks = 0;
			// The loop stops at 45 characters or the end of the text. On the third line break it
			// exits before appending that break, so a preview holds at most two.
			for (p = 0; p < 45 && p < content.length; p++) {
				if (content[p] == '\n' && (++breaks) == 3) {
					break;
				}
				preview += content[p];
			}
			// The ellipsis is added only when text was cut. For "a\nb\nc\nd", the third break is
			// at index 5, so the result is "a\nb\nc...". A 50-character line gives 45 characters
			// plus "...", while text of exactly 45 characters gets no ellipsis because its length
			// is not over 45.
			if ((p == 45 && content.length > 45) || breaks == 3) {
				preview += "...";
			}

			holder.contentText.setText(preview);
			holder.dateText.setText(maopaoModel.getMaopaoDate());
			holder.locationText.setText(maopaoModel.getMaopaoPlace());

			holder.praiseText.setText(maopaoModel.getMaopaoPraise() + "");
			holder.message_count.setText(maopaoModel.getMessage_count() + "评");

			// Listeners are re-created on each bind so they capture this row's position and model
			// rather than those of the recycled view.
			OnClickListener onClickListener = new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Values.isConsumerType) {
						Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
						jump(UserLogin.class.getName(), "登录");
					} else {
						detailPosition = position;
						Values.maopaoDetail = maopaoModel;
						// The model is saved as JSON in valuesPreferences as well as in
						// Values.maopaoDetail before the detail screen opens.
						valuesPreferences.edit().putString("maopaoModel", maopaoModel.getJsonObject().toString()).commit();
						jump(MaoPaoDetail.class.getName(), "冒泡详情");
					}
				}
			};
			convertView.setOnClickListener(onClickListener);
			holder.praiseButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the like: if canPraise is true the count goes up by one and further
					// praise is blocked, otherwise it goes down by one. The new total, not a
					// delta, is sent. For example, 7 with canPraise true shows and sends 8.
					if (maopaoModel.isCanPraise()) {
						maopaoModel.setMaopaoPraise(maopaoModel.getMaopaoPraise() + 1);
						maopaoModel.setCanPraise(false);
					} else {
						maopaoModel.setMaopaoPraise(maopaoModel.getMaopaoPraise() - 1);
						maopaoModel.setCanPraise(true);

					}
					// The count is updated on screen before the request starts.
					maopaoAdapter.notifyDataSetChanged();
					List<NameValuePair> list = new ArrayList<NameValuePair>();
					list.add(new BasicNameValuePair("id", maopaoModel.getMaopaoId()));
					list.add(new BasicNameValuePair("praise", maopaoModel.getMaopaoPraise() + ""));
					new Praise().execute(list);
				}
			});
			holder.imageList.setOnItemClickListener(new OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int imagePosition, long id) {
					showBigImage(maopaoModel.getImageUrls(), imagePosition);
				}
			});

			holder.commentButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (Values.isConsumerType) {
						Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
						jump(UserLogin.class.getName(), "登录");
					} else {
						detailPosition = position;
						Values.maopaoDetail = maopaoModel;
						valuesPreferences.edit().putString("maopaoModel", maopaoModel.getJsonObject().toString()).commit();
						jump(MaoPaoDetail.class.getName(), "评论");
					}
				}
			});
			// The author area opens that user's center only outside user-center mode.
			if (!Values.isUserCenter) {
				holder.userPart.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (Values.isConsumerType) {
							Toast.makeText(getActivity(), "请登录", Toast.LENGTH_SHORT).show();
							jump(UserLogin.class.getName(), "登录");
						} else {
							jumpToUserCenter(maopaoModel.getUserAccount());
						}
					}
				});
			}

			return convertView;
		}

		class ViewHolder {
			LinearLayout commentButton;
			LinearLayout praiseButton;
			TextView contentText;
			TextView dateText;
			ImageView headImage;
			TextView locationText;
			TextView nickText;
			TextView schoolText;
			TextView praiseText;
			LinearLayout userPart;
			InnerGridView imageList;
			TextView message_count;
		}
	}

	/**
	 * Posts the id and new praise total built by the praise click handler, using only the first
	 * parameter list.
	 */
	class Praise extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			return netUtil.requestData(Constants.URL_MAOPAO_UPDATE, params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.has("success")) {
						object.getBoolean("success");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
