/*
 * Event bus that maps event names to weakly held receivers and runs each delivery on the main
 * thread, either at once or after a delay. One instance is built lazily through a replaceable
 * factory, and its constructor registers it for ACTION_EV broadcasts. Broadcasts sent by
 * postMultiProcess are limited to this app's package, come back through onReceive and are reposted
 * locally with string data. When a dispatch task sees uiEvent return false, it clears that weak
 * reference, and cleared or collected references are dropped on the next post of that name.
 */
package com.obnomex.events;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.core.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public class EvQueue extends BroadcastReceiver  {
    public static final String TAG 				= "EvQueue";
    public static boolean DBG;

    public static final String EVENT_NAME_KEY 			= "broadcast_event_name_key";
    public static final String EVENT_DATA_KEY 			= "broadcast_event_data_key";
    public static final String ACTION_EV 				= "com.obnomex.events.EVENT_RECEIVER";


    private static EvQueueFactory mFactory = new EvQueueFactory();
    private static EvQueue mSingleton;

    /**
     * The map lock guards only lookup and creation of lists; each list's own lock guards iterating
     * and changing it.
     */
    private  HashMap<String, LinkedList<WeakReference<EvReceiver>>> mReceivers = new HashMap<String, LinkedList<WeakReference<EvReceiver>>>();

    public EvQueue() {
        // The flag overload exists from API 33. NOT_EXPORTED keeps other apps from delivering
        // ACTION_EV; before it, the app's own signature permission (manifest) does.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            getContext().registerReceiver(this, new IntentFilter(ACTION_EV), Context.RECEIVER_NOT_EXPORTED);
        else
            getContext().registerReceiver(this, new IntentFilter(ACTION_EV), ownReceiverPermission(getContext()), null);
    }

    /**
     * The app's own signature permission (declared in the manifest) that keeps other apps'
     * broadcasts from the app's receivers before API 33.
     */
    public static String ownReceiverPermission(Context pContext) {
        return pContext.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";
    }

    /**
     * After setFactory clears the singleton, the next call builds a new instance from the new
     * factory.
     */
    protected static EvQueue get() {
        if (mSingleton == null)
            mSingleton = mFactory.createEvQueueInstance();
        return mSingleton;
    }

    private Context getContext() {
        return App.get();
    }

    public static void setFactory(EvQueueFactory pFactory) {
        mSingleton = null;
        mFactory = pFactory;
    }

    /* called from the app event */
    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // Broadcasts without extras or without a name are ignored, and the data is read only as a
        // string, so receivers of these events get a String or null rather than the sender's
        // object.
        Bundle extras = pIntent.getExtras();
        if (extras == null)
            return;
        String evName = extras.getString(EVENT_NAME_KEY);
        String evData = extras.getString(EVENT_DATA_KEY);
        if (evName != null)
            post(evName, evData, 0);
    }

    /**
     * Nothing is sent without a context or a list for pName. Each live receiver gets its own task
     * on a main-looper Handler, so uiEvent runs on the main thread whatever thread calls post. A
     * delay of 0 or less posts at once; for example 500 runs the task after half a second.
     */
    protected void post(String pName, Object pData, long pDelay) {
        if (getContext() == null)
            return;
        LinkedList<WeakReference<EvReceiver>> list;
        synchronized (mReceivers) {
            list = mReceivers.get(pName);
        }
        if (list == null)
            return;
        synchronized (list) {
            if (list.isEmpty())
                return;
            Handler handler = new Handler(Looper.getMainLooper());
            for (Iterator<WeakReference<EvReceiver>> iter = list.iterator(); iter.hasNext(); ) {
                WeakReference<EvReceiver> target = iter.next();
                EvReceiver ev = target.get();
                // References cleared by a task (after uiEvent returned false) or collected by the
                // garbage collector are removed here, so unsubscribing takes effect lazily.
                if (ev == null) {
                    iter.remove();
                    continue;
                }
                // The task holds the receiver strongly, so the receiver stays reachable until the
                // task has run.
                if (pDelay <= 0)
                    handler.post(new ImmediateEventTask(ev, pName, pData, target));
                else
                    handler.postDelayed(new DelayedEventTask(ev, pName, pData, target), pDelay);
            }
        }
    }

    protected void postMultiProcess(Intent pIntent) {
        if (getContext()==null)
            return;
        // Setting the package keeps the broadcast inside this app, where the registered queue
        // receives it in onReceive.
        pIntent.setPackage(getContext().getPackageName());
        getContext().sendBroadcast(pIntent);
    }

    /**
     * A null name or receiver is ignored. A list is created on the first registration for a name,
     * and the same receiver object is stored once per name because the check compares identity.
     */
    protected void register(String pEvName, EvReceiver pReceiver) {
        if (pReceiver == null || pEvName == null)
            return;
        LinkedList<WeakReference<EvReceiver>> list;
        synchronized (mReceivers) {
            list = mReceivers.get(pEvName);
            if (list == null) {
                list = new LinkedList<WeakReference<EvReceiver>>();
                mReceivers.put(pEvName, list);
            }
        }
        synchronized (list) {
            for (Iterator<WeakReference<EvReceiver>> iter=list.iterator();iter.hasNext();) {
                WeakReference<EvReceiver> target = iter.next();
                EvReceiver ev= target.get();
                if (ev != null &&
                        ev == pReceiver) {
                    return;
                }
            }
            WeakReference<EvReceiver> wr = new WeakReference<EvReceiver>(pReceiver);
            list.add(wr);
        }
    }
}
