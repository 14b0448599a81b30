/*
 * Holds a person's contact and identity details as one XML element, read and written by the Simple
 * XML framework through field annotations. Scalar details are optional attributes and postal
 * addresses are repeated child elements. A field left null is not written and a missing attribute
 * stays null on read. Only email, language and primaryPhone can be set from outside, through
 * public final setters; the other accessors are private.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class PersonDetails {

    /**
     * Inline list: each address is written straight under this element as its own
     * "mailingAddressList" entry, with no wrapping element. The list starts empty rather than
     * null, so a person with no address has zero entries instead of a null field.
     */
    @ElementList(entry = "mailingAddressList", inline = true, required = false)
    private List<MailingAddress> mailingAddressList = new ArrayList<>();

    /**
     * Public and also reachable through setEmail; both paths write the same field.
     */
    @Attribute(required = false)
    public String email;

    @Attribute(required = false)
    private String backupEmail;

    /**
     * Gender is stored as an enum constant, so reading an attribute value that matches no
     * GenderTypeEnumeration constant fails the read instead of keeping the raw text.
     */
    @Attribute(required = false)
    private GenderTypeEnumeration gender;

    @Attribute(required = false)
    private String firstName;

    @Attribute(required = false)
    private String lastName;

    @Attribute(required = false)
    public String language;

    @Attribute(required = false)
    public String primaryPhone;

    @Attribute(required = false)
    private String secondaryPhone;

    /**
     * Kept as plain text; no date format is checked or parsed here.
     */
    @Attribute(required = false)
    private String birthday;

    private List<MailingAddress> getMailingAddressList() {
        return mailingAddressList;
    }

    private void setMailingAddressList(List<MailingAddress> mailingAddressList) {
        this.mailingAddressList = mailingAddressList;
    }

    private String getEmail() {
        return email;
    }

    /**
     * Final, so a subclass cannot change how the email attribute is filled in.
     */
    public final void setEmail(String email) {
        this.email = email;
    }

    private String getBackupEmail() {
        return backupEmail;
    }

    private void setBackupEmail(String backupEmail) {
        this.backupEmail = backupEmail;
    }

    private GenderTypeEnumeration getGender() {
        return gender;
    }

    private void setGender(GenderTypeEnumeration gender) {
        this.gender = gender;
    }

    private String getFirstName() {
        return firstName;
    }

    private void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    private String getLastName() {
        return lastName;
    }

    private void setLastName(String lastName) {
        this.lastName = lastName;
    }

    private String getLanguage() {
        return language;
    }

    public final void setLanguage(String language) {
        this.language = language;
    }

    private String getPrimaryPhone() {
        return primaryPhone;
    }

    public final void setPrimaryPhone(String primaryPhone) {
        this.primaryPhone = primaryPhone;
    }

    private String getSecondaryPhone() {
        return secondaryPhone;
    }

    private void setSecondaryPhone(String secondaryPhone) {
        this.secondaryPhone = secondaryPhone;
    }

    private String getBirthday() {
        return birthday;
    }

    private void setBirthday(String birthday) {
        this.birthday = birthday;
    }

}
