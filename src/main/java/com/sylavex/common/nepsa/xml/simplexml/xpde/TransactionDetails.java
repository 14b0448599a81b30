/*
 * Describes a transaction with a set of property entries plus description, IP, latitude and
 * longitude values, mapped to XML by Simple XML through the annotated fields. Every part is
 * optional. The coordinates are kept as strings, so no numeric parsing or range check happens
 * here.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class TransactionDetails {

	/**
	 * Inline: each Property is written as a sibling property element with no wrapping list
	 * element. The constructor starts the list empty.
	 */
	@ElementList(inline = true, entry = "property", required = false)
	private List<Property> propertyList;

	/**
	 * The four strings are attributes on this element and are omitted when null.
	 */
	@Attribute(required = false)
	private String description;
	@Attribute(required = false)
	private String ip;
	@Attribute(required = false)
	private String latitude;
	@Attribute(required = false)
	private String longitude;

	public TransactionDetails() {
		propertyList = new ArrayList<Property>();
	}

	private List<Property> getPropertyList() {
		return propertyList;
	}

	private void setPropertyList(final List<Property> propertyList) {
		this.propertyList = propertyList;
	}

	private String getDescription() {
		return description;
	}

	private void setDescription(final String description) {
		this.description = description;
	}

	private String getIp() {
		return ip;
	}

	private void setIp(final String ip) {
		this.ip = ip;
	}

	private String getLatitude() {
		return latitude;
	}

	private void setLatitude(final String latitude) {
		this.latitude = latitude;
	}

	private String getLongitude() {
		return longitude;
	}

	private void setLongitude(final String longitude) {
		this.longitude = longitude;
	}

}
