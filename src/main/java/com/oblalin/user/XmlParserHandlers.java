/*
 * SAX handler that builds a province, city and school tree from start tags only. Each city is
 * appended to the most recent province, and each school to the most recent city, so document order
 * alone links children to parents. End tags and text content are ignored. getDataList returns the
 * same list that is being filled, so it is complete only after parse returns.
 */
package com.oblalin.user;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import java.util.ArrayList;
import java.util.List;

/**
 * 解析assets/school.xml：province（省）> city（市）> school（学校），名称都在name属性中
 */
public class XmlParserHandlers extends DefaultHandler {
	/**
	 * Top-level result, filled in document order.
	 */
	private List<ProvinceModels> provinceList = new ArrayList<ProvinceModels>();
	/**
	 * Last province started; new cities attach here.
	 */
	private ProvinceModels provinceModel;
	/**
	 * Last city started; new schools attach here.
	 */
	private CityModels cityModel;

	public List<ProvinceModels> getDataList() {
		return provinceList;
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) {
		// Elements are matched by qName, the tag name as written, and unknown tags are skipped.
		if (qName.equals("province")) {
			provinceModel = new ProvinceModels(attributes.getValue("name"),
					new ArrayList<CityModels>());
			provinceList.add(provinceModel);
		} else if (qName.equals("city")) {
			cityModel = new CityModels(attributes.getValue("name"),
					new ArrayList<SchoolModel>());
			// A city tag must come after some province tag, since it attaches to the last province
			// started.
			provinceModel.getCityList().add(cityModel);
		} else if (qName.equals("school")) {
			// A school tag must come after some city tag; it attaches to the last city started.
			cityModel.getSchoollist().add(
					new SchoolModel(attributes.getValue("name")));
		}
	}
}
