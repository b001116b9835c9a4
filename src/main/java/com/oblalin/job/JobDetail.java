/*
 * Shows one job's title, type, description and date, taken from Values.jobModel, which the job
 * list sets just before opening this fragment. The text is filled once when the view is created,
 * so the model must already be set by then. RecoveryValues is constructed in both onCreate and
 * onResume.
 */
package com.oblalin.job;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblalin.ParentFragment;
import com.oblalin.RecoveryValues;
import com.oblalin.Values;
import com.smartown.oblalin.R;

public class JobDetail extends ParentFragment {

    TextView titleText;
    TextView typeText;
    TextView contenText;
    TextView dateText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new RecoveryValues(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_job_detail, null);
        findViews(view);
        return view;
    }

    private void findViews(View view) {
        titleText = (TextView) view.findViewById(R.id.job_detail_title);
        typeText = (TextView) view.findViewById(R.id.job_detail_type);
        contenText = (TextView) view.findViewById(R.id.job_detail_content);
        dateText = (TextView) view.findViewById(R.id.job_detail_date);
        initViews();
    }

    private void initViews() {
        // Fields missing from the job's JSON show the model's empty-string defaults.
        JobModel jobModel = Values.jobModel;
        titleText.setText(jobModel.getJobTitle());
        typeText.setText(jobModel.getJobType());
        contenText.setText(jobModel.getJobDetail());
        dateText.setText(jobModel.getJobDate());
    }

    @Override
    public void onResume() {
        new RecoveryValues(getActivity());
        super.onResume();
    }

}
