/*
 * Turns coordinates into a CityInfo address. transLocationByBaidu sends an HTTP GET to the Baidu
 * geocoder with the coordinates and ApiKeys.baiduMapKey. It checks the HTTP code and the reply's
 * status, then passes the result object to phraseBaiduResultAddrs. phraseGoogleResultAddrs maps a
 * Google-style result with address_components into the same CityInfo fields. Both parsers return
 * null unless CityInfo.isValid accepts what they filled in.
 */
package com.bririrex.app.sdk.utils;

import com.bririrex.app.sdk.AppConfig;
import com.bririrex.app.sdk.config.Hosts;
import com.bririrex.app.sdk.bz.location.model.CityInfo;
import com.bririrex.app.sdk.config.ApiKeys;
import com.github.kevinsawicki.http.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpsUtils {
    public static final String TAG = "GpsUtils";

    /**
     * 由百度地图解析好的定位信息
     */
    private static CityInfo phraseBaiduResultAddrs(JSONObject result) {
        // Missing text fields pass through StringUtils.removeNull; missing coordinates come back
        // from optDouble as NaN. A null result leaves every field unset, and isValid decides the
        // return.
        CityInfo cityInfo = new CityInfo();
        if (null != result) {
            cityInfo.formattedAddress = StringUtils.removeNull(result.optString("formatted_address"));

            String businessStr = StringUtils.removeNull(result.optString("business"));
            if (!StringUtils.isEmpty(businessStr)) {
                cityInfo.businesses = new ArrayList<String>();
                // business is one comma-separated string, e.g. A,B becomes the list [A, B]; the
                // list stays unset when the text is empty.
                String[] businessArr = businessStr.split(",");
                for (String str : businessArr) {
                    cityInfo.businesses.add(str);
                }
            }

            // optInt gives 0 when cityCode is absent.
            cityInfo.cityCode = result.optInt("cityCode");
            JSONObject detailedResutl = result.optJSONObject("addressComponent");
            if (null != detailedResutl) {
                cityInfo.country = StringUtils.removeNull(detailedResutl.optString("country"));
                cityInfo.province = StringUtils.removeNull(detailedResutl.optString("province"));
                cityInfo.city = StringUtils.removeNull(detailedResutl.optString("city"));
                cityInfo.district = StringUtils.removeNull(detailedResutl.optString("district"));
                cityInfo.street = StringUtils.removeNull(detailedResutl.optString("street"));
                cityInfo.streetNumber = StringUtils.removeNull(detailedResutl.optString("street_number"));
                cityInfo.areaCode = StringUtils.removeNull(detailedResutl.optString("adcode"));
            }

            JSONObject location = result.optJSONObject("location");
            if (null != location) {
                cityInfo.latitude = location.optDouble("lat");
                cityInfo.longitude = location.optDouble("lng");
            }
        }
        if (cityInfo.isValid())
            return cityInfo;
        else
            return null;
    }

    private static CityInfo phraseGoogleResultAddrs(JSONObject resutl) {
        // Each component is classified by the first entry of its types array only, and its
        // short_name fills the matching field.
        CityInfo cityInfo = new CityInfo();
        if (null != resutl) {
            cityInfo.formattedAddress = StringUtils.removeNull(resutl.optString("formatted_address"));

            // 获取组件
            JSONArray address_components = resutl.optJSONArray("address_components");
            for (int i = 0; i < address_components.length(); i++) {
                JSONObject item = address_components.optJSONObject(i);
                String type = item.optJSONArray("types").optString(0);
                // 门牌号
                if ("street_number".equals(type)) {
                    cityInfo.streetNumber = StringUtils.removeNull(item.optString("short_name"));
                }
                // 街道
                if ("route".equals(type)) {
                    cityInfo.street = StringUtils.removeNull(item.optString("short_name"));
                    // 区域
                } else if ("sublocality_level_1".equals(type)) {
                    cityInfo.district = StringUtils.removeNull(item.optString("short_name"));
                    // 县市
                } else if ("locality".equals(type)) {
                    cityInfo.city = StringUtils.removeNull(item.optString("short_name"));
                    // 省份
                } else if ("administrative_area_level_1".equals(type)) {
                    cityInfo.province = StringUtils.removeNull(item.optString("short_name"));
                }
                // 邮编
                if ("postal_code".equals(type)) {
                    cityInfo.areaCode = StringUtils.removeNull(item.optString("short_name"));
                    // 国家
                } else if ("country".equals(type)) {
                    // A long_name over 10 characters is replaced by the component's short_name.
                    cityInfo.country = StringUtils.removeNull(item.optString("long_name"));
                    if (cityInfo.country.length() > 10) {
                        cityInfo.country = StringUtils.removeNull(item.optString("short_name"));
                    }
                }
            }
            // The postal code is appended after the loop, so component order does not matter:
            // province CA and postal_code 94043 give CA 94043.
            if (!StringUtils.isEmpty(cityInfo.province)) {
                cityInfo.province = cityInfo.province + " " + cityInfo.areaCode;
            }
        }
        if (cityInfo.isValid())
            return cityInfo;
        else
            return null;
    }

    private static CityInfo transLocationByBaidu(Locale language, double latitude, double longitude) {
        // Returns null on a non-2xx HTTP code, an empty body, a rejected status field, a result
        // isValid rejects, or any exception.
        CityInfo fIs = null;
        try {
            // A null language falls back to AppConfig.locale, which is then stored on the result.
            if (null == language) {
                language = AppConfig.locale;
            }
            // 百度地图获取地理位置url地址
            String url = Hosts.server("http://api.map.baidu.com/geocoder/v2/");
            Map<String, String> map = new HashMap<String, String>();
            map.put("output", "json");
            // The location parameter carries latitude first, then longitude, joined by a comma.
            map.put("location", latitude + "," + longitude);
            map.put("ak", ApiKeys.baiduMapKey);
            url = HttpRequest.append(url, map);

            HttpRequest request = HttpRequest.get(url);
            int httpResult = request.code();
            if (httpResult < 200 || httpResult >= 300) {
                return null;
            }

            String baseMsg = request.body();
            VLog.v(TAG, " query baidu result:" + baseMsg);
            if (StringUtils.isEmpty(baseMsg)) {
                return null;
            }
            JSONObject jsonOject = new JSONObject(baseMsg);
            // Proceeds when status is the text OK or the number 0.
            if (!jsonOject.optString("status").equalsIgnoreCase("OK") && jsonOject.optInt("status") != 0) {
                return null;
            }
            JSONObject resultObj = jsonOject.optJSONObject("result");
            fIs = phraseBaiduResultAddrs(resultObj);
            if (fIs != null) {
                // type and locale are set only when parsing produced a result.
                fIs.type = 0;
                fIs.locale = language;
            }

        } catch (Exception e) {
            VLog.e(TAG, e);
            return null;
        }

        return fIs;
    }

}
