/*
 * Enum whose constants each fix, through the constructor, the count that getSize returns: zero for
 * STRING, one for UINT8 and two for UINT16.
 */
package com.dravozo.amp.protocol2;

/**
 * How a field's data is carried. getSize is the number of data bytes after the id; a string
 * carries its own length byte instead, so its size is never asked.
 */
public enum DataType {
    STRING(0),
    UINT8(1),
    UINT16(2);

    private final int size;

    DataType(int size) {
        this.size = size;
    }

    public int getSize() {
        return size;
    }
}
