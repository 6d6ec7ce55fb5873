package com.jaltatix.entity;

/**
 * A group as listed; only its id has a getter.
 */
public class Group {

    private long groupId;
    private String groupName;

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }
}
