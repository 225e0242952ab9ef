/*
 * Holds one chat message's text, time, sender and isLeft flag, set only by the four-argument
 * constructor and read through getters; the empty constructor leaves them null and false.
 */
package com.oblerex.conferencecloud.util;

public class ChatEntity {
    private String message;
    private String time;
    private String sender;
    private boolean isLeft;

    public ChatEntity(){

    }
    public ChatEntity(String message,  String time,boolean isLeft,  String sender){
        super();
        this.message = message;
        this.time = time;
        this.sender = sender;
        this.isLeft = isLeft;
    }

    public String getMessage() {
        return message;
    }

    public String getTime() {
        return time;
    }

    public String getSender() {
        return sender;
    }

    public boolean isLeft() {
        return isLeft;
    }
}
