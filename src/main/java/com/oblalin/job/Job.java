/*
 * Shows a list of job postings fetched page by page from the server, topped by an auto-advancing
 * ad banner, with a left drawer for filtering by job type and pay type. In onCreate, init starts
 * GetAds and GetJob. onCreateView then attaches the adapters that read the lists those tasks fill.
 * Paging depends on pagenum, which GetJob advances before each request and rolls back when a
 * request fails. The filter lives in param and is copied into every request. Tapping a job stores
 * it in Values and opens JobDetail.
 */
package com.oblalin.job;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblalin.Constants;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.discover.AdsModel;
import com.oblalin.view.InnerGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Job extends ParentFragment {

    ViewPager adsPager;
    /**
     * Background ticker that posts message 1111 to handler; it is interrupted in onDestroyView.
     */
    Thread adsThread;

    /**
     * Indices into jobType and payType picked in the drawer; index 0 adds no filter.
     */
    int jobTypeSelection = 0;
    int payTypeSelection = 0;

    /**
     * Ads whose state is 2, filled by GetAds and read by AdsAdapter.
     */
    List<AdsModel> adsModels;
    AdsAdapter adsAdapter;

    PullToRefreshListView jobList;
    /**
     * Jobs whose state is 1, accumulated across pages; emptied on pull-down and on any filter
     * change.
     */
    List<JobModel> jobModels;
    JobAdapter jobAdapter;

    /**
     * Filter parameters copied into every GetJob request; a filter change replaces this list with
     * a new one rather than clearing it.
     */
    List<NameValuePair> param;

    DrawerLayout drawerLayout;
    InnerGridView jobTypeList;
    InnerGridView payTypeList;

    /**
     * Labels for the filter indices; the selected labels are what gets sent as the type value.
     */
    String[] jobType;
    String[] payType;

    /**
     * Kept from onCreateView so both adapters can inflate rows and pages.
     */
    LayoutInflater inflater;

    int width = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // init runs before any view exists, so it only builds the data holders and starts the
        // requests.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_job, null);
        findViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the filter item opens the drawer. It is unlocked here because onDrawerClosed locks
        // it closed again, which leaves this menu item as the only way in.
        if (item.getItemId() == R.id.job_select) {
            drawerLayout.openDrawer(Gravity.LEFT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }
        // Returns true for every item, so other menu ids are consumed too.
        return true;
    }

    private void init() {
        new RecoveryValues(getActivity());

        measureScreen();

        // Position 0 of each array is paired with the "no filter" index used in select.
        jobType = getResources().getStringArray(R.array.type_job_type);
        payType = getResources().getStringArray(R.array.type_job_pay);

        jobModels = new ArrayList<>();
        jobAdapter = new JobAdapter();

        param = new ArrayList<>();

        adsModels = new ArrayList<>();
        adsAdapter = new AdsAdapter();

        // The ads and the first job page are requested in parallel.
        new GetAds().execute();
        new GetJob().execute();
    }

    private void findViews(View view) {
        jobList = (PullToRefreshListView) view.findViewById(R.id.job_list);
        drawerLayout = (DrawerLayout) view.findViewById(R.id.job_drawer);
        adsPager = (ViewPager) view.findViewById(R.id.job_ads);
        initViews();
    }

    @SuppressWarnings("deprecation")
    private void initViews() {
        jobList.setAdapter(jobAdapter);
        // BOTH enables pull-down to reload and pull-up for the next page; GetJob narrows this once
        // the last page is reached.
        jobList.setMode(PullToRefreshBase.Mode.BOTH);
        jobList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Resetting pagenum to 0 makes GetJob's onPreExecute request page 1 and show the
                // loading view. The mode is restored because an earlier short page may have
                // limited it to pull-from-start.
                pagenum = 0;
                jobList.setMode(PullToRefreshBase.Mode.BOTH);
                jobModels.clear();
                jobAdapter.notifyDataSetChanged();
                new GetJob().execute();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // Pull-up only fetches the next page; pagenum is advanced inside GetJob.
                new GetJob().execute();
            }
        });

        // The banner is full screen width and one third as tall, e.g. 1080 px wide gives 1080 x
        // 360.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth
                / 3);
        adsPager.setLayoutParams(params);
        adsPager.setAdapter(adsAdapter);
        // Advances the ad banner every six seconds, until the view is destroyed
        adsThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(6000);
                        handler.sendEmptyMessage(1111);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        });
        adsThread.start();

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {

            // Drops the filter by giving param an empty list, then reloads from page 1 with the
            // same reset steps as pull-down.
            private void clear() {
                pagenum = 0;
                jobList.setMode(PullToRefreshBase.Mode.BOTH);
                jobModels.clear();
                jobAdapter.notifyDataSetChanged();
                drawerLayout.closeDrawer(Gravity.LEFT);
                param = new ArrayList<>();
                new GetJob().execute();
            }

            // Builds the type filter from the two selections and reloads from page 1.
            private void select() {
                pagenum = 0;
                jobList.setMode(PullToRefreshBase.Mode.BOTH);
                jobModels.clear();
                jobAdapter.notifyDataSetChanged();
                drawerLayout.closeDrawer(Gravity.LEFT);
                param = new ArrayList<>();
                String type = "";
                // The selections are read from static fields on JobSelector at the moment of the
                // tap.
                jobTypeSelection = JobSelector.jobTypeSelection;
                // With jobTypeSelection 2 and payTypeSelection 1 the request carries type =
                // jobType[2] + "," + payType[1]. With only pay 1 selected it is payType[1] alone,
                // and with both at 0 no type parameter is sent.
                if (jobTypeSelection > 0) {
                    type = type + jobType[jobTypeSelection];
                }
                payTypeSelection = JobSelector.payTypeSelection;
                if (payTypeSelection > 0) {
                    if (type.length() > 0) {
                        type = type + ",";
                    }
                    type = type + payType[payTypeSelection];
                }
                if (type.length() > 0) {
                    param.add(new BasicNameValuePair("type", type));
                }
                new GetJob().execute();
            }

            @Override
            public void onDrawerStateChanged(int newState) {
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                // The views are looked up each time the drawer opens, and the new click listeners
                // replace the previous ones.
                jobTypeList = (InnerGridView) drawerView.findViewById(R.id.job_selector_type);
                payTypeList = (InnerGridView) drawerView.findViewById(R.id.job_selector_paytype);
                TextView clearButton = (TextView) drawerView.findViewById(R.id.job_selector_clear);
                TextView selectButton = (TextView) drawerView.findViewById(R.id.job_selector_select);
                clearButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clear();
                    }
                });
                selectButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        select();
                    }
                });
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // Locking closed stops the drawer from being swiped open; only the menu item
                // reopens it.
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity
                        .LEFT);
            }
        });

    }

    @Override
    public void onResume() {
        new RecoveryValues(getActivity());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.e("job", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        // Interrupting makes the sleep throw, which ends the loop. Without this the thread would
        // keep posting to handler after the pager is gone.
        adsThread.interrupt();
        super.onDestroyView();
    }

    /**
     * Runs on the main thread, so it may move the pager. With 4 ads, page 3 wraps to 0 and any
     * earlier page moves forward one; with 0 ads the count minus one is -1, so it sets item 0.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1111) {
                int current = adsPager.getCurrentItem();
                if (current < adsAdapter.getCount() - 1) {
                    adsPager.setCurrentItem(adsPager.getCurrentItem() + 1, true);
                } else {
                    adsPager.setCurrentItem(0, true);
                }
            }
        }
    };

    /**
     * Binds jobModels to list rows, reusing recycled row views through the ViewHolder stored in
     * each view's tag.
     */
    class JobAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobModels.size();
        }

        @Override
        public Object getItem(int position) {
            return jobModels.get(position);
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
                convertView = inflater.inflate(R.layout.list_job, null);
                holder.title = (TextView) convertView.findViewById(R.id.list_job_title);
                holder.detail = (TextView) convertView.findViewById(R.id.list_job_detail);
                holder.type = (TextView) convertView.findViewById(R.id.list_job_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final JobModel jobModel = jobModels.get(position);
            holder.title.setText(jobModel.getJobTitle());
            holder.detail.setText(jobModel.getJobDetail());
            holder.type.setText(jobModel.getJobType());
            // A new listener is set on every bind so it captures the model for the row's current
            // position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The model is kept in Values for JobDetail and also saved as JSON under
                    // "jobModel" in valuesPreferences, both before the jump.
                    Values.jobModel = jobModel;
                    valuesPreferences.edit().putString("jobModel", jobModel.getJsonObject().toString()).commit();
                    jump(JobDetail.class.getName(), "兼职详情");
                }
            });
            return convertView;
        }

        class ViewHolder {
            TextView title;
            TextView detail;
            TextView type;
        }
    }

    /**
     * Pages the ad banner, creating one image page per entry in adsModels on demand.
     */
    class AdsAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return adsModels.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            // Inflated against the container for layout params but not attached, because it is
            // added explicitly below.
            View imageLayout = inflater.inflate(R.layout.adapter_ads, container, false);
            assert imageLayout != null;
            ImageView imageView = (ImageView) imageLayout.findViewById(R.id.view_pager_img);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = adsModels.get(position).getAdsDetail();
                    // A browser opens only for detail strings longer than four characters that
                    // begin with "http" (a value beginning with "https" also passes); anything
                    // else, including an empty string, does nothing.
                    if (url.length() > 4) {
                        if (url.subSequence(0, 4).equals("http")) {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            Uri content_url = Uri.parse(url);
                            intent.setData(content_url);
                            startActivity(intent);
                        }
                    }
                }
            });
            final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.view_pager_loading);

            // The image address is the folder prefix joined with the file name. The spinner is
            // visible from load start until the load completes or fails.
            imageLoader.displayImage(adsModels.get(position).getImageFolder() + adsModels.get(position).getImageUrl
                    (), imageView, options, new SimpleImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    spinner.setVisibility(View.VISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    spinner.setVisibility(View.GONE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    spinner.setVisibility(View.GONE);
                }
            });

            // The page view itself is returned as the key object, which isViewFromObject relies
            // on.
            container.addView(imageLayout, 0);
            return imageLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view.equals(object);
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

    }

    /**
     * Fetches the first page of four ads and shows the banner only when rows come back.
     */
    class GetAds extends AsyncTask<Void, Void, String> {

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> parameters = new ArrayList<>();
            parameters.add(new BasicNameValuePair("rows", "4"));
            parameters.add(new BasicNameValuePair("page", "1"));
            return netUtil.requestData(Constants.URL_ADS,
                    parameters);
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.length() > 0) {
                try {
                    JSONArray array = new JSONObject(result).getJSONArray("rows");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Only state 2 entries become ads; the banner is shown whenever the
                            // response has rows, even if none of them pass this check.
                            if (array.getJSONObject(i).getInt("state") == 2) {
                                adsModels.add(new AdsModel(array.getJSONObject
                                        (i)));
                            }
                        }
                        adsPager.setVisibility(View.VISIBLE);
                        adsAdapter.notifyDataSetChanged();
                    } else {
                        adsPager.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    adsPager.setVisibility(View.GONE);
                    e.printStackTrace();
                }

            } else {
                // An empty response or a parse failure hides the banner entirely.
                adsPager.setVisibility(View.GONE);
            }

        }
    }

    /**
     * Loads one page of jobs with the current filter and appends it to jobModels.
     */
    class GetJob extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Incremented on the main thread before the request, so the background step sends the
            // new value; page 1 also shows the loading view.
            pagenum += 1;
            if (pagenum == 1) {
                showLoading();
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            List<NameValuePair> parameters = new ArrayList<>();
            // The filter parameters go first, followed by page and rows.
            parameters.addAll(param);
            parameters.add(new BasicNameValuePair("page", pagenum + ""));
            parameters.add(new BasicNameValuePair("rows", pagesize + ""));
            return netUtil.requestData(Constants.URL_JOB,
                    parameters);
        }

        @Override
        protected void onPostExecute(String result) {
            // The loading view and refresh indicator end before parsing, whatever the outcome.
            hideLoading();
            jobList.onRefreshComplete();
            if (result.length() > 0) {
                try {
                    JSONArray array = new JSONObject(result).getJSONArray("rows");
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            // Only state 1 entries are kept.
                            if (array.getJSONObject(i).getInt("state") == 1) {
                                jobModels.add(new JobModel(array.getJSONObject
                                        (i)));
                            }
                        }
                        // Compares the raw row count, not the jobs kept. With pagesize 10 and 7
                        // rows, this page is treated as the last and pull-up is switched off.
                        if (array.length() < pagesize) {
                            jobList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                        jobAdapter.notifyDataSetChanged();
                    } else {
                        // An empty page likewise ends paging, leaving only pull-down to reload.
                        if (jobModels.size() > 0) {
                            jobList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        } else {
                            jobList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // The page failed, so the next pull-up asks for it again.
                    pagenum -= 1;
                }

            } else {
                // An empty response rolls pagenum back, so the next pull-up requests the same page
                // again.
                pagenum -= 1;
            }

        }
    }

}
