/*
 * Holds an id and a pincode as mutable strings. The no-argument constructor starts both as empty
 * strings, and only the pincode has a getter.
 */
package com.jalbevio.dnotes.model;

public class Credentials {

    private String id;
    private String pincode;

    public Credentials() {
        this("", "");
    }

    public Credentials(String id, String pincode) {
        this.id = id;
        this.pincode = pincode;
    }

    public String getPincode() {
        return pincode;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setPincode(String pincode) {
        this.pincode = pincode;
    }
}
