/*
 * Holds one notification, filled field by field through setters and read back through getters,
 * with no logic beyond returning what was stored.
 */
package com.w38s.data;

/**
 * A user notification. Notifications for admins count as important.
 */
public class Notification
{
    private int id;
    private String title;
    private String message;
    private String link;
    /**
     * read defaults to false as a Java field default, so a notification counts as unread until
     * setRead(true) is called.
     */
    private boolean read;
    private boolean feedback;
    private boolean forAdmin;
    private String date;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String getLink() {
        return link;
    }

    public boolean isRead() {
        return read;
    }

    /**
     * Importance comes from the forAdmin flag, so calling setForAdmin(true) is the only way to
     * make this return true.
     */
    public boolean isImportant() {
        return forAdmin;
    }

    public String getDate() {
        return date;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public void setFeedback(boolean feedback) {
        this.feedback = feedback;
    }

    public void setForAdmin(boolean forAdmin) {
        this.forAdmin = forAdmin;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
