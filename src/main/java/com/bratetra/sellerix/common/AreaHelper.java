/*
 * Keeps the city list fetched from ApiService in a shared static field and maps city names to ids
 * and codes. It also reads and writes the chosen city's id, name and code in shared preferences.
 * Lookups find nothing until a getAreas fetch has finished, and until then they return their
 * defaults.
 */
package com.bratetra.sellerix.common;

import java.util.ArrayList;

import com.bratetra.sellerix.bean.Area;
import com.bratetra.sellerix.bean.AreasBean;
import com.bratetra.sellerix.webService.ApiService;
import com.huiyinfeng.util.Manager;

/**
 * 城市列表和当前选择的城市
 * 城市名和id存在fileSp里，清除缓存时一起清掉（设置页清除后会重新保存）；城市编码存在appInfoSp里
 */
public class AreaHelper {

	/**
	 * volatile so a list assigned on the background thread is seen by lookups running on other
	 * threads.
	 */
	public static volatile ArrayList<Area> areas;

	/** 后台获取城市列表 */
	public static void getAreas() {
		// Hands the network fetch to Manager.singleThread, so this method returns before the list
		// arrives.
		Manager.singleThread.execute(new Runnable() {
			@Override
			public void run() {
				AreasBean bean = ApiService.getInstance().getCityList();
				// A null response or a null city list keeps the previous list.
				if (bean != null && bean.getCities() != null) {
					areas = bean.getCities();
				}
			}
		});
	}

	/** 按城市名找id，找不到返回0 */
	public static long getAreaIdByName(String name) {
		// Copied to a local so the loop works on one list even if getAreas replaces it meanwhile;
		// matching is exact and case-sensitive, and a null name never matches.
		ArrayList<Area> list = areas;
		if (list != null) {
			for (Area area : list) {
				if (area.getLabel() != null && area.getLabel().equals(name)) {
					return area.getId();
				}
			}
		}
		return 0;
	}

	/** 按城市名找编码，找不到返回"100000"（与ChoseCityAct相同） */
	public static String getAreaCodeByName(String name) {
		ArrayList<Area> list = areas;
		if (list != null) {
			for (Area area : list) {
				if (area.getLabel() != null && area.getLabel().equals(name)) {
					return area.getName();
				}
			}
		}
		return "100000";
	}

	public static long getChooseCityId() {
		return Manager.fileSp.getLong("choose_city_id", 0);
	}

	public static void setChooseCityId(long id) {
		// commit() writes synchronously, so the value is stored by the time this returns.
		Manager.fileSpEditor.putLong("choose_city_id", id).commit();
	}

	public static String getChoseCityName() {
		return Manager.fileSp.getString("choose_city_name", "");
	}

	public static void setChoseCityName(String name) {
		Manager.fileSpEditor.putString("choose_city_name", name).commit();
	}

	public static String getChooseCityCode() {
		return Manager.appInfoSp.getString("choose_city_code", "");
	}

	public static void setChooseCityCode(String code) {
		Manager.appInfoSpEditor.putString("choose_city_code", code).commit();
	}
}
