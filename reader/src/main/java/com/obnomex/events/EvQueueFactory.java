package com.obnomex.events;

/**
 * Makes the EvQueue that EV posts through; set another with EvQueue.setFactory.
 */
public class EvQueueFactory {
    public EvQueue createEvQueueInstance() {
        return new EvQueue();
    }
}
