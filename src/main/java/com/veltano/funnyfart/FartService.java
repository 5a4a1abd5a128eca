/*
 * Runs a bound foreground service that plays a randomly picked raw sound in one of four modes: 1
 * after a countdown in seconds, 2 when the accelerometer swings far enough, 3 when a background
 * thread hears loud enough microphone readings, and 4 on each startFartMode(4) call. A bound
 * client gets the instance through MyBinder, picks a mode with setFartMode and triggers it with
 * startFartMode. When a sound ends, onCompletion re-arms the per-mode flags. A call-state listener
 * set up in onCreate pauses the active mode when the phone rings and resumes it once the phone is
 * idle again.
 */
package com.veltano.funnyfart;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.util.List;
import java.util.Random;

public class FartService extends Service implements MediaPlayer.OnCompletionListener,SensorEventListener{
	
	/**
	 * Active mode, 1 to 4; it starts at 4, so a fresh service has no sensor registered and no
	 * microphone thread running until a mode is chosen.
	 */
	int fartModeValue=4;
	Intent intent;
	/**
	 * Countdown length in seconds; it is multiplied by 1000 when a timer is built.
	 */
	long timeToFart=0;
	/**
	 * Seconds left as reported to listeners of the time broadcast; each tick subtracts one and
	 * finish sets it to 0.
	 */
	long timeToFartInService=0;
	/**
	 * Seconds the countdown restarts from when restartingTimer is true.
	 */
	long initialTime=0;
	/**
	 * Guards mode-1 starts: it is cleared when a countdown begins and set again on finish, on
	 * playback completion and when a ring cancels the countdown.
	 */
	boolean timeFartAllowed=true;
	Random random=new Random();
	/**
	 * A random index in [0, length) is drawn for each playback, so with a single entry index 0 is
	 * always chosen.
	 */
	int[] fartResources=new int[]{R.raw.fart_1};
	MediaPlayer mediaPlayer;
	LastTickTimer timeToFartCounter;
	SensorManager sensorManager;
	/**
	 * Accelerometer X and Y from the previous event, compared with each new reading in
	 * onSensorChanged.
	 */
	float lastX, lastY;
	float accelX, accelY;
	float movePower;
	NotificationCompat.Builder mNotifyBuilder;
	 NotificationManager mNotificationManager;
	 /**
	  * Shake gate: cleared when a shake sound starts and set again in onCompletion, so shakes
	  * during playback are ignored.
	  */
	 boolean moveFartAvailible=true;
	 /**
	  * Offhook does not overwrite this, so an answered call still counts as ringing and the mode
	  * resumes when the call ends.
	  */
	 int previousPhoneState=TelephonyManager.CALL_STATE_IDLE;
	 boolean restartingTimer;
	 boolean meterStarted=false;
	 SoundMeter meter=new SoundMeter();
	 /**
	  * Loop condition of the amplitude thread; volatile so a false written by the main thread is
	  * seen and the loop ends, which join then waits for.
	  */
	 volatile boolean running=false;
	 /**
	  * Nonzero microphone readings skipped since the thread began or since the last mode-3 sound
	  * finished; messages go out only once it reaches its cap.
	  */
	 int counter=0;
	 /**
	  * Set by onCompletion so the amplitude thread pauses an extra 100 ms once before its next
	  * reading.
	  */
	 boolean wait=false;
	 /**
	  * Readings must exceed this to play; it is raised to 33000 while a sound plays and set back
	  * to 3600 in onCompletion.
	  */
	 int amplitudeThreshold=3600;
	 double dataAmp=0;
	 LastTickTimer countDownTimer;
	 /**
	  * Seconds left, saved when a ring interrupts the mode-1 countdown, used to rebuild the
	  * countdown after the call.
	  */
	 long timeToContinue;
	 boolean noFartsNow=false;
	 IBinder binder=new MyBinder();
	 /**
	  * Touch gate: cleared when a touch sound starts or shake mode is chosen, and set again by
	  * onCompletion or mode 4.
	  */
	 boolean touchFartAvailible=true;
	
