package com.lorsalix.petlove.util;

/**
 * A Thread created with a name, so it can be told apart in thread dumps and logs.
 * Subclasses override run().
 */
public class NamedThread extends Thread {

    public NamedThread(String name) {
        super(name);
    }
}
