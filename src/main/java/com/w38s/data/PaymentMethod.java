/*
 * Holds one payment method, filled through setters; its id, name and disabled flag are what
 * callers can read back.
 */
package com.w38s.data;

/**
 * An order payment method. Its code is its id (e.g. "balance").
 */
public class PaymentMethod
{
    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean disabled;

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * disabled defaults to false, so a method counts as enabled unless setDisabled(true) is
     * called.
     */
    public boolean isDisabled() {
        return disabled;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * setCode and setId write the same field, so whichever is called last decides what getId
     * returns.
     */
    public void setCode(String code) {
        this.id = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
}
