package io.rong.imkit.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import io.rong.imkit.RongIM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the RongCloud IM kit's conversation list, which can't be had here: it lists the
 * connected user's conversations that have messages, newest first, by the partner's name and the
 * last text, and a row opens that conversation.
 */
public class ConversationListFragment extends Fragment {

    List<String[]> conversations = new ArrayList<>();
    List<Map<String, String>> rows = new ArrayList<>();
    SimpleAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView listView = new ListView(getActivity());
        adapter = new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
                new String[]{"name", "text"}, new int[]{android.R.id.text1, android.R.id.text2});
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                RongIM.getInstance().startPrivateChat(getActivity(), conversations.get(i)[0], conversations.get(i)[1]);
            }
        });
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        conversations = RongIM.getInstance().getConversations();
        rows.clear();
        for (String[] conversation : conversations) {
            Map<String, String> row = new HashMap<>();
            row.put("name", conversation[1]);
            row.put("text", conversation[2]);
            rows.add(row);
        }
        adapter.notifyDataSetChanged();
    }
}
