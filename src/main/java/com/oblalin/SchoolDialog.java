/*
 * Alert dialog that lets the user pick a school by city from the bundled asset school.xml. init
 * parses the XML with XmlParserHandlers into a province-to-cities map and a city-to-schools map.
 * It fills the city spinner for the first province only and the school spinner for the chosen
 * city, and the two spinner listeners keep mCurrentCityName and mCurrentSchoolName in step. It
 * preselects the city saved under "city" in "preferences_location" when that name occurs in the
 * first province. getSchoolname returns the last selected school, or else the first school of the
 * first city.
 */
package com.oblalin;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.oblalin.user.CityModels;
import com.oblalin.user.ProvinceModels;
import com.oblalin.user.SchoolModel;
import com.oblalin.user.XmlParserHandlers;
import com.smartown.oblalin.R;

import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class SchoolDialog extends AlertDialog {
    /**
     * The inflated layout; init looks up both spinners in it, so it must be set before init runs.
     */
    View dialogview;
    AssetManager asset;
    // 市的Spinner控件
    private Spinner citySpinner;

    // 地区集合
    protected Map<String, String[]> mCitisDatasMap = new HashMap<String, String[]>();
    // 当前市的名称
    protected String mCurrentCityName;
    // 省份集合
    protected String[] mProvinceDatas;
    // 当前省的名称
    protected String mCurrentProviceName;

    private Spinner schoolSpinner;

    // 学校集合
    protected Map<String, String[]> mSchollDatasMap = new HashMap<String, String[]>();

    // 当前学校名称
    protected String mCurrentSchoolName = "";

    /**
     * Empty when no location was saved, in which case the first city stays selected.
     */
    String locatedCityName = "";
    SharedPreferences locationPreferences;

    private ArrayAdapter<String> schooladapter;
    private ArrayAdapter<String> cityadapter;

    public SchoolDialog(Context context) {
        super(context);
        locationPreferences = context.getSharedPreferences("preferences_location", Context.MODE_PRIVATE);
        locatedCityName = locationPreferences.getString("city", "");
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        dialogview = inflater.inflate(R.layout.school_dialog, null);
        setView(dialogview);
        asset = context.getAssets();
        // init runs during construction, so both spinners are filled before the dialog is shown.
        init(context);
    }

    public void init(final Context context) {
        citySpinner = (Spinner) dialogview.findViewById(R.id.school_cy_spinner);
        schoolSpinner = (Spinner) dialogview.findViewById(R.id.school_sc_spinner);
        // All parsing and spinner setup shares one catch of Throwable; a failure is printed and
        // leaves the dialog with whatever was set up before it.
        try {
            InputStream input = asset.open("school.xml");
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser parser = spf.newSAXParser();
            XmlParserHandlers handler = new XmlParserHandlers();
            parser.parse(input, handler);
            input.close();
            List<ProvinceModels> provinceList = handler.getDataList();
            // Seeds the current province, city and school from the first entry at each level. The
            // adapters below then have a list to show, and getSchoolname has a value before the
            // user touches anything.
            if (provinceList != null && !provinceList.isEmpty()) {
                mCurrentProviceName = provinceList.get(0).getName();
                List<CityModels> cityList = provinceList.get(0).getCityList();
                if (cityList != null && !cityList.isEmpty()) {
                    mCurrentCityName = cityList.get(0).getName();
                    List<SchoolModel> schoollist = cityList.get(0).getSchoollist();
                    mCurrentSchoolName = schoollist.get(0).getSchool();
                }
            }
            mProvinceDatas = new String[provinceList.size()];
            for (int i = 0; i < provinceList.size(); i++) {
                mProvinceDatas[i] = provinceList.get(i).getName();
                List<CityModels> cityList = provinceList.get(i).getCityList();
                String[] cityNames = new String[cityList.size()];
                for (int j = 0; j < cityList.size(); j++) {
                    cityNames[j] = cityList.get(j).getName();
                    List<SchoolModel> schoollist = cityList.get(j).getSchoollist();
                    String[] schoolNameArray = new String[schoollist.size()];
                    SchoolModel[] schoolArray = new SchoolModel[schoollist.size()];
                    for (int k = 0; k < schoollist.size(); k++) {
                        SchoolModel schoolModel = new SchoolModel(
                                schoollist.get(k).getSchool());
                        schoolArray[k] = schoolModel;
                        schoolNameArray[k] = schoolModel.getSchool();
                    }
                    // A later city with the same name overwrites this entry.
                    mSchollDatasMap.put(cityNames[j], schoolNameArray);
                }
                mCitisDatasMap.put(provinceList.get(i).getName(), cityNames);
            }
            // The first school list belongs to the seeded first city; the city listener replaces
            // this adapter whenever the city changes.
            schooladapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    mSchollDatasMap.get(mCurrentCityName));
            cityadapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_spinner_dropdown_item,
                    mCitisDatasMap.get(mCurrentProviceName));
            schoolSpinner.setAdapter(schooladapter);
            citySpinner.setAdapter(cityadapter);

            citySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // position indexes the same first-province array that backs cityadapter, so
                    // the two line up; for example, position 2 picks the third city listed.
                    mCurrentCityName = mCitisDatasMap.get(mCurrentProviceName)[position];
                    // A new adapter per city; mCurrentSchoolName changes only when the school
                    // spinner next reports a selection from this new list.
                    schooladapter = new ArrayAdapter<String>(context,
                            android.R.layout.simple_spinner_dropdown_item,
                            mSchollDatasMap.get(mCurrentCityName));
                    schoolSpinner.setAdapter(schooladapter);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            schoolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Reads the current city's array, which is the array the school adapter shows,
                    // because the city listener swaps the city name and the adapter together.
                    mCurrentSchoolName = mSchollDatasMap.get(mCurrentCityName)[position];
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
            //now we set the positions to my city
            int myCityPosition = 0;
            // Exact, case-sensitive name match; if nothing matches, position stays 0, the first
            // city.
            if (locatedCityName.length() > 0) {
                String[] currentCitys = mCitisDatasMap.get(mCurrentProviceName);
                for (int i = 0; i < currentCitys.length; i++) {
                    if (locatedCityName.equals(currentCitys[i])) {
                        myCityPosition = i;
                        break;
                    }
                }
            }
            // The located city is applied through citySpinner's listener, which loads that city's
            // schools once the spinner reports the selection.
            citySpinner.setSelection(myCityPosition);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Holds the school spinner's last reported selection, or the seeded first school if none has
     * been reported.
     */
    public String getSchoolname() {
        return mCurrentSchoolName;
    }
}
