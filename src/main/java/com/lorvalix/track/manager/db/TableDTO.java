package com.lorvalix.track.manager.db;

/**
 * One stored row: its id and the record's JSON text (column __i).
 */
public class TableDTO {

    private int id;
    private String data;

    public TableDTO(int id, String data) {
        this.id = id;
        this.data = data;
    }

    public int getId() {
        return id;
    }

    public String getData() {
        return data;
    }
}
