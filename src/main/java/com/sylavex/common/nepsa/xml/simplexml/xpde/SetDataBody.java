/*
 * Holds the rows carried by a data update request.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class SetDataBody {

    /**
     * Required: a body with no row elements fails the read.
     */
    @ElementList(entry = "row", inline = true, required = true)
    private List<Row> rowList = new ArrayList<>();

    private List<Row> getRowList() {
        return rowList;
    }

    private void setRowList(List<Row> rowList) {
        this.rowList = rowList;
    }

}
