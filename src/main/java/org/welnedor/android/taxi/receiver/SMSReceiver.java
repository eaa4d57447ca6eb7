package org.welnedor.android.taxi.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.SmsMessage;
import android.util.Log;

import de.greenrobot.event.EventBus;

import org.welnedor.android.taxi.event.SMSVerifyEvent;

/**
 * SMS Receiver receives SMS message and parses the text and then pass message to
 * any other component that registering the message
 */
public class SMSReceiver extends BroadcastReceiver {
	final static String TAG = SMSReceiver.class.getSimpleName();
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		Object[] messages = (Object[]) bundle.get("pdus");
		// Only the first PDU is read, so the marker must be in the first part of a multi-part
		// message.
		SmsMessage sms = SmsMessage.createFromPdu((byte[])messages[0]);
		String text = sms.getDisplayMessageBody();
		
		Log.d(TAG, "SMS message received");
		
		// Case-sensitive marker match. The whole SmsMessage is passed on, not just the text.
		if(text.contains("[Findtaxi]")) {
			EventBus.getDefault().post(new SMSVerifyEvent(sms));
		}
	}

}
