/*
 * Handles broadcasts carrying the DevilSound action by passing their "url" extra to DevilLink's
 * standardUrlProcess; it ignores any other action.
 */
package kr.co.ralnodor.devil.sound;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kr.co.ralnodor.devil.core.link.DevilLink;

public class DevilSoundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if("kr.co.ralnodor.devil.action.DevilSound".equals(intent.getAction())) {
            String url = intent.getStringExtra("url");

            DevilLink.getInstance().standardUrlProcess(url);

        }

    }
}
