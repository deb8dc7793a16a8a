/*
 * Runs a once-per-second countdown of six timers loaded from the "TimeToNotify" shared
 * preferences, writing each new value back and posting a notification that opens the package in
 * PackageName when a timer first goes below zero. onCreate schedules the first tick on mHandler,
 * and each tick reposts itself until every timer is past its notify window or StopService is set.
 * Callers share the static isServiceActive and StopService flags; setting StopService makes the
 * next tick zero all six stored timers and stop the service. The energy timer counts in
 * milliseconds, the other five in ticks.
 */
package com.melviren.fuelPushManager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class MyService extends Service {

	public MyService() {
	}
	
	/**
	 * Set true on the first tick after the timers are read from preferences; while true, later
	 * ticks count down the in-memory fields instead of re-reading them.
	 */
	public static boolean isServiceActive = false;
	/**
	 * Read at the start of every tick, so a stop request takes effect within about one second.
	 */
	public static boolean StopService = false;
	
	public static String EnergyText;
	
	public static String ReminderText;
	
	/**
	 * Milliseconds, lowered by 1000 per tick; the five fields below are lowered by 1 per tick.
	 */
	int energyPushTimeLeft;
	int reminderTimeLeft;
	int healthTimeLeft;
	int dailyTimeLeft;
	int weaklyTimeLeft;
	int monthlyTimeLeft;
	/**
	 * Source of both the notification icon and the launch intent used in showPush.
	 */
	final public String PackageName = "com.tgb.deadly.sea.combat";	
	private final Handler mHandler = new Handler();
    public void onCreate()
    {
    	super.onCreate();
    	isServiceActive = false;
    	StopService = false;
    	// Clears any pending tick before scheduling, so only one chain of ticks is queued on the
    	// handler.
    	stopTimer();
        Log.e("", " Service Start");
        mHandler.postDelayed(mUpdateTime, 1000);
    }
        
	Runnable mUpdateTime = new Runnable() {
                	
	    public void run() {
	       try {
	            updateTime();
	       } catch (Exception e) {
	           // Any failure during a tick is logged and ends the service.
	           Log.e("", " tick failed", e);
	           stopSelf();
	        }
	    }
    };
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
	// If the system kills and recreates the service, onCreate resets isServiceActive, so the next
	// tick reloads the values written back on the last tick.
	return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	void updateTime()
	{
		Log.e("", " timer started ");
		if(StopService) {
			mHandler.removeCallbacks(mUpdateTime);
			Log.e("", " pause service called");
			
			// All six keys are reset to 0 so a later start begins from zero rather than from the
			// paused values.
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			prefEditor.putInt("TimeInMilis", 0);
			prefEditor.commit();
			
			prefEditor.putInt("ReminderCallDuration", 0);
			prefEditor.commit();

			prefEditor.putInt("healthTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("dailyLeaderBoardTimer", 0);
			prefEditor.commit();

			prefEditor.putInt("weaklyLeaderBoardTimer", 0);
			prefEditor.commit();
			
			prefEditor.putInt("MonthlyLeaderBoardTimer", 0);
			prefEditor.commit();			
				
			isServiceActive = false;
			
			stopSelf();
		}
		else {
			// Only the first tick after onCreate loads the stored values; missing keys read as 0.
			if(!isServiceActive)
			{
				isServiceActive = true;
				SharedPreferences settings = getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
				int energyPushTime = settings.getInt("TimeInMilis", 0);
				Log.e("", " energyPushTime = "+energyPushTime);
				int timeReminder = settings.getInt("ReminderCallDuration", 0);
				Log.e("", " timeReminder = "+timeReminder);
				energyPushTimeLeft = energyPushTime;
				reminderTimeLeft = timeReminder;
				healthTimeLeft = settings.getInt("healthTimer", 0);
				dailyTimeLeft = settings.getInt("dailyLeaderBoardTimer", 0);
				weaklyTimeLeft = settings.getInt("weaklyLeaderBoardTimer", 0);
				monthlyTimeLeft = settings.getInt("MonthlyLeaderBoardTimer", 0);
			}
			// Example: a stored 3000 becomes 2000, 1000, 0 and then -1000, which notifies on the
			// fourth tick; -2000 on the fifth satisfies this timer's part of the stop test.
			energyPushTimeLeft = energyPushTimeLeft - 1000;
			Log.e("", ""+energyPushTimeLeft);
			SharedPreferences settings = getApplicationContext().getSharedPreferences("TimeToNotify", Context.MODE_PRIVATE);
			SharedPreferences.Editor prefEditor = settings.edit();
			
			
			// Writing every tick lets a restarted service resume close to where it left off;
			// commit() writes synchronously.
			prefEditor.putInt("TimeInMilis", energyPushTimeLeft);
			prefEditor.commit();
			
			reminderTimeLeft = reminderTimeLeft - 1;
			Log.e("",""+reminderTimeLeft);
			prefEditor.putInt("ReminderCallDuration", reminderTimeLeft);
			prefEditor.commit();


			healthTimeLeft = healthTimeLeft - 1;
			Log.e("Health Time Left",""+healthTimeLeft);
			prefEditor.putInt("healthTimer", healthTimeLeft);
			prefEditor.commit();

			
			dailyTimeLeft = dailyTimeLeft - 1;
			Log.e("Daily Time Left",""+dailyTimeLeft);
			prefEditor.putInt("dailyLeaderBoardTimer", dailyTimeLeft);
			prefEditor.commit();			
			
			weaklyTimeLeft = weaklyTimeLeft - 1;
			Log.e("Weekly Time Left",""+weaklyTimeLeft);
			prefEditor.putInt("weaklyLeaderBoardTimer", weaklyTimeLeft);
			prefEditor.commit();				

			monthlyTimeLeft = monthlyTimeLeft - 1;
			Log.e("Monthly Time Left",""+monthlyTimeLeft);
			prefEditor.putInt("MonthlyLeaderBoardTimer", monthlyTimeLeft);
			prefEditor.commit();		

			// Each timer notifies only on the tick where it first drops below zero.
			if(energyPushTimeLeft < 0 && energyPushTimeLeft >= -1000)
			{
		        showPush("Energy is Full", "Your Energy is now Full!!\nCome back and continue your Naval Missions.",1);
			}
			if(reminderTimeLeft < 0 && reminderTimeLeft >=-1)
			{
		        showPush("Come Back!", "The words about your command are spreading. Come and continue your Naval Missions.",2);				
			}
			if(healthTimeLeft < 0 && healthTimeLeft >=-1) {
				showPush("Your purchase is complete","Your purchase is complete",3);
			}
			if(dailyTimeLeft < 0 && dailyTimeLeft >=-1)
			{
				showPush("Your upgrade is complete","Your upgrade is complete",4);
			}
			if(weaklyTimeLeft < 0 && weaklyTimeLeft >=-1)
			{
				showPush("Weekly competition has ended","Click to Claim Your Rewards",5);
			}
			if(monthlyTimeLeft < 0 && monthlyTimeLeft >=-1)
			{
				showPush("Monthly competition has ended","Click to Claim Your Rewards",6);
			}
			// Each timer must be past its one-tick notify window. Example: if all six are stored
			// as 0, the first tick gives -1000 and -1 and sends all six notifications, and the
			// second tick gives -2000 and -2 and stops the service.
			if(monthlyTimeLeft < -1 && weaklyTimeLeft <-1 && dailyTimeLeft <-1 && healthTimeLeft<-1 && reminderTimeLeft < -1 && energyPushTimeLeft < -1000)
			{
				Log.e("", " Stopping Service ");
				stopSelf();
			}
			else {
				mHandler.postDelayed(mUpdateTime, 1000);
			}
		}
	}
	
	/**
	 * id is both the PendingIntent request code and the notification id, so each timer gets its
	 * own intent and replaces only its own earlier notification.
	 */
	void showPush(CharSequence title, CharSequence text, int id)
	{
		Log.e("showPush", title.toString());
		int icon;
	    NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	Resources res = getResources();
	    try{
	        icon = getPackageManager().getApplicationInfo(PackageName, 0).icon;
	    } catch (PackageManager.NameNotFoundException e) {
	        // If the package is not installed, falls back to looking up its "app_icon" drawable by
	        // name.
	        icon = res.getIdentifier("app_icon", "drawable", PackageName);
	        e.printStackTrace();
	    }
	    	    	
	    Notification notification = new Notification(icon, title, System.currentTimeMillis());  
	    Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(PackageName);
	    PendingIntent contentIntent = PendingIntent.getActivity(this, id, notificationIntent, 0);
	    notification.setLatestEventInfo(this, title, text, contentIntent);	    
	    // The notification is removed when tapped and uses the default sound and vibration.
	    notification.flags |= Notification.FLAG_AUTO_CANCEL;
	    notification.defaults |= Notification.DEFAULT_SOUND;
	    notification.defaults |= Notification.DEFAULT_VIBRATE;	    
	    if(mNotificationManager!=null)
	    	mNotificationManager.notify(id, notification);
	}
	
    /**
     * Removes any queued tick; errors from the handler are swallowed.
     */
    public void stopTimer() {
	    try {
	        mHandler.removeCallbacks(mUpdateTime);           
	    } catch (Exception e) { }        
    }	
}
