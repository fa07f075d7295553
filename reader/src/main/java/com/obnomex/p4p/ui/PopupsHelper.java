/*
 * Builds user-facing messages (toasts, alert dialogs and snackbars), each shown by handing a
 * Runnable to App's runOnUiThread. Callers get a MsgPopup or SnackbarPopup from newMsg or
 * newSnackbar, configure it with chained setters, then call show(). MsgPopup caches the
 * AlertDialog it built and reuses it on later show() calls unless setTimeout cleared it or the
 * dialog was built for a different activity than App's current one; the popup is also the Runnable
 * that dismisses its dialog after a timeout. SnackbarPopup builds its Snackbar on the first show()
 * and reuses it. Failures while showing are printed, not thrown.
 */
package com.obnomex.p4p.ui;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.snackbar.Snackbar;
import com.obnomex.events.EV;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.RunnableAction;
import com.obnomex.p4plib.R;

public class PopupsHelper {

    /**
     * Resolves the string resource through App first; nothing is displayed until show() is called
     * on the returned popup.
     */
    public MsgPopup newMsg(int msgRid){
        return newMsg(App.get().getString(msgRid));
    }

    public MsgPopup newMsg(CharSequence msg){
        return new MsgPopup(msg);
    }

    /**
     * No Toast is created here; the LongToastTask queued through App's runOnUiThread creates and
     * shows it.
     */
    public void toastLong(CharSequence msg){
        App.get().runOnUiThread(new LongToastTask(msg));
    }

    public void toastShort(CharSequence msg){
        App.get().runOnUiThread(new ShortToastTask(msg));
    }

    public void toastLong(int msgRid){
        toastLong(App.get().getString(msgRid));
    }

    public void toastShort(int msgRid){
        toastShort(App.get().getString(msgRid));
    }

    //-----------------------------------------------------------------------------
    public class MsgPopup implements Runnable{

        /**
         * Message and title; build() leaves either part off the dialog when it is null.
         */
        protected CharSequence mMsg, mTitle;
        /**
         * Dialog from the last build(); show() reuses it while it still belongs to the current
         * activity, and run() dismisses it.
         */
        protected AlertDialog mAlertDialog;
        /**
         * When true, build() turns off cancel on outside touch and, if no cancel action is set,
         * makes the dialog non-cancelable altogether.
         */
        protected boolean mModal = false;
        /**
         * Auto-dismiss delay in milliseconds; zero or negative means no dismissal is scheduled.
         */
        protected int mTimeoutMs = 0;

        //buttons
        protected CharSequence mPositiveBtn, mNeutralBtn, mNegativeBtn;
        /**
         * Each button is wired either to a RunnableAction or to an EV event name with data; every
         * setter clears the other kind, so the last setter called for a button decides its
         * behaviour.
         */
        protected Object mPositiveBtnEventData, mNegativeBtnEventData, mNeutralBtnEventData;
        protected String mPositiveBtnEventName, mNegativeBtnEventName, mNeutralBtnEventName;
        protected RunnableAction mPositiveBtnAction;
        protected RunnableAction mNegativeBtnAction;
        protected RunnableAction mNeutralBtnAction;
        /**
         * Run when the dialog is cancelled; when set, build() leaves the dialog cancelable even if
         * it is modal so this can fire.
         */
        protected RunnableAction mCancelledAction;

        public MsgPopup(CharSequence msg){
            mMsg = msg;
        }

        public MsgPopup setMsg(CharSequence msg){
            mMsg = msg;
            return this;
        }

        public MsgPopup setModal(boolean on){
            mModal = on;
            return this;
        }

        public MsgPopup setTitle(int titleRid){
            return setTitle(App.get().getText(titleRid));
        }

        public MsgPopup setTitle(CharSequence title){
            mTitle = title;
            return this;
        }

        public MsgPopup setOnCancelled(RunnableAction a){
            mCancelledAction = a;
            return this;
        }

        public MsgPopup setPositiveBtn(int rid, String eventName, Object eventData){
            return setPositiveBtn(App.get().getText(rid), eventName, eventData);
        }

        /**
         * On click the dialog posts EV.post(eventName, eventData); with a null eventName and no
         * action, the button only closes the dialog.
         */
        public MsgPopup setPositiveBtn(CharSequence btnText, String eventName, Object eventData){
            mPositiveBtn = btnText;
            mPositiveBtnEventName = eventName;
            mPositiveBtnEventData = eventData;
            mPositiveBtnAction = null;
            return this;
        }

