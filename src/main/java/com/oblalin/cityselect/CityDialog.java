/*
 * Lets the user pick a province and one of its cities from two spinners. The data comes from
 * parsing the school.xml asset with XmlParserHandlers. A province selection rebuilds the city
 * spinner from that province's city list, in list order, so spinner positions match list indexes.
 * The OK button sets a result only when a city is selected, and closes the screen either way.
 * Without a result, the caller sees the default cancelled result.
 */
package com.oblalin.cityselect;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.oblalin.user.CityModels;
import com.oblalin.user.ProvinceModels;
import com.oblalin.user.XmlParserHandlers;
import com.smartown.oblalin.R;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * 家乡选择对话框，省市数据来自assets/school.xml，确定后以结果码291和"resultdata"返回"省市"
 */
public class CityDialog extends Activity {
    private Spinner provinceSpinner;
    private Spinner citySpinner;
    /**
     * It starts empty so the name loop below still runs, and leaves both spinners empty, when the
     * asset cannot be read or parsed.
     */
    private List<ProvinceModels> provinceList = new ArrayList<ProvinceModels>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_city_dialog);
        provinceSpinner = (Spinner) findViewById(R.id.city_dialog_province);
        citySpinner = (Spinner) findViewById(R.id.city_dialog_city);
        try {
            InputStream input = getAssets().open("school.xml");
            XmlParserHandlers handler = new XmlParserHandlers();
            SAXParserFactory.newInstance().newSAXParser().parse(input, handler);
            input.close();
            // The list is replaced only after a complete parse; on an exception the empty initial
            // list stays.
            provinceList = handler.getDataList();
        } catch (Exception e) {
            e.printStackTrace();
        }
        List<String> provinceNames = new ArrayList<String>();
        for (ProvinceModels provinceModel : provinceList) {
            // Names are added in list order, so spinner position i is provinceList index i.
            provinceNames.add(provinceModel.getName());
        }
        provinceSpinner.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_dropdown_item, provinceNames));
        provinceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                List<String> cityNames = new ArrayList<String>();
                // arg2 is the selected position, which indexes provinceList directly because the
                // names were built in the same order.
                for (CityModels cityModel : provinceList.get(arg2).getCityList()) {
                    cityNames.add(cityModel.getName());
                }
                citySpinner.setAdapter(new ArrayAdapter<String>(CityDialog.this,
                        android.R.layout.simple_spinner_dropdown_item, cityNames));
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        findViewById(R.id.city_dialog_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selection is null when the chosen province has no cities or none were
                // loaded; then no result is set.
                if (citySpinner.getSelectedItem() != null) {
                    Intent data = new Intent();
                    // The two names are joined with no separator: province X and city Y give "XY".
                    data.putExtra("resultdata", provinceSpinner.getSelectedItem().toString()
                            + citySpinner.getSelectedItem());
                    setResult(291, data);
                }
                finish();
            }
        });
    }
}
