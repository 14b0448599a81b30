/*
 * Builds and parses a flat text message of named fields, each written as the name in square
 * brackets followed by its value. setField appends one escaped pair to the public data string.
 * getField finds the n-th pair with a given name and unescapes its value, and getFieldName reads
 * names by position. Values are escaped so that a raw '[' in data always starts a name, which is
 * what lets the readers end a value at the next '['. Field names may repeat, since setField never
 * checks what data already holds.
 */
package com.sylavex;

import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

public final class NepMessage
{
    private static final int MAX_FIELD_NAME_SIZE	= 32;
    /**
     * Value limit in chars, 8 * 1024 * 1024; it is checked before escaping, so the stored text can
     * grow past it.
     */
    private static final int MAX_FIELD_VALUE_SIZE	= 8388608;
    private static final char FIELD_START_SEP_CHAR	= '[';
    private static final String FIELD_START_SEP	= "[";
    private static final char FIELD_END_SEP_CHAR	= ']';
    private static final String FIELD_END_SEP        = "]";
    private static final char ESCAPE_CHAR            = '/';
    private static final String ESCAPE       		= "/";
    private static final char ESCAPE_FIELD_START_CHAR= '{';
    private static final char ESCAPE_FIELD_END_CHAR  = '}';
    private static final String ESCAPE_ESCAPE        = "//";
    private static final String ESCAPE_FIELD_START   = "/{";
    private static final String ESCAPE_FIELD_END     = "/}";

    /**
     * Serialized message; within this class it starts empty and only setField appends to it,
     * though callers may also assign it directly.
     */
    public String data;
    public NepMessage() { this.data = ""; }

    /**
     * Returns 1 after appending, or -1 for a null or too long name, a name containing a bracket,
     * or a null or too long value; every rejection returns before data changes.
     */
    public final int setField(String field, String value)
    {
        if (field == null)
        {
            BufferingLogger.instance.severe("NepMessage::clear() setNepField field == null");
            return -1;
        }
        if (field.length() > MAX_FIELD_NAME_SIZE)
        {
            BufferingLogger.instance.severe("NepMessage::clear() strlen(field) > MAX_FIELD_NAME_SIZE");
            return -1;
        }
        if (field.contains(FIELD_START_SEP))
        {
            BufferingLogger.instance.severe("NepMessage::clear() strchr(field, FIELD_START_SEP) != null");
            return -1;
        }
        if (field.contains(FIELD_END_SEP))
        {
            BufferingLogger.instance.severe("NepMessage::clear() strchr(field, FIELD_END_SEP) != null");
            return -1;
        }

        String newfield = FIELD_START_SEP;
        newfield += field;
        newfield += FIELD_END_SEP;
        
        if (value == null)
        {
            BufferingLogger.instance.severe("NepMessage::clear() setNepField value == null for " + field);
            return -1;
        }
        if (value.length() > MAX_FIELD_VALUE_SIZE)
        {
            BufferingLogger.instance.severe("NepMessage::clear() strlen(value) > MAX_FIELD_VALUE_SIZE");
            return -1;
        }
        
        // escape values
        String newvalue = value; 
        // '/' must be doubled first, because running it after the bracket replacements would also
        // double the '/' they insert; for example "a[b/" becomes "a[b//" and then "a/{b//".
        newvalue = newvalue.replace(ESCAPE, ESCAPE_ESCAPE);
        newvalue = newvalue.replace(FIELD_START_SEP, ESCAPE_FIELD_START); 
        newvalue = newvalue.replace(FIELD_END_SEP, ESCAPE_FIELD_END); 
        
        // write field and value
        data += newfield;
        // Pairs are appended, never replaced, so two calls with the same name store two entries
        // that getField reaches with index 0 and index 1.
        data += newvalue;
        return 1;
    }

    // Find if a String has any latin-1 accented character
    private static boolean hasAccentedChars(String value) 
    {
    	// Each char of a Latin-1 string becomes one signed byte, so 0xE0, 0xE8 and 0xE9 show up as
    	// -32, -24 and -23. The method returns true as soon as one of those bytes is found and
    	// false otherwise, including for an empty string; the labelled break is what keeps
    	// isLatin1 false once it is set.
    	boolean isLatin1 = true;
    	try
		{
    	    byte[] data = value.getBytes(StandardCharsets.ISO_8859_1);
    	    findAccent:
    	    for(byte c: data)
    	    {
    	    	switch(c)
    	        {
    	    		// '\u00E0' : à
    	    		// '\u00E8' : è
    	    		// '\u00E9' : é
    	        	case -32: 
    	        	case -24: 
    	        	case -23: 
    	        		isLatin1 = false;
    	        		break findAccent;
    	        	default :
    	        		isLatin1 = true;
    	        }	    	
    	    }
		}
		catch (Exception e) {}
    	return (!isLatin1);
    } 
    
