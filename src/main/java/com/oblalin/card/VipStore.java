/*
 * Shows VIP stores in a pull-to-refresh list, loaded a page at a time by POST requests and
 * filtered by a store type picked in a left drawer grid. init runs from onCreate: it builds both
 * adapters and the filter map, and it requests the first page. onCreateView then binds the views.
 * Each response appends its rows to vipStoreModels, which StoreAdapetr reads directly. Picking a
 * type rewrites parameters and calls refresh, which restarts from page 1 with the new filter.
 * Tapping a row stores its model in Values and in preferences, then jumps to VipStoreDetail.
 */
package com.oblalin.card;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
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
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.oblalin.Constants;
import com.oblalin.NormalPostRequest;
import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.oblalin.view.InnerGridView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.smartown.oblalin.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VipStore extends ParentFragment {

    /**
     * Kept from onCreateView. Both adapters inflate their rows with it, so neither can draw a row
     * before onCreateView has run.
     */
    LayoutInflater inflater;

    PullToRefreshListView storeList;
    Button vipButton;
    
    StoreAdapetr storeAdapetr;
    StoreTypeAdapter storeTypeAdapter;
    /**
     * Holds the rows of every page loaded since the last refresh, in arrival order. StoreAdapetr
     * counts and binds straight from this list, so each change must be followed by
     * notifyDataSetChanged.
     */
    List<VipStoreModel> vipStoreModels;

    DrawerLayout drawerLayout;

    /**
     * Type labels from the resource array, one per drawer grid cell. Index 0 means no filter, and
     * any other index sends its label as the "type" parameter.
     */
    String[] storeType;
    /**
     * Cell width: a third of the drawer grid's width, set each time the drawer opens. Cells are
     * width by width/2, so a 330px grid gives 110x55 cells. It only takes effect for cell views
     * created after it is set.
     */
    int width = 0;
    /**
     * Index of the highlighted type cell. StoreTypeAdapter compares each position against it, so
     * it starts at 0, the unfiltered cell.
     */
    int storeTypeSelection = 0;

    /**
     * Filter parameters merged into every page request. It is empty when no type is chosen and
     * holds at most a "type" key.
     */
    Map<String, String> parameters;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init must run before onCreateView, because initViews hands storeAdapetr and
        // storeTypeAdapter to the views.
        init();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.fragment_store, null);
        findViews(view);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.job, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer is opened and unlocked only from this menu item. onDrawerClosed locks it
        // closed again, so a swipe cannot open it.
        if (item.getItemId() == R.id.job_select) {
            drawerLayout.openDrawer(Gravity.LEFT);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED, Gravity.LEFT);
        }
        // Returns true for every item, so the menu event is consumed even when it is not
        // job_select.
        return true;
    }

    private void init() {
        measureScreen();
        new RecoveryValues(getActivity());
        setHasOptionsMenu(true);
        // Loaded before the adapters are built, because StoreTypeAdapter's count is
        // storeType.length.
        storeType = getResources().getStringArray(R.array.type_store_type);
        parameters = new HashMap<String, String>();

        vipStoreModels = new ArrayList<>();
        storeAdapetr = new StoreAdapetr();
        storeTypeAdapter = new StoreTypeAdapter();
        // The first page is requested here, so rows start loading before the list view exists.
        getNextPage();
    }

    private void findViews(View view) {
        storeList = (PullToRefreshListView) view.findViewById(R.id.store_list);
        vipButton = (Button) view.findViewById(R.id.business_header_detail);

        drawerLayout = (DrawerLayout) view.findViewById(R.id.store_drawer);

        initViews();
    }

    private void initViews() {
        storeList.setAdapter(storeAdapetr);
        // BOTH enables pull-down, which calls refresh, and pull-up, which loads the next page. A
        // short or failed page later narrows this to PULL_FROM_START.
        storeList.setMode(PullToRefreshBase.Mode.BOTH);
        storeList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                refresh();
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                getNextPage();
            }
        });

        vipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jump(VipDetail.class.getName(), "逗芽VIP功能说明");
            }
        });

        drawerLayout.setDrawerListener(new DrawerLayout.DrawerListener() {
            @Override
            public void onDrawerStateChanged(int arg0) {
            }

            @Override
            public void onDrawerSlide(View arg0, float arg1) {
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                InnerGridView storeTypeList = (InnerGridView) drawerView.findViewById(R.id.store_selector_type);
                // The grid shows this fragment's adapter, sized to the laid-out grid, so the
                // redraws below move the highlight the user sees.
                width = storeTypeList.getWidth() / 3;
                storeTypeList.setAdapter(storeTypeAdapter);
                storeTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                        // The tapped index is highlighted at once. Index 0 then clears the filter,
                        // and any other index applies its label as the filter.
                        storeTypeSelection = arg2;
                        storeTypeAdapter.notifyDataSetChanged();
                        switch (storeTypeSelection) {
                            case 0:
                                clear();
                                break;

                            default:
                                select();
                                break;
                        }
                    }
                });
            }

            @Override
            public void onDrawerClosed(View arg0) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, Gravity.LEFT);
            }

            // Resets the selection and redraw too, so the highlight lands on cell 0. Then it drops
            // every filter and reloads from page 1.
            private void clear() {
                storeTypeSelection = 0;
                storeTypeAdapter.notifyDataSetChanged();

                drawerLayout.closeDrawer(Gravity.LEFT);

                parameters.clear();

                refresh();
            }

            // Rebuilds parameters from scratch. For example, selection 2 gives {"type":
            // storeType[2]}. An empty label adds no key and loads the same rows as no filter.
            private void select() {
                drawerLayout.closeDrawer(Gravity.LEFT);

                parameters.clear();

                String type = "";
                if (storeTypeSelection > 0) {
                    type += storeType[storeTypeSelection];
                }

                if (type.length() > 0) {
                    parameters.put("type", type);
                }

                refresh();
            }
        });
    }

    private void getNextPage() {
        // The counter is bumped before the request, so the first call after refresh sets pagenum
        // to 0 and sends page=1. Only that first page shows the loading indicator.
        pagenum++;
        if (pagenum == 1) {
            showLoading();
        }
        Map<String, String> param = new HashMap<String, String>();
        param.put("page", pagenum + "");
        param.put("rows", pagesize + "");
        // The filter goes in last, so a key in parameters would replace "page" or "rows". select
        // only ever puts "type" there.
        param.putAll(parameters);

        NormalPostRequest postRequest = new NormalPostRequest(
                Constants.URL_STORE_VIP,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The loading indicator and the pull spinner are both ended before
                        // parsing, so they stop even if parsing fails.
                        hideLoading();
                        storeList.onRefreshComplete();
                        try {
                            JSONArray array = response.getJSONArray("rows");
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    vipStoreModels.add(new VipStoreModel(array.getJSONObject(i)));
                                }
                                storeAdapetr.notifyDataSetChanged();
                                // A page shorter than pagesize is taken as the last page. With
                                // pagesize 10 and 7 rows, the rows are appended and pull-up is
                                // turned off until refresh sets BOTH again. An empty page turns it
                                // off as well.
                                if (array.length() < pagesize) {
                                    storeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            } else {
                                if (vipStoreModels.size() > 0) {
                                    storeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                } else {
                                    storeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                                }
                            }
                        } catch (JSONException e) {
                            // On malformed JSON, pull-up is turned off, leaving pull-down refresh
                            // as the only way to load again.
                            hideLoading();
                            storeList.onRefreshComplete();
                            storeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or server error also turns off pull-up, so the user must pull down to
                // retry from page 1.
                hideLoading();
                storeList.onRefreshComplete();
                storeList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }
        }, param);
        // Tagging with the fragment lets refresh cancel only this fragment's queued requests
        // through cancelAll(this).
        postRequest.setTag(this);

        requestQueue.add(postRequest);
    }

    /**
     * Order matters. Page requests still in flight are cancelled, the page counter and mode are
     * reset, and old rows are cleared and redrawn before the request, so stale rows never mix with
     * page 1.
     */
    private void refresh() {
        requestQueue.cancelAll(this);
        pagenum = 0;
        storeList.setMode(PullToRefreshBase.Mode.BOTH);
        vipStoreModels.clear();
        storeAdapetr.notifyDataSetChanged();
        getNextPage();
    }

    class StoreAdapetr extends BaseAdapter {

        @Override
        public int getCount() {
            return vipStoreModels.size();
        }

        @Override
        public Object getItem(int position) {
            return vipStoreModels.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled through a ViewHolder in the tag, so findViewById runs only
            // when a new row is inflated.
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_store, null);
                holder.image = (ImageView) convertView.findViewById(R.id.list_store_image);
                holder.name = (TextView) convertView.findViewById(R.id.list_store_name);
                holder.detail = (TextView) convertView.findViewById(R.id.list_store_detail);
                holder.type = (TextView) convertView.findViewById(R.id.list_store_type);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final VipStoreModel vipStoreModel = vipStoreModels.get(position);
            holder.name.setText(vipStoreModel.getStoreName());
            holder.detail.setText(vipStoreModel.getStoreDetail());
            holder.type.setText(vipStoreModel.getStoreType());
            // Only the first image is shown in the row. A store with no images shows the default
            // background.
            if (vipStoreModel.getImageUrls().size() > 0) {
                imageLoader.displayImage(vipStoreModel.getImageUrls().get(0), holder.image, options, displayListener);
            } else {
                holder.image.setImageResource(R.drawable.default_bg);
            }
            // The listener is set again on every bind, so a recycled row opens the model it shows
            // now, not the one it was first built for.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // VipStoreDetail reads Values.vipStoreModel when its view is created, so this
                    // must be set before the jump. The JSON text is also written to preferences
                    // under "vipStoreModel".
                    Values.vipStoreModel = vipStoreModel;
                    valuesPreferences.edit().putString("vipStoreModel", vipStoreModel.getJsonObject().toString()).commit();
                    jump(VipStoreDetail.class.getName(), "商家详情");
                }
            });
            return convertView;
        }

        class ViewHolder {
            ImageView image;
            TextView name;
            TextView detail;
            TextView type;
        }
    }

    class StoreTypeAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return storeType.length;
        }

        @Override
        public Object getItem(int position) {
            return storeType[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_attr_value, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.attr_value);
                // Cell size is fixed only when a cell is first inflated. Recycled cells keep the
                // width that was in effect when they were created.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width / 2);
                convertView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(storeType[position]);
            // Only the cell matching storeTypeSelection gets the red background and white text.
            // Every other cell is reset to the normal look, so recycled cells do not keep a stale
            // highlight.
            if (position == storeTypeSelection) {
                holder.textView.setBackgroundResource(R.color.material_red);
                holder.textView.setTextColor(getResources().getColor(R.color.white));
            } else {
                holder.textView.setBackgroundResource(R.drawable.button_list);
                holder.textView.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

    @Override
    public void onResume() {
        new RecoveryValues(getActivity());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        Log.e("vipstore", "onDestroy");
        super.onDestroy();
    }

    @Override
    public void onStart() {
        Log.e("vipstore", "onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.e("vipstore", "onStop");
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.e("vipstore", "onPause");
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        Log.e("vipstore", "onDestroyView");
        super.onDestroyView();
    }
}
