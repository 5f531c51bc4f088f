/*
 * Plain holder for one FAQ entry, filled through setters and read back through its title and
 * content getters.
 */
package com.w38s.data;

/**
 * A FAQ entry: the title is the question, the content its answer.
 */
public class FaqItem
{
    private int id;
    private String title;
    private String content;

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