	int fartCounter=0;
	int number=0;
	boolean startFarting;
	// Whether the time mode counter is running.
	boolean timeToFartCounterCounting;
	
	// Thread that listens to the microphone amplitudes in sound mode.
	Thread t;
	/**
	 * Kept in a field so onDestroy can stop this same listener.
	 */
	PhoneStateListener callStateListener;
	
//======================== Handler to catch Amplitude from sound mode =================================================================================
	
	Handler handler=new Handler()
	{
		@Override
		public void handleMessage(Message msg) {
			// Message.obtain() leaves what at 0, so every message from the amplitude thread takes
			// this branch.
			if (msg.what==0)
			{
			Bundle data = msg.getData();
			int len=fartResources.length;
			int resourceId=random.nextInt(len);
			dataAmp=data.getDouble("amplitude");
			
			//Prevent end of song microphone fart.
			if(dataAmp > amplitudeThreshold){
				// Raising the bar before playback means readings still queued while this sound
				// plays cannot start a second sound; onCompletion restores 3600.
				amplitudeThreshold = 33000;
				mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
				mediaPlayer.setOnCompletionListener(FartService.this);
				
				Intent intent=new Intent();
				intent.setAction("com.veltano.funnyfart.poduchaBroadcast");
				sendBroadcast(intent);
				
				mediaPlayer.start();
			}
			}
		}
		};
// ============================================================================================================================================================
			

//================= Required for implementing SensorEventListener and OnCompletionListener ====================================================================
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		Log.d("SERVICE FART COUNTER", "XXXXXXXXXXXXXXXXXXXXXX "+String.valueOf(fartCounter));
		// Counts finished sounds; onStartCommand passes it to the notification intent as Counter.
		fartCounter+=1;
		touchFartAvailible = true;
		timeFartAllowed = true;
		moveFartAvailible = true;
		amplitudeThreshold = 3600;
		// Written under the service lock because the amplitude thread reads wait and counter
		// inside the same lock.
		synchronized (this) {
			wait = true;
		}
		if(fartModeValue == 3){
			synchronized (this) {
				// Resetting the counter makes sound mode skip its first few nonzero readings again
				// after each sound.
				counter = 0;
			}
		}
		if(mp!=null)
		{
			mp.release();
		}	
		
	}
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	/**
	 * Gives bound clients the running instance so they can call setFartMode and startFartMode
	 * directly.
	 */
	public class MyBinder extends Binder {
		FartService getService() { 
            return FartService.this;
        }
	}
	//==================================================================================================================================================
	
	
