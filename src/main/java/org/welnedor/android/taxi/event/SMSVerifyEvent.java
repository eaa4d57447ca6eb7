/*
 * Carries one received SmsMessage, exposed both as a public field and through a getter.
 */
package org.welnedor.android.taxi.event;

import android.telephony.SmsMessage;

public class SMSVerifyEvent {
    public SmsMessage smsMessage;

    public SMSVerifyEvent(SmsMessage message) {
        smsMessage = message;
    }

    public SmsMessage getSmsMessage() {
        return smsMessage;
    }
}
