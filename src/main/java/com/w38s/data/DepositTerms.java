/*
 * Holds the deposit limits and options as plain values: a flag, the overall min, max and multiple,
 * a DepositDays object and a list of PaymentMethod entries. Nothing here checks an amount against
 * them; callers read the values through the getters and compare amounts themselves. DepositDays
 * and the rate, round and template of a method have setters only, so they cannot be read back
 * through these classes.
 */
package com.w38s.data;

import java.util.ArrayList;

/**
 * Deposit rules: overall range, required multiple, opening days and the methods with their own
 * range (a method max of 0 means no upper limit).
 */
public class DepositTerms
{
    /**
     * False until setAllowDeposit(true) runs.
     */
    private boolean allowDeposit;
    /**
     * min, max and multiple are ints kept as given, each 0 until set.
     */
    private int min;
    private int max;
    private int multiple;
    private DepositDays days;
    /**
     * The list is stored and returned by reference, not copied, so changes through the getter
     * reach this object.
     */
    private ArrayList<PaymentMethod> paymentMethods;

    public boolean isAllowDeposit() {
        return allowDeposit;
    }

    public int getMin() {
        return min;
    }

    public int getMax() {
        return max;
    }

    public int getMultiple() {
        return multiple;
    }

    public ArrayList<PaymentMethod> getPaymentMethods() {
        return paymentMethods;
    }

    public void setAllowDeposit(boolean allowDeposit) {
        this.allowDeposit = allowDeposit;
    }

    public void setMin(int min) {
        this.min = min;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMultiple(int multiple) {
        this.multiple = multiple;
    }

    public void setDays(DepositDays days) {
        this.days = days;
    }

    public void setPaymentMethods(ArrayList<PaymentMethod> paymentMethods) {
        this.paymentMethods = paymentMethods;
    }

    /**
     * One string per weekday, each null until its setter runs.
     */
    public static class DepositDays
    {
        private String sunday;
        private String monday;
        private String tuesday;
        private String wednesday;
        private String thursday;
        private String friday;
        private String saturday;

        public void setSunday(String sunday) {
            this.sunday = sunday;
        }

        public void setMonday(String monday) {
            this.monday = monday;
        }

        public void setTuesday(String tuesday) {
            this.tuesday = tuesday;
        }

        public void setWednesday(String wednesday) {
            this.wednesday = wednesday;
        }

        public void setThursday(String thursday) {
            this.thursday = thursday;
        }

        public void setFriday(String friday) {
            this.friday = friday;
        }

        public void setSaturday(String saturday) {
            this.saturday = saturday;
        }
    }

    /**
     * Static, so each method is built on its own and added to the list passed to
     * setPaymentMethods.
     */
    public static class PaymentMethod
    {
        private String id;
        private String name;
        /**
         * rate, round and template are set but have no getters here.
         */
        private int rate;
        private int round;
        private int min;
        private int max;
        private String template;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public int getMin() {
            return min;
        }

        /**
         * For example, with min 10000 and max 0, an amount of 5000000 meets both bounds, while the
         * same amount against a max of 1000000 does not.
         */
        public int getMax() {
            return max;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setRate(int rate) {
            this.rate = rate;
        }

        public void setRound(int round) {
            this.round = round;
        }

        public void setMin(int min) {
            this.min = min;
        }

        public void setMax(int max) {
            this.max = max;
        }

        public void setTemplate(String template) {
            this.template = template;
        }
    }
}