        public MsgPopup setPositiveBtn(int rid, RunnableAction a){
            return setPositiveBtn(App.get().getText(rid), a);
        }

        /**
         * Replaces any event wiring, so this action is what runs on click.
         */
        public MsgPopup setPositiveBtn(CharSequence btnText, RunnableAction a){
            mPositiveBtn = btnText;
            mPositiveBtnAction = a;
            mPositiveBtnEventName = null;
            mPositiveBtnEventData = null;
            return this;
        }
        //----------------------
        public MsgPopup setNegativeBtn(int rid, String eventName, Object eventData){
            return setNegativeBtn(App.get().getText(rid), eventName, eventData);
        }

        /**
         * Same rules as the positive button: the later of the two setter kinds wins.
         */
        public MsgPopup setNegativeBtn(CharSequence btnText, String eventName, Object eventData){
            mNegativeBtn = btnText;
            mNegativeBtnEventName = eventName;
            mNegativeBtnEventData = eventData;
            mNegativeBtnAction = null;
            return this;
        }

        public MsgPopup setNegativeBtn(int rid, RunnableAction a){
            return setNegativeBtn(App.get().getText(rid), a);
        }

        public MsgPopup setNegativeBtn(CharSequence btnText, RunnableAction a){
            mNegativeBtn = btnText;
            mNegativeBtnAction = a;
            mNegativeBtnEventName = null;
            mNegativeBtnEventData = null;
            return this;
        }
        //---------------------
        public MsgPopup setNeutralBtn(int rid, String eventName, Object eventData){
            return setNeutralBtn(App.get().getText(rid), eventName, eventData);
        }

        public MsgPopup setNeutralBtn(CharSequence btnText, String eventName, Object eventData){
            mNeutralBtn = btnText;
            mNeutralBtnEventName = eventName;
            mNeutralBtnEventData = eventData;
            mNeutralBtnAction = null;
            return this;
        }

        public MsgPopup setNeutralBtn(int rid, RunnableAction a){
            return setNeutralBtn(App.get().getText(rid), a);
        }

        public MsgPopup setNeutralBtn(CharSequence btnText, RunnableAction a){
            mNeutralBtn = btnText;
            mNeutralBtnAction = a;
            mNeutralBtnEventName = null;
            mNeutralBtnEventData = null;
            return this;
        }

        /**
         * Also drops the cached dialog, so the next show() builds a fresh one; the delay is
         * applied after each show() when positive.
         */
        public MsgPopup setTimeout(int millis){
            mAlertDialog = null;
            mTimeoutMs = millis;
            return this;
        }

        /**
         * Creates a new dialog with the app dialog theme on App's current activity from the fields
         * as they are now; show() calls it whenever no reusable dialog is cached.
         */
        protected AlertDialog build(){
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(App.get().getCurrentActivity(), R.style.AppTheme_Dialog);
            if(mMsg!=null) dlgBuilder.setMessage(mMsg);
            if(mTitle!=null) dlgBuilder.setTitle(mTitle);

            //buttons
            if(mPositiveBtn!=null) {
                // An action takes precedence over an event; with neither, the button is added with
                // no listener.
                if (mPositiveBtnAction != null) {
                    dlgBuilder.setPositiveButton(mPositiveBtn,
                            (dialog, which) -> mPositiveBtnAction.execute());
                } else if (mPositiveBtnEventName != null) {
                    dlgBuilder.setPositiveButton(mPositiveBtn,
                            (dialog, which) -> EV.post(mPositiveBtnEventName, mPositiveBtnEventData));
                } else {
                    dlgBuilder.setPositiveButton(mPositiveBtn, null);
                }
            }

            if(mNeutralBtn !=null) {
                if (mNeutralBtnAction != null) {
                    dlgBuilder.setNeutralButton(mNeutralBtn,
                            (dialog, which) -> mNeutralBtnAction.execute());
                } else if (mNeutralBtnEventName != null) {
                    dlgBuilder.setNeutralButton(mNeutralBtn,
                            (dialog, which) -> EV.post(mNeutralBtnEventName, mNeutralBtnEventData));
                } else {
                    dlgBuilder.setNeutralButton(mNeutralBtn, null);
                }
            }

            if(mNegativeBtn !=null) {
                if (mNegativeBtnAction != null) {
                    dlgBuilder.setNegativeButton(mNegativeBtn,
                            (dialog, which) -> mNegativeBtnAction.execute());
                } else if (mNegativeBtnEventName != null) {
                    dlgBuilder.setNegativeButton(mNegativeBtn,
                            (dialog, which) -> EV.post(mNegativeBtnEventName, mNegativeBtnEventData));
                } else {
                    dlgBuilder.setNegativeButton(mNegativeBtn, null);
                }
            }


            //do not dismiss
            if(mCancelledAction!=null){
                dlgBuilder.setOnCancelListener(dialogInterface -> mCancelledAction.execute());
            }else if(mModal){
                dlgBuilder.setCancelable(false);
            }

            AlertDialog res = dlgBuilder.create();

            // Applied to the created dialog too, so a modal dialog with a cancel action still
            // ignores outside touches and is cancelled only by the back key.
            if(mModal) {
                res.setCanceledOnTouchOutside(false);
            }
            return res;
        }

