package com.garraren.edgelighting;

/**
 * Shared static ints with no synchronization; INVALID_ID is -1.
 */
public class RequestIds {
    public static int nextId = 0;
    public static int INVALID_ID = -1;
}
