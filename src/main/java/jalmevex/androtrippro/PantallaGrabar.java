/*
 * Runs a landscape trip-meter screen for a Bluetooth wheel probe. onCreate loads preferences,
 * paints the theme, connects the probe and starts two loops. A reader thread posts each chunk of
 * probe bytes to the bluetoothIn handler, which turns the character count into metres on trips A
 * and B. A 10 ms timer redraws both trips, and a 200 ms handler loop rebuilds the adjustable
 * clock, runs the stopwatch, stores one time per 100 metres of trip A and refreshes the speed and
 * stage lines. Gestures and layout-bound click methods reset, freeze, reverse or round the trips
 * and change stage, and a calibration panel recomputes calibration and distance from each other.
 */
package jalmevex.androtrippro;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class PantallaGrabar extends Activity {

	BluetoothDevice mmDevice;
    BluetoothSocket mmSocket;
	/**
	 * Static so the reader thread can post to it. It is replaced in each onCreate and emptied of
	 * pending messages in DesconectarSonda.
	 */
	public static Handler bluetoothIn = null;
	/**
	 * Time of the last back press. Being static, it outlives the activity instance. Two presses
	 * less than 2000 ms apart close the screen.
	 */
	private static long back_pulsado;		
	String IndicadorVel="";
	String Tema="";
	
	boolean Recalibrar=false;	
	boolean ModoNocheAuto=false;	
	float AjusteReloj=0;
	/**
	 * One tone generator serves every beep on this screen. onDestroy releases it, so no beep may
	 * be played after that.
	 */
	final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);
	int TramoActual=1;
	int TotalTramos=0;
	boolean ModoMedidor=true;
	int VelocidadActual=1;
	int nivelBateria=0;
	
	long Pulsos=0;
	String nombreSonda="";

	/**
	 * Trip totals in metres. Each probe message moves a trip only while its TripA or TripB flag is
	 * true, and RefrescaDisplay shows the totals as kilometres.
	 */
	double MetrosRecorridosA=0;
	double MetrosRecorridosB=0;
	/**
	 * Trip A as it stood at the last speed sample; VelocidadActual works from the metres moved
	 * since then.
	 */
	double xMetrosRecorridosA=0;
	/**
	 * Last multiple of 100 metres of trip A stored by GrabaTiempo. It is reset together with trip
	 * A, so the marks count from 0 again.
	 */
	double xMetrosGrabadosA=0;
	
	/**
	 * Calibracion divided by Imanes and by 1000 gives the metres added per received character.
	 * Sentido is +1 or -1 and sets the sign of each addition.
	 */
	double Calibracion=0;
	double Imanes=0;
	double Sentido=1;
	boolean CronoAuto=false;
	
	boolean Sonido;
	int SensibilidadLuz;
	double DistanciaTramo=0;
	/**
	 * While false, the trip keeps its value and ignores probe pulses; single-tap gestures flip
	 * these flags.
	 */
	boolean TripA=true;
	boolean TripB=true;
	boolean VerMetros=false;
	Timer t;
	TimerTask task;
	/**
	 * Drives the 200 ms actualizaTiemposThread loop. The 10 ms display timer runs separately, on
	 * t.
	 */
	private Handler customCronoHandler = new Handler();
	/**
	 * HoraMS is the displayed time of day: the elapsed time since inicioHoraMS plus the horas,
	 * minutos, segundos and decisegundos offsets.
	 */
	private long HoraMS = 0L;
	private long inicioHoraMS=0L;
	/**
	 * Stopwatch start, in elapsedRealtime terms. A resume moves it forward by the paused span, so
	 * duracionCronoMS leaves the pause out. AcumuladoCronoMS holds the moment of the pause.
	 */
	private long inicioCronoMS=0L;
	private long AcumuladoCronoMS=0L;
	boolean cronoActivado=false;		
	long duracionCronoMS = 0L;
	/**
	 * Moment of the last speed sample. A new sample is taken once more than 1000 ms have passed
	 * since this one.
	 */
	long xDuracionTimerMS = 0L;
	
	/**
	 * Digits of the calibration value, from thousands down to units. The rb_ pickers below hold
	 * the road-book distance the same way. Both rows are bound in CargaControlesCalibracion.
	 */
	NumberPicker np_mil=null;
	NumberPicker np_cien=null;
	NumberPicker np_diez=null;
	NumberPicker np_uno=null;

	NumberPicker rb_mil=null;
	NumberPicker rb_cien=null;
	NumberPicker rb_diez=null;
	NumberPicker rb_uno=null;
	
	/**
	 * Inicial is the snapshot taken when the calibration panel opens; Final holds the values being
	 * edited. The two Final values are kept in proportion to the Inicial pair.
	 */
	int CalibracionInicial;
	int CalibracionFinal;
	int DistanciaInicial;
	int DistanciaFinal;
	
	boolean LeerDatos;
	/**
	 * Clock offsets that are added to elapsed time. decisegundos moves in steps of 500 and is
	 * added as milliseconds.
	 */
	int horas,minutos,segundos,decisegundos;
	final ConexionBD ObjCnx = new ConexionBD(this);
	
	private ConnectedThread mConnectedThread;
	
	/**
	 * Picks the battery icon from the level and the status. Charging uses bat8 down to bat5,
	 * otherwise bat1 to bat4, with bounds at 90, 75 and 35. Example: 80% while charging falls in
	 * 75..89 and shows bat7. The level reads 0 when the extra is absent.
	 */
	private BroadcastReceiver RecibirCambioBateria = new BroadcastReceiver() {
		@Override
		public void onReceive(Context ctxt, Intent intent) {
			nivelBateria=intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int estado=intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			boolean isCargando=estado==BatteryManager.BATTERY_STATUS_CHARGING || estado==BatteryManager.BATTERY_STATUS_FULL;
			ImageView imgBate =(ImageView) findViewById(R.id.imgBateria);
			
			if(isCargando){
				if(nivelBateria>=90)  {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat8));
				} 				
				else if(nivelBateria<90 && nivelBateria >=75) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat7));
				} else if(nivelBateria<75 && nivelBateria >=35) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat6));
				} else if(nivelBateria<35) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat5));
				}
			} else {
				if(nivelBateria>=90)  {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat1));
				} 				
				else if(nivelBateria<90 && nivelBateria >=75) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat2));
				} else if(nivelBateria<75 && nivelBateria >=35) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat3));
				} else if(nivelBateria<35) {
					imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat4));
				}
			}				
		}
	};
		
	/**
	 * Order matters here. CargaConfiguracion sets Tema before the theme is painted, and
	 * bluetoothIn must exist before ConectarSonda starts the reader thread that posts to it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pantalla_grabar);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		GestureDetector gestureDetectorA = new GestureDetector(this, new GestureListenerA());
		GestureDetector gestureDetectorB = new GestureDetector(this, new GestureListenerB());
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Text sizes scale with screen width. At 1280 px wide, sizeFont is 320, so trip A gets
		// about 267 px and trip B about 188 px.
		int sizeFont=metrics.widthPixels/4;
		Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIT.TTF");
		TextView txtMedidorA =(TextView)findViewById(R.id.txtMedidorA);
		txtMedidorA.setTypeface(font);
		txtMedidorA.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/1.2));
		txtMedidorA.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	return gestureDetectorA.onTouchEvent(event);
		    }
		});
		
		TextView txtMedidorB =(TextView)findViewById(R.id.txtMedidorB);
		txtMedidorB.setTypeface(font);
		txtMedidorB.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/1.7));
		txtMedidorB.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {
		    	return gestureDetectorB.onTouchEvent(event);
		    }
		});
		
		TextView txtVelocidad =(TextView)findViewById(R.id.txtVelocidad);
		txtVelocidad.setTypeface(font);
		txtVelocidad.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/1.2));
		TextView txtCrono =(TextView)findViewById(R.id.txtCrono);
		txtCrono.setTypeface(font);
		txtCrono.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/2.1));
		TextView txtHora =(TextView) findViewById(R.id.txtHora);
		txtHora.setTypeface(font);
		txtHora.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/2));
		TextView txtVelocidadTabla =(TextView)findViewById(R.id.txtVelocidadTabla);
		txtVelocidadTabla.setTypeface(font);
		txtVelocidadTabla.setTextSize(TypedValue.COMPLEX_UNIT_PX,(float)(sizeFont/1.2));
		
		CargaConfiguracion();
		if(Tema.equals("Blanco")) {
			PintaFondoBlanco();
		}else {
			PintaFondoNegro();
		}
		
		// Created on the UI thread, so this callback runs there; the trip totals are therefore
		// written on the same thread the timers read them on. Each character counts as one pulse.
		// With Calibracion 1500 and Imanes 1, a 3-character message adds 1.5 * 3 = 4.5 metres, or
		// subtracts it when Sentido is -1.
		bluetoothIn = new Handler(new Handler.Callback() {			
			@Override
			//Cuando llega datos por bluetooth
				public boolean handleMessage(Message msg) {
					String readMessage = (String) msg.obj;		
						if(TripA){
							MetrosRecorridosA=MetrosRecorridosA+(Calibracion/Imanes/1000*readMessage.length()*Sentido);
						}
						if(TripB){
							MetrosRecorridosB=MetrosRecorridosB+(Calibracion/Imanes/1000*readMessage.length()*Sentido);
						}
					return false;
				}			
			});

		ConectarSonda();
			
		TextView reloj =(TextView) findViewById(R.id.txtHora);		
		// A long press on the clock swaps between the clock-adjust controls and the trip and
		// stopwatch view. ModoMedidor false keeps GrabaTiempo from storing times while the clock
		// is being adjusted.
		reloj.setOnLongClickListener(new OnLongClickListener() {		          	
			@Override
	            public boolean onLongClick(View v) {
				LinearLayout layControlesReloj = (LinearLayout) findViewById(R.id.LayAjustaHora);
				LinearLayout layTripA = (LinearLayout) findViewById(R.id.LayMedidorA);
				LinearLayout layTripB = (LinearLayout) findViewById(R.id.LayMedidorB);
				LinearLayout layCrono = (LinearLayout) findViewById(R.id.LayCrono);
				LinearLayout LayTextoInfoTramo = (LinearLayout) findViewById(R.id.LayTextoInfoTramo);
				if(layControlesReloj.getVisibility()==View.GONE){
					//SALTAR A MODO AJUSTES HORA
					layControlesReloj.setVisibility(View.VISIBLE);
					layTripA.setVisibility(View.GONE);
					layTripB.setVisibility(View.GONE);
					layCrono.setVisibility(View.GONE);
					LayTextoInfoTramo.setVisibility(View.GONE);
					ModoMedidor=false;
				}else{
					//SALTAR A MODO MEDIDOR
					
					layControlesReloj.setVisibility(View.GONE);
					layTripA.setVisibility(View.VISIBLE);
					layTripB.setVisibility(View.VISIBLE);
					layCrono.setVisibility(View.VISIBLE);	
					LayTextoInfoTramo.setVisibility(View.VISIBLE);
					ModoMedidor=true;
				}
				return false;
			}
		});
		
		final TextView cronoValue = (TextView) findViewById(R.id.txtCrono);
		cronoValue.setText("00:00:00");
		// ACTION_DOWN toggles the stopwatch. A press while it runs stores the pause moment, and
		// the next press moves the start forward by the pause. Example: started at 10000, paused
		// at 15000, resumed at 20000; the start becomes 15000 and the stopwatch reads 5 s again.
		// Starting from 00:00:00 sets a fresh start and calls borrarTablaVelocidad for the current
		// stage. Returning false lets the view go on to detect the long press below.
		cronoValue.setOnTouchListener(new View.OnTouchListener() {
		    @Override
		    public boolean onTouch(View v, MotionEvent event) {		    
		    	if ( event.getActionMasked() == MotionEvent.ACTION_DOWN ) {
		    		if (cronoActivado) {
		    			AcumuladoCronoMS = SystemClock.elapsedRealtime();
		    		} else {
		    			if (cronoValue.getText()!="00:00:00") {
		    				inicioCronoMS += SystemClock.elapsedRealtime() - AcumuladoCronoMS;
		    			}
		    		}
		    	
		    		cronoActivado = !cronoActivado;
		    	
		    		if(cronoActivado && cronoValue.getText()=="00:00:00") {
		    			inicioCronoMS= SystemClock.elapsedRealtime();
			    		ObjCnx.borrarTablaVelocidad(TramoActual,0);
		    		}			    	
			    	if(Sonido){
			    		tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
					}	
		    	}
		    	return false;
		    }
		});
		
		// Closes the stage. The down event has already toggled the stopwatch, so this forces it
		// off. It then clears the displays, moves to the next stage, reloads that stage's distance
		// and resets both trips and the 100 m mark.
		cronoValue.setOnLongClickListener(new OnLongClickListener() {		          	
			@Override
	            public boolean onLongClick(View v) {				
					cronoActivado=false;
					cronoValue.setText("00:00:00");
					TextView velocidadtabla=(TextView) findViewById(R.id.txtVelocidadTabla);
					velocidadtabla.setText("");
					TextView txtVelocidad=(TextView) findViewById(R.id.txtVelocidad);
					txtVelocidad.setText("");
					TramoActual++;
					Button btnTCActual=(Button) findViewById(R.id.btnTCActual);
					btnTCActual.setText("TC"+TramoActual);
					DistanciaTramo=ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();
					if(DistanciaTramo!=0){
						InfoTramo();
					}	
					MetrosRecorridosA=0;
					MetrosRecorridosB=0;
					xMetrosGrabadosA=0;
					return false;
			}
		});
		
		// The stage queries below need the open connection. removeCallbacks before run drops any
		// pending tick, so that only one 200 ms loop is running.
		ObjCnx.abrirConexion();
		customCronoHandler.removeCallbacks(actualizaTiemposThread);
		actualizaTiemposThread.run();
		startTimer();
		TotalTramos=ObjCnx.TotalDeTramos();
		DistanciaTramo=ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();
	}
 
	public boolean onCreateOptionsMenu(Menu menu) {
	    return true;
	}

	/**
	 * A first press only warns and records the time. A second press within 2000 ms disconnects the
	 * probe, unregisters the battery receiver registered in CargaConfiguracion, and finishes.
	 */
	public void onBackPressed() {
		        if(back_pulsado+2000>System.currentTimeMillis()){
		        	DesconectarSonda();
		        	unregisterReceiver(RecibirCambioBateria);
		        	finish();
		        }else Toast.makeText(getBaseContext(), R.string.accion_salir,
		                        Toast.LENGTH_SHORT).show();
		        back_pulsado = System.currentTimeMillis();
		    }
		 
	
	public boolean onOptionsItemSelected(MenuItem item) {
	    int id = item.getItemId();
	    if (id == R.id.action_settings) {
	        return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	  private Runnable actualizaTiemposThread = new Runnable() {
		// Each 200 ms tick rebuilds the clock from elapsed time plus the offsets, so the offset
		// buttons take effect on the next tick. A 100 m time is stored only while the trip view is
		// shown and the stopwatch runs. Speed is sampled once more than a second has passed since
		// the previous sample.
		public void run(){
			//ACTUALIZAR EL RELOJ 
		    HoraMS=SystemClock.elapsedRealtime()-inicioHoraMS+ ((TimeUnit.HOURS.toMillis(horas) + decisegundos
					+ TimeUnit.MINUTES.toMillis(minutos)+ (TimeUnit.SECONDS.toMillis(segundos) )));	
			//MANTENER EL CRONOMETRO
		    if (cronoActivado)
				duracionCronoMS=SystemClock.elapsedRealtime()-inicioCronoMS;
						  
		    TextView txtHora=(TextView)findViewById(R.id.txtHora);
		    txtHora.setText(FormateaMilisegundos(HoraMS,0));
		    if(cronoActivado){
			    TextView txtCrono=(TextView)findViewById(R.id.txtCrono);
			    txtCrono.setText(FormateaMilisegundos(duracionCronoMS,0));
			    }				  				  
		    if(ModoMedidor && cronoActivado)
		    	GrabaTiempo();
		    // The stage line follows trip A and the current stage, as on PantallaMedidor.
		    InfoTramo();
			//COGER LA VELOCIDAD!
			long tmpDuracionMS=SystemClock.elapsedRealtime()-xDuracionTimerMS;
			if(tmpDuracionMS>1000){
				xDuracionTimerMS=SystemClock.elapsedRealtime();
				VelocidadActual(tmpDuracionMS);
					
			}				
			  
	      // Reposting itself keeps the loop going until onDestroy removes the callback.
	      customCronoHandler.postDelayed(this, 200);//MILISEGUNDOS 1000=1SEG 500=0,5SEG 200=0,2SEG ETC-ETC
		}
	  };
	  
	  @Override
	   protected void onPause() {
	       super.onPause();      
	   }

	  @Override
	  protected void onDestroy() {
		  // Whatever ends the screen, the probe, the loops, the tone and the database are released.
		  DesconectarSonda();
		  t.cancel();
		  customCronoHandler.removeCallbacks(actualizaTiemposThread);
		  tg.release();
		  ObjCnx.cerrarConexion();
		  super.onDestroy();
	  }

	  /**
	   * Returns true only after a socket connects and the reader thread starts. Every failure path
	   * shows a toast and returns false.
	   */
	  public boolean ConectarSonda(){
		  	BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		  	boolean isOK=false;
			if (mBluetoothAdapter == null) {
				Toast.makeText(getBaseContext(), "Este dispositivo no dispone de conectividad Bluetooth", Toast.LENGTH_LONG).show();
				isOK= false;				
			}else{
				if (!mBluetoothAdapter.isEnabled()) {
					Toast.makeText(getBaseContext(), "El Bluetooth del dispositivo esta desactivado. Por favor, activelo y vuelva a intentarlo.", Toast.LENGTH_LONG).show();
					isOK= false;
				}else{
		    		Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
		    		if(pairedDevices.size() > 0) {		
		    			for(BluetoothDevice device : pairedDevices) {
		    				// The probe is found by substring match on the bonded name. If several
		    				// devices match, the last one iterated wins.
		    				// A bonded device may report no name; it cannot be the probe.
		    				if(device.getName() != null && device.getName().contains(nombreSonda)) {
		    					mmDevice = device;
		    					}
		    				}	
		    				if(mmDevice==null)	{
		    					Toast.makeText(getBaseContext(), "No se ha encontrado ningun sensor emparejado. Por favor, revise la ayuda.",Toast.LENGTH_LONG).show();
			    				isOK= false;
		    				}else{
		    					try {
		       					    // This is the standard serial port profile UUID. If connecting
		       					    // with it throws, a channel-1 RFCOMM socket made through
		       					    // reflection is tried as a second attempt.
		       					    UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
		       					    mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
		       					    mmSocket.connect();
		        					}catch(IOException e){
		        						try{
		        							mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[] {int.class }).invoke(mmDevice, 1);
		        							mmSocket.connect();
		        						}catch (Exception e1){
		        							try {
    											mmSocket.close();
		        							} catch (IOException e2) {
		        							}
		        							// Neither attempt connected: no reader is started and the
		        							// probe is not shown as connected.
		        							Toast.makeText(getBaseContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
		        							return false;	        															
    										}        									
		        						}
		    					//CREAR EL THREAD QUE MANTENDRA LA CONEXION VIVA
		    					mConnectedThread = new ConnectedThread(mmSocket);
		    					mConnectedThread.start();			
		    					Toast.makeText(getBaseContext(), "Conectado!",Toast.LENGTH_SHORT).show();
		    					isOK= true;
		    				}
		    			}else{
							Toast.makeText(getBaseContext(), "No se ha encontrado ningun sensor emparejado. Por favor, revise la ayuda.", Toast.LENGTH_LONG).show();
							isOK= false;
						}				 
				}
			}
		return isOK;	  
	  }
	  
	  /**
	   * Reads the probe stream on its own thread and hands each chunk to bluetoothIn as a message.
	   * The message's obj is the decoded text and its arg1 is the byte count; the counting itself
	   * happens on the UI thread.
	   */
	  private class ConnectedThread extends Thread {
		        private final InputStream mmInStream;
		        private volatile boolean mRunning = false;
		        private final BluetoothSocket mmSocket2;
		 
		        public ConnectedThread(BluetoothSocket socket) {
		            InputStream tmpIn = null;
		            mmSocket2 = socket;		 
		            try {
		                tmpIn = socket.getInputStream();
		            } catch (IOException e) {
						Toast.makeText(getBaseContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();				
		            }		 
		            mmInStream = tmpIn;
		        }
		        public void run() {
		            // A read returns whatever has arrived, up to 2500 bytes, so one message may
		            // carry several pulses.
		            byte[] buffer = new byte[2500];  
		            int bytes;
		            mRunning = true;            
		            // Keep listening to the InputStream while connected
		            while (mRunning) {
		                try {			            	
			                // Read from the InputStream
			                	bytes = mmInStream.read(buffer);    
			                	String readMessage = new String(buffer, 0, bytes);
			                	// Send the obtained bytes to the UI Activity
			                	bluetoothIn.obtainMessage(0, bytes, -1,  readMessage).sendToTarget();	
		                } catch (IOException e) {
		                	// The link is lost: the thread ends instead of retrying without end.
		                	mRunning = false;
		                }
		            }
		        }
		        /**
		         * Closing the stream makes a blocked read throw, which ends the loop.
		         */
		        public void parar(){
		        	try {
		        		mmInStream.close();
		        		mmSocket2.close();
		        	    }catch (Exception e1) {
		        		}
		        mRunning=false;
		        }
	  }
	  
	  /**
	   * Stops and interrupts the reader, then drops queued messages so no pulses are counted after
	   * the disconnect, and finally closes the socket.
	   */
	  public void DesconectarSonda(){
			if (mConnectedThread != null){
				mConnectedThread.parar();
				mConnectedThread.interrupt();				
			}
			bluetoothIn.removeCallbacksAndMessages(null);       	
	    	mmDevice=null;
	    	if(mmSocket!=null) {
	    		try {
		    		mmSocket.getInputStream().close();
		    		mmSocket.close();
		    	}catch(IOException e){}
		    		mmSocket = null;
	    	}
	    }
	  
	  /**
	   * Every 10 ms the timer thread posts ActualizarContadores to the UI thread, so each redraw
	   * reads the trip totals on the thread that changes them.
	   */
	  public void startTimer(){
          t= new Timer(); 
          task = new TimerTask(){
                @Override 
                public void run() {
                    runOnUiThread(new Runnable()
                    {
                        @Override 
                        public void run()
                        {    	       	     
                        ActualizarContadores();
                        }
                    });
                }
            };
            t.scheduleAtFixedRate(task, 0, 10);//10MILISEGUNDOS 1000=1SEG,100=0,1 500=0,5SEG 200=0,2SEG ETC-ETC
        }

  public void ActualizarContadores(){
	  RefrescaDisplay();
  }
  	  
  /**
   * Trips are shown in kilometres, truncated rather than rounded: 1234.9 m gives floor(123.49) =
   * 123, then 1.23, printed as 01.23. With VerMetros, trip B keeps whole metres:
   * floor(1234.9)/1000 = 1.234. String.format uses the default locale, so the separator may be a
   * comma.
   */
  public void RefrescaDisplay() 
    { 
    	String patron = "%05.2f";
    	
    	TextView txtMedidorA =(TextView)findViewById(R.id.txtMedidorA);	    	
    	txtMedidorA.setText(String.format(patron, Math.floor(MetrosRecorridosA/10) / 100)); 	
    	TextView txtMedidorB =(TextView)findViewById(R.id.txtMedidorB);
    	if (VerMetros) {
    		patron = "%05.3f";
    		txtMedidorB.setText(String.format(patron, Math.floor(MetrosRecorridosB) / 1000));
    	} else {
    		txtMedidorB.setText(String.format(patron, Math.floor(MetrosRecorridosB/10) / 100));
    	}    	
    } 
  
  /**
   * Moves each counting trip up to the next multiple of 10 using whole metres. For 123.4 the
   * remainder is 3, so 7 is added, giving 130.4; for 120 the remainder is 0, so it becomes 130.
   * The fraction is kept.
   */
  public void Suma10(View v) {
	  if(TripA)
    		MetrosRecorridosA=MetrosRecorridosA+(10-(int) Math.abs(MetrosRecorridosA % 10));
    	if(TripB)
    		MetrosRecorridosB=MetrosRecorridosB+(10-(int) Math.abs(MetrosRecorridosB % 10));	
		if(Sonido){
			tg.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
  }
  
  /**
   * Takes the whole remainder plus 10 off each counting trip: 123.4 loses 13, giving 110.4, and
   * 120 loses 10, giving 110.
   */
  public void Resta10(View v) {

	  if(TripA)
		  MetrosRecorridosA=MetrosRecorridosA-(((int) Math.abs(MetrosRecorridosA % 10))+10);
	  if(TripB)
		  MetrosRecorridosB=MetrosRecorridosB-(((int) Math.abs(MetrosRecorridosB % 10))+10);
  	if(Sonido){
      		tg.startTone(ToneGenerator.TONE_PROP_BEEP);
  	}    	
    }
  
  /**
   * Splits milliseconds into hours mod 24, minutes and seconds; 3725000 gives 01:02:05. IncSecs is
   * added to the seconds field after the split, with no carry, and callers here pass 0.
   */
  public String FormateaMilisegundos(long Milis, int IncSecs) {
		int secs = (int) (Milis / 1000);
		int mins = secs / 60;
		secs = secs % 60;
		int houras = mins / 60;
		mins = mins % 60;
		houras = houras % 24;
		return String.format("%02d", houras) + ":"
				+ String.format("%02d", mins) +":"
				+ String.format("%02d", (secs+IncSecs) );
	}
  
  /**
   * Flips Sentido, which sets the sign of every later probe pulse. The button shows a red down
   * arrow while the trips count backwards.
   */
  public void clickMasMenos(View view){
		Button boton=(Button)findViewById(R.id.btnMasMenos);
		if(Sentido==1){
			Sentido=-1;
			boton.setText("↓");
			boton.setBackgroundResource(R.drawable.botonrojo);
		}else{
			Sentido=1;
			boton.setText("↑");
			boton.setBackgroundResource(R.drawable.botonverde);
		}
		if(Sonido){
			tg.startTone(ToneGenerator.TONE_PROP_BEEP);
		}
	}
  
  
  ////AJUSTES RELOJ
  public void btnMasHoraClick(View v) {
	  	// Each button changes one offset, and actualizaTiemposThread adds the offsets to elapsed
	  	// time on its next tick. The offsets are summed as they are, so they may go negative or
	  	// exceed their unit.
	  	horas++;
  }
    
    public void btnMasMinClick(View v) {
    	minutos++;
    }
    
    public void btnMasSegClick(View v) {    	
    	segundos++;
    }
    
    /**
     * decisegundos moves by 500, so this pair of buttons shifts the clock by half a second.
     */
    public void btnMasMilisClick(View v) {    	
    	decisegundos=decisegundos+500;
    }
    
    public void btnMenosHoraClick(View v) {   	
    	horas--;
    }
    
    public void btnMenosMinClick(View v) {
    	minutos--;
    }
    
    public void btnMenosSegClick(View v) {    	
    	segundos--;
    }
    
    public void btnMenosMilisClick(View v) {    	
    	decisegundos=decisegundos-500;
    }
    ////
    //AJUSTES DE PANTALLA
	public void PintaFondoBlanco(){
		// Sets backgrounds and text colours for the white theme. The trips stay green in both
		// themes, and the sound icon is chosen again because its image depends on Tema.
		RelativeLayout todo = (RelativeLayout) findViewById(R.id.Todo);
		todo.setBackgroundColor(Color.WHITE);
		LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);		
		layoutGeneral.setBackgroundColor(Color.WHITE);	
		
		TextView txtHora=(TextView) findViewById(R.id.txtHora);
		txtHora.setTextColor(Color.BLACK);
		TextView txtCrono=(TextView) findViewById(R.id.txtCrono);
		txtCrono.setTextColor(Color.BLACK);
		
		TextView txtMedidorA =(TextView)findViewById(R.id.txtMedidorA);
		txtMedidorA.setTextColor(Color.GREEN);
		TextView txtMedidorB =(TextView)findViewById(R.id.txtMedidorB);
		txtMedidorB.setTextColor(Color.GREEN);	
		
		//RelojAjuste
		TextView tvAjustHora=(TextView) findViewById(R.id.tvAjustHora);
		tvAjustHora.setTextColor(Color.BLACK);
		TextView tvAjustMin=(TextView) findViewById(R.id.tvAjustMin);
		tvAjustMin.setTextColor(Color.BLACK);
		TextView tvAjustSeg=(TextView) findViewById(R.id.tvAjustSeg);
		tvAjustSeg.setTextColor(Color.BLACK);
		TextView tvAjustMilli=(TextView) findViewById(R.id.tvAjustMilli);
		tvAjustMilli.setTextColor(Color.BLACK);
		
		TextView txtVelActualDesc =(TextView)findViewById(R.id.txtVelActualDesc);
		txtVelActualDesc.setTextColor(Color.BLACK);
		
		CargaIconoSonido();
	}
	
	public void PintaFondoNegro(){
		RelativeLayout todo = (RelativeLayout) findViewById(R.id.Todo);
		todo.setBackgroundColor(Color.BLACK);			
		LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);		
		layoutGeneral.setBackgroundColor(Color.BLACK);	
			
			TextView txtHora=(TextView) findViewById(R.id.txtHora);
			txtHora.setTextColor(Color.WHITE);
			TextView txtCrono=(TextView) findViewById(R.id.txtCrono);
			txtCrono.setTextColor(Color.WHITE);	
			
			TextView txtMedidorA =(TextView)findViewById(R.id.txtMedidorA);
			txtMedidorA.setTextColor(Color.GREEN);
			TextView txtMedidorB =(TextView)findViewById(R.id.txtMedidorB);
			txtMedidorB.setTextColor(Color.GREEN);	
			
			//RelojAjuste
			TextView tvAjustHora=(TextView) findViewById(R.id.tvAjustHora);
			tvAjustHora.setTextColor(Color.WHITE);
			TextView tvAjustMin=(TextView) findViewById(R.id.tvAjustMin);
			tvAjustMin.setTextColor(Color.WHITE);
			TextView tvAjustSeg=(TextView) findViewById(R.id.tvAjustSeg);
			tvAjustSeg.setTextColor(Color.WHITE);
			TextView tvAjustMilli=(TextView) findViewById(R.id.tvAjustMilli);
			tvAjustMilli.setTextColor(Color.WHITE);	
			
			TextView txtVelActualDesc =(TextView)findViewById(R.id.txtVelActualDesc);
			txtVelActualDesc.setTextColor(Color.WHITE);
			
			CargaIconoSonido();
	}	
    ////    
	//METODOS DE INICIALIZACION BASICOS	
	public void CargaConfiguracion(){
		// Numeric settings are stored as strings and parsed here; the defaults apply when a key is
		// missing.
		SharedPreferences appPrefers = PreferenceManager.getDefaultSharedPreferences(this);
		Imanes= Integer.valueOf(appPrefers.getString("numImanes", "1"));
		Calibracion = Integer.valueOf(appPrefers.getString("numCalib", "1000"));
		Recalibrar = appPrefers.getBoolean("recalcCalib", false);
		Sonido = appPrefers.getBoolean("checkSonido", true);
		SensibilidadLuz = Integer.parseInt(appPrefers.getString("sensorLuz", "200"));
		ModoNocheAuto = appPrefers.getBoolean("checkModoNoche", true);
		AjusteReloj = Float.parseFloat(appPrefers.getString("buffReloj", "0"));
		IndicadorVel = appPrefers.getString("indicadorVel", "Segundos");
		Tema = appPrefers.getString("temaDefecto", "Blanco");
		CronoAuto = appPrefers.getBoolean("checkAutoCrono", true);
		nombreSonda = appPrefers.getString("nombreSonda", "ANDROTRIP_11");
        // The clock is seeded from the device time only while all the offsets are zero, as on
        // first load; after that, the offsets keep the adjusted time. inicioHoraMS marks the
        // elapsed time that matches the seed.
        if(horas==0 && minutos==0 && segundos==0 && decisegundos==0){
        	Calendar now = Calendar.getInstance();     		
     		horas=now.get(Calendar.HOUR_OF_DAY);
     	    minutos=now.get(Calendar.MINUTE);
     	    segundos=now.get(Calendar.SECOND);
     	    inicioHoraMS=SystemClock.elapsedRealtime();
        }
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current level as soon as it
        // is registered.
        registerReceiver(RecibirCambioBateria, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        CargaIconoSonido();        
	}	
	
	public void verMetros(View v){
		TextView txtMetros = (TextView) findViewById(R.id.txtmetros);
		if (txtMetros.getVisibility()==View.GONE) {
			txtMetros.setVisibility(View.VISIBLE);				
		} else {			
			txtMetros.setVisibility(View.GONE);
		}
	}
	/**
	 * Cycles the speed mode through 1, 2, 3, 0 and back to 1. Mode 0 blanks the speed display in
	 * VelocidadActual.
	 */
	public void btnVelocidadActual(View v){
		VelocidadActual++;
		if(VelocidadActual==4) VelocidadActual=0;
		TextView txtVelActualDesc =(TextView)findViewById(R.id.txtVelActualDesc);
		
		switch(VelocidadActual){
		case 0:txtVelActualDesc.setText(""); break;
		case 1:txtVelActualDesc.setText("Velocidad (s/100mts)");break;
		case 2:txtVelActualDesc.setText("Velocidad (km/h)");break;
		case 4:txtVelActualDesc.setText("Velocidad (s/100mts)");break;		
		}
	}
	
	/**
	 * Floors in both branches: 2.7 gives 2 through ROUND_FLOOR, and -2.3 gives -3 through
	 * ROUND_UP, which rounds away from zero. The BigDecimal is built from the double's decimal
	 * text.
	 */
	public static BigDecimal Redondear(double valor) {
        if(valor > 0)
            return new BigDecimal(String.valueOf(valor)).
                    setScale(0, BigDecimal.ROUND_FLOOR);
        else
            return new BigDecimal(String.valueOf(valor)).
                    setScale(0, BigDecimal.ROUND_UP);
    }
	
	public void LocalizaTCActual(){
		int xTramoActual=TramoActual;
		TramoActual=ObjCnx.TramoActual(HoraMS);
		if(xTramoActual != TramoActual && CronoAuto){
			inicioCronoMS= SystemClock.elapsedRealtime();
			cronoActivado=true;
			DistanciaTramo=ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();
		}
		if(TramoActual!=0){
			CalculaLentoRapido();
			InfoTramo();
		}
		else{
			inicioCronoMS=0;
			cronoActivado=false;
		}			
	}
	
	public void CalculaLentoRapido() {		
			if (TramoActual!=0 && cronoActivado){
				TextView velocidadtabla=(TextView) findViewById(R.id.txtVelocidadTabla);
				Double Dif = 0.0;
				int DifInt= Redondear(Dif).intValue();
				if(Math.abs(DifInt)<=9){
					if(DifInt<0){
						velocidadtabla.setText("{"+ Math.abs(DifInt));
					    velocidadtabla.setTextColor(Color.CYAN);
					}
					else if(DifInt>0){
						velocidadtabla.setText("}"+ Math.abs(DifInt));
						velocidadtabla.setTextColor(Color.RED);
					}
					else{
						velocidadtabla.setText(""+ Math.abs(DifInt));
						velocidadtabla.setTextColor(Color.BLUE);
					}
				} else {
					if(DifInt<0){
						velocidadtabla.setText("{"+ 9);
						velocidadtabla.setTextColor(Color.CYAN);
					} else {
						velocidadtabla.setText("}"+ 9);
						velocidadtabla.setTextColor(Color.RED);
					}
				}				
				InfoVelocidad();    	
			}
		InfoTramo();
	}
	
	/**
	 * Trip B gestures: a double tap zeroes it, a confirmed single tap freezes or resumes counting
	 * (red while frozen), and a long press switches the three-decimal metres view. onDown returns
	 * true so the detector receives the rest of the gesture, and onSingleTapConfirmed keeps a
	 * double tap from also toggling.
	 */
	private class GestureListenerB extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	MetrosRecorridosB=0;
			if(Sonido){					
				tg.startTone(ToneGenerator.TONE_PROP_BEEP);
			}	  		
	        return false;
	    }
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {	
	    	if(Sonido){					
				tg.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
	    	TextView txtB =(TextView)findViewById(R.id.txtMedidorB);
	    	if(TripB){			    				  
	    		txtB.setTextColor(Color.RED);
	    	}else{
	    		txtB.setTextColor(Color.GREEN);
	    	}	    		    	   
			TripB=!TripB;
	        return false;
	    }
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	VerMetros=!VerMetros;
			if(Sonido){					
				tg.startTone(ToneGenerator.TONE_PROP_BEEP);
			}
	    }
	}
	
	/**
	 * Trip A gestures: a double tap zeroes it, a confirmed single tap freezes or resumes counting,
	 * and a long press opens the calibration panel, starting from the current trip and
	 * calibration.
	 */
	private class GestureListenerA extends GestureDetector.SimpleOnGestureListener {
	    @Override
	    public boolean onDown(MotionEvent e) {
	        return true;
	    }
	    @Override
	    public boolean onDoubleTap(MotionEvent e) {
	    	MetrosRecorridosA=0;
	    	// As when a stage is closed, the next 100 mark counts from 0 again.
	    	xMetrosGrabadosA=0;
			if(Sonido){					
				tg.startTone(ToneGenerator.TONE_PROP_BEEP);
			}	  		
	        return false;
	    }
	    @Override
	    public void onLongPress(MotionEvent e) {
	    	if(Sonido){					
	    		tg.startTone(ToneGenerator.TONE_PROP_BEEP);
	    	}	    	
	    	LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);
	    	layoutGeneral.setVisibility(View.GONE);
	    	
	    	LinearLayout layoutCalibrar = (LinearLayout) findViewById(R.id.LayoutCalibrar);
			layoutCalibrar.setVisibility(View.VISIBLE);
	    	
			CargaControlesCalibracion();
	    }
	    @Override
	    public boolean onSingleTapConfirmed(MotionEvent e) {
	    	TextView txtA =(TextView)findViewById(R.id.txtMedidorA);
	    	if(TripA){			    				  
	    		txtA.setTextColor(Color.RED);
	    	}else{
	    		txtA.setTextColor(Color.GREEN);
	    	}
	    	TripA=!TripA;
	    	if(Sonido){					
	    		tg.startTone(ToneGenerator.TONE_PROP_BEEP);
	    	}	    	
	        return false;
	    }
	}
	
	/**
	 * Stores one row for each new 100 m mark of trip A, together with the stopwatch time. Example:
	 * with the trip at 357.2 and the last mark at 200, the gap is 157, so the 300 mark is stored
	 * and becomes the last mark; the next row waits for 400. A jump from 0 to 250 stores only 200,
	 * and while the trip goes down nothing is stored.
	 */
	public void GrabaTiempo(){
		if(((int)(MetrosRecorridosA-xMetrosGrabadosA)>=100) && (int)(MetrosRecorridosA/100)*100 != 0 ){
			ObjCnx.insertarTablaVelocidad(TramoActual,(int)(MetrosRecorridosA/100)*100,(int)duracionCronoMS);
			xMetrosGrabadosA=(int)(MetrosRecorridosA/100)*100;
		}
	}
	/**
	 * Shows the stage length and what remains of it in kilometres, truncated to two decimals. A
	 * 12345 m stage with trip A at 2000 m shows 12.34 and 10.34. A stage with no distance blanks
	 * the line.
	 */
	public void InfoTramo(){
		String patron = "%02.2f";
		double DistanciaTramoPdte = DistanciaTramo - MetrosRecorridosA;
		TextView t = (TextView) findViewById(R.id.txtInfoTramo);
		if (DistanciaTramo > 0) {
			t.setText("Total TC: "
					+ String.format(patron, Math.floor(DistanciaTramo / 10) / 100)
					+ " kms -  Restan: "
					+ String.format(patron, Math.floor(DistanciaTramoPdte / 10) / 100) + " kms");
		} else t.setText("");
	}
	public void InfoVelocidad(){
	}
	/**
	 * Speed comes from trip A's change since the last sample. When the trip has not moved, it
	 * shows 0 and keeps the old reference point. Example for km/h: 20 m in 2000 ms gives
	 * 3600*20/2.0/1000 = 36. Redondear then floors the result.
	 */
	public void VelocidadActual(long tmpDuracionMS){
		TextView txtVelocidad=(TextView) findViewById(R.id.txtVelocidad);
		//VELOCIDAD SEGUN PASES SEGUN SEA SEGUN TIEMPOS CONCEDIDOS O VELOCIDAD 0 L KM
		if(VelocidadActual==0){
			txtVelocidad.setText("");
		}
		else if(MetrosRecorridosA-xMetrosRecorridosA!=0){
			double tmpVelocidad;
			// VelocidadActual 1 gives seconds per 100: 100*ms/1000 is whole-number arithmetic
			// before the division by metres. Example: 2000 ms over 20 gives 200/20 = 10. Values 2
			// and 3 both take the second formula, metres over the sample's real seconds.
			if(VelocidadActual==1)
				tmpVelocidad = ((100*(tmpDuracionMS)/1000)/(MetrosRecorridosA-xMetrosRecorridosA));
			else					
				tmpVelocidad = 3600* (MetrosRecorridosA-xMetrosRecorridosA)/(tmpDuracionMS / 1000.0)/1000;							    
		    int tmpVelocidadInt =  Redondear(tmpVelocidad).intValue();
		    txtVelocidad.setText(String.valueOf(tmpVelocidadInt));			
			xMetrosRecorridosA=MetrosRecorridosA;
		}else{
			txtVelocidad.setText("0");
		}		
	}
	
	/**
	 * Opens calibration from the current trip A and calibration, with the initial and final values
	 * equal. It then fills both four-digit picker rows and listens for changes: each calibration
	 * digit change recomputes the distance, and each road-book digit change recomputes the
	 * calibration.
	 */
	public void CargaControlesCalibracion()  {
  		DistanciaInicial=(int)MetrosRecorridosA;
		CalibracionInicial=(int)Calibracion;
		DistanciaFinal=(int)MetrosRecorridosA;
		CalibracionFinal=(int)Calibracion;

  		np_mil = (NumberPicker)findViewById(R.id.np_mil);
        np_cien = (NumberPicker)findViewById(R.id.np_cien);
        np_diez = (NumberPicker)findViewById(R.id.np_diez);
        np_uno = (NumberPicker)findViewById(R.id.np_uno);

        np_mil.setMaxValue(9);
        np_mil.setMinValue(0);
        np_cien.setMaxValue(9);
        np_cien.setMinValue(0);
        np_diez.setMaxValue(9);
        np_diez.setMinValue(0);
        np_uno.setMaxValue(9);
        np_uno.setMinValue(0);

        np_mil.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_cien.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_diez.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        np_uno.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        rb_mil = (NumberPicker)findViewById(R.id.rb_mil);
        rb_cien = (NumberPicker)findViewById(R.id.rb_cien);
        rb_diez = (NumberPicker)findViewById(R.id.rb_diez);
        rb_uno = (NumberPicker)findViewById(R.id.rb_uno);

        rb_mil.setMaxValue(9);
        rb_mil.setMinValue(0);
        rb_cien.setMaxValue(9);
        rb_cien.setMinValue(0);
        rb_diez.setMaxValue(9);
        rb_diez.setMinValue(0);
        rb_uno.setMaxValue(9);
        rb_uno.setMinValue(0);

        rb_mil.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        rb_cien.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        rb_diez.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        rb_uno.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        
        ComponerValoresNumberPickers();

        np_uno.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumCalibracion();
			}
        });
        np_diez.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumCalibracion();
			}
        });
        np_cien.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumCalibracion();
			}
        });
        np_mil.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumCalibracion();
			}
        });
        rb_uno.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumRoadBook();
			}
        });
        rb_diez.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumRoadBook();
			}
        });
        rb_cien.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
			@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
				CalculaDesdeNumRoadBook();
			}
        });
        rb_mil.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
        	@Override
            	public void onValueChange(NumberPicker picker, int oldVal, int newVal){
        		CalculaDesdeNumRoadBook();
        	}
        });
  	}	

  	/**
  	 * Left-pads each value to four digits across the pickers, so 275 becomes 0,2,7,5; x advances
  	 * only once the real digits start. Negative values show as 0000.
  	 */
  	public void ComponerValoresNumberPickers(){
  		if(CalibracionFinal<0) CalibracionFinal=0;
		String number=String.valueOf(CalibracionFinal);
		int x=0;
		for(int i=0; i<4; i++){
			int j=Character.digit(number.charAt(x),10);
			if(i<4-number.length()){
				j=0;
  			}
  			else x=x+1;
			if(i==0) np_mil.setValue(j);
  		  	if(i==1) np_cien.setValue(j);
  		  	if(i==2) np_diez.setValue(j);
  		  	if(i==3) np_uno.setValue(j);
			}
  		if(DistanciaFinal<0) DistanciaFinal=0;
  		// A trip beyond 9999 does not fit the four pickers, which then show 9999.
  		number=String.valueOf(Math.min(DistanciaFinal,9999));
  		x=0;
  		for(int i=0; i<4; i++){
  			int j=Character.digit(number.charAt(x),10);
  			if(i<4-number.length()){
  				j=0;
  			}
  			else x=x+1;
  			if(i==0) rb_mil.setValue(j);
  		  	if(i==1) rb_cien.setValue(j);
  		  	if(i==2) rb_diez.setValue(j);
  		  	if(i==3) rb_uno.setValue(j);
  		}
  	}

  	/**
  	 * A new calibration scales the distance using integer division. A start distance of 1000 at
  	 * calibration 2000, changed to 2100, gives 1000*2100/2000 = 1050. Results above 9999 are
  	 * refused with a toast, and 0000 is ignored by the outer test.
  	 */
  	private void CalculaDesdeNumCalibracion() {
		np_mil = (NumberPicker) findViewById(R.id.np_mil);
		np_cien = (NumberPicker) findViewById(R.id.np_cien);
		np_diez = (NumberPicker) findViewById(R.id.np_diez);
		np_uno = (NumberPicker) findViewById(R.id.np_uno);
		int CalibAux=np_mil.getValue()*1000+np_cien.getValue()*100+np_diez.getValue()*10+np_uno.getValue();
		if (CalibAux!=0){
			if (CalibAux!=CalibracionFinal){
				if((DistanciaInicial*CalibAux/CalibracionInicial)>9999){
					Toast.makeText(getBaseContext(), "Valor no valido", Toast.LENGTH_SHORT).show();
				}else{
					DistanciaFinal=DistanciaInicial*CalibAux/CalibracionInicial;
					CalibracionFinal=CalibAux;
				}
			}
		}
		// Redrawing from the stored values makes a rejected digit, or 0000, snap back.
		ComponerValoresNumberPickers();
	}

  	/**
  	 * The inverse of the calibration case: the road-book distance sets the calibration to
  	 * CalibracionInicial*RoadBookAux/DistanciaInicial. For example, 2000*1050/1000 gives 2100.
  	 */
  	private void CalculaDesdeNumRoadBook() {
  		rb_mil = (NumberPicker)findViewById(R.id.rb_mil);
  		rb_cien = (NumberPicker)findViewById(R.id.rb_cien);
  		rb_diez = (NumberPicker)findViewById(R.id.rb_diez);
  		rb_uno = (NumberPicker)findViewById(R.id.rb_uno);
  		int RoadBookAux=rb_mil.getValue()*1000+rb_cien.getValue()*100+rb_diez.getValue()*10+rb_uno.getValue();
  		// Sin distancia recorrida no se puede calcular la calibracion
  		if (RoadBookAux!=0 && DistanciaInicial!=0){
  			if (RoadBookAux!=DistanciaFinal){
  				// A trip beyond 9999 cannot be read from the pickers, so it is rejected as well.
  				if((CalibracionInicial*RoadBookAux/DistanciaInicial)>9999 || DistanciaInicial>9999){
  					Toast.makeText(getBaseContext(), "Valor no valido", Toast.LENGTH_SHORT).show();
  				}else{
  					CalibracionFinal=CalibracionInicial*RoadBookAux/DistanciaInicial;
  					DistanciaFinal=RoadBookAux;
  				}
  			}
  		}
  		else{
  			Toast.makeText(getBaseContext(), "Debe recorrer una distancia para calibrar desde RoadBook", Toast.LENGTH_SHORT).show();
  		}
  		ComponerValoresNumberPickers();
  	}
  	
  	/**
  	 * Applies the picked calibration to new pulses and, if Recalibrar is set, overwrites both
  	 * trips with the computed distance. The value is saved as a string under numCalib, the key and
  	 * form that CargaConfiguracion reads back.
  	 */
  	private void Ajusta() {
  		np_mil = (NumberPicker)findViewById(R.id.np_mil);
  		np_cien = (NumberPicker)findViewById(R.id.np_cien);
  		np_diez = (NumberPicker)findViewById(R.id.np_diez);
  		np_uno = (NumberPicker)findViewById(R.id.np_uno);

  		CalibracionFinal=np_mil.getValue()*1000+np_cien.getValue()*100+np_diez.getValue()*10+np_uno.getValue();
  		Calibracion=CalibracionFinal;
  		if(Recalibrar){
  			MetrosRecorridosA=DistanciaFinal;
  			MetrosRecorridosB=DistanciaFinal;
  			}
  		SharedPreferences appPrefers = PreferenceManager.getDefaultSharedPreferences(this);
  		SharedPreferences.Editor editor = appPrefers.edit();
  	  	editor.putString("numCalib" , String.valueOf(CalibracionFinal));
  	  	editor.commit();
  	}

  	/**
  	 * Bound to the panel's confirm button: returns to the main view and applies the values through
  	 * Ajusta.
  	 */
  	public void AjustarCalibracion(View v){
  		LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);
   		layoutGeneral.setVisibility(View.VISIBLE);
  		LinearLayout layoutCalibrar = (LinearLayout) findViewById(R.id.LayoutCalibrar);
  		layoutCalibrar.setVisibility(View.GONE);
  		Ajusta();
  	}
	
  	public void ImgBateria(View v){
  		Toast.makeText(getBaseContext(),"Nivel de bateria: "+nivelBateria+"%", Toast.LENGTH_SHORT).show();
  	}
  	
  	/**
  	 * The beep sounds only when sound is being switched on, since Sonido is still false at that
  	 * point.
  	 */
  	public void ConSinSonido(View v){
  		if(!Sonido){
			tg.startTone(ToneGenerator.TONE_PROP_BEEP);}
  		Sonido=!Sonido;
  		CargaIconoSonido();
  	}
  	
  	/**
  	 * Negro gets the light icons; any other theme value gets the dark ones.
  	 */
  	public void CargaIconoSonido(){
  		ImageView imgVol=(ImageView) findViewById(R.id.imgVolumen);
  		if(Tema.equals("Negro")){
  			if(Sonido){
  				imgVol.setImageDrawable(getResources().getDrawable(R.drawable.volume));
  			} else {				
  				imgVol.setImageDrawable(getResources().getDrawable(R.drawable.mute));
  			} 		
  		} else {  			
  			if(Sonido){
  				imgVol.setImageDrawable(getResources().getDrawable(R.drawable.volumeblack));
  			} else {				
  				imgVol.setImageDrawable(getResources().getDrawable(R.drawable.mutenegro));
  			}
  		}
  	}
  	
	/**
	 * Steps the stage through 1..20 and back to 1, since 20 becomes 0 and then 1. The stage
	 * distance is reloaded. The text line is refreshed here only when the distance is non-zero,
	 * and the 200 ms tick refreshes it in any case.
	 */
	public void btnTramoActual(View v){
		if(TramoActual==20) TramoActual=0;
		TramoActual++;
		Button btnTCActual=(Button) findViewById(R.id.btnTCActual);
		btnTCActual.setText("TC"+TramoActual);
		DistanciaTramo=ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();
		if(DistanciaTramo!=0){
			InfoTramo();
		}
	} 
}
