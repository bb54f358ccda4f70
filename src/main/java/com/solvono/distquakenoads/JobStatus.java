/*
 * Starts the sensor service in a background job when that service isn't running and the screen is
 * off or dozing. Both checks are done on each run, and the service is started in foreground mode
 * on Android O and later.
 */
package com.solvono.distquakenoads;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.PowerManager;
import android.view.Display;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

public class JobStatus extends JobService 
{
   /**
    * Scans all running services for the SensorService class by its full name, so the string must
    * match that class's package and name exactly.
    */
   private boolean isSensorServiceRunning() 
   {
      ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
      if( manager != null )
      {
         for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
         {
            if ("com.solvono.distquakenoads.SensorService".equals(service.service.getClassName()))
            {
               return true;
            }
         }
      }
      return false;
   }
   
   @SuppressWarnings("deprecation")
   public boolean isScreenOn() 
   {
      // From API 20 on, the screen counts as off when any display is off or dozing, even if
      // another display is on.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) 
      {
         // Check if screen is on
         DisplayManager displayManager = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
         if( displayManager != null )
         {
            Display[] displays = displayManager.getDisplays();
            boolean screenOn = true;
            for (Display display : displays) 
            {
               if (display.getState() == Display.STATE_OFF ||
                   display.getState() == Display.STATE_DOZE || 
                   display.getState() == Display.STATE_DOZE_SUSPEND)
               {
                  screenOn = false;
               }
            }
            return screenOn;
         }
      } 
      else 
      {
         PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
         if( pm != null )
         {
            return pm.isScreenOn();
         }
      }
      
      // When the screen state can't be read, it counts as on, which keeps the sensor service from
      // being started.
      return true; // assume screen on if unknown
   }
   
   @Override
   public boolean onStartJob(JobParameters params)
   {
      if( !isSensorServiceRunning() && !isScreenOn() )
      {
         Intent intent = new Intent(this, SensorService.class);
         // From Android O on, a background start must use startForegroundService, and the started
         // service then has to call startForeground within the system's time limit.
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
         {
            startForegroundService(intent);
         } 
         else 
         {
            startService(intent);
         }
      }
      
      // Returning false marks the job as finished, since starting the service is all it does.
      return false;
   }
   
   @Override
   public boolean onStopJob(JobParameters params)
   { 
      return false;
   }
}
