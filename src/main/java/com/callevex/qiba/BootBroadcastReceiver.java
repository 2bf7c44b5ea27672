/*
 * Starts DDService whenever this receiver gets a broadcast. The intent's action is not checked, so
 * any delivered broadcast starts it.
 */
package com.callevex.qiba;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.callevex.qiba.servise.DDService;

public class BootBroadcastReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		Intent runDDSrv = new Intent(context, DDService.class);
		context.startService(runDDSrv);
	}
}
