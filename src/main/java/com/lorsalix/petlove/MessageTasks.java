package com.lorsalix.petlove;

/**
 * Tasks sent as Message.obj to an ActivityStack.MessageHandler, which runs them on its looper.
 */
public class MessageTasks {

    private MessageTasks() {
    }

    /**
     * A task whose execute() runs on the handler's thread. It is a PetLoveUtils.Callback because
     * MessageHandler runs only those.
     */
    public static abstract class Task extends PetLoveUtils.Callback {
    }
}
