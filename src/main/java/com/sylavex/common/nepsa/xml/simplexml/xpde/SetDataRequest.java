/*
 * Describes a data update aimed at a named view: an optional header and body, and a mandatory view
 * name attribute.
 */
package com.sylavex.common.nepsa.xml.simplexml.xpde;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Order;

/**
 * Header is written before body.
 */
@Order(elements = {"header", "body"})
public class SetDataRequest {
    @Element(required = false)
    private SetDataHeader header;

    @Element(required = false)
    private SetDataBody body;

    // Required: the request cannot be read without a view name, and writing it with a null name
    // fails too.
    @Attribute(required = true)
    private String viewName;

    private SetDataHeader getHeader() {
        return header;
    }

    private void setHeader(SetDataHeader header) {
        this.header = header;
    }

    private SetDataBody getBody() {
        return body;
    }

    private void setBody(SetDataBody body) {
        this.body = body;
    }

    private String getViewName() {
        return viewName;
    }

    private void setViewName(String viewName) {
        this.viewName = viewName;
    }
}
