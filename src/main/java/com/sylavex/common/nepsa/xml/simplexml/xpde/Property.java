package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;

/**
 * A key and value pair carried by users, customers, columns and actions.
 */
public class Property {

    @Attribute(required = false)
    public String key;

    @Attribute(required = false)
    public String value;
}
