/*
 * Holds the signed-in user's profile, balance and counters, plus a nested AccountVerification for
 * the verification flags and related strings. Values arrive only through setters. Getters read
 * back the name, contact fields, print header and verification object, while id, username,
 * balance, status, type, counters and registration date can only be set here.
 */
package com.w38s.data;

import java.io.Serializable;

/**
 * The signed-in account. Travels as an intent extra, so it and its verification are Serializable.
 */
public class Account implements Serializable
{
    /**
     * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing
     * or retyping a field changes it.
     */
    private int id;
    private String username;
    private String name;
    private String email;
    private String gender;
    private String phone;
    private String address;
    /**
     * balance and balanceStr are independent; setBalance leaves balanceStr unchanged, so a caller
     * that changes one must set the other itself.
     */
    private int balance;
    private String balanceStr;
    private String status;
    private String type;
    /**
     * Serialized together with the account, so its class has to stay Serializable. A field type
     * that is not would make writing the extra fail with NotSerializableException.
     */
    private AccountVerification verification;
    /**
     * An int, so it is 0 until setTotalTrx runs.
     */
    private int totalTrx;
    private String regDate;

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getGender() {
        return gender;
    }

    public String getPhone() {
        return phone;
    }

    public String getAddress() {
        return address;
    }

    /**
     * The receipt header used when none is saved: the account name.
     */
    public String getPrintHeaderDefault() {
        return name;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setBalance(int balance) {
        this.balance = balance;
    }

    public void setBalanceStr(String balanceStr) {
        this.balanceStr = balanceStr;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public AccountVerification getVerification() {
        return verification;
    }

    public void setVerification(AccountVerification verification) {
        this.verification = verification;
    }

    public void setTotalTrx(int totalTrx) {
        this.totalTrx = totalTrx;
    }

    public void setRegDate(String regDate) {
        this.regDate = regDate;
    }

    /**
     * Static, so it holds no hidden reference to an Account and serializes only its own fields.
     */
    public static class AccountVerification implements Serializable
    {
        /**
         * Every flag reads false until its setter runs.
         */
        private boolean phoneVerified;
        private boolean emailVerified;
        private boolean ktpVerified;
        /**
         * otp and orderVerifyPassword are the only string fields here; each is returned as set and
         * is null until then.
         */
        private String otp;
        private boolean loginNotify;
        private String orderVerifyPassword;

        public boolean isPhoneVerified() {
            return phoneVerified;
        }

        public boolean isEmailVerified() {
            return emailVerified;
        }

        public boolean isKtpVerified() {
            return ktpVerified;
        }

        public String getOtp() {
            return otp;
        }

        public boolean isLoginNotify() {
            return loginNotify;
        }

        public String getOrderVerifyPassword() {
            return orderVerifyPassword;
        }

        public void setPhoneVerified(boolean phoneVerified) {
            this.phoneVerified = phoneVerified;
        }

        public void setEmailVerified(boolean emailVerified) {
            this.emailVerified = emailVerified;
        }

        public void setKtpVerified(boolean ktpVerified) {
            this.ktpVerified = ktpVerified;
        }

        public void setOtp(String otp) {
            this.otp = otp;
        }

        public void setLoginNotify(boolean loginNotify) {
            this.loginNotify = loginNotify;
        }

        public void setOrderVerifyPassword(String orderVerifyPassword) {
            this.orderVerifyPassword = orderVerifyPassword;
        }
    }
}
