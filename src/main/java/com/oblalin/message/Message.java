/*
 * Shows a pull-to-refresh list of message rows inside a fragment. onCreate constructs a
 * RecoveryValues on the host activity. onCreateView then inflates the layout, keeps the inflater
 * for the adapter, and sets up the refresh colours, refresh listener and adapter through findViews
 * and initViews. The inner adapter always reports eight rows, and it only inflates and caches row
 * views without setting any text or image.
 */
package com.oblalin.message;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.smartown.oblalin.R;

public class Message extends ParentFragment {

    SwipeRefreshLayout refreshLayout;
    ListView messageList;
    MessageAdapter messageAdapter;
    /**
     * Saved in onCreateView so the adapter can inflate rows; it is set before setAdapter runs, so
     * it is ready when the list first asks for views.
     */
    LayoutInflater inflater;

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

    private void init() {
        new RecoveryValues(getActivity());
    }

    private void findViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_refresh);
        messageList = (ListView) view.findViewById(R.id.message_list);
        initViews();
    }

    private void initViews() {
        messageAdapter = new MessageAdapter();
        // The refresh spinner cycles through these four colours while it is showing.
        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.material_deep_teal_500),
                getResources().getColor(R.color.material_red),
                getResources().getColor(R.color.material_purple),
                getResources().getColor(R.color.material_green));
        // A pull only sets the refreshing flag to true; nothing in this class sets it back to
        // false or loads any messages.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                refreshLayout.setRefreshing(true);
            }
        });
        messageList.setAdapter(messageAdapter);
    }

    @Override
    public void onResume() {
        // A RecoveryValues is built again on every resume, before the superclass handler runs.
        new RecoveryValues(getActivity());
        super.onResume();
    }

    class MessageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // The count is fixed, so the list always shows eight rows whatever data exists.
            return 8;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions, 0 to 7.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A row is inflated only when the list has none to recycle, and the looked-up child
            // views are stored in its tag so that reused rows skip findViewById.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.list_message, null);
                holder.headImage = (ImageView) convertView.findViewById(R.id.list_message_head);
                holder.nickText = (TextView) convertView.findViewById(R.id.list_message_nick);
                holder.messageText = (TextView) convertView.findViewById(R.id.list_message_message);
                convertView.setTag(holder);
            } else {
                // A recycled row carries its holder in the tag; the holder is fetched, but nothing
                // is written into its views.
                holder = (ViewHolder) convertView.getTag();
            }
            return convertView;
        }

        class ViewHolder {
            ImageView headImage;
            TextView nickText;
            TextView messageText;
        }
    }
}
