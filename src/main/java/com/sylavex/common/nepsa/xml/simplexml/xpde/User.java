/*
 * Carries user identity for an XML message: a list of property entries, an optional personDetails
 * element, and uid, passwd and token as attributes, all mapped by Simple XML through the fields.
 * Every part is optional, so a user element may hold any subset of them.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Order;

/**
 * Output places all property entries before personDetails.
 */
@Order(elements = { "property", "personDetails" })
public class User {

	// Inline list of sibling property elements. The constructor starts it empty, so a newly built
	// User never has a null list.
	@ElementList(inline = true, entry = "property", required = false)
	public List<Property> propertyList;

	@Element(required = false)
	public PersonDetails personDetails;

	@Attribute(required = false)
	public String uid;

	// Whenever this value is non-null, it is written into the serialized XML as an attribute of
	// the user element.
	@Attribute(required = false)
	public String passwd;

	@Attribute(required = false)
	public String token;

	public User() {
		propertyList = new ArrayList<Property>();
	}

	public final List<Property> getPropertyList() {
		return propertyList;
	}

	private void setPropertyList(final List<Property> propertyList) {
		this.propertyList = propertyList;
	}

	public final PersonDetails getPersonDetails() {
		return personDetails;
	}

	public final void setPersonDetails(final PersonDetails personDetails) {
		this.personDetails = personDetails;
	}

	private String getUid() {
		return uid;
	}

	public final void setUid(final String uid) {
		this.uid = uid;
	}

	private String getPasswd() {
		return passwd;
	}

	public final void setPasswd(final String passwd) {
		this.passwd = passwd;
	}

	public final String getToken() {
		return token;
	}

	public final void setToken(final String token) {
		this.token = token;
	}

}
