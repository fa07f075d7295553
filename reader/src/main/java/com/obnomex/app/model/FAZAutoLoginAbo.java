/*
 * Grants document access while a server reports that this device is auto-logged-in. performCheck
 * sends a GET with the device identifiers to the URL from the app parameter "fazAutoLoginUrl" and
 * stores the outcome in mState. load and save persist that state through serialize and
 * deserialize. AutoLoginAccumulator groups network, session and init events and then asks the
 * access policy for a check, and check posts EV_AUTO_LOGIN_STATE_UPDATED whenever the check
 * changed mState.
 */
package com.obnomex.app.model;

import android.util.Log;

import com.obnomex.events.EV;
import com.obnomex.events.EventAccumulator;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.core.P4PHttp;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.Issue;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class FAZAutoLoginAbo extends ExternalAbo {
	private static final String DBG_TAG="FAZAutoLoginAbo";
	private static final boolean DBG=false;
	
	public static final String EV_AUTO_LOGIN_STATE_UPDATED="EvAutoLoginStateChanged";

	public  static final String PRODUCT_ID="FAZAutoLogin";
	
	@Override
	public long getCheckIntervalMillis() {
		// One hour: 1 × 60 × 60 × 1000 = 3,600,000 ms.
		return 1L*60*60*1000;
	}
	
	@Override
	public long getMaxFailedCheckIntervalMillis() {
		// Eight hours: 28,800,000 ms.
		return 8*60*60*1000L;
	}
	
	private static final String kFAZAutoLoginUrl="fazAutoLoginUrl";
	
	private AutoLoginAccumulator mAccumulator;
	
	/**
	 * volatile makes a state written by performCheck visible to readers such as hasDocAccess on
	 * other threads.
	 */
	private volatile boolean mState=false;

	public FAZAutoLoginAbo() {
		super(300, false);
		// When loading fails, the default state false is saved.
		if(!load()) {
			save();
		}
		mAccumulator=new AutoLoginAccumulator();
	}
	
	
	private String getUrl() {
		if(App.get()!=null&&App.get().getState()!=null&&
			App.get().getState().getP4PAppData()!=null&&
			App.get().getState().getP4PAppData().getParameters()!=null
		) {
			return App.get().getState().getP4PAppData().getParameters().optString(kFAZAutoLoginUrl);
			
		} else return null;
	}

	@Override
	public EXT_ABO_STATUS check() {
		final boolean old=mState;
		final EXT_ABO_STATUS status=super.check();
		// Posts only when the state after super.check returns differs from the state before it, so
		// an unchanged result stays silent.
		if(old!=mState) {
			EV.post(EV_AUTO_LOGIN_STATE_UPDATED,this);
		}
		return status;
	}

	@Override
	protected boolean deserialize(DataInput in) throws IOException {
		int version=in.readInt();
		
		mState = in.readBoolean();
		return true;
	}


	protected AutoLoginAccumulator getAccumulator() {
		return mAccumulator;
	}

	@Override
	public String[] getDocAccessProducts(Issue i) {
		return hasDocAccess(i) ? new String[] { PRODUCT_ID }:new String[0];
		
	}

	@Override
	protected String getExternalAboUid() {
		return null;
	}

	@Override
	public boolean hasDocAccess(Issue i) {
		return mState;
	}
	
	public boolean isActive() {
		return mState;
	}

	@Override
	protected com.obnomex.p4p.model.ExternalAbo.EXT_ABO_STATUS performCheck() {
		final String baseUrl=getUrl();
		boolean newState=false;
		// With no configured URL, access is switched off and tracking is updated without
		// contacting a server.
		if(baseUrl==null||baseUrl.length()==0) {
			mState=false;
			App.get().p4pTracking().setAutoLogin(mState);
			return ExternalAbo.EXT_ABO_STATUS.VALID;
		}
		try {
			
			String url=baseUrl;
			final String udid=App.get().getUserIdPolicy().getUserId().udid;
			String userId=App.get().getUserIdPolicy().getUserId().appId;
						
			// Example: base "B", udid "U" and appId "A" give
			// "B?udid=U&applicationId=com.obnomex.faz&appid=A". The appid part is left out when
			// appId is null.
			url=String.format("%s?udid=%s&applicationId=%s",baseUrl,udid,"com.obnomex.faz");
			if(userId!=null) {
				url+="&appid="+userId;
			}
			if(DBG) {
				Log.d(DBG_TAG,"autologin abo url "+url);
			}
			final P4PHttp.Response resp=App.get().p4pHttp().p4pGET(url).build().execSync();
			if(resp.commOk()) {
				final String jsonStr=resp.getContentStr();
				final JSONObject json=new JSONObject(jsonStr);
				// Only a "result" of "true", in any case, grants access. A failed request, a bad
				// body or any exception leaves newState false, which revokes access.
				if(json.optString("result","false").equalsIgnoreCase("true")) {
					newState=true;
				}
			}
			
		} catch(Throwable t) {
		}
		
		if(newState!=mState) {
			mState = newState;
			App.get().p4pTracking().setAutoLogin(mState);
		}
		// VALID is returned in every branch; access is carried by mState rather than by the
		// status.
		return ExternalAbo.EXT_ABO_STATUS.VALID;
	}

	@Override
	protected boolean serialize(DataOutput out) throws IOException {
		out.writeInt(1);
		out.writeBoolean(mState);
		return true;
	}

	
	private final class AutoLoginAccumulator extends EventAccumulator {
		
		public AutoLoginAccumulator() {
			super(2000,
					"evNetworkMonitorStatusUpdate",
					"evAppSessionActive",
					"evAppInitDone"
					);
		}

		@Override
		public void onAccumulatedEvents(List<AccumulatedEvent> accumuatedEvents) {
			// Without an active network, the accumulated events are dropped and no check is
			// requested.
			if(App.get().getNetworkPolicy().hasActiveNetwork()) {
				App.get().getAccessPolicy().checkExternalAbo(FAZAutoLoginAbo.this);
			}
		}

		
		
	}
	
	@Override
	protected Date getExpireDate() {
		return null;
	}

}
