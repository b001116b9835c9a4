/*
 * Shows a paged, pull-to-refresh list of items fetched from the server as DouModel objects. GetDou
 * runs once from onCreate and again on each pull. It advances the inherited pagenum before
 * requesting and steps it back on a failed or cancelled load, so pagenum names the last page
 * actually held. Kept rows are appended to douModels, the list MtydAdapter draws from, and a page
 * with too few rows turns off pull-up loading. Tapping a row passes its model to DouDetail through
 * Values and saved preferences.
 */
package com.oblalin.dou;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Dou extends ParentFragment{
	
	PullToRefreshListView mtydList;
	
	GetDou getDouTask;
	
	MtydAdapter mtydAdapter;
	
	/**
	 * Backing list for MtydAdapter; it is cleared only on pull-down and is otherwise appended to
	 * by GetDou.
	 */
	List<DouModel> douModels;
	
	/**
	 * Kept from onCreateView so that the adapter can inflate row views.
	 */
	LayoutInflater inflater;
	
	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		init();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		this.inflater = inflater;
		View view = inflater.inflate(R.layout.fragment_dou, null);
		findViews(view);
		return view;
	}
	
	/**
	 * Called from onCreate, before any view exists, so the first page request starts while the
	 * layout is still being built.
	 */
	private void init(){
		new RecoveryValues(getActivity());
		douModels = new ArrayList<DouModel>();
		mtydAdapter = new MtydAdapter();
		getDouTask = new GetDou();
		getDouTask.execute();
	}
	
	private void findViews(View parentView){
		mtydList = (PullToRefreshListView) parentView.findViewById(R.id.mtyd_list);
		initViews();
	}
	
	private void initViews(){
		// BOTH allows pull-down to reload and pull-up to fetch the next page; GetDou narrows this
		// to PULL_FROM_START when no further page is expected.
		mtydList.setMode(PullToRefreshBase.Mode.BOTH);
		mtydList.setAdapter(mtydAdapter);
		
		mtydList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Reset to 0 so that onPreExecute raises pagenum to 1 and shows the loading view.
				// The mode goes back to BOTH because an earlier load may have turned pull-up off.
				pagenum = 0;
				mtydList.setMode(PullToRefreshBase.Mode.BOTH);
				douModels.clear();
				mtydAdapter.notifyDataSetChanged();
				getDouTask = new GetDou();
				getDouTask.execute();
			}

			@Override
			public void onPullUpToRefresh(
					PullToRefreshBase<ListView> refreshView) {
				// Loads the next page: onPreExecute raises pagenum, for example from 2 to 3, and
				// the new rows append below the current ones.
				getDouTask = new GetDou();
				getDouTask.execute();
			}
		});
	}
	
	@Override
	public void onPause() {
		// Cancelling steps back pagenum, which onPreExecute has already advanced, so the next pull
		// asks for the same page, and clears the loading view and the refresh indicator.
		if(getDouTask!=null&&getDouTask.getStatus()!=AsyncTask.Status.FINISHED){
			getDouTask.cancel(true);
			pagenum--;
			hideLoading();
			mtydList.onRefreshComplete();
		}
		super.onPause();
	}
	
	@Override
	public void onResume() {
		new RecoveryValues(getActivity());
		super.onResume();
	}
	
	class GetDou extends AsyncTask<Void, Void, String>{
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pagenum++;
			// Only the first page shows the full loading view; later pages rely on the pull
			// indicator alone.
			if(pagenum==1){
				showLoading();
			}
		}

		@Override
		protected String doInBackground(Void... param) {
			
			List<NameValuePair> data = new ArrayList<NameValuePair>();
			data.add(new BasicNameValuePair("page", ""+ pagenum));
			data.add(new BasicNameValuePair("rows", ""+ pagesize));
			data.add(new BasicNameValuePair("sort", "uploaddate"));
			data.add(new BasicNameValuePair("order", "desc"));
			return netUtil.requestData(Constants.URL_DOU,data);
		}
		
		@Override
		protected void onPostExecute(String result) {
			hideLoading();
			mtydList.onRefreshComplete();
			if(result.length()>0){
				try {
					JSONObject json = new JSONObject(result);
					JSONArray array = json.getJSONArray("rows");
					if(array.length()>0){
						// Only rows with state 1 are kept, but the short-page test counts every
						// returned row. With pagesize 10, a page of 10 rows of which 3 have
						// another state adds 7 and still allows pull-up, while a page of 6 rows
						// turns pull-up off.
						for (int i = 0; i < array.length(); i++) {
							if(array.getJSONObject(i).getInt("state")==1){
								douModels.add(new DouModel(array.getJSONObject(i)));
							}
						}
						mtydAdapter.notifyDataSetChanged();
						
						if(array.length() < pagesize)
							mtydList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					}else{
						// An empty page ends pull-up loading whether or not earlier pages filled
						// the list.
						if(douModels.size()>0){
							mtydList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}else{
							
							mtydList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// Rolling pagenum back here, and for an empty result below, makes the next
					// pull request the same page again.
					pagenum--;
				}
			}else{
				pagenum--;
			}
		}
	}
	
	class MtydAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			return douModels.size();
		}

		@Override
		public Object getItem(int position) {
			return douModels.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vh;
			// A row view is inflated, with its child views cached in a ViewHolder tag, only when
			// there is no recycled view to reuse.
			if(convertView==null){
				vh = new ViewHolder();
				convertView = inflater.inflate(R.layout.list_mtyd, null);
				vh.douImage = (ImageView) convertView.findViewById(R.id.list_mtyd_picture);
				vh.newsimage = (ImageView) convertView.findViewById(R.id.list_mtyd_new);
				vh.date = (TextView) convertView.findViewById(R.id.list_mtyd_date);
				vh.title = (TextView) convertView.findViewById(R.id.list_mtyd_title);
				vh.text = (TextView) convertView.findViewById(R.id.list_mtyd_text);
				vh.message_count = (TextView) convertView.findViewById(R.id.list_mtyd_leavemessagecount);
				convertView.setTag(vh);
			}else{
				vh = (ViewHolder) convertView.getTag();
			}
			
			final DouModel douModel = douModels.get(position);
			
			vh.title.setText(douModel.getDouTitle());
			vh.date.setText(douModel.getDouDate());
			vh.message_count.setText(douModel.getMessage_count()+"评");
			vh.text.setText(douModel.getDouText());
			
			SimpleDateFormat sdf=new SimpleDateFormat("yyyy-MM-dd");
			// The first 10 characters of the item date are compared with today formatted as
			// yyyy-MM-dd to decide the marker, so the date must start in that form and be at least
			// 10 characters long.
			if(douModel.getDouDate().substring(0, 10).equals(sdf.format(new Date()))){
				vh.newsimage.setVisibility(View.VISIBLE);
			}else{
				vh.newsimage.setVisibility(View.GONE);
			}
			
			// The image comes from the video thumbnail if its url is non-empty, otherwise the
			// first picture url, otherwise the default background. Each branch sets the image,
			// which replaces whatever a recycled row showed.
			if(!douModel.getVideoimageUrl().equals("")){
				imageLoader.displayImage(douModel.getVideoimageUrl(), vh.douImage, options, displayListener);
			}else if(douModel.getPictureUrls()!=null&&!douModel.getPictureUrls().equals("null")){
				imageLoader.displayImage(douModel.getPictureUrls().get(0), vh.douImage, options, displayListener);
			}else{
				vh.douImage.setImageResource(R.drawable.default_bg);
			}
			
			convertView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The model goes both to the static Values.douModel and, as JSON, to
					// valuesPreferences before jumping to DouDetail.
					Values.douModel = douModel;
					valuesPreferences.edit().putString("douModel", douModel.getJsonObject().toString()).commit();
					jump(DouDetail.class.getName(), "每天一逗");
					
				}
			});
			
			return convertView;
		}
		
		class ViewHolder{
			TextView title;
			TextView date;
			ImageView douImage;
			ImageView newsimage;
			TextView text;
			TextView message_count;
		}
	}

}
