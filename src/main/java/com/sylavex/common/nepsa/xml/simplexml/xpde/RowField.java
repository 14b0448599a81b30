package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

/**
 * One named value of a table row or of a filter.
 */
public class RowField {

    @Attribute(required = false)
    public String id;

    @Attribute(required = false)
    public String val;
}
