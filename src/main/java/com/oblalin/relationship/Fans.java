/*
 * Shows the users whose "idol" is the signed-in user and opens chats with them. GetFans clears
 * fansModels on the UI thread and fetches URL_FANS_IDOL in the background. It then parses the
 * "rows" array into FansModel entries that FansAdapter renders. Loads run on every resume and on
 * swipe-to-refresh. Tapping a row records the fan in Values.conversationInfo and starts a RongIM
 * private chat, while tapping the avatar opens the user center.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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

public class Fans extends ParentFragment {

    LayoutInflater inflater;

    SwipeRefreshLayout refreshLayout;
    ListView fansList;
    FansAdapter fansAdapter;

    /**
     * Created once in init and only cleared or appended to, from onPreExecute and onPostExecute on
     * the UI thread; the adapter and the row click listener read it by position.
     */
    List<FansModel> fansModels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Nullable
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
        // onResume comes after onCreateView, so the adapter and refresh layout that the task
        // touches already exist.
        new GetFans().execute();
    }

    private void init() {
        new RecoveryValues(getActivity());
        fansModels = new ArrayList<>();
    }

    private void findViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_refresh);
        fansList = (ListView) view.findViewById(R.id.message_list);
        initViews();
    }

    private void initViews() {
        fansAdapter = new FansAdapter();

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.material_deep_teal_500), getResources().getColor(R.color.material_red), getResources().getColor(R.color.material_purple), getResources().getColor(R.color.material_green));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new GetFans().execute();
            }
        });

        fansList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Stored before startPrivateChat so it is already set when the chat screen opens.
                Values.conversationInfo = new ConversationInfo(fansModels.get(i).getFansAccount(), fansModels.get(i).getFansUsername(), fansModels.get(i).getFansHead());
                RongIM.getInstance().startPrivateChat(getActivity(), fansModels.get(i).getFansAccount(), fansModels.get(i).getFansUsername());
            }
        });

        fansList.setAdapter(fansAdapter);
    }

    class GetFans extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            // Clearing before the request means a failed or empty reply leaves an empty list
            // rather than old rows.
            fansModels.clear();
            fansAdapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected String doInBackground(Void... voids) {
            List<NameValuePair> values = new ArrayList<>();
            // The single request parameter "idol" carries the current user's id.
            values.add(new BasicNameValuePair("idol", UserModel.getInstance().getUserId()));
            return netUtil.requestData(Constants.URL_FANS_IDOL, values);
        }

        @Override
        protected void onPostExecute(String s) {
            refreshLayout.setRefreshing(false);
            // An empty reply leaves the list empty; the spinner has already been stopped.
            int length = s.length();
            if (length > 0) {
                try {
                    // Expects a reply shaped like {"rows":[{...},{...}]}; each element becomes one
                    // FansModel.
                    JSONArray array = new JSONObject(s).getJSONArray("rows");
                    for (int i = 0; i < array.length(); i++) {
                        fansModels.add(new FansModel(array.getJSONObject(i)));
                    }
                    fansAdapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                    fansAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    class FansAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return fansModels.size();
        }

        @Override
        public Object getItem(int i) {
            return fansModels.get(i);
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
                view = inflater.inflate(R.layout.list_user, null);

                viewHolder.headImage = (ImageView) view.findViewById(R.id.list_user_head);
                viewHolder.nickText = (TextView) view.findViewById(R.id.list_user_nick);
                viewHolder.signText = (TextView) view.findViewById(R.id.list_user_sign);

                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }

            // final so the avatar listener below can use it.
            final FansModel fansModel = fansModels.get(i);

            // FansModel leaves the head path "" when no image name was given, which selects the
            // default portrait.
            if (fansModel.getFansHead().length() > 0) {
                imageLoader.displayImage(fansModel.getFansHead(), viewHolder.headImage, options, displayListener);
            } else {
                viewHolder.headImage.setImageResource(R.drawable.rc_default_portrait);
            }
            viewHolder.nickText.setText(fansModel.getFansUsername());
            viewHolder.signText.setText(fansModel.getFansSign());

            // Rebound on each call so a recycled row opens the account of the fan it now shows.
            viewHolder.headImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpToUserCenter(fansModel.getFansAccount());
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
