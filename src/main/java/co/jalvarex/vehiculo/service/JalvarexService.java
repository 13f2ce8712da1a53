/*
 * Foreground service that keeps a socket open for the logged-in plate, opens JalvarexActivity for
 * incoming requests and reports the latest GPS position. onStartCommand reads settings, registers
 * the receiver and GPS listener, and starts a one-tick-per-second worker thread plus a background
 * connect. Socket callbacks and the receiver set the volatile flags connected, pause and run. The
 * worker reads these flags to choose between sending a position, counting toward a reconnect, or
 * idling.
 */
package co.jalvarex.vehiculo.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import co.jalvarex.vehiculo.JalvarexActivity;
import co.jalvarex.vehiculo.R;
import co.jalvarex.vehiculo.base.App;
import co.jalvarex.vehiculo.bean.MessageQueue;
import co.jalvarex.vehiculo.control.GPSController;
import co.jalvarex.vehiculo.listener.GPSListener;
import co.jalvarex.vehiculo.listener.WSListener;
import co.jalvarex.vehiculo.socket.JalvarexClientEndpointManager;
import co.jalvarex.vehiculo.util.IConstants;
import co.jalvarex.vehiculo.util.JSonUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class JalvarexService extends Service implements WSListener, GPSListener, Runnable{

	public static String WS_SERVER;
	public static final String JALVAREX_VEHICLE_ACTION = "CBVACTION";
	
	/**
	 * currSeconds counts connected ticks toward the next position update; currReconnectSeconds
	 * counts disconnected ticks toward the next reconnect.
	 */
	private int currSeconds = 0;
	private int reconnectDelay;
	private int currReconnectSeconds;
	private int updatePosDelay;
	/**
	 * connected is set by onOpen and cleared by onClose or the off command; pause is set by off
	 * and cleared by on.
	 */
	private volatile boolean run = true;
	private volatile boolean connected;
	private volatile boolean pause;
	private Thread thread;
	
	/**
	 * Written by the GPS callback and read by the worker thread; null until the first fix.
	 */
	private Double latitude;
	private Double longitude;
	private String plateLogged;
	
	private JalvarexClientEndpointManager endpointManager;
	private ServiceReceiver serviceReceiver;
	
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ENGLISH);
	
	public void onCreate(){
		serviceReceiver = new ServiceReceiver();
		super.onCreate();
	}
	
	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
	
	@Override
	public void onDestroy() {
		// Clearing run and interrupting the worker ends a pending sleep at once. Any exception is
		// swallowed, so super.onDestroy always runs.
		try{
			unregisterReceiver(serviceReceiver);
			GPSController.getInstance().removeListener(this);
			closeWSConnection();
			run = false;
			thread.interrupt();
		}catch(Exception e){}
		super.onDestroy();
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
	    this.stopSelf();                
	}
	
	private NotificationCompat.Builder buildBaseNotification(String ticker, String title, String subText, Context context){
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
		builder.setSmallIcon(R.drawable.ic_launcher)
		 		.setTicker(ticker)
		 		.setWhen(0)
		 		.setAutoCancel(true)
		 		.setContentTitle(title)
		 		.setStyle(new NotificationCompat.BigTextStyle().bigText(subText))
		 		.setContentText(subText);
		return builder; 
	}
	
	private void enableForeground() {
	     Intent intent = new Intent(this, JalvarexActivity.class);
	     intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	     PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

	     Notification notification = buildBaseNotification("Jalvarex Conductor", "Jalvarex se esta ejecutando", "estamos buscando servicios para ti.", this).
	    		 							setContentIntent(pIntent).
	    		 							addAction(R.drawable.info, "Ver Mapa", pIntent)
	    		 							.build();
	     // The notification tap and its action both open JalvarexActivity through the same
	     // PendingIntent.
	     startForeground(1447, notification);
	}
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Reloaded on every start so the ${id} placeholder is present before substitution; plate
		// abc123 puts ABC123 in its place.
		WS_SERVER = getResources().getString(R.string.ws_server);
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(JALVAREX_VEHICLE_ACTION);
		registerReceiver(serviceReceiver, intentFilter);
		
		reconnectDelay = Integer.parseInt(getResources().getString(R.string.reconnectDelay));
		updatePosDelay = Integer.parseInt(getResources().getString(R.string.updatePosDelay));
		
		plateLogged = intent.getStringExtra("loginPlaca");
		
		WS_SERVER = WS_SERVER.replace("${id}", plateLogged.toUpperCase(Locale.ENGLISH));
		
		GPSController.getInstance().addListener(this);
		
		enableForeground();
		
		// A new worker and connection start only when no live worker exists, so a repeated start
		// command doesn't open a second socket.
		if(thread==null||!thread.isAlive()||thread.isInterrupted()){
			run = true;
			thread = new Thread(this);
			thread.start();
			startWSConnection();
		}
		
		return START_REDELIVER_INTENT;
	}
	
	@Override
	public void onMessage(String json) {
		Log.i("WS-Message", json);
		MessageQueue messageQ = JSonUtil.getInstance().fromJson(json, MessageQueue.class);
		// Only sol_request messages open the activity, passing their message under
		// IConstants.NOTIFY_COMMAND_PREFIX; other types are only logged.
		if(messageQ!=null && messageQ.getType().equals("sol_request")){
			Intent messageIntent = new Intent(this, JalvarexActivity.class);
			messageIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			messageIntent.putExtra(IConstants.NOTIFY_COMMAND_PREFIX, messageQ.getMessage());
			startActivity(messageIntent);
		}
	}

	@Override
	public void onOpen() {
		connected = true;
	}

	@Override
	public void onClose() {
		// Clearing connected makes the worker start counting toward a reconnect.
		connected = false;
		try{
			((App)getApplication()).gaSendEvent("Web Sockets Events", "WS Close ["+plateLogged+"] "+sdf.format(new Date()), "Web Sockets Events");
		}catch(Exception e){}
	}

	@Override
	public void onError(Throwable cause) {
		Log.e("Service", "onError", cause);
	}
	
	@Override
	public void locationChanged(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}
	
	private void startWSConnection(){
		try{
			new Connection().execute(0);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	public void closeWSConnection(){
		try{
			new Connection().execute(1);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void run() {
		while(run){
			try{
				// With updatePosDelay 10, ticks 1 to 9 only count, tick 10 sends a position and
				// the counter resets.
				if(connected&& !pause){
					currSeconds++;
					if(currSeconds==updatePosDelay){
						// Built by string concatenation, so before the first fix both values print
						// as null.
						MessageQueue messageQ = new MessageQueue("position_update", plateLogged, "HOME", "{latitude: " + latitude + ", longitude: " + longitude + "}", new Date());
						endpointManager.send(JSonUtil.getInstance().toJson(messageQ));
						currSeconds = 0;
					}
				}else{
					if(!pause){
						currReconnectSeconds++;
						// Strictly greater: with reconnectDelay 5, the sixth disconnected tick
						// calls reconnect.
						if(currReconnectSeconds>reconnectDelay){
							currReconnectSeconds = 0;
							endpointManager.reconnect();
						}
					}
				}
				// While paused the worker only sleeps, three seconds per tick.
				Thread.sleep(pause?3000:1000);
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Runs connect (0) or close (1) on an AsyncTask background thread, so callers on the main
	 * thread don't wait on network work.
	 */
	class Connection extends AsyncTask<Object, Void, Void>{
		protected Void doInBackground(Object... params){
			Integer option = (Integer)params[0];
			switch (option) {
				case 0:
					try{
						endpointManager = JalvarexClientEndpointManager.getInstance();
						endpointManager.setListener(JalvarexService.this);
						endpointManager.connect(WS_SERVER);
						((App)getApplication()).gaSendEvent("Web Sockets Events", "WS Start ["+plateLogged+"] "+sdf.format(new Date()), "Web Sockets Events");
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				case 1:
					if(endpointManager!=null){
						try{
							endpointManager.close();
							((App)getApplication()).gaSendEvent("Web Sockets Events", "WS Close ["+plateLogged+"] "+sdf.format(new Date()), "Web Sockets Events");
						}catch(Exception e){}
					}
					break;
				default:
					break;
			}
			return null;
		}
	}
	
	public class ServiceReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// The extras are checked in the order on, off, shutdown, and the first one present
			// wins; its value is ignored.
			if(intent.getStringExtra("on")!=null){
				// Resuming only clears pause. connected stays false until onOpen, so the worker
				// reconnects after reconnectDelay ticks.
				pause = false;
				GPSController.getInstance().addListener(JalvarexService.this);
				GPSController.getInstance().startListener();
			}else if(intent.getStringExtra("off")!=null){
				GPSController.getInstance().removeListener(JalvarexService.this);
				GPSController.getInstance().stopListener();
				closeWSConnection();
				pause = true;
				connected = false;
			}else if(intent.getStringExtra("shutdown")!=null){
				GPSController.getInstance().removeListener(JalvarexService.this);
				GPSController.getInstance().stopListener();
				closeWSConnection();
				run = false;
				stopSelf();
				System.exit(0);
			}
		}
		
	}
	
}
