package com.obnomex.p4p.core;

/**all P4P programmatical actions that not have "Parallel" in their name should extend this<br/>
 * make and execute them on P4PExecutor.
 * */
public abstract class P4PSerializedRunnableAction extends RunnableAction {
	//template
	
	//right now this is mark-only

}
