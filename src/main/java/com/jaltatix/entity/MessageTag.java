package com.jaltatix.entity;

// what a send button addresses: a group (type 0) or a user (type 1)
public class MessageTag {

    private long id;
    private int type;

    public MessageTag(long id, int type) {
        this.id = id;
        this.type = type;
    }

    public long getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
