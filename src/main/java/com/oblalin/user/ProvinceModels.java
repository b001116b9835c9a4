/*
 * Pairs a province name with its list of cities. getCityList returns the stored list itself, which
 * lets XmlParserHandlers append cities while parsing.
 */
package com.oblalin.user;

import java.util.List;

public class ProvinceModels {
	private String name;
	private List<CityModels> cityList;

	public ProvinceModels(String name, List<CityModels> cityList) {
		super();
		this.name = name;
		this.cityList = cityList;
	}

	public String getName() {
		return name;
	}

	public List<CityModels> getCityList() {
		return cityList;
	}
}
