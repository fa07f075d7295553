/*
 * Narrows AsyncTask to a no-argument task returning Boolean and adds shortcuts that run it on the
 * app's serial or general executor instead of the default one.
 */
package com.obnomex.p4p.core;

import android.os.AsyncTask;

import java.util.concurrent.Executor;

/**
 * execute() drops to default java.util.concurrent.Executor
 * to execute on P4P:<br/><br/>
 * 
 * App.get().getP4PSerialExecutor()<br/>
 * App.get().getGeneralExecutor()<br/>
 * 
 * 
 * */
public abstract class P4PSimpleAsyncTask extends AsyncTask<Void, Void, Boolean>{

	public void executeOnExecutor(Executor exec){
		executeOnExecutor(exec,  (Void[])null);
	}
	
	public void executeOnP4PExecutor(){
		executeOnExecutor(App.get().getP4PSerialExecutor(),  (Void[])null);
	}
	
	public void executeOnP4PReportingExecutor(){
		executeOnExecutor(App.get().getGeneralExecutor(),  (Void[])null);
	}
	
	//template to un-generify
	protected abstract Boolean doInBackground();
	
	/**
	 * Final, so subclasses implement the no-argument doInBackground and the null params array is
	 * never read.
	 */
	@Override
	protected final Boolean doInBackground(Void... params) {
		return this.doInBackground();
	}

}
