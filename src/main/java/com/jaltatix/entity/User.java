/*
 * A user as listed in a group. MyUserComparator sorts by status, higher first, so status 3 comes
 * before 2 and 1; names break ties, ignoring case.
 */
package com.jaltatix.entity;

public class User {

    private long id;
    private String name;
    private int status; // 1 offline, 2 online in another group, 3 in this group

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
