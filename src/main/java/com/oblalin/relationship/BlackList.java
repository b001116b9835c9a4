/*
 * Lists the accounts in the RongIM blacklist and lets the user remove them. refreshBlackList
 * empties the shared blackAccountList, shows the spinner and asks RongIM; getBlacklistCallback
 * later refills that list and stops the spinner. A row's delete button asks RongIM to remove its
 * account, and operationCallback reloads the list when that succeeds. Callbacks are built in
 * onCreate and views in onCreateView. refreshBlackList touches both, so it is first reached from
 * onResume, which runs after both exist.
 */
package com.oblalin.relationship;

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
import android.widget.Toast;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.smartown.oblalin.R;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;

public class BlackList extends ParentFragment {

    /**
     * Saved in onCreateView and used by the adapter to inflate rows.
     */
    LayoutInflater inflater;

    SwipeRefreshLayout refreshLayout;
    ListView blackList;
    BlackAdapter blackAdapter;

    /**
     * One list for the fragment's whole life: it is only cleared and refilled, so the adapter
     * always reads the same object.
     */
    List<String> blackAccountList;

    RongIM.GetBlacklistCallback getBlacklistCallback;
    RongIM.OperationCallback operationCallback;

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
        refreshBlackList();
    }

    private void init() {
        new RecoveryValues(getActivity());
        blackAccountList = new ArrayList<>();
        getBlacklistCallback = new RongIM.GetBlacklistCallback() {
            @Override
            public void onSuccess(String[] strings) {
                // A null answer leaves the list empty, since refreshBlackList already cleared it;
                // the spinner is stopped either way.
                if (strings != null) {
                    // Cleared again here, so the answers of two overlapping requests don't add up.
                    blackAccountList.clear();
                    for (int i = 0; i < strings.length; i++) {
                        blackAccountList.add(strings[i]);
                    }
                    blackAdapter.notifyDataSetChanged();
                }
                refreshLayout.setRefreshing(false);
            }

            @Override
            public void onError(ErrorCode errorCode) {
                // The list stays empty here as well, and a toast reports the failure.
                refreshLayout.setRefreshing(false);
                Toast.makeText(getActivity(), "数据获取失败", Toast.LENGTH_SHORT).show();
            }
        };
        operationCallback = new RongIM.OperationCallback() {
            @Override
            public void onSuccess() {
                refreshBlackList();
            }

            // A failed removal leaves the row in place and shows no message.
            @Override
            public void onError(ErrorCode errorCode) {

            }
        };
    }

    private void findViews(View view) {
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.message_refresh);
        blackList = (ListView) view.findViewById(R.id.message_list);
        initViews();
    }

    private void initViews() {
        blackAdapter = new BlackAdapter();

        refreshLayout.setColorSchemeColors(getResources().getColor(R.color.material_deep_teal_500), getResources().getColor(R.color.material_red), getResources().getColor(R.color.material_purple), getResources().getColor(R.color.material_green));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshBlackList();
            }
        });

        blackList.setAdapter(blackAdapter);
    }

    private void refreshBlackList() {
        // Clearing and redrawing first hides the old accounts while the request is pending.
        refreshLayout.setRefreshing(true);
        blackAccountList.clear();
        blackAdapter.notifyDataSetChanged();
        RongIM.getInstance().getBlacklist(getBlacklistCallback);
    }

    class BlackAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return blackAccountList.size();
        }

        @Override
        public Object getItem(int i) {
            return blackAccountList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            ViewHolder viewHolder;
            // A new row is inflated only when none is recycled. Its views are cached in a
            // ViewHolder on the tag, so later binds skip findViewById.
            if (view == null) {
                viewHolder = new ViewHolder();
                view = inflater.inflate(R.layout.list_black, null);
                viewHolder.accountText = (TextView) view.findViewById(R.id.list_black_account);
                viewHolder.deleteButton = (ImageView) view.findViewById(R.id.list_black_delete);
                viewHolder.infoButton = (ImageView) view.findViewById(R.id.list_black_info);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            viewHolder.accountText.setText(blackAccountList.get(i));
            // Listeners are set on every bind because a recycled row may now show another
            // position; each click reads blackAccountList.get(i) when tapped, not when bound.
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // On success, operationCallback calls refreshBlackList, which reloads the
                    // whole list.
                    RongIM.getInstance().removeFromBlacklist(blackAccountList.get(i), operationCallback);
                }
            });
            viewHolder.infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    jumpToUserCenter(blackAccountList.get(i));
                }
            });
            return view;
        }

        class ViewHolder {
            TextView accountText;
            ImageView deleteButton;
            ImageView infoButton;
        }
    }
}
