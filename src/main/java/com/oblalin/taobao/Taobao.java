/*
 * Shows a paged list of trade posts, newest update first, with pull-down to reload and pull-up for
 * the next page. GetTaobao advances the shared pagenum, sends the page query (plus the viewed
 * user's account when Values.isUserCenter is set), and appends the posts that pass the state
 * filter to taobaoModels, which TaobaoAdapter reads. A page shorter than pagesize switches the
 * list to pull-down only, and a pull-down turns pull-up back on. Tapping a post records its
 * position and hands the post to the detail screen through Values and the preferences; when the
 * detail marks it deleted, onResume removes that row. In user-centre mode the intro button, the
 * add menu and the poster-link taps are all turned off.
 */
package com.oblalin.taobao;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import com.oblalin.user.UserModel;
import com.oblalin.view.InnerGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Taobao extends ParentFragment {

	LayoutInflater inflater;
	PullToRefreshListView taobaoList;
	TaobaoAdapter taobaoAdapter;
	List<TaobaoModel> taobaoModels;
	Button taobaoButton;
	String userId = "";
	/**
	 * Index of the last post opened, read by onResume to remove it after a delete.
	 */
	int detailPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_taobao, null);
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only called when init enabled the options menu, which is outside user-centre mode.
		inflater.inflate(R.menu.taobao, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.taobao_add) {
			// Consumer-type users get a "please log in" toast and the login screen, others the
			// page for publishing a post; true is returned for every item.
			if (Values.isConsumerType) {
				Toast.makeText(getActivity(),"请登录",Toast.LENGTH_SHORT).show();
				jump(UserLogin.class.getName(), "登录");
			} else {
				jump(TaobaoAdd.class.getName(), "发布校园淘宝信息");
			}
		}
		return true;
	}

	@Override
	public void onResume() {
		super.onResume();
		new RecoveryValues(getActivity());
		if (Values.myActionDeleted) {
			// Clearing the flag both in memory and in the stored preference keeps a later resume
			// from removing a second row.
			Values.myActionDeleted = false;
			valuesPreferences.edit().putBoolean("myActionDeleted", false).commit();
			taobaoModels.remove(detailPosition);
			taobaoAdapter.notifyDataSetChanged();
		}
	}

	private void init() {
		new RecoveryValues(getActivity());
		measureScreen();
		if (Values.isUserCenter) {
			setHasOptionsMenu(false);
		} else {
			setHasOptionsMenu(true);
		}
		taobaoModels = new ArrayList<TaobaoModel>();
		taobaoAdapter = new TaobaoAdapter();
		// The first page is requested at creation, not on resume, so the loaded pages survive the
		// fragment leaving and returning to the screen.
		new GetTaobao().execute();
	}

	private void findViews(View view) {
		taobaoList = (PullToRefreshListView) view.findViewById(R.id.taobao_list);
		taobaoButton = (Button) view.findViewById(R.id.taobao_header_detail);
		initViews();
	}

	private void initViews() {
		taobaoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				jump(TaobaoDetail.class.getName(), "校园淘宝功能介绍");
			}
		});
		if (Values.isUserCenter) {
			taobaoButton.setVisibility(View.GONE);
		}
		taobaoList.setAdapter(taobaoAdapter);
		// BOTH enables pull-down (reload) and pull-up (next page).
		taobaoList.setMode(PullToRefreshBase.Mode.BOTH);
		taobaoList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Reset to 0 because GetTaobao increments before requesting, so the reload asks
				// for page 1; the mode goes back to BOTH to undo a pull-down-only switch made by
				// an earlier short page.
				pagenum = 0;
				taobaoList.setMode(PullToRefreshBase.Mode.BOTH);
				taobaoModels.clear();
				taobaoAdapter.notifyDataSetChanged();
				new GetTaobao().execute();
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				new GetTaobao().execute();
			}
		});
	}

	class GetTaobao extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pagenum is advanced before the request, and the loading view only appears for page
			// 1.
			pagenum++;
			if (pagenum == 1) {
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("rows", pagesize + ""));
			// With pagesize 10 and pagenum 3 the request carries rows=10 and page=3, sorted by
			// updatetime descending.
			nameValuePairs.add(new BasicNameValuePair("page", pagenum + ""));
			nameValuePairs.add(new BasicNameValuePair("sort", "updatetime"));
			nameValuePairs.add(new BasicNameValuePair("order", "desc"));
			if (Values.isUserCenter) {
				// Narrows the request to the account whose user centre is being shown.
				nameValuePairs.add(new BasicNameValuePair("useraccount", UserCenterActivity.userModel.getUserAccount()));
			}
			return netUtil.requestData(Constants.URL_TRADE, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String results) {
			hideLoading();
			System.out.println(results);
			taobaoList.onRefreshComplete();
			int length = results.length();
			try {
				if (length > 0) {
					JSONObject jsonObject = new JSONObject(results);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++) {
							// In user-centre mode, posts whose user id equals the logged-in user's
							// id are kept whatever their state, so owners also see posts with
							// state 0; every other post is kept only when state is 1.
							if (Values.isUserCenter) {
								if (new TaobaoModel(jsonArray.getJSONObject(i)).getUserId().equals(UserModel.getInstance().getUserId())) {
									taobaoModels.add(new TaobaoModel(jsonArray.getJSONObject(i)));
								} else {
									if (jsonArray.getJSONObject(i).getInt("state") == 1) {
										taobaoModels.add(new TaobaoModel(jsonArray.getJSONObject(i)));
									}
								}
							} else {
								if (jsonArray.getJSONObject(i).getInt("state") == 1) {
									taobaoModels.add(new TaobaoModel(jsonArray.getJSONObject(i)));
								}
							}
						}
						// Compared with the raw server count, not the number kept after filtering:
						// 7 rows returned with pagesize 10 marks the last page and turns pull-up
						// off.
						if (jsonArray.length() < pagesize) {
							if (taobaoModels.size() > 0) {
								taobaoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							} else {
								taobaoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
							}
						}
						taobaoAdapter.notifyDataSetChanged();
					} else {
						// An empty "rows" array also ends paging.
						if (taobaoModels.size() > 0) {
							taobaoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						} else {
							taobaoList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				} else {
					// Undoing the increment makes the next pull-up ask for the same page again;
					// the catch below does the same after a parse error.
					pagenum--;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				pagenum--;
			}
		}
	}

	class TaobaoAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return taobaoModels.size();
		}

		@Override
		public Object getItem(int i) {
			return taobaoModels.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(final int i, View view, ViewGroup viewGroup) {
			final ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.list_taobao, null);
				viewHolder.userNameText = (TextView) view.findViewById(R.id.list_taobao_usernick);
				viewHolder.userSchoolText = (TextView) view.findViewById(R.id.list_taobao_school);
				viewHolder.taobaoTitleText = (TextView) view.findViewById(R.id.list_taobao_title);
				viewHolder.taobaoDetailText = (TextView) view.findViewById(R.id.list_taobao_detail);
				viewHolder.userHeadImage = (ImageView) view.findViewById(R.id.list_taobao_userhead);
				viewHolder.taobaoDateText = (TextView) view.findViewById(R.id.list_taobao_date);
				viewHolder.imageList = (InnerGridView) view.findViewById(R.id.list_taobao_images);
				viewHolder.showUserInfo = (LinearLayout) view.findViewById(R.id.list_taobao_userpart);
				viewHolder.stateText = (TextView) view.findViewById(R.id.taobao_state);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			final TaobaoModel taobaoModel = taobaoModels.get(i);
			// A fresh image adapter is made on each bind, so the inner grid always shows this
			// post's images.
			InnerImageAdapter innerImageAdapter = new InnerImageAdapter(taobaoModel.getImageUrls());
			viewHolder.imageList.setAdapter(innerImageAdapter);
			if (taobaoModel.getUserHead().length() > 0) {
				imageLoader.displayImage(taobaoModel.getUserHead(), viewHolder.userHeadImage, options, displayListener);
			} else {
				viewHolder.userHeadImage.setImageResource(R.drawable.rc_default_portrait);
			}
			// Any value other than the non-member marker draws the name in red; otherwise it takes the
			// default colour, which the title keeps.
			if (!taobaoModel.getUserVipNumber().equals("非会员")) {
				viewHolder.userNameText.setTextColor(Color.parseColor("#FF0000"));
			} else {
				// Copies the title's colours back so a recycled row that drew a red name resets to
				// the default.
				viewHolder.userNameText.setTextColor(viewHolder.taobaoTitleText.getTextColors());
			}
			viewHolder.userNameText.setText(taobaoModel.getUserName());
			viewHolder.userSchoolText.setText(taobaoModel.getUserSchool());
			viewHolder.taobaoTitleText.setText(taobaoModel.getTaobaoTitle());
			viewHolder.taobaoDetailText.setText(taobaoModel.getTaobaoDetail());
			viewHolder.taobaoDateText.setText(taobaoModel.getTaobaoUpdateTime());
			if (taobaoModel.getState() == 0) {
				// State 0 is labelled as not yet reviewed; the else branch blanks the label so
				// recycled rows don't keep it.
				viewHolder.stateText.setText("未审核");
			} else {
				viewHolder.stateText.setText("");
			}
			if (!Values.isUserCenter) {
				// Set only outside user-centre mode, where tapping the poster's part of the row
				// opens that poster's centre.
				viewHolder.showUserInfo.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						jumpToUserCenter(taobaoModel.getUserAccount());
					}
				});
			}
			viewHolder.imageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// This i is the inner grid position, not the post position; the full URL list
					// and the tapped index go to showBigImage.
					showBigImage(taobaoModel.getImageUrls(), i);
				}
			});
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Records the position for onResume, then hands the post to the detail screen
					// both in memory and as JSON in the preferences; commit writes it before the
					// jump.
					detailPosition = i;
					Values.taobaoModel = taobaoModel;
					valuesPreferences.edit().putString("taobaoModel", taobaoModel.getJsonObject().toString()).commit();
					jump(TaobaoGoodDetail.class.getName(), "校园淘宝详情");
				}
			});
			return view;
		}

		class ViewHolder {
			TextView userNameText;
			TextView userSchoolText;
			TextView taobaoTitleText;
			TextView taobaoDetailText;
			ImageView userHeadImage;
			TextView taobaoDateText;
			InnerGridView imageList;
			LinearLayout showUserInfo;
			TextView stateText;
		}

	}

	/**
	 * Shows one post's images in its inner grid, one URL per cell.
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
		public Object getItem(int i) {
			return imageUrls.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			ViewHolder viewHolder;
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.list_inner_image, null);
				viewHolder.imageView = (ImageView) view.findViewById(R.id.inner_iamge);
				// Cells are square at a third of screenWidth, e.g. 360 by 360 when screenWidth is
				// 1080; recycled cells keep the size set here.
				AbsListView.LayoutParams layoutParams = new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3);
				view.setLayoutParams(layoutParams);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			// Unlike the head images, there is no empty-URL fallback here.
			imageLoader.displayImage(imageUrls.get(i), viewHolder.imageView, options, displayListener);
			return view;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}

}
