package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Column {

    /**
     * 
     * The property elements of this column.
     * 
     */
    @ElementList(inline = true, entry = "property", required = false)
    private List<Property> propertyList = new ArrayList<Property>();

    /**
     * Required: an element lacking id fails to read, and the field must be set before writing.
     */
    @Attribute(required = true)
    private String id;

    /**
     * Integer rather than int, so an absent rank stays null. Text that is not a whole number fails
     * the read.
     */
    @Attribute(required = false)
    private Integer rank;

    @Attribute(required = false)
    private String label;

    @Attribute(required = false)
    private String format;

    /**
     * 
     * Gets the property elements of this column.
     * 
     */
    private List<Property> getPropertyList() {
        // Returns the live list. It starts empty, so entries can be added without a null check.
        return this.propertyList;
    }

    /**
     * 
     * Sets the property elements of this column.
     * 
     */
    private void setPropertyList(List<Property> propertyList) {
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
     * Obtains the value of the rank property.
     * 
     * @return possible object is {@link Integer }
     * 
     */
    private Integer getRank() {
        return this.rank;
    }

    /**
     * Sets the value of the rank property.
     * 
     * @param rank allowed object is {@link Integer }
     * 
     */
    private void setRank(Integer rank) {
        this.rank = rank;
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
     * Obtains the value of the format property.
     * 
     * @return possible object is {@link String }
     * 
     */
    private String getFormat() {
        // Kept as raw text; nothing here interprets it.
        return this.format;
    }

    /**
     * Sets the value of the format property.
     * 
     * @param format allowed object is {@link String }
     * 
     */
    private void setFormat(String format) {
        this.format = format;
    }
}
