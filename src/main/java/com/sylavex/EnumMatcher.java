/*
 * Gives Simple XML a MyEnumTransform for every enum type and no transform for any other type.
 */
package com.sylavex;

import com.sylavex.common.nepsa.xml.simplexml.MyEnumTransform;

import org.simpleframework.xml.transform.Matcher;
import org.simpleframework.xml.transform.Transform;

final class EnumMatcher implements Matcher {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public final Transform match(Class type) throws Exception {
        Transform transformer;
        if (type.isEnum()) {

            transformer = new MyEnumTransform(type);
        } else {
            // A null result tells Simple XML that this matcher has no transform for the type.
            transformer = null;
        }
        return transformer;
    }    
}
