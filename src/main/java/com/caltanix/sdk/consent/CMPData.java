/*
 * Holds one CMP element, either a purpose or a vendor: its id, name, selection type, display flag,
 * element type, an ATT-reject hide flag, and JSON arrays of the elements it affects and is
 * affected by.
 */
package com.caltanix.sdk.consent;

import org.json.JSONArray;

public class CMPData {
    /**
     * id : CS3
     * type : toggle
     * name : CS3 Name
     * affects : [{"elementType":"Purpose","id":"CS1","type":"selected"},{"elementType":"Purpose","id":"CS5","type":""},{"elementType":"Purpose","id":"CS6","type":""}]
     * affectedBy : [{"elementType":"Vendor","id":"28","type":""},{"elementType":"Vendor","id":"199","type":""}]
     * attRejectHide : false
     */

    public String id;

    public String selectedType;

    public boolean display;

    public String name;
    public CustomCMPElementType elementType;
    public JSONArray affectArray;
    public JSONArray affectedArray;
    public boolean attRejectHide;
}
