/*
 * Converts enum constants to and from text for the Simple XML framework, using each constant's
 * toString as its text form; write emits that string and read looks it up among the constants of
 * the class given at construction, which must be an enum class.
 */
package com.sylavex.common.nepsa.xml.simplexml;

import org.simpleframework.xml.transform.Transform;

public class MyEnumTransform implements Transform<Enum> {
    private final Class type;

    public MyEnumTransform(Class type){
        this.type=type;
    }
    /**
     * Scans constants in declaration order and returns the first whose toString equals the input,
     * so duplicate strings resolve to the earlier constant; no match, including null input, gives
     * null.
     */
    private Enum findConstant(String stringValue){
        Enum[] vals = (Enum[]) type.getEnumConstants();
        for(Enum e:vals){
            if(nameOf(e).equals(stringValue)) {
                return e;
            }
        }
        return null;
    }

    private static String nameOf(Enum e) {
        String value;
        value = e.toString();
        //code to extract value from enum
        return value;
    }

    public String write(Enum value){
        Enum constant = value;
        return nameOf(constant);
    }

    public Enum read(String value){
        return findConstant(value);
    }
}
