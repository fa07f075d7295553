/*
 * Grants document access as an ExternalAbo while the app parameter "aboFallback" is greater than
 * zero. The flag is read at construction if app data already exists, and read again on
 * "evAppInitDone". Each time it is persisted through save() in the format that serialize and
 * deserialize share. performCheck always reports VALID, so only those parameter reads change
 * access.
 */
package com.obnomex.app.model;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.AppState;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;

public class FAZAboFallback extends ExternalAbo implements EvReceiver {

	public static final String EV_ABO_FALLBACK_STATE_UPDATED = "EvAboFallbackStateUpdated";
	
	private static final String ABO_FREE_MODE = "aboFallback";
	private boolean mHasAccess = false;
	
	public FAZAboFallback() {
		super(100, false);
		EV.register("evAppInitDone", this);
		
		if(App.get().getState() != null && App.get().getState().getP4PAppData() != null) {
			mHasAccess = App.get().getState().getP4PAppData().getParameters().optInt(ABO_FREE_MODE, 0) > 0;
			save();
		}
		
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		// The version number is read only to keep the stream position in step with serialize.
		int version = in.readInt();
		mHasAccess = in.readBoolean();
		return true;
	}
	
	public boolean isFreeMode() {
		return mHasAccess;
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	public String[] getDocAccessProducts(Issue iss) {
		if(isFreeMode()) {
			return new String[] { "fazAboFallback" };
		} else {
			return new String[] { };
		}
	}

	@Override
	public boolean hasDocAccess(Issue i) {
		return isFreeMode();
	}

	@Override
	protected com.obnomex.p4p.model.ExternalAbo.EXT_ABO_STATUS performCheck() {
		return EXT_ABO_STATUS.VALID;
	}

	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		out.writeInt(1);
		out.writeBoolean(mHasAccess);
		return true;
	}

	@Override
	public boolean uiEvent(String ev, Object param) {
		if(ev != null && ev.equalsIgnoreCase("evAppInitDone")) {
			if(param instanceof AppState) {
				if(((AppState)param).getP4PAppData() != null && ((AppState)param).getP4PAppData().getParameters() != null) {
					// Without parameters, the previously stored flag is kept, and it is still
					// saved and announced.
					mHasAccess = ((AppState)param).getP4PAppData().getParameters().optInt(ABO_FREE_MODE, 0) > 0;
				} 
				
				save();
				// Registers with the access policy and posts both events. It then asks the policy
				// to recheck external abos when no fallback access was granted.
				App.get().getAccessPolicy().addExternalAbo(this);
				EV.post(EV_ABO_FALLBACK_STATE_UPDATED, FAZAboFallback.this);
				EV.post("evDocAccessUpdated", null);
				
				if(!mHasAccess) {
					App.get().getAccessPolicy().checkExternalAbos();
				}
			}
		}

		return true;
	}

	@Override
	protected Date getExpireDate() {
		return null;
	}
	
}
