/*
 * Lists all comments on Values.douModel, page by page, in a pull-to-refresh list that can be
 * pulled at both ends. GetLeavemessage increments the shared pagenum before each request, appends
 * the returned rows to commentModels and stops pull-up loading when a page comes back short or
 * empty. A failed request steps pagenum back so the same page is requested again. Pulling down, or
 * resuming with Values.isupdate set, resets pagenum to 0 and reloads from the start. Each row
 * opens the comment editor as a reply to its author, and its praise control toggles a local like
 * and sends the new count to the server.
 */
package com.oblalin.dou;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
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
 * 段子评论列表页
 */
public class DouLeavemessage extends ParentFragment {
	PullToRefreshListView jokeLeaveMessageList;

	JokeLeaveMessageAdapter adapter;

	/**
	 * The adapter reads this field on every call, so replacing the list, as pull-down does, takes
	 * effect at the next notifyDataSetChanged.
	 */
	List<DouCommentModel> commentModels;
	LayoutInflater inflater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	private void init() {
		new RecoveryValues(this.getActivity());
		measureScreen();
		// Clears the reload flag in memory and in valuesPreferences when the fragment is created,
		// since the fetch below already loads fresh data; commit writes synchronously.
		Values.isupdate = false;
		valuesPreferences.edit()
				.putBoolean("isupdate", Values.isupdate).commit();
		commentModels = new ArrayList<DouCommentModel>();
		adapter = new JokeLeaveMessageAdapter();
		// Starts the first page fetch as soon as the fragment is created.
		new GetLeavemessage().execute();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_jokeleavemessage, null);
		findViews(view);
		return view;
	}

	private void findViews(View view) {
		jokeLeaveMessageList = (PullToRefreshListView) view
				.findViewById(R.id.jokeleavemessage_list);
		initViews();
	}

	private void initViews() {
		// BOTH allows pull-down to restart and pull-up for the next page; onPostExecute narrows it
		// to PULL_FROM_START once a short or empty page arrives.
		jokeLeaveMessageList.setMode(PullToRefreshBase.Mode.BOTH);
		jokeLeaveMessageList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Reset to 0 because onPreExecute increments first, so the reload asks for
						// page 1.
						pagenum = 0;
						// Pull-up may have been disabled by an earlier short page, so it is
						// restored here.
						jokeLeaveMessageList.setMode(PullToRefreshBase.Mode.BOTH);
						commentModels = new ArrayList<DouCommentModel>();
						// Notifying with the new empty list clears the visible rows before the
						// reload arrives.
						adapter.notifyDataSetChanged();
						new GetLeavemessage().execute();
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// onPreExecute advances pagenum, so this asks for the page after the last
						// one requested.
						new GetLeavemessage().execute();
					}
				});
		jokeLeaveMessageList.setAdapter(adapter);

	}

	// 接收此页面进入评论页的更新信息
	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		// Reloads from the first page, then clears the flag and persists it so later resumes don't
		// reload again.
		if (Values.isupdate) {
			pagenum = 0;
			commentModels.clear();
			adapter.notifyDataSetChanged();
			new GetLeavemessage().execute();
			Values.isupdate = false;
			valuesPreferences.edit().putBoolean("isupdate", Values.isupdate)
					.commit();
		}
		super.onResume();
	}

	class GetLeavemessage extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Advanced on the UI thread before the request so doInBackground reads the page to
			// fetch; onPostExecute steps it back on failure.
			pagenum++;
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("joke", Values.douModel
					.getDouId()));
			parameters.add(new BasicNameValuePair("page",
					String.valueOf(pagenum)));
			// The page size sent here is also the threshold onPostExecute uses to detect the last
			// page.
			parameters.add(new BasicNameValuePair("rows",
					String.valueOf(pagesize)));
			parameters.add(new BasicNameValuePair("sort", "launchtime"));
			parameters.add(new BasicNameValuePair("order", "desc"));
			return netUtil
					.requestData(
							Constants.URL_DOU_LEAVEMESSAGE,
							parameters);
		}

		@Override
		protected void onPostExecute(String result) {
			// Called first so the refresh indicator stops whatever the outcome.
			jokeLeaveMessageList.onRefreshComplete();
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					JSONArray array = object.getJSONArray("rows");
					if (array.length() > 0) {
						for (int i = 0; i < array.length(); i++) {
							commentModels.add(new DouCommentModel(
									array.getJSONObject(i)));
						} 
						adapter.notifyDataSetChanged();

						// A page shorter than pagesize is taken as the last one, e.g. with
						// pagesize 10 a reply of 4 rows ends pull-up loading, while a full page
						// keeps it available.
						if (array.length() < pagesize)
							jokeLeaveMessageList
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					} else {
						// An empty page also ends pull-up loading, whether or not earlier rows
						// exist, and pagenum stays advanced.
						if (commentModels.size() > 0)
							jokeLeaveMessageList
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						else
							jokeLeaveMessageList
									.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// A page that fails to parse, like an empty response below, steps pagenum back
					// so the next pull-up requests the same page again.
					pagenum--;
				}
			} else
				pagenum--;
		}
	}

	class JokeLeaveMessageAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return commentModels.size();
		}

		@Override
		public Object getItem(int position) {
			return commentModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions serve as ids.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for a new row; recycled rows reuse the
			// ViewHolder kept in the tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(
						R.layout.list_jokeleavemessage, null);
				holder.userhead = (ImageView) convertView
						.findViewById(R.id.list_jokeleavemessage_userhead);
				holder.date = (TextView) convertView
						.findViewById(R.id.list_jokeleavemessage_date);
				holder.contentText = (TextView) convertView
						.findViewById(R.id.list_jokeleavemessage_content);
				holder.user_nich = (TextView) convertView
						.findViewById(R.id.list_jokeleavemessage_usernick);
				holder.schoolText = (TextView) convertView
						.findViewById(R.id.list_jokeleavemessage_school);
				holder.praiseText = (TextView) convertView
						.findViewById(R.id.list_jokeleavemessage_praise_text);
				holder.praiseButton = (LinearLayout) convertView
						.findViewById(R.id.list_jokeleavemessage_praise);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			final DouCommentModel commentModel = commentModels.get(position);
			holder.user_nich.setText(commentModel.getCommentUsernick());
			holder.date.setText(commentModel.getCommentDate());

			// Replies are prefixed and colored up to the first colon, e.g. nickname "Ann" and text
			// "hi" give "回复Ann:hi" with end 5, so "回复Ann" is blue.
			if (commentModel.getReplyUsernick().length() > 0) {
				String text = "回复" + commentModel.getReplyUsernick() + ":"
						+ commentModel.getCommentText();
				int end = text.indexOf(":");
				SpannableString ss = new SpannableString(text);
				ss.setSpan(new ForegroundColorSpan(getResources().getColor(
						R.color.blue)), 0, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.contentText.setText(ss);
			} else {
				String text = commentModel.getCommentText();
				holder.contentText.setText(text);
			}
			holder.schoolText.setText(commentModel.getCommentschool());
			holder.praiseText
					.setText(String.valueOf(commentModel.getCommentPraise()));
			if (commentModel.getCommentUserhead().length() > 0)
				imageLoader.displayImage(commentModel.getCommentUserhead(),
						holder.userhead, options, displayListener);
			else
				holder.userhead.setImageResource(R.drawable.rc_default_portrait);

			// Listeners are set again on every bind, so a recycled row always acts on the comment
			// now at its position. Tapping a row passes this comment's author as "reply" and
			// "replynich".
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(
							getActivity(), CommentActivity.class);
					intent.putExtra("douid", Values.douModel.getDouId());
					intent.putExtra("account", UserModel.getInstance()
							.getUserId());
					intent.putExtra("reply", commentModel.getCommentUserid());
					intent.putExtra("replynich", commentModel.getCommentUsernick());
					startActivity(intent);
				}
			});
			holder.praiseButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the like, e.g. a count of 5 with canPraise true becomes 6 with
					// canPraise false, and a second tap returns it to 5 with canPraise true.
					if (commentModel.isCanPraise()) {
						commentModel.setCommentPraise(commentModel
								.getCommentPraise() + 1);
						holder.praiseText.setText(String.valueOf(commentModel.getCommentPraise()));
						commentModel.setCanPraise(false);
					} else {
						commentModel.setCommentPraise(commentModel
								.getCommentPraise() - 1);
						holder.praiseText.setText(String.valueOf(commentModel.getCommentPraise()));
						commentModel.setCanPraise(true);
					}

					// Sends the comment id with the new absolute count, not a change; the
					// displayed count has already been updated and Praise does not revert it.
					List<NameValuePair> parameters = new ArrayList<NameValuePair>();
					parameters.add(new BasicNameValuePair("id", commentModel
							.getCommentId()));
					parameters.add(new BasicNameValuePair("praise",
							String.valueOf(commentModel.getCommentPraise())));
					new Praise().execute(parameters);
				}
			});
			holder.userhead.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Passes the author's account, not the user id used for replies.
					jumpToUserCenter(commentModel.getCommentUseraccount());
				}
			});
			return convertView;
		}

		class ViewHolder {
			TextView date;
			TextView contentText;
			TextView schoolText;
			TextView praiseText;
			TextView user_nich;
			LinearLayout praiseButton;
			ImageView userhead;
		}
	}

	/**
	 * Posts a praise update built from the first parameter list, which carries the comment id and
	 * its count.
	 */
	class Praise extends AsyncTask<List<NameValuePair>, Void, String> {
		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			return netUtil
					.requestData(
							Constants.URL_DOU_LEAVEMESSAGE_UPDATE,
							params[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The response is only parsed; nothing here changes the list or its views.
			if (result.length() > 0) {
				try {
					JSONObject object = new JSONObject(result);
					if (object.has("success"))
						object.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
