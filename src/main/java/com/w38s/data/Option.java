/*
 * Serializable value holder for an option's id, name and description, filled through setters and
 * read through getters.
 */
package com.w38s.data;

import java.io.Serializable;

/**
 * Being Serializable lets instances be put into Intent extras or Bundles.
 */
public class Option implements Serializable
{
    private int id;
    private String name;
    private String description;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCount(int count) {

    }
}
