/*
 * Holds one static concurrent queue of Cordova callback contexts that any class can reach.
 */
package com.ralnetro.drj;

import org.apache.cordova.CallbackContext;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class Globals {
    public static final Queue<CallbackContext> uploadCallBacks = new ConcurrentLinkedQueue<>();
}
