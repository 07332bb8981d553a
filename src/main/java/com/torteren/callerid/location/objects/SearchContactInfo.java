/*
 * Field names must equal the answer's JSON keys for Gson to fill them; absent keys leave null or
 * 0.
 */
package com.torteren.callerid.location.objects;

/**
 * The lookup API's answer, as Gson reads it.
 */
public class SearchContactInfo {

    public int status_code;
    public String msg;
    public InfoList infoList;

    public static class InfoList {
        public String name, address, image, carrier;
    }
}
