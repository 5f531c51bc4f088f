/*
 * Holds a province's id, name and city list; getCities returns the same list given to setCities,
 * or null if none was set.
 */
package com.w38s.data;

import java.util.ArrayList;

public class Province
{
    private int id;
    private String name;
    private ArrayList<City> cities;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<City> getCities() {
        return cities;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setCities(ArrayList<City> cities) {
        this.cities = cities;
    }
}
