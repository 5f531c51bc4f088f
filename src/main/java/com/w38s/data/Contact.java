/*
 * A name, a phone and a photo string. getPhone and getPhoneNumber return the same phone, and
 * getPhoto and getPhotoUrl the same photo.
 */
package com.w38s.data;

/**
 * A phone-book contact. The photo is a URI string and may be null.
 */
public class Contact
{
    private String name;
    private String phone;
    private String photo;

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public String getPhoneNumber() {
        return phone;
    }

    public String getPhoto() {
        return photo;
    }

    public String getPhotoUrl() {
        return photo;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }
}
