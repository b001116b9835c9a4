/*
 * Holds one school name, set once at construction.
 */
package com.oblalin.user;

public class SchoolModel {
	private String school;

	public SchoolModel(String school) {
		super();
		this.school = school;
	}

	public String getSchool() {
		return school;
	}
}
