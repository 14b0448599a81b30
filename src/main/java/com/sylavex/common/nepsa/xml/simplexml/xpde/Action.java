package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

/**
 * Every action needs id, label, applicationIdentifier and formName, and Simple XML fails to read
 * an action element missing any of them. Property entries are optional and appear as repeated
 * property children directly under the action.
 */
public class Action {

    /**
     * 
     * The property elements of this action.
     * {@link Property }
     * 
     */
    @ElementList(inline = true, entry = "property", required = false)
    private List<Property> propertyList = new ArrayList<Property>();

    @Attribute(required = true)
    private String id;

    @Attribute(required = true)
    private String label;

    @Attribute(required = true)
    private String applicationIdentifier;

    @Attribute(required = true)
    private String formName;

    /**
     * 
     * Gets the value of the property property.
     * {@link Property }
     * 
     */
    private List<Property> getPropertyList() {
        // Returns the live list, so the caller's changes show in the next serialization.
        return this.propertyList;
    }

    /**
     * 
     * Sets the value of the property property.
     * {@link Property }
     * 
     */
    private void setPropertyList(List<Property> propertyList) {
        // Replaces the list outright; this object keeps no reference to the previous one.
        this.propertyList = propertyList;
    }

    /**
     * Obtains the value of the id property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getId() {
        return this.id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param id allowed object is {@link String }
     * 
     */
    private void setId(String id) {
        this.id = id;
    }

    /**
     * Obtains the value of the label property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getLabel() {
        return this.label;
    }

    /**
     * Sets the value of the label property.
     * 
     * @param label allowed object is {@link String }
     * 
     */
    private void setLabel(String label) {
        this.label = label;
    }

    /**
     * Obtains the value of the applicationIdentifier property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getApplicationIdentifier() {
        return this.applicationIdentifier;
    }

    /**
     * Sets the value of the applicationIdentifier property.
     * 
     * @param applicationIdentifier allowed object is {@link String }
     * 
     */
    private void setApplicationIdentifier(String applicationIdentifier) {
        this.applicationIdentifier = applicationIdentifier;
    }

    /**
     * Obtains the value of the formName property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getFormName() {
        return this.formName;
    }

    /**
     * Sets the value of the formName property.
     * 
     * @param formName allowed object is {@link String }
     * 
     */
    private void setFormName(String formName) {
        this.formName = formName;
    }
}
