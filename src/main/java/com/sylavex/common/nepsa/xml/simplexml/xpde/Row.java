/*
 * Describes one row of a data view as a set of repeated field and action elements, plus an
 * optional id and an actionable flag. Both lists start empty.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class Row {

    /**
     * Inline: each field becomes its own "field" element directly inside the row.
     */
    @ElementList(entry = "field", inline = true, required = false)
    public List<RowField> fieldList = new ArrayList<>();

    /**
     * Inline "action" elements follow the field entries, with no wrapping element.
     */
    @ElementList(entry = "action", inline = true, required = false)
    private List<Action> actionList = new ArrayList<>();

    @Attribute(required = false)
    private String id;

    /**
     * Boxed Boolean, so a missing attribute stays null, which is not the same as false.
     */
    @Attribute(required = false)
    private Boolean actionable;

    public final List<RowField> getFieldList() {
        return fieldList;
    }

    private void setFieldList(List<RowField> fieldList) {
        this.fieldList = fieldList;
    }

    private List<Action> getActionList() {
        return actionList;
    }

    private void setActionList(List<Action> actionList) {
        this.actionList = actionList;
    }

    private String getId() {
        return id;
    }

    private void setId(String id) {
        this.id = id;
    }

    private Boolean getActionable() {
        return actionable;
    }

    private void setActionable(Boolean actionable) {
        this.actionable = actionable;
    }

}
