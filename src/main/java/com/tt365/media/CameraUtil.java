/*
 * Reconnects the given camera, printing and swallowing anything thrown by the reconnect call.
 */
package com.tt365.media;

import android.hardware.Camera;

/**
 * Переподключение к камере.
 *
 */
public final class CameraUtil
{
		static void reconnectCamera(Camera camera)
		{
			
			try
			{
				camera.reconnect();
			}
			catch (Throwable t)
			{
				t.printStackTrace();
			}
	
		}
}
