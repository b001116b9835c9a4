/*
 * Plain holder pairing a city name with its list of SchoolModel entries, with getters, setters and
 * a toString that prints both fields.
 */
package com.oblalin.user;

import java.util.List;

public class CityModels {
	private String name;
	private List<SchoolModel> schoollist;

	public CityModels() {
		super();
	}

	public CityModels(String name, List<SchoolModel> schoollist) {
		super();
		this.name = name;
		this.schoollist = schoollist;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<SchoolModel> getSchoollist() {
		return schoollist;
	}

	public void setSchoollist(List<SchoolModel> schoollist) {
		this.schoollist = schoollist;
	}

	@Override
	public String toString() {
		return "CityModel [name=" + name + ", schoollist=" + schoollist + "]";
	}
}
