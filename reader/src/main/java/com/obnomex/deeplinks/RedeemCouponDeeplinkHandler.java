/*
 * Handles deeplinks that start with the redeem prefix by passing the rest of the URL as a coupon
 * code to the access policy and keeping the returned request. It then listens for coupon status
 * updates and shows a success popup when that same request reports its access was updated.
 */
package com.obnomex.deeplinks;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.core.App;
import com.obnomex.p4p.policies.access.AccessPolicy;
import com.obnomex.p4plib.R;

public class RedeemCouponDeeplinkHandler extends P4PDeeplinkHandler implements EvReceiver {
	
	private AccessPolicy.CouponRequest mRequest;
	
	public RedeemCouponDeeplinkHandler() {
		super("obnomex://engine/redeem/");
		EV.register("evCouponRequestStatusUpdate", this);
	}

	@Override
	public boolean handleUrl(String url) {
		try {
			String code = url.substring(mDeeplinkPreffix.length());
			mRequest = App.get().getAccessPolicy().redeemCoupon(code);
			if (mRequest != null) {
				return true;
			}
		} catch (Throwable t) {
			t.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean uiEvent(String name, Object data) {
		if (name != null  && name.equals("evCouponRequestStatusUpdate")) {
			if (data != null && data instanceof AccessPolicy.CouponRequest) {
				// This is an identity check against the request from the latest handleUrl call, so
				// updates for requests it has replaced are ignored.
				if (data == mRequest) {
					if (mRequest.getState() == AccessPolicy.CouponRequest.STATE.SUCCESS_ACCESS_UPDATED) {
						App.get().popups().newMsg(R.string.couponDeeplinkRedeemSuccessMsgText)
						.setTitle(R.string.couponDeeplinkRedeemSuccessMsgTitle)
						.show();
					}
				}
			}
		}
		/* Keep evens alive */
		return true;
	}
	
}