        /**
         * Each call shows the dialog again and, with a positive timeout, schedules another
         * dismissal; the work runs inside the Runnable given to runOnUiThread.
         */
        public void show(){
            App.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rebuilds when nothing is cached or when the cached dialog's context does
                        // not lead back to the current activity.
                        if(mAlertDialog==null || !isBuiltFor(App.get().getCurrentActivity())){
                            mAlertDialog = build();
                        }
                        mAlertDialog.show();

                        // Posts this popup to the activity's decor view so run() dismisses the
                        // dialog later; for example setTimeout(3000) closes it about three seconds
                        // after show(). The cast requires the current activity to be an Activity,
                        // otherwise the exception is caught and printed.
                        if(mTimeoutMs>0){
                            ((Activity)App.get().getCurrentActivity())
                                    .getWindow().getDecorView()
                                    .postDelayed(MsgPopup.this, mTimeoutMs);
                        }
                    }catch (Throwable thr){
                        thr.printStackTrace();
                    }

                }
            });
        }

        // The dialog context may wrap the activity in a theme wrapper, so unwrap it.
        private boolean isBuiltFor(Object activity){
            // Compares by identity at every wrapper level and then at the innermost non-wrapper
            // context.
            Context c = mAlertDialog.getContext();
            while(c instanceof ContextWrapper){
                if(c==activity) return true;
                c = ((ContextWrapper)c).getBaseContext();
            }
            return c==activity;
        }

        //auto dismisser
        @Override
        public void run() {
            // Errors are swallowed, for instance when no dialog was ever built and the field is
            // still null.
            try {
                mAlertDialog.dismiss();
            }catch (Throwable t){
                //ignored
            }
        }
    } //MsgPopup inner class
    //-----------------------------------------------------------------------------

    public SnackbarPopup newSnackbar(CharSequence msg){
        return new SnackbarPopup(msg);
    }

    public class SnackbarPopup{

        /**
         * A Snackbar.LENGTH_* constant or a custom duration, set through duration().
         */
        protected int mDuration = Snackbar.LENGTH_SHORT;
        /**
         * Built on the first show() and reused afterwards, so duration or rootView set after that
         * no longer affect it.
         */
        protected Snackbar mSnackbar;
        protected CharSequence mText;
        /**
         * View the snackbar is made on; build() defaults it to the current activity's content
         * view.
         */
        protected View mRootView;

        public SnackbarPopup(CharSequence text) {
            mText = text;
        }

        protected Snackbar build(){
            if(mRootView==null){
                // Used only when no rootView was given; requires the current activity to be an
                // Activity, otherwise the cast fails inside show() and is printed.
                View view = ((Activity) App.get().getCurrentActivity())
                        .getWindow()
                        .getDecorView()
                        .findViewById(android.R.id.content);
                mRootView = view;
            }

            // Snackbar.make searches upward from this view for a suitable parent, so any view
            // within the window works.
            return Snackbar.make(mRootView, mText, mDuration);
        }

        public SnackbarPopup duration(int duration_fromSnackbar){
            mDuration = duration_fromSnackbar;
            return this;
        }

        /**
         * Keeps the anchor's root view rather than the anchor itself; a null anchor leaves the
         * previous value in place.
         */
        public SnackbarPopup rootView(View anchor){
            if(anchor!=null){
                mRootView = anchor.getRootView();
            }
            return this;
        }

        public void show(){
            App.get().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only the first call builds; later calls show the same Snackbar instance
                        // again.
                        if(mSnackbar==null){
                            mSnackbar = build();
                        }
                        if(mSnackbar!=null) {
                            mSnackbar.show();
                        }
                    }catch (Throwable t){
                        t.printStackTrace();
                    }
                }
            });
        }
    }
    //-----------------------------------------------------------------------------
}
