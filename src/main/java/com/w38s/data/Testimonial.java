/*
 * Holds one testimonial filled through setters; readers get whether the author is a registered
 * user, along with the name, phone, message and date string.
 */
package com.w38s.data;

public class Testimonial
{
    private int id;
    private boolean isUser;
    private String name;
    private String phone;
    private boolean published;
    private String message;
    private int timestamp;
    private String date;

    /**
     * Reports the isUser flag, which stays false until setIsUser(true) is called.
     */
    public boolean isRegistered() {
        return isUser;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the value stored by setPhone.
     */
    public String getPhoneNumber() {
        return phone;
    }

    public String getMessage() {
        return message;
    }

    public String getDate() {
        return date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setIsUser(boolean isUser) {
        this.isUser = isUser;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTimestamp(int timestamp) {
        this.timestamp = timestamp;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
