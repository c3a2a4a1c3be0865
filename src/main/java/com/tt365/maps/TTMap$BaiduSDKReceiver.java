/*
 * Shows a short toast through TTMap.instance when the map SDK broadcasts "permission check error"
 * or "network error"; TTMap registers it for just these two actions in onCreate.
 */
package com.tt365.maps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class TTMap$BaiduSDKReceiver extends BroadcastReceiver
{
    final TTMap map;

    public TTMap$BaiduSDKReceiver(TTMap map) {
        this.map = map;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String s = intent.getAction();
        // Any other action is ignored.
        if (s.equals("permission check error")) {
            Toast.makeText(TTMap.instance, "TTMap, key validation error!Please on AndroidManifest.xml file check the key set",
                    Toast.LENGTH_SHORT).show();
        } else if (s.equals("network error")) {
            Toast.makeText(TTMap.instance, "TTMap, Network error",
                    Toast.LENGTH_SHORT).show();
        }
    }
}
