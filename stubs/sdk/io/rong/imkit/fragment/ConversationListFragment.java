package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RongCloud IM kit's conversation list, which can't be had here: it lists the
 * conversations opened with RongIM.startPrivateChat by title, and a row opens that conversation.
 */
public class ConversationListFragment extends Fragment {

    List<String> targetIds = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                RongIM.getInstance().startPrivateChat(getActivity(), targetIds.get(i), adapter.getItem(i));
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        targetIds.clear();
        adapter.clear();
        for (Map.Entry<String, String> conversation : RongIM.getInstance().getConversations().entrySet()) {
            targetIds.add(conversation.getKey());
            adapter.add(conversation.getValue());
        }
    }
}
