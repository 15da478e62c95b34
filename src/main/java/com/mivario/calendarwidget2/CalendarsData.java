/*
 * Holds one calendar's settings and converts them to and from a string map, packing the custom
 * color and two 4-bit flags into one "data" integer.
 */
package com.mivario.calendarwidget2;

import java.util.HashMap;

public class CalendarsData {
    int id = -1;
    int defColor = 0;
    int color = 0;
    int fAllDay = 0;
    int fTimed = 0;
    String url = null;
    String dName = null;
    boolean fDefault = true;
    boolean fSelected = true;

    public CalendarsData() {
    }

    public CalendarsData(String id, String url, String color, String dName, String selected, String data) {
        this();
        // A null id leaves every default in place, including fDefault and fSelected as true.
        if (id != null) {
            this.id = Integer.parseInt(id);
            this.url = url;
            this.defColor = Integer.parseInt(color != null ? color : "0");
            this.dName = dName != null ? dName : "";
            // Null or "0" means unselected; any other string counts as selected.
            this.fSelected = selected != null && !selected.equals("0");
            if (data == null) {
                this.fDefault = true;
            } else {
                // Bits 0-23 hold the color, which gets a full alpha byte, and bits 24-27 hold
                // fAllDay. For example, data 33488896 (0x01FF0000) gives color 0xFFFF0000 and
                // fAllDay 1.
                int temp = Integer.parseInt(data);
                this.color = 0xff000000 | temp;
                this.fAllDay = (temp & 0x0f000000) >> 24;
                this.fTimed = (temp & 0xf0000000) >> 28;
                this.fDefault = false;
            }
        }
    }

    public CalendarsData(HashMap<String,String> calendar) {
        this(calendar.get("id"),
             calendar.get("url"),
             calendar.get("color"),
             calendar.get("displayName"),
             calendar.get("selected"), 
             calendar.get("data"));
    }

    public HashMap<String,String> getHashMap() {
        HashMap<String,String> calendar = new HashMap<String,String>();
        calendar.put("id",Integer.toString(id));
        calendar.put("url",url);
        calendar.put("color",Integer.toString(defColor));
        calendar.put("displayName",dName);
        calendar.put("selected",fSelected?"1":"0");
        // A default calendar stores a null "data", which the map constructor reads back as
        // fDefault.
        if (fDefault) {
            calendar.put("data",null);
        }else{
            // Rebuilds the same bit layout, dropping the alpha byte from color.
            int temp = fAllDay << 24;
                temp |= fTimed << 28;
            calendar.put("data",Integer.toString(temp | (color & 0x00ffffff)));
        }
        return calendar;
    }
}
