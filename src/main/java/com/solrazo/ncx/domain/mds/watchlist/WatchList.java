/*
 * Holds one watch list as a plain bean: an id and a label that can be set and read back, and a
 * name that can only be set here.
 */
package com.solrazo.ncx.domain.mds.watchlist;

/**
 * A row of the watch_list table.
 */
public class WatchList {

    private Long id;
    private String name;
    private String label;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