//========== Cause the service to activate our listening and call witching state broadcast only when a phone call occurs =================================

	@Override
	public void onCreate() {
		intent=new Intent(this,MainActivity.class);
		Log.d("SERVICE ONCREATE","SERVICE ONCREATE");
		
		TelephonyManager telephonyManager=(TelephonyManager)getSystemService(TELEPHONY_SERVICE);
		
		callStateListener=new PhoneStateListener()
		{
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				
				if(state==TelephonyManager.CALL_STATE_RINGING)
				{
					Log.d("PHONE STATE FROM SERVICE","PHONE IS RINGING");
					
					// Pauses the active mode; mode 4 has no case because nothing in it runs in the
					// background.
					switch(fartModeValue)
					{
						case 1:
							
							// Saves the live count before the counter is dropped;
							// timeToFartCounterCounting keeps its value and later decides whether
							// to resume.
							timeToContinue=timeToFartInService;
							if(timeToFartCounter!=null)
								timeToFartCounter.cancel();
							timeFartAllowed=true;
							timeToFartCounter=null;
							
							break;
						case 2:
							
							// Unregister to prevent false trigger
							sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
							List<Sensor> accelerometersList=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
							if(accelerometersList.size()>0)
							{
								Sensor accelerometer=accelerometersList.get(0);
								// Unregistering this listener right after registering it leaves it
								// with no sensors, so shake detection stops for the call.
								sensorManager.registerListener(FartService.this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
								sensorManager.unregisterListener(FartService.this);
							}	
							break;
						case 3://When we have a Phone call stop sound mode.
							
							//Stop meter and the amplitude thread.
							meter.stop();
							meterStarted=false;
							
							synchronized (FartService.this) {
								running=false;
							}
						
							if(t != null)
							{
							try{
							// Blocks until the amplitude loop sees running false and returns.
							t.join();
							Log.d("THREAD STOPPED","XXXXXXXXXX");
							}
							catch(InterruptedException e)
							{
								
							}	
							}
						break;
					}
					
					previousPhoneState=TelephonyManager.CALL_STATE_RINGING;
					
				}
				if(state==TelephonyManager.CALL_STATE_OFFHOOK)
				{
					Log.d("PHONE STATE FROM SERVICE","PHONE IS IN A CALL");
					
				}
				if(state==TelephonyManager.CALL_STATE_IDLE)
				{
					Log.d("PHONE STATE FROM SERVICE","PHONE IS NEITHER RINGING NOR IN  A CALL");
					Log.d("PHONE STATE FROM SERVICE","PHONE Previous State="+previousPhoneState);
					// Only a ring followed by idle resumes; an outgoing call that goes offhook and
					// back to idle without ringing changes nothing here.
					if(previousPhoneState==TelephonyManager.CALL_STATE_RINGING)
					{
						
					// Only a countdown that was running when the call came is resumed.
					if(fartModeValue==1&&timeToFartCounterCounting)
					{
						timeToFart=timeToContinue;
						timeToFartInService=timeToFart;
						// Adds one so the first tick's decrement shows the full count: 7 saved
						// seconds become 8 and read 7 after the first tick.
						timeToFartInService+=1;
						// Rebuilt from the saved seconds; each tick sends a sticky time broadcast,
						// and finish plays a sound, clears the counting flag and sends two
						// broadcasts.
						timeToFartCounter=new LastTickTimer(1000*timeToFart,1000)
						{
							@Override
							public void onTick(long millisUntilFinished) {
								timeToFartInService=timeToFartInService-1;
								Log.d("TIME TO FART IN SERVICE AFTER CALL","TIME TO FART="+String.valueOf(timeToFartInService));
								Intent intent=new Intent();
								intent.setAction("com.veltano.funnyfart.timeBroadcast");
								sendStickyBroadcast(intent);
							}

							@Override
							public void onFinish() {
								
								timeToFartInService=0;
								timeFartAllowed=true;
								
									int len=fartResources.length;
									int resourceId=random.nextInt(len);
									
									mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
									mediaPlayer.setOnCompletionListener(FartService.this);
									mediaPlayer.start();
									timeToFartCounterCounting=false;
									Intent intent=new Intent();
									intent.setAction("com.veltano.funnyfart.dymekBroadcast");
									sendStickyBroadcast(intent);
									Intent intentt=new Intent();
									intentt.setAction("com.veltano.funnyfart.poduchaBroadcast");
									sendBroadcast(intentt);
								
							}
						};
						
						timeToFartCounter.start();
						timeToFartCounterCounting=true;
						
						
					}
					else
					{	
						// Waits 200 ms before re-arming shake or sound mode; in modes 1 and 4 the
						// finish switch matches no case, so nothing restarts.
						countDownTimer=new LastTickTimer(200,200)
						{

							@Override
							public void onFinish() {
								Log.d("SOUND SERVICE PREPARED","XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
								switch(fartModeValue){
								case 2:
										sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
										List<Sensor> accelerometersList=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
										if(accelerometersList.size()>0)
										{
											Sensor accelerometer=accelerometersList.get(0);
											sensorManager.registerListener(FartService.this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
										}
									break;
								case 3://When we have a restart the sound mode.
									running = true;
			
									// This thread skips three nonzero readings: counter climbs
									// from 0 to 3, and the fourth nonzero reading and every one
									// after it goes to the handler until counter is reset.
									t = new Thread(new Runnable() {

									@Override
									public void run() {
										meter.start();
										meterStarted=true;
										double detectedAmp;
										synchronized(FartService.this){
											counter = 0;
										}
										while(running){
											synchronized(FartService.this){
												// Sleeping while holding the lock makes
												// onCompletion's writes to wait and counter wait
												// until the pause ends.
												if(wait){
													try {
														Thread.sleep(100);
													} catch (InterruptedException e) {
													}
													wait = false;
												}
											}
											try {
												Thread.sleep(100);
											} catch (InterruptedException e) {
											}
											detectedAmp = meter.getAmplitude();
											synchronized(FartService.this){
											if(detectedAmp != 0){
												if(counter < 3){
													counter+=1;
												}
												else{
													Message messageToMainThread=Message.obtain();
													Bundle messageData=new Bundle();
													messageData.putDouble("amplitude", detectedAmp);
													messageToMainThread.setData(messageData);
									
													handler.sendMessage(messageToMainThread);
												}
											}
											}
										}
									}
														
								});
								t.start();
								break;
								}
							}

							@Override
							public void onTick(long millisUntilFinished) {
								
								
							}
							
						};
						countDownTimer.start();	
					}
					
					previousPhoneState=TelephonyManager.CALL_STATE_IDLE;
					}//end of previous state checking
					
				}
				
			}
		};
		telephonyManager.listen(callStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}
	
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A redelivered start is only logged and handled like any other.
		if(flags==START_FLAG_REDELIVERY)
		{
			Log.d("SERVICE RESTARTED","SERVICE RESTARTED WITH PREVIOUS INTENT");
		}
	Log.d("SERVICE ONSTARTCOMMAND","SERVICE STARTED");
	Log.d("SERVICE VALUES","FART MODE="+fartModeValue+" TIME TO FART="+timeToFart+" INITIAL TIME="+initialTime);
	// Resets the reported count to the configured countdown length on every start.
	timeToFartInService=timeToFart;
	
	Intent intent1=new Intent(this,MainActivity.class);
	intent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	intent1.putExtra("fartModeValue",fartModeValue);
	intent1.putExtra("Counter",fartCounter);
	
	// timeToFart goes out as 0 whatever the field holds.
	intent1.putExtra("timeToFart",0);
	
	Log.d("SERVICE VALUES","fartModeValue="+fartModeValue+" fartCounter="+fartCounter+" timeToFart="+timeToFart+"timeToFartInCounter"+timeToFartInService);
	// FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the activity receives the extras
	// from this call.
	PendingIntent pendingIntent=PendingIntent.getActivity(this, 0, intent1, PendingIntent.FLAG_CANCEL_CURRENT);
	NotificationCompat.Builder mBuilder =
		    new NotificationCompat.Builder(this)
		    .setSmallIcon(R.drawable.ic_launcher_ico)
		    .setContentTitle("Funny Fart")
		    .setContentText("hidden mode")
		    .setContentIntent(pendingIntent)
			.setAutoCancel(true);
	Notification note=mBuilder.build();
		    
	// Foreground notification ID 1; displayTimeNotification posts under ID 2, so the two
	// notifications appear side by side.
	startForeground(notificationID, note);
	// START_NOT_STICKY: if the process is killed, the system does not recreate the service by
	// itself.
	return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The sensor is unregistered below only in mode 2, the mode that leaves it registered.
		if(timeToFartCounter!=null)
			{
			timeToFartCounter.cancel();
			timeToFartCounter=null;
			}
		if(mediaPlayer!=null)
		{
			mediaPlayer.release();
		}
		
		meter.stop();
		// Setting running to false lets the amplitude loop end; the thread is not joined here.
		running = false;
		((TelephonyManager)getSystemService(TELEPHONY_SERVICE)).listen(callStateListener, PhoneStateListener.LISTEN_NONE);
		// Unregister
		if(fartModeValue == 2){
			sensorManager.unregisterListener(this);
		}
		Log.d("FART SERVICE","FART SERVICE DESTROYED");
	}


	int notificationID=1;
	
/**
 * Switches modes and stops the other modes without starting a sound, a countdown or the amplitude
 * thread; only case 2 registers a listener, and values other than 1, 2 and 4 change nothing.
 */
public void setFartMode(int fartModeValue)
	{
		switch(fartModeValue)
		{
		case 1:
			meter.stop();
			running = false;
		
			// Await the death of the Amplitude thread only if one exists.
			if(t != null){
				if(t.isAlive()){
					// Join is retried after each interrupt, so the mode change returns only after
					// the thread has ended.
					while(true){
						try{
							t.join();
							break;
						}
						catch(InterruptedException e){
							
						}
					}
				}
			}
			// Register and immediately unregister to stop listening for shakes.
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometersList=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(accelerometersList.size()>0)
			{
				Sensor accelerometer=accelerometersList.get(0);
				sensorManager.registerListener(FartService.this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
				sensorManager.unregisterListener(FartService.this);
			}		
			this.fartModeValue=1;
			break;
		case 2: 
			// Touch stays blocked while shake mode is set and comes back with case 4 or
			// onCompletion.
			touchFartAvailible = false;
			meter.stop();
			running = false;
			
			// Await the death of the Amplitude thread only if one exists.
			if(t != null){
				if(t.isAlive()){
					while(true){
						try{
							t.join();
							break;
						}
						catch(InterruptedException e){
							
						}
					}
				}
			}
			
			// Get access to sensor manager and register for accelerometer sensor.
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometersList1=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(accelerometersList1.size()>0)
			{
				Sensor accelerometer1=accelerometersList1.get(0);
				sensorManager.registerListener(FartService.this,accelerometer1,SensorManager.SENSOR_DELAY_GAME);
			}		
			
			this.fartModeValue=2;
			
			break;
		case 4:
			touchFartAvailible = true;
			meter.stop();
			running = false;
			
			// Await the death of the Amplitude thread only if one exists.
			if(t != null){
				if(t.isAlive()){
					while(true){
						try{
							t.join();
							break;
						}
						catch(InterruptedException e){
							
						}
					}
				}
			}
			
			// Register and immediately unregister to stop listening for shakes.
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometersList4=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(accelerometersList4.size()>0)
			{
				Sensor accelerometer4=accelerometersList4.get(0);
				sensorManager.registerListener(FartService.this,accelerometer4,SensorManager.SENSOR_DELAY_GAME);
				sensorManager.unregisterListener(FartService.this);
			}		
			this.fartModeValue=4;
			break;
		}
	}
	
	/**
	 * Starts or triggers the given mode; cases 2 to 4 also shut down the listeners of other modes,
	 * while case 1 only handles the countdown.
	 */
	public void startFartMode(int fartModeValue)
	{
		switch(fartModeValue)
		
		{
		case 1:
			
			if(timeFartAllowed)
			{
				timeFartAllowed=false;
				
					// A null counter means none was built yet or a ring discarded it; an existing
					// counter is not rebuilt and is simply started again below.
					if(timeToFartCounter==null)
					{
					//The timer was never started in time mode
					if(restartingTimer)
					{
					 // With restartingTimer the countdown restarts from initialTime; otherwise it
					 // continues from timeToFartInService, for example the value onStartCommand
					 // copied from timeToFart.
					 timeToFartInService=timeToFart=initialTime;
					timeToFartInService+=1;
					timeToFartCounter=new LastTickTimer(1000*timeToFart,1000)
					{
						@Override
						public void onTick(long millisUntilFinished) {
							timeToFartInService=timeToFartInService-1;
							Log.d("TIME TO FART IN SERVICE","TIME TO FART="+String.valueOf(timeToFartInService));
							Intent intent=new Intent();
							intent.setAction("com.veltano.funnyfart.timeBroadcast");
							sendStickyBroadcast(intent);
						}

						@Override
						public void onFinish() {
							
							timeToFartInService=0;
							timeFartAllowed=true;
							
								int len=fartResources.length;
								int resourceId=random.nextInt(len);
								
								mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
								mediaPlayer.setOnCompletionListener(FartService.this);
								mediaPlayer.start();
								timeToFartCounterCounting=false;
								Intent intent=new Intent();
								intent.setAction("com.veltano.funnyfart.dymekBroadcast");
								sendStickyBroadcast(intent);
								Intent intentt=new Intent();
								intentt.setAction("com.veltano.funnyfart.poduchaBroadcast");
								sendBroadcast(intentt);
							
						}
						
					};
					}
					else{
						timeToFart=timeToFartInService;
						timeToFartInService+=1;
						timeToFartCounter=new LastTickTimer(1000*timeToFart,1000)
						{
							@Override
							public void onTick(long millisUntilFinished) {
								timeToFartInService=timeToFartInService-1;
								Log.d("TIME TO FART IN SERVICE","TIME TO FART="+String.valueOf(timeToFartInService));
								Intent intent=new Intent();
								intent.setAction("com.veltano.funnyfart.timeBroadcast");
								sendStickyBroadcast(intent);
							}

							@Override
							public void onFinish() {
								
								timeToFartInService=0;
								timeFartAllowed=true;
								
									int len=fartResources.length;
									int resourceId=random.nextInt(len);
									
									mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
									mediaPlayer.setOnCompletionListener(FartService.this);
									mediaPlayer.start();
									timeToFartCounterCounting=false;
									Intent intent=new Intent();
									intent.setAction("com.veltano.funnyfart.dymekBroadcast");
									sendStickyBroadcast(intent);
									Intent intentt=new Intent();
									intentt.setAction("com.veltano.funnyfart.poduchaBroadcast");
									sendBroadcast(intentt);
								
							}
						};
					}
					}
				
			// Runs for both new and existing counters, then marks the countdown as counting so a
			// ring can pause and resume it.
			timeToFartCounter.start();
			timeToFartCounterCounting = true;	
			}
			
			break;
		case 2:
			
			// Stop any existing instantiated sound mode.
			meter.stop();
			running = false;
			
			// Await the death of the Amplitude thread only if one exists.
			if(t != null){
				if(t.isAlive()){
					while(true){
						try{
							t.join();
							break;
						}
						catch(InterruptedException e){
							
						}
					}
				}
			}
			
			// Get access to sensor manager and register for accelerometer sensor.
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometersList=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(accelerometersList.size()>0)
			{
				Sensor accelerometer=accelerometersList.get(0);
				sensorManager.registerListener(FartService.this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
			}		
			this.fartModeValue=2;
			break;
			
		case 3:
			// When we have a restart the sound mode.
			this.fartModeValue = 3;
			Log.d("SERVICE MODE 3","XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
			
			// Register and immediately unregister to stop listening for shakes.
			sensorManager=(SensorManager)getSystemService(SENSOR_SERVICE);
			List<Sensor> accelerometersList3=sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
			if(accelerometersList3.size()>0)
			{
				Sensor accelerometer=accelerometersList3.get(0);
				sensorManager.registerListener(FartService.this,accelerometer,SensorManager.SENSOR_DELAY_GAME);
				sensorManager.unregisterListener(FartService.this);
			}	
			
			// The microphone thread starts only after this 200 ms timer finishes.
			countDownTimer = new LastTickTimer(200,200)
			{

				@Override
				public void onFinish() {
					Log.d("SOUND SERVICE PREPARED","XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX");
					running = true;

					t = new Thread(new Runnable() {

						@Override
						public void run() {
							
							meter.start();
							meterStarted = true;
							
							double detectedAmp;
							synchronized(FartService.this){
								counter = 0;
							}
							while(running){
								synchronized(FartService.this){
									if(wait){
										try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
										}
										wait = false;
									}
								}
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
								}
								detectedAmp = meter.getAmplitude();
								synchronized(FartService.this){
								if(detectedAmp != 0){
									// In this thread four nonzero readings are skipped: the fifth
									// and later ones go to the handler until counter is reset.
									if(counter < 4){
										counter+=1;
									}
									else{
										Message messageToMainThread=Message.obtain();
										Bundle messageData=new Bundle();
										messageData.putDouble("amplitude", detectedAmp);
										messageToMainThread.setData(messageData);
						
										handler.sendMessage(messageToMainThread);
									}
								}
								}
							}
						}
										
					});
					t.start();
					
				}

				@Override
				public void onTick(long millisUntilFinished) {
					
					
				}
				
			};
			countDownTimer.start();
			break;
			
		case 4:
			// Stop the microphone to listen for amplitudes.
			meter.stop();
			running = false;
			
			// Await the death of the Amplitude thread only if one exists. 
			if(t != null){
				if(t.isAlive()){
					while(true){
						try{
							t.join();
							break;
						}
						catch(InterruptedException e){
							
						}
					}
				}
			}
			
			// One touch sound at a time: the flag stays false until onCompletion.
			if(touchFartAvailible)
			{
				
				int len=fartResources.length;
				int resourceId=random.nextInt(len);
				mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.start();
				touchFartAvailible=false;
			}
			
			break;
		}
	}
	
	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		
		accelX=sensorEvent.values[0];
		accelY=sensorEvent.values[1];
		// movePower adds up the change in X and in Y since the last event; for example X from -4
		// to 5 adds 9 and Y from 2 to -3 adds 5, so the total of 14 passes the threshold of 10.
		movePower=0;
		if(accelX>lastX)
		{
			if(accelX>0&&lastX<0)
			{
				
				movePower+=accelX+Math.abs(lastX);
				
			}
			if(accelX>0&&lastX>0)
			{
				
				movePower+=accelX-lastX;

			}
			if(accelX<0&&lastX<0)
			{
				
				movePower+=Math.abs(lastX-accelX);

			}
		}
		else if(accelX<lastX)
		{
			if(accelX<0&&lastX>0)
			{
			
				movePower+=Math.abs(accelX)+lastX;
				
			}
			if(accelX>0&&lastX>0)
			{
			
				movePower+=lastX-accelX;
				
			}
			if(accelX<0&&lastX<0)
			{
				
				movePower+=Math.abs(accelX-lastX);
				
			}
		}
		
		if(accelY>lastY)
		{
			if(accelY>0&&lastY<0)
			{
				
				movePower+=accelY+Math.abs(lastY);
				
			}
			if(accelY>0&&lastY>0)
			{
				
				movePower+=accelY-lastY;

			}
			if(accelY<0&&lastY<0)
			{
				
				movePower+=Math.abs(lastY-accelY);

			}
		}
		else if(accelY<lastY)
		{
			if(accelY<0&&lastY>0)
			{
			
				movePower+=Math.abs(accelY)+lastY;
				
			}
			if(accelY>0&&lastY>0)
			{
			
				movePower+=lastY-accelY;
				
			}
			if(accelY<0&&lastY<0)
			{
				
				movePower+=Math.abs(accelY-lastY);
				
			}
		}
		
	if(movePower>10)
	{
	
		Log.d("MOVE FATRT",String.valueOf(movePower)+" "+String.valueOf(noFartsNow)+" "+String.valueOf(moveFartAvailible));
	// Plays only if no shake sound is already playing; moveFartAvailible is set again in
	// onCompletion.
	if(moveFartAvailible&&!noFartsNow)
	{
	int len=fartResources.length;
	int resourceId=random.nextInt(len);
	
	Intent intentt=new Intent();
	intentt.setAction("com.veltano.funnyfart.poduchaBroadcast");
	sendBroadcast(intentt);
	
	mediaPlayer = MediaPlayer.create(getBaseContext(), fartResources[resourceId]);
	mediaPlayer.setOnCompletionListener(this);
	mediaPlayer.setVolume(1, 1);
	mediaPlayer.start();
	
	moveFartAvailible=false;
	}
	}
	// The previous values are updated on every event, even below the threshold, so movePower only
	// measures the change between consecutive readings.
	lastX=sensorEvent.values[0];
	lastY=sensorEvent.values[1];
	
	}


// ============================================================================================================================================================


	public void displayTimeNotification()
	{
		// Posts its own auto-cancelling notification under ID 2; a later call replaces it rather
		// than adding another.
		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		// Creates notification with text "Sound Mode Ready.".
		int notifyID = 2;

		mNotifyBuilder = new NotificationCompat.Builder(this)
				.setContentTitle("Funny Fart")
				.setContentText("Sound Mode Ready.")
				.setSmallIcon(R.drawable.ic_launcher);

		mNotifyBuilder.setAutoCancel(true);
			
		mNotificationManager.notify(notifyID, mNotifyBuilder.build());
	}

}
