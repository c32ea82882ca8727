/*
 * Turns the "jsonArray" list of a response map into CityModel objects holding a city name and
 * code. It always returns a list: when the data or the array is missing, it logs the reason and
 * returns the list empty.
 */
package com.garvino.activites.service;

import android.util.Log;

import com.google.common.collect.Lists;
import com.garvino.activites.models.CityModel;

import java.util.List;
import java.util.Map;

public class CityDataHandle {
    private static final String Tag = "CityDataHandle";

    public static List<CityModel> handleDataForCityList(Map<String, Object> data) {
        List<CityModel> list = Lists.newArrayList();
        if (data == null) {
            Log.d(Tag, "data is null");
            return list;
        }
        List<Map<String, Object>> cityList = (List<Map<String, Object>>) data.get("jsonArray");
        if (cityList == null) {
            Log.d(Tag, "data analysis is failed");
            return list;
        }
        for (Map<String, Object> map : cityList) {
            CityModel cityModel = handleDataForOneCity(map);
            if (cityModel != null) list.add(cityModel);

        }
        return list;
    }

    /**
     * String.valueOf turns a missing city or code into the text "null" rather than null.
     */
    private static CityModel handleDataForOneCity(Map<String, Object> cityData) {
        if (cityData == null)
            return null;
        CityModel cityModel = new CityModel();
        cityModel.setCityName(String.valueOf(cityData.get("city")));
        cityModel.setCityCode(String.valueOf(cityData.get("city_code")));
        return cityModel;
    }

}