    public final String getField(String field) { return this.getField(field, 0); }
    /**
     * index counts occurrences of the same name from 0, and null comes back for an invalid name or
     * when fewer than index+1 occurrences exist. The value runs from just after the matched
     * "[name]" to the next '[' or the end of data; for data "[A]x/{y[B]z", getField("A") yields
     * "x[y".
     */
    public final String getField(String field, int index) 
    {
        if (field == null) return null;
        if (field.length() > MAX_FIELD_NAME_SIZE) return null;
        if (field.contains(FIELD_START_SEP)) return null;
        if (field.contains(FIELD_END_SEP)) return null;
        
        String sField = FIELD_START_SEP;
        sField += field;
        sField += FIELD_END_SEP;
        int toff = 0;

        for (int i = 0; i <= index; i++)
        {
            // Each search resumes after the previous match, so index 1 finds the second "[name]".
            toff = data.indexOf(sField, toff);
            if (toff <0) return null;
            toff += sField.length();
        }
        
        int topt = data.indexOf(FIELD_START_SEP, toff);
        if (topt < 0)
        {
        	// With no later field, the value runs to the end, and this sum equals data.length().
        	topt = toff + data.substring(toff).length();
        }

        String value = data.substring(toff, topt);

        // These names are decoded as UTF-8 from the chars' byte values, so UTF-8 bytes C3 A9
        // stored as two chars come back as "é". TEXT is treated as UTF-8 only when it holds none
        // of the checked accented Latin-1 bytes; every other field stays Latin-1.
        boolean isUtf8 = false;
        switch (field)
        {
            case "HOLDER_TICKET":
            case "MERCHANT_TICKET":
            case "SMS_TICKET":
            case "MERCHANT_LABEL":
            	isUtf8 = true;
            	break;
            case "TEXT":
            	isUtf8 = !hasAccentedChars(value);
            	break;
            default:	
        }
        
        return unescape(value, isUtf8);
    }
    
    /**
     * Turns chars into bytes, one per char, then drops each '/' and keeps the char after it,
     * mapping '{' to '[' and '}' to ']', so "//" yields "/". Reads come from s and writes go to d,
     * with d never ahead of s, so the compaction works inside the same array and d ends as the
     * decoded length; "x/{y" gives bytes x [ y with d equal to 3.
     */
    private static String unescape(String value, boolean isUtf8) 
    {	
        byte[] vt = null;
        byte c;
        
        int s;
        int d;
        int size = value.length();
        
        try
		{
        	vt = value.getBytes("ISO-8859-1");
		} 
        catch (UnsupportedEncodingException e) 
        {
			vt = value.getBytes();
		} 

        for(s=d=0; s < size; ++s, ++d)
    	{
    		c = vt[s];
    		if (c==ESCAPE_CHAR)
    		{
    			++s;
    			c = vt[s];
    			if (c == ESCAPE_FIELD_START_CHAR) 
    				c = FIELD_START_SEP_CHAR;
       			else if (c == ESCAPE_FIELD_END_CHAR) 
       				c = FIELD_END_SEP_CHAR;
    		}
    		// Until the first escape, d equals s and the byte is already in place.
    		if (d!=s)
    		{
    			vt[d] = c;
    		}   		
    	}
      
        String res = null;
        try 
        {
			res = (isUtf8 ? new String(vt, 0, d, "UTF-8") : new String(vt, 0, d, "ISO-8859-1"));
		} 
        catch (UnsupportedEncodingException e) 
        {
			res = new String(vt, 0, d);
		} 
        return res;
    }
    
    /**
     * Counts '[' from the start, since after escaping only names begin with one, then returns the
     * text up to the following ']'; for "[A]1[B]2", index 1 gives "B" and index 2 gives null.
     */
    public final String getFieldName(int index)
    {
        int toff = 0;
        // skip to the start of the index-th field name
        for (int i = 0; i <= index; i++)
        {
            toff = data.indexOf(FIELD_START_SEP, toff);
            if (toff <0) return null;
            toff += 1;
        }

        int topt = data.indexOf(FIELD_END_SEP, toff);
        if (topt < 0) return null;

        return data.substring(toff, topt);
    }
}
