/*
 * Lists replies to the current user from two sources, fetched together per page. Each GetComment
 * sends the same paging parameters to the bubble-message endpoint and the joke-message endpoint.
 * It appends the first source's rows as CommentModel and the second's as DouCommentModel to one
 * mixed list. Pull-down clears the list and reloads from page 1, and pull-up fetches the next
 * page. Tapping a row opens CommentActivity with the extras needed to reply. pagenum, pagesize,
 * netUtil and notificationPreferences come from ParentFragment.
 */
package com.oblalin.user;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.dou.CommentActivity;
import com.oblalin.dou.DouCommentModel;
import com.oblalin.maopao.CommentModel;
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

/**
 * 我的评论：冒泡和每天一逗里回复我的评论，点击一条回复对方
 */
public class UserComment extends ParentFragment {
	PullToRefreshListView commentList;
	/**
	 * Created in onCreate so that it exists before onCreateView hands it to the list.
	 */
	CommentAdapter adapter;
	// 每页先放冒泡评论（CommentModel），再放每天一逗评论（DouCommentModel）
	List<Object> comments;
	/**
	 * Saved in onCreateView for getView, which only runs once the list is attached to that view.
	 */
	LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		new RecoveryValues(getActivity());
		// The list must exist before the adapter, which reads it for every count and row.
		comments = new ArrayList<Object>();
		adapter = new CommentAdapter();
		// The first page starts loading in onCreate, before the view exists.
		new GetComment().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_user_comment, null);
		commentList = (PullToRefreshListView) view
				.findViewById(R.id.user_comment_list);
		commentList.setEmptyView(view.findViewById(R.id.user_comment_empty));
		commentList.setMode(PullToRefreshBase.Mode.BOTH);
		commentList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Reset to 0 because onPreExecute increments before the request, so the
						// fresh load asks for page 1.
						pagenum = 0;
						// This turns pull-up back on in case an earlier short page had limited the
						// list to pull-down only.
						commentList.setMode(PullToRefreshBase.Mode.BOTH);
						// Old rows are dropped and the list redrawn before the fetch, so the new
						// first page is not appended after them.
						comments.clear();
						adapter.notifyDataSetChanged();
						new GetComment().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// The page number is advanced in this task's onPreExecute, so this asks
						// for the page after the last one loaded.
						new GetComment().execute();
					}
				});
		commentList.setAdapter(adapter);
		return view;
	}

	// 看到评论后清零冒泡和每天一逗的通知计数
	@Override
	public void onResume() {
		// Constructed again before notificationPreferences is used, mirroring onCreate.
		new RecoveryValues(getActivity());
		// commit writes both zeroed counts synchronously before the fragment resumes.
		notificationPreferences.edit().putInt("maopao", 0).putInt("dou", 0)
				.commit();
		super.onResume();
	}

	class GetComment extends AsyncTask<Void, Void, String[]> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// This runs on the main thread before doInBackground reads pagenum; after a pull-down
			// fetches page 1, the next pull-up fetches page 2.
			pagenum++;
		}

		@Override
		protected String[] doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			// Both endpoints receive this user's id as replytoaccount, together with identical
			// page, rows, sort and order values.
			parameters.add(new BasicNameValuePair("replytoaccount", UserModel
					.getInstance().getUserId()));
			parameters.add(new BasicNameValuePair("page", pagenum + ""));
			parameters.add(new BasicNameValuePair("rows", pagesize + ""));
			parameters.add(new BasicNameValuePair("sort", "launchtime"));
			parameters.add(new BasicNameValuePair("order", "desc"));
			// The two requests run one after the other on the background thread; requestData
			// returns "" instead of throwing, so neither entry is null.
			return new String[] {
					netUtil.requestData(Constants.URL_MAOPAO_MESSAGE_GET, parameters),
					netUtil.requestData(Constants.URL_DOU_LEAVEMESSAGE, parameters) };
		}

		@Override
		protected void onPostExecute(String[] result) {
			// The refresh indicator is ended first, so it stops even when parsing fails below.
			commentList.onRefreshComplete();
			boolean more = false;
			try {
				for (int i = 0; i < result.length; i++) {
					// An empty string means that request failed or returned a non-2xx status, and
					// that source adds nothing to this page.
					if (result[i].length() > 0) {
						JSONArray array = new JSONObject(result[i]).getJSONArray("rows");
						for (int j = 0; j < array.length(); j++) {
							// Index 0 holds the bubble-message response and index 1 the
							// joke-message response, matching the array order in doInBackground.
							if (i == 0)
								comments.add(new CommentModel(array.getJSONObject(j)));
							else
								comments.add(new DouCommentModel(array.getJSONObject(j)));
						}
						// more becomes true if either source filled a page: with pagesize 10, 10
						// bubble rows and 3 joke rows keep pull-up on.
						more = more || array.length() >= pagesize;
					}
				}
			} catch (JSONException e) {
				// The catch is outside the loop, so a bad first response also skips the second;
				// rows already added stay in the list.
				e.printStackTrace();
			}
			adapter.notifyDataSetChanged();
			// 两边都不满一页时不再上拉加载
			if (!more)
				commentList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		}
	}

	class CommentAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Row ids are just positions, because the mixed list has no shared id field.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflated rows are reused through the tag, so the four TextViews are looked up only
			// once per row view.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_user_comment, null);
				holder.nick = (TextView) convertView
						.findViewById(R.id.list_user_comment_usernick);
				holder.type = (TextView) convertView
						.findViewById(R.id.list_user_comment_type);
				holder.content = (TextView) convertView
						.findViewById(R.id.list_user_comment_content);
				holder.date = (TextView) convertView
						.findViewById(R.id.list_user_comment_date);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// A new intent and click listener are made on every bind, so a recycled row always
			// opens the reply for the item it now shows.
			final Intent intent = new Intent(getActivity(), CommentActivity.class);
			intent.putExtra("account", UserModel.getInstance().getUserId());
			// Any item that is not a CommentModel is cast to DouCommentModel, which relies on the
			// list holding only these two types.
			if (comments.get(position) instanceof CommentModel) {
				CommentModel commentModel = (CommentModel) comments.get(position);
				holder.nick.setText(commentModel.getCommentUsernick());
				holder.type.setText("冒泡");
				holder.content.setText(commentModel.getCommentText());
				holder.date.setText(commentModel.getCommentDate());
				// Only bubble rows set ismaopao; douid holds the bubble's id here and the joke's
				// id for joke rows.
				intent.putExtra("ismaopao", true);
				intent.putExtra("douid", commentModel.getMaopaoId());
				intent.putExtra("reply", commentModel.getCommentUserid());
				intent.putExtra("replynich", commentModel.getCommentUsernick());
			} else {
				DouCommentModel commentModel = (DouCommentModel) comments.get(position);
				holder.nick.setText(commentModel.getCommentUsernick());
				holder.type.setText("每天一逗");
				holder.content.setText(commentModel.getCommentText());
				holder.date.setText(commentModel.getCommentDate());
				intent.putExtra("douid", commentModel.getJokeId());
				intent.putExtra("reply", commentModel.getCommentUserid());
				intent.putExtra("replynich", commentModel.getCommentUsernick());
			}
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					startActivity(intent);
				}
			});
			return convertView;
		}

		/**
		 * Caches the four TextViews of one row view.
		 */
		class ViewHolder {
			TextView nick;
			TextView type;
			TextView content;
			TextView date;
		}
	}
}
