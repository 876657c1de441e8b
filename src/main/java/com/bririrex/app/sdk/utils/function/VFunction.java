/*
 * Holds one function entry read from XML attributes: a missing name becomes empty, a missing
 * enable counts as on, and value stays null.
 */
package com.bririrex.app.sdk.utils.function;

import org.xml.sax.Attributes;

/** One <function name=".." enable="true|false"/> of a firmware function file. */
public class VFunction {
    private String name = "";
    private boolean enable = true;
    private String value;

    public void init(Attributes attrs) {
        String n = attrs.getValue("name");
        name = n == null ? "" : n;
        String e = attrs.getValue("enable");
        // "yes" or "0" disable; only "true" in any case, "1" or no attribute enable.
        enable = e == null || "true".equalsIgnoreCase(e) || "1".equals(e);
        value = attrs.getValue("value");
    }

    public String getName() { return name; }
    public boolean isEnable() { return enable; }
    public String getValue() { return value; }
}
