package com.miritix.treadmill.pub.entity;

/**
 * One column of ColumnView: its title, value and unit, and rate, the value's share of the largest
 * value, which ColumnView works out itself.
 */
public class ColumnEntity {

    private String title;
    private float value;
    private String unit;
    private float rate;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public float getValue() {
        return value;
    }

    public void setValue(float value) {
        this.value = value;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public float getRate() {
        return rate;
    }

    public void setRate(float rate) {
        this.rate = rate;
    }
}
