/*
 * Plain holder for one chat message: the two parties, its group, time, text and an optional byte
 * payload. Every field has a getter and a setter except id, which can only be set.
 */
package com.jaltatix.entity;

public class MyMessage {

    private long id;
    private long otherId;
    private long myId;
    /**
     * The long fields read 0 and the strings and data read null until set.
     */
    private long groupId;
    private int type; // 0 received, 1 sent
    private String time; // yyyy-MM-dd HH:mm:ss
    private String otherName;
    private String groupName;
    private String message;
    /**
     * Kept by reference, not copied, so the caller's later changes to the array show through
     * getData.
     */
    private byte[] data;

    public void setId(long id) {
        this.id = id;
    }

    public long getOtherId() {
        return otherId;
    }

    public void setOtherId(long otherId) {
        this.otherId = otherId;
    }

    public long getMyId() {
        return myId;
    }

    public void setMyId(long myId) {
        this.myId = myId;
    }

    public long getGroupId() {
        return groupId;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getOtherName() {
        return otherName;
    }

    public void setOtherName(String otherName) {
        this.otherName = otherName;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public byte[] getData() {
        return data;
    }

    public void setData(byte[] data) {
        this.data = data;
    }
}
