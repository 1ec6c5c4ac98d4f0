/*
 * Holds the JDBC URL, user name and password of one data source exactly as passed in; the getters
 * return them unchanged and nothing here checks them for null or blank.
 */
package org.xx.armory.config.data;

/**
 * A JDBC data source.
 *
 */
public final class DataSourceSection {

    private final String url;
    private final String user;
    private final String password;

    public DataSourceSection(final String url, final String user, final String password) {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    public String getUrl() {
        return this.url;
    }

    public String getUser() {
        return this.user;
    }

    public String getPassword() {
        return this.password;
    }

}
