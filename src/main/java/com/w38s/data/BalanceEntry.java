/*
 * Stores one balance history row, with amounts and texts kept as strings exactly as set; nothing
 * here parses or computes them. The id has a setter only.
 */
package com.w38s.data;

/**
 * One balance history row. The setters take the server's key names (debet, kredit, saldo_akhir,
 * keterangan, tanggal); the getters read the same fields under English names.
 */
public class BalanceEntry
{
    private int id;
    private String debet;
    private String kredit;
    private String saldoAkhir;
    private String keterangan;
    private String tanggal;

    /**
     * Each getter returns its field unchanged, and each field is null until its setter runs.
     */
    public String getDebit() {
        return debet;
    }

    public String getCredit() {
        return kredit;
    }

    /**
     * getBalance returns the value given to setSaldoAkhir.
     */
    public String getBalance() {
        return saldoAkhir;
    }

    public String getInfo() {
        return keterangan;
    }

    public String getDate() {
        return tanggal;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDebet(String debet) {
        this.debet = debet;
    }

    public void setKredit(String kredit) {
        this.kredit = kredit;
    }

    public void setSaldoAkhir(String saldoAkhir) {
        this.saldoAkhir = saldoAkhir;
    }

    public void setKeterangan(String keterangan) {
        this.keterangan = keterangan;
    }

    public void setTanggal(String tanggal) {
        this.tanggal = tanggal;
    }
}
