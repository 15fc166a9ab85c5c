/*
 * Receives Firebase token refreshes and passes each new token straight to the superclass.
 */
package com.dordavia.firebase;

import com.google.firebase.messaging.FirebaseMessagingService;

public class InstanceIdService extends FirebaseMessagingService {
	@Override
	public void onNewToken(String token) {
		super.onNewToken(token);
	}
}
