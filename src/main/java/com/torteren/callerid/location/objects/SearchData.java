/*
 * Holds one lookup result, its field names being the keys of the saved history JSON. With the
 * number-only equality, list checks such as contains or indexOf find the saved entry for a number
 * whatever its other details.
 */
package com.torteren.callerid.location.objects;

import java.util.Objects;

/**
 * One looked-up number, as shown in a result row and saved (as JSON) in the search history.
 * Two entries are equal when their country code and phone number are, whatever else they hold.
 */
public class SearchData {

    /**
     * Only name is public and lacks a getter; the adapter reads the field directly.
     */
    public String name;
    private String address, image, carrier, cc, phonenumber;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getCarrier() {
        return carrier;
    }

    public void setCarrier(String carrier) {
        this.carrier = carrier;
    }

    public String getCc() {
        return cc;
    }

    public void setCc(String cc) {
        this.cc = cc;
    }

    public String getPhonenumber() {
        return phonenumber;
    }

    public void setPhonenumber(String phonenumber) {
        this.phonenumber = phonenumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * instanceof also rejects null; both fields compare null-safely, so two entries with null cc
     * and phonenumber are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof SearchData)) {
            return false;
        }
        SearchData other = (SearchData) o;
        return Objects.equals(cc, other.cc) && Objects.equals(phonenumber, other.phonenumber);
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal entries hash alike.
        return Objects.hash(cc, phonenumber);
    }
}
