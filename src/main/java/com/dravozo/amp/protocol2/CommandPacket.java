/*
 * Pairs an integer command id with a one-byte payload, and both can be read back through getters.
 */
package com.dravozo.amp.protocol2;

public class CommandPacket {
    int id, count=0;
    byte [] data;


    public CommandPacket(int command, byte d){
        id = command;
        data = new byte [1];
        data[0] = d;
        count=count+1;
    }
    public byte[] getData() {
        return data;
    }
    public int getId() {
        return id;
    }

}
