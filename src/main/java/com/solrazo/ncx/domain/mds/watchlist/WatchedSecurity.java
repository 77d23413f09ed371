/*
 * Holds one security placed on a watch list as a plain bean. watchListId carries the id of the
 * list it sits on. Only id and securityId can be read back; the list link and the security name
 * can only be set.
 */
package com.solrazo.ncx.domain.mds.watchlist;

/**
 * A row of the watched_security table: one security on one watch list.
 */
public class WatchedSecurity {

    private Long id;
    private Long watchListId;
    private String securityId;
    private String securityName;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setWatchListId(Long watchListId) {
        this.watchListId = watchListId;
    }

    public String getSecurityId() {
        return securityId;
    }

    public void setSecurityId(String securityId) {
        this.securityId = securityId;
    }

    public void setSecurityName(String securityName) {
        this.securityName = securityName;
    }
}
