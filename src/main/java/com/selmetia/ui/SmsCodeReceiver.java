/*
 * Fills the PIN field from an incoming SMS and submits it. Each PDU in the broadcast becomes a
 * message. If its sender matches one of two addresses (ignoring case), its body goes into the
 * field and onClickNext runs.
 */
package com.selmetia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

class SmsCodeReceiver extends BroadcastReceiver {
	final PinCodeScreen screen;

	SmsCodeReceiver(PinCodeScreen screen) {
		super();
		this.screen = screen;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Object[] pdus = (Object[]) intent.getExtras().get("pdus");
		for (Object pdu : pdus) {
			SmsMessage sms = SmsMessage.createFromPdu((byte[]) pdu);
			String messageBody = sms.getMessageBody();
			String sender = sms.getOriginatingAddress();

			if (sender != null
					&& (sender.equalsIgnoreCase("howfar") || sender
							.equalsIgnoreCase("+100000000"))) {
				// The whole body is used as the PIN. Each matching PDU sets the field and submits
				// again.
				screen.pinField.setText(messageBody);
				screen.onClickNext(null);
			}
		}
	}

}
