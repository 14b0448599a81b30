/*
 * Holds ten text fields for a receipt, from title and address through to notes and reference. Each
 * starts as null until its setter replaces it with the given value.
 */
package com.sylavex;

/**
 * Manipulate receipt information
 */
public final class ReceiptInfo {
	/**
	 * All fields are public, so they can be read or changed directly without the accessors.
	 */
	public String title;
	public String street;
	public String postalCode;
	public String city;
	public String phone;
	public String country;
	public String email;
	public String website;
	public String notes;
	public String reference;

	public final String getTitle() {
		return this.title;
	}
	
	/**
	 * Setters store the value as given with no trimming or checks, so null and empty strings are
	 * kept.
	 */
	public final void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Street, postal code, phone, email, notes and reference have private getters, so code outside
	 * this class can read them only through the public fields.
	 */
	@SuppressWarnings("unused")
	private String getStreet() {
		return this.street;
	}

	public final void setStreet(String street) {
		this.street = street;
	}

	@SuppressWarnings("unused")
	private String getPostalCode() {
		return this.postalCode;
	}

	public final void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}
	
	public final String getCity() {
		return this.city;
	}

	public final void setCity(String city) {
		this.city = city;
	}

	@SuppressWarnings("unused")
	private String getPhone() {
		return this.phone;
	}

	public final void setPhone(String phone) {
		this.phone = phone;
	}

	public final String getCountry() {
		return this.country;
	}
	
	public final void setCountry(String country) {
		this.country = country;
	}

	@SuppressWarnings("unused")
	private String getEmail() {
		return this.email;
	}
	
	public final void setEmail(String email) {
		this.email = email;
	}

	public final String getWebsite() {
		return this.website;
	}
	
	public final void setWebsite(String website) {
		this.website = website;
	}

	@SuppressWarnings("unused")
	private String getNotes() {
		return this.notes;
	}
	
	public final void setNotes(String notes) {
		this.notes = notes;
	}

	@SuppressWarnings("unused")
	private String getReference() {
		return this.reference;
	}
	
	public final void setReference(String reference) {
		this.reference = reference;
	}

}
