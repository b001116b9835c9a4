/*
 * Shows the list of accounts the logged-in user follows and lets the user find another account by
 * number. On resume or a swipe, GetIdols clears idolModels, posts the user's id to the fans/idol
 * endpoint and refills the list from the "rows" array; IdolAdapter draws each entry from that same
 * list. Tapping a row stores the peer in Values.conversationInfo and opens a RongIM private chat,
 * while tapping a row's head image opens that user's centre. The search bar runs GetUserinfo with
 * the typed account and, if the server returns a user, opens that user's centre.
 */
package com.oblalin.relationship;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Idol extends ParentFragment {

	SwipeRefreshLayout refreshLayout;
	LinearLayout searchLayout;
	ListView idolList;
	/**
	 * Reads idolModels directly, so every change to that list must be followed by
	 * notifyDataSetChanged before the ListView draws again.
	 */
	IdolAdapter idolAdapter;
	/**
	 * Kept from onCreateView so the adapter's getView can inflate rows later.
	 */
	LayoutInflater inflater;

	EditText accountText;
	TextView searchButton;
	/**
	 * Created in onCreate and shared by GetIdols (writes), IdolAdapter (reads) and the row click
	 * handler, which uses the click position as an index into it.
	 */
	List<IdolModel> idolModels;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_message_list, null);
		findViews(view);
		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		new RecoveryValues(getActivity());
		// Runs after onCreateView, so the adapter and refresh layout that GetIdols touches already
		// exist; the list is reloaded each time the fragment comes back to the front.
		new GetIdols().execute();
	}

	private void init() {
		// The new instance is not kept; only the act of constructing it matters here.
		new RecoveryValues(getActivity());
		idolModels = new ArrayList<IdolModel>();
	}

	private void findViews(View view) {
		refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_refresh);
		searchLayout = (LinearLayout) view.findViewById(R.id.message_search_bar);
		idolList = (ListView) view.findViewById(R.id.message_list);
		accountText = (EditText) view.findViewById(R.id.message_account);
		searchButton = (TextView) view.findViewById(R.id.message_search);
		initViews();
	}

	private void initViews() {
		// Forced visible in this fragment because the search row belongs to the reused
		// message-list layout.
		searchLayout.setVisibility(View.VISIBLE);
		idolAdapter = new IdolAdapter();
		refreshLayout.setColorSchemeColors(getResources().getColor(R.color.material_deep_teal_500), getResources().getColor(R.color.material_red),
				getResources().getColor(R.color.material_purple), getResources().getColor(R.color.material_green));
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				new GetIdols().execute();
			}
		});
		idolList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				// No header view is added to the list, so the click position i is the same index
				// in idolModels; the peer is stored before the chat opens.
				Values.conversationInfo = new ConversationInfo(idolModels.get(i).getIdolAccount(), idolModels.get(i).getIdolUsername(), idolModels.get(i).getIdolHead());
				RongIM.getInstance().startPrivateChat(getActivity(), idolModels.get(i).getIdolAccount(), idolModels.get(i).getIdolUsername());
			}
		});
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Only the character count is checked: "12345678901" (11 characters) is sent,
				// while a 10-character entry shows the toast and sends nothing.
				if (accountText.length() != 11) {
					Toast.makeText(getActivity(), "请输入正确的账号", Toast.LENGTH_SHORT).show();
				} else {
					new GetUserinfo().execute(accountText.getText().toString());
				}
			}
		});
		idolList.setAdapter(idolAdapter);

	}

	class GetIdols extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			// Clearing on the UI thread before the request means the list shows empty while
			// loading, and the new rows never mix with the old ones.
			idolModels.clear();
			idolAdapter.notifyDataSetChanged();
			refreshLayout.setRefreshing(true);
		}

		@Override
		protected String doInBackground(Void... voids) {
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("account", UserModel.getInstance().getUserId()));
			// The logged-in user's id is sent under the key "account".
			return netUtil.requestData(Constants.URL_FANS_IDOL, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String results) {
			refreshLayout.setRefreshing(false);
			// An empty response leaves the list empty, as cleared in onPreExecute.
			int length = results.length();
			try {
				if (length > 0) {
					JSONObject jsonObject = new JSONObject(results);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					for (int i = 0; i < jsonArray.length(); i++) {
						// Each element of "rows" becomes one IdolModel, kept in server order.
						idolModels.add(new IdolModel(jsonArray.getJSONObject(i)));
					}
					idolAdapter.notifyDataSetChanged();
				}
			} catch (JSONException e) {
				// On malformed JSON the error is only printed; the spinner has already been
				// stopped above.
				e.printStackTrace();
			}
		}
	}

	class GetUserinfo extends AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... strings) {
			List<NameValuePair> nameValuePairs = new ArrayList<>();
			nameValuePairs.add(new BasicNameValuePair("account", strings[0]));
			return netUtil.requestData(Constants.URL_USER_INFO, nameValuePairs);
		}

		@Override
		protected void onPostExecute(String results) {
			if (results.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(results);
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						// Only the first row is used, and the jump uses the account the server
						// returned, not the typed text.
						UserModel userModel = new UserModel(jsonArray.getJSONObject(0));
						// Cleared before the jump so the search field is empty when the user
						// returns.
						accountText.setText("");
						jumpToUserCenter(userModel.getUserAccount());
					} else {
						Toast.makeText(getActivity(), "未查询到此用户", Toast.LENGTH_SHORT).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(getActivity(), "未查询到此用户", Toast.LENGTH_SHORT).show();
				}
			} else {
				// The same "user not found" toast covers an empty response, an empty "rows" array
				// and unparsable JSON.
				Toast.makeText(getActivity(), "未查询到此用户", Toast.LENGTH_SHORT).show();
			}
		}
	}

	class IdolAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return idolModels.size();
		}

		@Override
		public Object getItem(int i) {
			return idolModels.get(i);
		}

		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			final ViewHolder viewHolder;
			// Recycles row views: the holder is stored as the view's tag so later binds skip the
			// findViewById lookups.
			if (view == null) {
				viewHolder = new ViewHolder();
				view = inflater.inflate(R.layout.list_user, null);
				viewHolder.headImage = (ImageView) view.findViewById(R.id.list_user_head);
				viewHolder.nickText = (TextView) view.findViewById(R.id.list_user_nick);
				viewHolder.signText = (TextView) view.findViewById(R.id.list_user_sign);
				view.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) view.getTag();
			}
			final IdolModel idolModel = idolModels.get(i);
			// An entry with no head path gets the default portrait; setting it explicitly keeps a
			// recycled row from still showing the previous entry's image.
			if (idolModel.getIdolHead().length() > 0) {
				imageLoader.displayImage(idolModel.getIdolHead(), viewHolder.headImage, options, displayListener);
			} else {
				viewHolder.headImage.setImageResource(R.drawable.rc_default_portrait);
			}
			viewHolder.nickText.setText(idolModel.getIdolUsername());
			viewHolder.signText.setText(idolModel.getIdolSign());
			// Set again on every bind so a recycled row's head opens the current entry's user
			// centre, taken from the final idolModel captured here.
			viewHolder.headImage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					jumpToUserCenter(idolModel.getIdolAccount());
				}
			});
			return view;
		}

		class ViewHolder {
			ImageView headImage;
			TextView nickText;
			TextView signText;
		}

	}

}
