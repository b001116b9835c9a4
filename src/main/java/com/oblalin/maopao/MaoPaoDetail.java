/*
 * Shows one maopao post read from Values.maopaoDetail, with its images, author details and a paged
 * comment list, and lets the user praise it, comment or reply, and delete it if they wrote it.
 * onCreate runs init, which reads the shared model, turns on the delete menu for the owner and
 * starts the first GetComment; onCreateView then finds the views and initViews binds the model and
 * wires the listeners. The inherited pagenum is shared by GetComment, which raises it before each
 * request and lowers it again on failure, and by Comment, which sets it back to 0 after a
 * successful post and reloads from page 1. replyTo is written by the comment-row and add-comment
 * clicks and read by Comment to pick the account being replied to.
 */
package com.oblalin.maopao;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.user.UserModel;
import com.oblalin.view.InnerGridView;
import com.oblalin.view.InnerListView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.Mode;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MaoPaoDetail extends ParentFragment {
	InnerGridView imageList;
	EditText commentText;
	TextView contentText, dateText, locationText, nickText, schoolText, commentButton, addCommentButton, praiseButton;
	ImageView headImage;
	LinearLayout userPart;
	PullToRefreshScrollView refreshScrollView;
	InnerListView commentList;
	CommentAdapter commentAdapter;
	MaopaoModel maopaoModel;
	LayoutInflater inflater;
	InputMethodManager inputMethodManager;

	/**
	 * Holds every comment page loaded so far, in arrival order; CommentAdapter reads it directly,
	 * and it is emptied only after a comment is posted successfully.
	 */
	List<CommentModel> commentModels;

	/**
	 * Empty means a top-level comment, and Comment then sends the post author's id as
	 * replytoaccount; a tap on a comment row sets it to that commenter's user id.
	 */
	String replyTo = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_maopao_detail, null);
		findViews(view);
		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {// 初始化集成显示菜单栏
		inflater.inflate(R.menu.delete, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {// 处理菜单栏选择事件
		// Returns true for any menu item, so each selection is reported as handled even when it is
		// not the delete entry.
		if (item.getItemId() == R.id.user_delete) {
			// The confirming "是" choice sits on the negative button and starts DeleteMaopao; "否"
			// only dismisses the dialog.
			new AlertDialog.Builder(getActivity()).setTitle("是否要删除这条冒泡？").setIcon(android.R.drawable.ic_dialog_alert)
					.setNegativeButton("是", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new DeleteMaopao().execute();
						}
					}).setNeutralButton("否", null).show();
		}
		return true;
	}

	private void init() {
		new RecoveryValues(getActivity());
		measureScreen();
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The shared model must already hold the post to show, since the next lines dereference it
		// straight away.
		maopaoModel = Values.maopaoDetail;
		Log.e("usermaopaodetail---userid", maopaoModel.getUserId());
		Log.e("usermaopaodetail---instanceuserid", UserModel.getInstance().getUserId());
		// Ownership compares the post's "account" value (stored as userId) with the logged-in
		// user's id; only a match shows the delete menu.
		if (maopaoModel.getUserId().equals(UserModel.getInstance().getUserId()))
			setHasOptionsMenu(true);
		commentModels = new ArrayList<CommentModel>();
		commentAdapter = new CommentAdapter();
		// The first page is requested before any view exists; its onPostExecute touches
		// refreshScrollView and commentAdapter, so onCreateView must have run by the time the
		// reply is delivered.
		new GetComment().execute();
	}

	private void findViews(View view) {
		commentButton = (TextView) view.findViewById(R.id.maopao_detail_comment);
		addCommentButton = (TextView) view.findViewById(R.id.maopao_detail_comment_add);
		contentText = (TextView) view.findViewById(R.id.maopao_detail_content);
		headImage = (ImageView) view.findViewById(R.id.maopao_detail_userhead);
		locationText = (TextView) view.findViewById(R.id.maopao_detail_location);
		dateText = (TextView) view.findViewById(R.id.maopao_detail_date);
		nickText = (TextView) view.findViewById(R.id.maopao_detail_usernick);
		praiseButton = (TextView) view.findViewById(R.id.maopao_detail_praise);
		schoolText = (TextView) view.findViewById(R.id.maopao_detail_school);
		commentText = (EditText) view.findViewById(R.id.maopao_detail_commenttext);
		commentList = (InnerListView) view.findViewById(R.id.maopao_detail_commentlist);
		imageList = (InnerGridView) view.findViewById(R.id.maopao_detail_images);
		userPart = (LinearLayout) view.findViewById(R.id.maopao_detail_userpart);
		refreshScrollView = (PullToRefreshScrollView) view.findViewById(R.id.maopao_detail_scroll);
		initViews();
	}

	private void initViews() {
		imageList.setAdapter(new InnerImageAdapter(maopaoModel.getImageUrls()));
		nickText.setText(maopaoModel.getUserNick());
		schoolText.setText(maopaoModel.getMaopaoSchool());
		contentText.setText(maopaoModel.getMaopaoContent());
		dateText.setText(maopaoModel.getMaopaoDate());
		locationText.setText(maopaoModel.getMaopaoPlace());
		praiseButton.setText(maopaoModel.getMaopaoPraise() + " 赞");
		// An empty head URL, which is the model's default when the JSON lacks an avatar, falls
		// back to the bundled default portrait.
		if (maopaoModel.getUserHead().length() > 0)
			imageLoader.displayImage(maopaoModel.getUserHead(), headImage, options, displayListener);
		else
			headImage.setImageResource(R.drawable.rc_default_portrait);
		commentList.setAdapter(commentAdapter);
		praiseButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 点赞按钮监听器
				// canPraise true means this user has not praised yet: a tap adds one and flips the
				// flag, the next tap takes one off, e.g. 5 becomes 6 and then 5 again.
				if (maopaoModel.isCanPraise()) {
					maopaoModel.setMaopaoPraise(maopaoModel.getMaopaoPraise() + 1);
					maopaoModel.setCanPraise(false);
				} else {
					maopaoModel.setMaopaoPraise(maopaoModel.getMaopaoPraise() - 1);
					maopaoModel.setCanPraise(true);
				}
				praiseButton.setText(maopaoModel.getMaopaoPraise() + " 赞");
				List<NameValuePair> parameters = new ArrayList<NameValuePair>();
				parameters.add(new BasicNameValuePair("id", maopaoModel.getMaopaoId()));
				// The server is sent the new total count, not a +1 or -1 change.
				parameters.add(new BasicNameValuePair("praise", maopaoModel.getMaopaoPraise() + ""));
				new Praise().execute(parameters);
			}
		});
		commentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// 评论按钮监听器
				comment();
			}
		});
		// The author area links to the user center only when Values.isUserCenter is false;
		// otherwise it gets no click listener.
		if (!Values.isUserCenter)
			userPart.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					jumpToUserCenter(maopaoModel.getUserAccount());
				}
			});
		addCommentButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {// "加评论"按钮监听器
				// Clearing replyTo makes the next posted comment a top-level one addressed to the
				// post author.
				replyTo = "";
				commentText.setHint("请输入评论内容");
				inputMethodManager.showSoftInput(commentText, InputMethodManager.SHOW_FORCED);
			}
		});

		// Pulling at the end of the scroll view loads the next comment page; GetComment switches
		// this off once the last page arrives.
		refreshScrollView.setMode(Mode.PULL_FROM_END);
		refreshScrollView.setOnRefreshListener(new OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				new GetComment().execute();
			}
		});

		imageList.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				showBigImage(maopaoModel.getImageUrls(), position);
			}
		});
	}

	private void comment() {
		// The button stays disabled until the reply arrives, so one tap cannot send the same
		// comment twice.
		if (commentText.length() > 0) {
			new Comment().execute(commentText.getText().toString());
			// Comment.onPostExecute turns the button back on whatever the reply is, as long as the
			// fragment still has an activity.
			commentButton.setEnabled(false);
		} else
			Toast.makeText(getActivity(), "请输入评论内容", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}

	/**
	 * The shown count was already changed before this task runs; onPostExecute only parses the
	 * reply and leaves the model and view as they are.
	 */
	class Praise extends AsyncTask<List<NameValuePair>, Void, String> {// 请求点赞操作

		@Override
		protected String doInBackground(List<NameValuePair>... params) {
			String result = netUtil.requestData(Constants.URL_MAOPAO_UPDATE, params[0]);
			return result;
		}

		protected void onPostExecute(String result) {
			if (result.length() > 0)
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("success")) {
						jsonObject.getBoolean("success");
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		};
	}
	class Comment extends AsyncTask<String, Void, String> {// 评论

		@Override
		protected String doInBackground(String... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("maopao", maopaoModel.getMaopaoId()));
			parameters.add(new BasicNameValuePair("account", UserModel.getInstance().getUserId()));
			parameters.add(new BasicNameValuePair("text", params[0]));
			if (replyTo.length() > 0)
				parameters.add(new BasicNameValuePair("replytoaccount", replyTo));
			else
				parameters.add(new BasicNameValuePair("replytoaccount", maopaoModel.getUserId()));
			String result = netUtil.requestData(Constants.URL_MAOPAO_MESSAGE_ADD, parameters);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			// Returning when the fragment has no activity keeps the code below from touching views
			// and the window after the fragment has been detached.
			if (getActivity() == null)
				return;
			commentButton.setEnabled(true);
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// On success the paging state is reset: pagenum goes to 0 so GetComment's
					// increment asks for page 1, the list is emptied, and pulling is restored in
					// case the last page had disabled it.
					if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
						inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
						commentText.setText("");
						commentText.clearFocus();
						pagenum = 0;
						commentModels.clear();
						refreshScrollView.setMode(Mode.PULL_FROM_END);
						commentAdapter.notifyDataSetChanged();
						new GetComment().execute();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Builds one row per entry in commentModels, using the inflater saved in onCreateView.
	 */
	class CommentAdapter extends BaseAdapter {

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
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_comment, null);
				holder.contentText = (TextView) convertView.findViewById(R.id.comment_text);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();

			// The row text is HTML: the commenter's nick in blue, then "回复" and the replied-to
			// nick if there is one, then a colon and the comment text; e.g. nicks A and B with
			// text hi give "A回复B：hi".
			final CommentModel commentModel = commentModels.get(position);
			String html = "";
			// htmlEncode escapes user-supplied nicks and text, so any markup in them is shown as
			// plain characters instead of being parsed by Html.fromHtml.
			html += "<font color='#00adff'>" + TextUtils.htmlEncode(commentModel.getCommentUsernick()) + "</font>";
			if (commentModel.getReplyUsernick().length() > 0) {
				html += "<font color='#37474f'>回复</font>";
				html += "<font color='#00adff'>" + TextUtils.htmlEncode(commentModel.getReplyUsernick()) + "</font>";
			}
			html += "<font color='#37474f'>：</font>";
			html += "<font color='#37474f'>" + TextUtils.htmlEncode(commentModel.getCommentText()) + "</font>";
			holder.contentText.setText(Html.fromHtml(html));
			// The listener is set again on each bind, so a recycled row always replies to the
			// comment it currently shows.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {// comment的监听器
					replyTo = commentModel.getCommentUserid();
					commentText.setHint("回复 " + commentModel.getCommentUsernick() + ":");
					inputMethodManager.showSoftInput(commentText, InputMethodManager.SHOW_FORCED);
				}
			});

			return convertView;
		}

		class ViewHolder {
			TextView contentText;
		}
	}

	/**
	 * Shows a loading text, posts the post id, and on success records the deletion both in Values
	 * and in preferences before closing the activity; on failure it only hides the loader.
	 */
	class DeleteMaopao extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showTextLoading("正在删除...");
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("id", maopaoModel.getMaopaoId()));
			String result = netUtil.requestData(Constants.URL_MAOPAO_DELETE, parameters);
			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					if (jsonObject.has("success") && jsonObject.getBoolean("success")) {
						Values.myActionDeleted = true;
						// commit() writes the flag synchronously, so it is stored before the
						// activity is finished.
						valuesPreferences.edit().putBoolean("myActionDeleted", true).commit();
						if (getActivity() != null)
							getActivity().finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}

	class GetComment extends AsyncTask<Void, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The page number is raised on the UI thread before doInBackground reads it; only page
			// 1 shows the full loading indicator.
			pagenum++;
			if (pagenum == 1)
				showLoading();
		}

		@Override
		protected String doInBackground(Void... params) {
			List<NameValuePair> parameters = new ArrayList<NameValuePair>();
			parameters.add(new BasicNameValuePair("maopao", maopaoModel.getMaopaoId()));
			parameters.add(new BasicNameValuePair("page", pagenum + ""));
			parameters.add(new BasicNameValuePair("rows", pagesize + ""));
			parameters.add(new BasicNameValuePair("sort", "launchtime"));
			// Comments are asked for newest first, ordered by launchtime.
			parameters.add(new BasicNameValuePair("order", "desc"));
			String result = netUtil.requestData(Constants.URL_MAOPAO_MESSAGE_GET, parameters);
			return result;
		}

		protected void onPostExecute(String result) {
			hideLoading();
			refreshScrollView.onRefreshComplete();
			if (result.length() > 0) {
				try {
					JSONObject jsonObject = new JSONObject(result);
					// A reply without a "rows" array throws here, which reaches the catch and
					// rolls the page number back.
					JSONArray jsonArray = jsonObject.getJSONArray("rows");
					if (jsonArray.length() > 0) {
						for (int i = 0; i < jsonArray.length(); i++)
							commentModels.add(new CommentModel(jsonArray.getJSONObject(i)));
						commentAdapter.notifyDataSetChanged();
						// A page shorter than pagesize is the last one, so pulling is switched
						// off; e.g. with a pagesize of 10, a page of 7 rows ends paging.
						if (jsonArray.length() < pagesize)
							refreshScrollView.setMode(Mode.DISABLED);
					} else {
						// An empty page also switches pulling off, whether or not earlier pages
						// held comments.
						if (commentModels.size() > 0)
							refreshScrollView.setMode(Mode.DISABLED);
						else
							refreshScrollView.setMode(Mode.DISABLED);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Lowering pagenum after a failed or unparsable reply makes the next pull ask
					// for the same page again.
					pagenum--;
				}
			} else
				pagenum--;
		};
	}

	/**
	 * Shows the post's pictures in square cells a third of the screen wide; screenWidth comes from
	 * measureScreen in init.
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
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_inner_image, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.inner_iamge);
				// E.g. a screenWidth of 1080 gives 360 by 360 cells, three to a row.
				AbsListView.LayoutParams params = new AbsListView.LayoutParams(screenWidth / 3, screenWidth / 3);
				convertView.setLayoutParams(params);
				convertView.setTag(holder);
			} else
				holder = (ViewHolder) convertView.getTag();
			// The image is loaded on every bind because a recycled cell may still show a previous
			// URL.
			imageLoader.displayImage(imageUrls.get(position), holder.imageView, options, displayListener);
			return convertView;
		}

		class ViewHolder {
			ImageView imageView;
		}
	}
}
