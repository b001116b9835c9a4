/*
 * Shows two grids of choices, job types and pay types, loaded as string arrays from resources, and
 * tracks which cell of each grid is selected. Tapping a cell stores its position in a static
 * selection field and writes it under a fixed key to valuesPreferences. It then asks that grid's
 * adapter to redraw, and each adapter paints the cell whose position matches the selection red.
 * Cell size depends on the grid's measured width, so the adapters are attached once at once and
 * again after layout. The order is onCreate filling the arrays and adapters, then onCreateView
 * keeping the inflater, then findViews and initViews.
 */
package com.oblalin.job;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.view.InnerGridView;
import com.smartown.oblalin.R;

public class JobSelector extends ParentFragment {

    /**
     * Static, so the selection is shared by every instance and outlives the fragment while the
     * process lives; it starts at 0, so the first cell of each grid is highlighted until a tap,
     * and nothing here reads the saved preference back.
     */
    public static int jobTypeSelection = 0;
    public static int payTypeSelection = 0;
    String[] jobType;
    String[] payType;

    InnerGridView jobTypeList;
    InnerGridView payTypeList;
    TextView clearButton;
    TextView selectButton;
    /**
     * Cell width in pixels, a third of the job grid's width, so three cells fit per row; it stays
     * 0 until the posted runnable runs after layout, e.g. a grid 900 px wide gives 300, and cells
     * 300 by 150.
     */
    int width = 0;
    JobTypeAdapter jobTypeAdapter;
    PayTypeAdapter payTypeAdapter;

    LayoutInflater inflater;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        jobType = getResources().getStringArray(R.array.type_job_type);
        payType = getResources().getStringArray(R.array.type_job_pay);
        jobTypeAdapter = new JobTypeAdapter();
        payTypeAdapter = new PayTypeAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Kept because both adapters inflate their cells with it, so getView must not run before
        // this assignment.
        this.inflater = inflater;
        View view = inflater.inflate(R.layout.selector_job, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        jobTypeList = (InnerGridView) view.findViewById(R.id.job_selector_type);
        payTypeList = (InnerGridView) view.findViewById(R.id.job_selector_paytype);
        clearButton = (TextView) view.findViewById(R.id.job_selector_clear);
        selectButton = (TextView) view.findViewById(R.id.job_selector_select);
        // initViews uses the grids and the width field, so the views must be looked up first.
        initViews();
    }

    private void initViews() {
        // A posted runnable runs after the grid has been laid out, when getWidth returns its real
        // size instead of 0; attaching the adapters again makes both grids rebuild their cells
        // with the new width.
        jobTypeList.post(new Runnable() {
            @Override
            public void run() {
                width = jobTypeList.getWidth()/3;
                jobTypeList.setAdapter(jobTypeAdapter);
                payTypeList.setAdapter(payTypeAdapter);
            }
        });
        jobTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                jobTypeSelection = position;
                // commit writes the value synchronously, so it is stored before the handler
                // returns.
                valuesPreferences.edit().putInt("jobTypeSelection", position).commit();
                // Redraws every visible cell so the old highlight is cleared and the tapped one
                // turns red.
                jobTypeAdapter.notifyDataSetChanged();
            }
        });
        payTypeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                payTypeSelection = position;
                valuesPreferences.edit().putInt("payTypeSelection", position).commit();
                payTypeAdapter.notifyDataSetChanged();
            }
        });
        // Attached now so the grids have content at once; cells built at this point are sized from
        // width 0 until the posted runnable attaches the adapters again.
        jobTypeList.setAdapter(jobTypeAdapter);
        payTypeList.setAdapter(payTypeAdapter);
    }

    class JobTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return jobType.length;
        }

        @Override
        public Object getItem(int position) {
            return jobType[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.list_attr_value, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.attr_value);
                // Layout params are set only when a cell is first inflated, so a recycled cell
                // keeps the size it was given then; a later change of width reaches only newly
                // inflated cells.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width/2);
                convertView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(jobType[position]);
            // Exactly one cell is highlighted, the one equal to the static selection; every other
            // cell gets the list button background, which a reused cell needs because it may still
            // show the red highlight.
            if(position==jobTypeSelection){
                holder.textView.setBackgroundResource(R.color.material_red);
                holder.textView.setTextColor(getResources().getColor(R.color.white));
            }else{
                holder.textView.setBackgroundResource(R.drawable.button_list);
                holder.textView.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }


    class PayTypeAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return payType.length;
        }

        @Override
        public Object getItem(int position) {
            return payType[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (null == convertView) {
                convertView = inflater.inflate(R.layout.list_attr_value, null);
                holder = new ViewHolder();
                holder.textView = (TextView) convertView.findViewById(R.id.attr_value);
                // Sized from the same width as the job grid, so both grids use cells a third of
                // the job grid's width.
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(width, width/2);
                convertView.setLayoutParams(params);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.textView.setText(payType[position]);
            // The pay grid highlights on its own static selection, independent of the job grid's.
            if(position==payTypeSelection){
                holder.textView.setBackgroundResource(R.color.material_red);
                holder.textView.setTextColor(getResources().getColor(R.color.white));
            }else{
                holder.textView.setBackgroundResource(R.drawable.button_list);
                holder.textView.setTextColor(getResources().getColor(R.color.material_blue_grey_800));
            }
            return convertView;
        }

        class ViewHolder {
            TextView textView;
        }
    }

}
