/*
 * Switches fragments from a RadioGroup: the radio child at index i shows fragment i and hides
 * every other fragment already added. The constructor checks the first child and then registers as
 * the listener, so the initial check does not call back. It then shows fragment 0 directly.
 * Fragments are added to the container lazily, the first time each is shown.
 */
package com.oblalin.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import java.util.List;

/**
 * 选中RadioGroup的第i个按钮时在容器中显示第i个Fragment，开始时显示第一个
 */
public class FragmentTabAdapter implements RadioGroup.OnCheckedChangeListener {

    private FragmentManager fragmentManager;
    private List<Fragment> fragments;
    private int fragmentContentId;
    /**
     * The child order of this group must match the order of the fragments list.
     */
    private RadioGroup rgs;

    public FragmentTabAdapter(FragmentManager fragmentManager, List<Fragment> fragments, int fragmentContentId, RadioGroup rgs) {
        this.fragmentManager = fragmentManager;
        this.fragments = fragments;
        this.fragmentContentId = fragmentContentId;
        this.rgs = rgs;
        // The check happens before the listener is set, so this does not trigger onCheckedChanged;
        // showTab(0) below does the initial display.
        rgs.check(rgs.getChildAt(0).getId());
        rgs.setOnCheckedChangeListener(this);
        showTab(0);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The checked id is matched to a child index; an id of -1 from clearCheck matches no child
        // and changes nothing.
        for (int i = 0; i < rgs.getChildCount(); i++) {
            if (rgs.getChildAt(i).getId() == checkedId) {
                showTab(i);
            }
        }
    }

    /**
     * 同一组Fragment会被重新创建的适配器再次使用，已添加的只显示不再添加；
     * 立即执行，使isAdded准确（RadioGroup.check会连续回调两次）
     */
    private void showTab(int index) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragments.size(); i++) {
            Fragment fragment = fragments.get(i);
            if (i == index) {
                // A fragment is added only the first time it is shown; later calls only show it.
                if (!fragment.isAdded()) {
                    transaction.add(fragmentContentId, fragment);
                }
                transaction.show(fragment);
            } else if (fragment.isAdded()) {
                transaction.hide(fragment);
            }
        }
        transaction.commitNow();
    }
}
