/* Stand-in for the host's SDK (authentication API): the user being authenticated. */
package com.teltatec.sdk.api.authn.model;

public class User {
    private String id;
    private String username;

    public User() {
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
