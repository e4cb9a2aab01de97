/*
 * Mutable result holder that the CallTracerDatabase lookups fill in place and return. Each lookup
 * writes only some fields: numSeries, carrier and telCircle for most countries, plus city,
 * moreCities, lat and lon for the US/Canada lookup. Fields a lookup does not touch keep whatever
 * the caller set before. bitmap, count and numberType have no setters, so they stay null or 0 and
 * are only seen through toString.
 */
package com.dravilix.calltalk.location;

import android.graphics.Bitmap;

public class CallInfo {
    private Bitmap bitmap;
    private int count;
    private String textviewContactName;
    private String carrier;
    private String city;
    /**
     * Stays 0.0 unless a lookup finds a non-empty latitude, so 0.0 can mean either no data or a
     * real zero.
     */
    private double lat;
    private double lon;
    private String moreCities;
    private String number;
    private String numberType;
    /**
     * Holds the code a lookup matched, or 0 after a miss. The India and US/Canada lookups leave it
     * unchanged on a miss.
     */
    private int numSeries;
    private String telCircle;

    public String getCarrier() {
        return carrier;
    }

    public String getCity() {
        return city;
    }

    public String getMoreCities() {
        return moreCities;
    }

    public String getNumber() {
        return number;
    }

    public String getTelCircle() {
        return telCircle;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setTextviewContactName(String textviewContactName) {
        this.textviewContactName = textviewContactName;
    }

    public void setPlaceholder(String placeholder) {
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    public void setMoreCities(String moreCities) {
        this.moreCities = moreCities;
    }

    public void setNumSeries(int numSeries) {
        this.numSeries = numSeries;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTelCircle(String telCircle) {
        this.telCircle = telCircle;
    }

    @Override
    public String toString() {
        // bitmap, count and numberType print here as null or 0, because nothing in this class ever
        // assigns them.
        return "CallInfo{number='" + number + '\'' + ", numSeries=" + numSeries + ", carrier='" + carrier + '\'' + ", telCircle='" + telCircle + '\'' + ", textviewContactName='" + textviewContactName + '\'' + ", mbitmap=" + bitmap + ", lat=" + lat + ", lon=" + lon + ", city='" + city + '\'' + ", count=" + count + ", numberType='" + numberType + '\'' + ", moreCities='" + moreCities + '\'' + '}';
    }
}
