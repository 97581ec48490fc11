package jalmevex.androtrippro;

import android.annotation.SuppressLint;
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
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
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

/**
 * Main trip-meter screen, driven by three loops: a 10 ms Timer that redraws the trip counters, a
 * 150 ms Handler loop for the clock, crono, stage and speed, and a 1 s loop for the
 * change-of-average pip. ConnectedThread only reads the socket and posts messages, so the counters
 * are only changed on the UI thread.
 */
@SuppressLint("HandlerLeak")
public class PantallaMedidor extends Activity {

    //region vars globales

    int cont = 0;
    String IndicadorVel = "";

    //Tema elegido por el usuario
    String Tema = "";

    //Indicativo de si hay que recalibrar los metros al calibrar
    boolean Recalibrar = false;

    //Indicativo de si hay que cambiar de modo día a noche automaticamente en función de la luminosidad
    boolean ModoNocheAuto = false;

    //Para el volumen
    boolean Sonido;

    //Valor de la resistencia que marca el cambio de modo día noche
    int SensibilidadLuz;

    //Ajuste manual del reloj
    float AjusteReloj = 0;

    //Hora oficial
    int horas;
    int minutos;
    int segundos;
    /**
     * This holds milliseconds in steps of 100, not tenths.
     */
    int decisegundos;

    //Ajustes manuales acumulados de la hora oficial
    int ajustehoras;
    int ajusteminutos;
    int ajustesegundos;
    int ajustedecisegundos;

    //Generador de tono para que suenen sonidos indicadores
    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    //region vars clase

    //Tramo actual
    int TramoActual = 1;

    //Numero de tramos totales de la etapa
    int TotalTramos = 0;

    //Pantalla que se muestra. La principal o la de ajustar la hora.
    boolean ModoMedidor = true;

    /**
     * 0 hidden, 1 instant s/hm, 2 instant km/h, 3 stage average.
     */
    int VelocidadActual = 3;

    //level es el entero que guarda el valor del nivel de la bateria
    int nivelBateria = 0;

    /**
     * 1 shows the delay in seconds, any other value shows it in metres.
     */
    int IndicadorMedia = 1;

    //Indicativo que alterna cada segundo para el parpadeo
    //de los segundos anteriores al siguiente control horario.
    boolean Intermitente = false;

    //Animación para el parpadeo de la siguiente velocidad media.
    Animation Parpadeo = new AlphaAnimation(0.0f, 1.0f);

    //Conexion bluetooth
    BluetoothDevice mmDevice = null;
    BluetoothSocket mmSocket = null;
    private ConnectedThread mConnectedThread;
    public static Handler bluetoothIn = null;
    private InputStream mmInStream = null;

    //Contador de pulsos
    long Pulsos = 0;

    String nombreSonda = "";
    //Contador de metros en el TripA
    double MetrosRecorridosA = 0;
    //Contador de metros en el TripB
    double MetrosRecorridosB = 0;
    //Metros del TripA en la última medición de la velocidad instantánea
    double xMetrosRecorridosA = 0;
    //Constante de calibración establecida
    double Calibracion = 0;
    //Numero de calibracion elegida por el usuario
    int NCalibracion = 1;
    //Calibraciones guardadas
    double Calibracion1 = 0;
    double Calibracion2 = 0;
    //Numero de imanes que genera el emisor desde el rodamiento
    double Imanes = 0;
    //Indicador a 1 ó -1 para indicar el muestreo de metros en sentido positivo o negativo
    double Sentido = 1;
    //Indicativo para saber si se va a cambiar de tramo automaticamente
    boolean CronoAuto = false;

    double DistanciaTramo = 0;

    //TRUE si el metro del tripA se actualiza
    boolean TripA = true;
    //TRUE si el metro del tripB se actualiza
    boolean TripB = true;

    //TRUE si se visualizan los metros recorridos en el metro B. FALSE muestra los kilómetros.
    boolean VerMetros = false;

    /**
     * The pair is [metres, ms] for the current stage. A zero in either one turns that countdown
     * display off.
     */
    Integer[] Regresivos = new Integer[2];
    int MetrosRegresivos = 0;
    int TiempoRegresivo = 0;
    //TRUE si se está mostrando la siguiente media
    boolean EnCambioMedia = false;

    //Controlador del temporizador
    private Handler customCronoHandler = new Handler();

    //Variable para tener la hora en milisegundos
    private long HoraMS = 0L;

    //Momento del reseteo del reloj
    private long inicioHoraMS = 0L;
    /**
     * Index 1 is the time of the next control, compared against HoraMS. Null leaves the countdown
     * display untouched.
     */
    Integer[] SiguienteTC = new Integer[2];

    //Momento del reseteo del contador del crono
    private long inicioCronoMS = 0L;
    //Momento en que se detuvo el crono
    private long AcumuladoCronoMS = 0L;
    //Estado del cronómetro cuando se pulsa en él
    boolean cronoActivado = false;
    //Tiempo en milisegundos que lleva activado desde el último reseteo
    long duracionCronoMS = 0L;

    long xDuracionTimerMS = 0;

    //Último segundo procesado del reloj
    long ultSegundo = 0L;

    //Handler para lanzar algo cada segundo
    final Handler CadaSeg = new Handler();

    //Icono de bluetooth
    ImageView imgBT;
    ImageView Conectado;
    ImageView Desconectado;

    //Objeto para conectar a la base de datos
    final ConexionBD ObjCnx = new ConexionBD(this);
    //endregion

    //endregion

    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pantalla_medidor);

        //Pantalla completa y sin apagado automático
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                , WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //Para asegurarse de que no entre en modo vertical
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        //Definir el listener para el contador de metros
        final GestureDetector gestureDetectorA = new GestureDetector(this, new GestureListenerA());
        //Definir el listener para el contador de kilómetros
        final GestureDetector gestureDetectorB = new GestureDetector(this, new GestureListenerB());

        //Ajustar el tamaño de fuente al tamaño de la pantalla
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Sizes are in pixels and based on a quarter of the screen width. At 1280 px that
        // is 320, so txtMedidorA gets 320 / 1.3, about 246 px, and the labels get 320 / 10 = 32
        // through integer division.
        int sizeFont = metrics.widthPixels / 4;

        Typeface font = Typeface.createFromAsset(getAssets(), "fonts/DS-DIGIT.TTF");
        TextView t = (TextView) findViewById(R.id.txtMedidorA);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 1.3));

        //Escuchar en el contador de metros los gestos
        t.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorA.onTouchEvent(event);
            }
        });

        t = (TextView) findViewById(R.id.txtMedidorB);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 1.7));
        //Escuchar en el contador de kilómetros los gestos
        t.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return gestureDetectorB.onTouchEvent(event);
            }
        });

        t = (TextView) findViewById(R.id.txtVelocidad);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 1.2));

        t = (TextView) findViewById(R.id.txtCrono);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 2.1));

        t = (TextView) findViewById(R.id.txtHora);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 3.5));

        t = (TextView) findViewById(R.id.txtToTC);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 3.5));

        t = (TextView) findViewById(R.id.txtVelocidadTabla);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 1.3));

        t = (TextView) findViewById(R.id.txtNextMedia);
        t.setTypeface(font);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (sizeFont / 1.2));

        //region otros textviews
        t = (TextView) findViewById(R.id.txtVelActualDesc);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 10);

        t = (TextView) findViewById(R.id.txtLabelHoraOfi);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 10);

        t = (TextView) findViewById(R.id.txtLabelToTC);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 10);

        t = (TextView) findViewById(R.id.txtTituloAjustes);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 6);

        t = (TextView) findViewById(R.id.lblSelCal);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.txtCal1);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.txtCal2);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.lblSonido);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.txtSonidoSi);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.lblMedidaRoad);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.lblNCalib);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 8);

        t = (TextView) findViewById(R.id.lblFormCalib);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 13);

        t = (TextView) findViewById(R.id.txtCalibSel);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 11);

        t = (TextView) findViewById(R.id.et_NCalib);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 3);

        t = (TextView) findViewById(R.id.et_distRoadBook);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX, sizeFont / 3);
        //endregion

        CargaConfiguracion();

        //region Definir acciones en los eventos
        if (Tema.equals("Blanco")) {
            PintaFondoBlanco();
        } else PintaFondoNegro();

        //Definir el buffer del bluetooth que lee
        //los caracteres recibidos y los procesa.
        bluetoothIn = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Each received character is one magnet pulse worth Calibracion / Imanes / 1000
                // metres, times Sentido. With the defaults 1000 and 4 that is 0.25 m per
                // character, so 40 characters add 10 m, or take 10 m away when Sentido is -1. A
                // frozen trip ignores the pulses. With Imanes at 0 the double division gives
                // Infinity or NaN rather than an exception.
                String readMessage = (String) msg.obj;
                if (TripA) {
                    //Suma de metros por cada carácter recibido en el movimiento de la rueda.
                    MetrosRecorridosA = MetrosRecorridosA +
                            ((Calibracion / Imanes / 1000) * readMessage.length() * Sentido);
                }
                if (TripB) {
                    //Suma de metros por cada carácter recibido en el movimiento de la rueda.
                    MetrosRecorridosB = MetrosRecorridosB +
                            ((Calibracion / Imanes / 1000) * readMessage.length() * Sentido);
                }
                return false;
            }
        });

        //Conectar la sonda
        ConectarSonda();

        imgBT = (ImageView) findViewById(R.id.BTDesconectado);
        imgBT.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View unused) {
                return false;
            }
        });
        //endregion

        //Click largo al hacer click en el reloj
        final TextView reloj = (TextView) findViewById(R.id.txtHora);
        reloj.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View unused) {

                LinearLayout layControlesReloj = (LinearLayout) findViewById(R.id.LayAjustaHora);
                LinearLayout layTripA = (LinearLayout) findViewById(R.id.LayMedidorA);
                LinearLayout layTripB = (LinearLayout) findViewById(R.id.LayMedidorB);
                LinearLayout layCrono = (LinearLayout) findViewById(R.id.LayCrono);
                // The clock-adjust view replaces the trips and the crono. With ModoMedidor false,
                // back is ignored and LocalizaTCActual stops until this is toggled back.
                if (layControlesReloj.getVisibility() == View.GONE) {
                    layControlesReloj.setVisibility(View.VISIBLE);
                    layTripA.setVisibility(View.GONE);
                    layTripB.setVisibility(View.GONE);
                    layCrono.setVisibility(View.GONE);
                    ModoMedidor = false;
                } else {
                    layControlesReloj.setVisibility(View.GONE);
                    layTripA.setVisibility(View.VISIBLE);
                    layTripB.setVisibility(View.VISIBLE);
                    layCrono.setVisibility(View.VISIBLE);
                    ModoMedidor = true;
                }
                return false;
            }
        });

        //region Crono
        //Inicializar el control de tiempo
        final TextView cronoValue = (TextView) findViewById(R.id.txtCrono);
        cronoValue.setText("00:00:00");
        //Activar o desactivar el cronómetro (según estado anterior)
        cronoValue.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();

                switch (action) {
                    case MotionEvent.ACTION_DOWN: {
                        if (cronoActivado) {
                            // Stopping the crono records the stop instant.
                            AcumuladoCronoMS = SystemClock.elapsedRealtime();
                        } else {
                            // Resuming moves the start forward by the paused time so the pause is
                            // not counted. Started at 10000, stopped at 15000 and resumed at
                            // 20000, the start becomes 15000 and the duration at 20000 is 5000.
                            if (cronoValue.getText() != "00:00:00")
                                inicioCronoMS += SystemClock.elapsedRealtime() - AcumuladoCronoMS;
                        }
                        cronoActivado = !cronoActivado;
                        if (cronoActivado && cronoValue.getText() == "00:00:00")
                            inicioCronoMS = SystemClock.elapsedRealtime();
                        if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP2);
                    }
                }
                return false;
            }
        });

        //Resetear el cronometro
        cronoValue.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View unused) {
                cronoActivado = false;
                cronoValue.setText("00:00:00");
                //Limpiar la velocidad de la tabla
                TextView t = (TextView) findViewById(R.id.txtVelocidadTabla);
                t.setText("");
                t = (TextView) findViewById(R.id.txtVelocidad);
                t.setText("");
                return false;
            }
        });
        //endregion Crono

        //region opciones de calibracion
        //Escuchar la selección del tipo de calibración
        RadioGroup rg = (RadioGroup) findViewById(R.id.rg_SelectCal);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup arg0, int secCal) {
                if (secCal == R.id.rb_Cal1) {
                    NCalibracion = 1;
                    Calibracion = Calibracion1;
                } else if (secCal == R.id.rb_Cal2) {
                    NCalibracion = 2;
                    Calibracion = Calibracion2;
                }
            }
        });
        //endregion

        Button btnMasMenos = (Button) findViewById(R.id.btnMasMenos);
        btnMasMenos.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(final View unused) {
                //Cambio de sentido de los metros
                Button btnMasMenos = (Button) findViewById(R.id.btnMasMenos);
                if (Sentido == 1) {
                    Sentido = -1;
                    btnMasMenos.setText("↓");
                    btnMasMenos.setBackgroundResource(R.drawable.botonrojo);
                } else {
                    Sentido = 1;
                    btnMasMenos.setText("↑");
                    btnMasMenos.setBackgroundResource(R.drawable.botonverde);
                }
                if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                return false;
            }
        });

        //Abrir la conexion a la base de datos
        ObjCnx.abrirConexion();

        //Arrancar el crono de tiempo diario
        customCronoHandler.removeCallbacks(actualizaTiemposThread);
        actualizaTiemposThread.run();

        // usar el timer frecuentemente para refrescar los contadores
        startTimer();

        //Obtener el número total de tramos
        TotalTramos = ObjCnx.TotalDeTramos();

        //Establecer la distancia del tramo
        DistanciaTramo = ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();

        //Tiempo hasta el siguiente control horario
        SiguienteTC = ObjCnx.TiempoParaSigTC(HoraMS);

        // A 10 ms fade with a 200 ms offset, reversed and repeated forever, makes the next average
        // blink.
        Parpadeo.setDuration(10);
        Parpadeo.setStartOffset(200);
        Parpadeo.setRepeatMode(Animation.REVERSE);
        Parpadeo.setRepeatCount(Animation.INFINITE);

        TextView txtNextMedia = (TextView) findViewById(R.id.txtNextMedia);
        txtNextMedia.startAnimation(Parpadeo);

        //region Generador de los sonidos cada segundo del cambio de velocidad
        CadaSeg.postDelayed(new Runnable() {
            @Override
            public void run() {
                //Aqui el código a generar cada segundo
                if (EnCambioMedia) tg.startTone(ToneGenerator.TONE_CDMA_PIP);

                CadaSeg.postDelayed(this, 1000);
            }
        }, 1000);
        //endregion
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    private static long back_pulsado;

    @Override
    public void onBackPressed() {
        //Comprobar que el usuario no se ha equivocado
        if (ModoMedidor) {
            //Comprobar que lo ha hecho en menos de 2 seg
            if (back_pulsado + 2000 > System.currentTimeMillis()) {
                //Desconectar la sonda y guardar los valores del trip al cerrar.
                DesconectarSonda();
                SharedPreferences appPrefers = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = appPrefers.edit();
                // SharedPreferences has no double type, so the trips are stored as raw bit
                // patterns, and CargaConfiguracion restores them with longBitsToDouble.
                editor.putLong("TripA", Double.doubleToRawLongBits(MetrosRecorridosA));
                editor.putLong("TripB", Double.doubleToRawLongBits(MetrosRecorridosB));
                editor.putInt("Horas", ajustehoras);
                editor.putInt("Minutos", ajusteminutos);
                editor.putInt("Segundos", ajustesegundos);
                editor.putInt("Decisegundos", ajustedecisegundos);
                // duracionCronoMS is a long that is widened to a double before its bits are taken.
                // Any reader of this key must decode it with longBitsToDouble and not read it as
                // milliseconds.
                editor.putLong("Crono", Double.doubleToRawLongBits(duracionCronoMS));
                editor.commit();

                //Eliminar el timer del reloj
                task.cancel();
                t.cancel();

                //Eliminar el control de tiempo y el pitido de cada segundo
                customCronoHandler.removeCallbacks(actualizaTiemposThread);
                CadaSeg.removeCallbacksAndMessages(null);

                finish();
            } else {
                Toast.makeText(getBaseContext(), R.string.accion_salir, Toast.LENGTH_SHORT).show();
            }
            back_pulsado = System.currentTimeMillis();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // One unregisterReceiver call removes all three filter registrations made in onResume.
        // Pause and resume must stay paired, because unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceiver(RecibirCambioBateria);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // One receiver serves three filters. ACTION_BATTERY_CHANGED is sticky, so the battery icon
        // is drawn as soon as this registers.
        registerReceiver(RecibirCambioBateria, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        registerReceiver(RecibirCambioBateria, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED));
        registerReceiver(RecibirCambioBateria, new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Whatever ends the screen, the probe, the loops, the tone and the database are released.
        DesconectarSonda();
        t.cancel();
        customCronoHandler.removeCallbacks(actualizaTiemposThread);
        CadaSeg.removeCallbacksAndMessages(null);
        tg.release();
        ObjCnx.cerrarConexion();
        super.onDestroy();
    }

    //region BluethoothThread
    private class ConnectedThread extends Thread {
        private final BluetoothSocket mmSocket2;
        private volatile boolean mRunning = false;

        /**
         * The constructor stores the stream in the outer mmInStream, which run() reads and
         * resetConnection closes. If getInputStream fails, that field is left null.
         */
        public ConnectedThread(BluetoothSocket socket) {
            mmSocket2 = socket;
            InputStream tmpIn = null;
            try {
                //Crea el canal de entrada
                tmpIn = socket.getInputStream();
            } catch (IOException e) {
                Toast.makeText(getBaseContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
            }
            mmInStream = tmpIn;
        }

        public void run() {
            // One read can return up to 2500 bytes, and each byte is one pulse, so the handler
            // counts the length of the string, not the number of messages.
            byte[] buffer = new byte[2500];
            int bytes;
            mRunning = true;
            // Mientras este conectado recibe entradas
            while (mRunning == true)
            {
                try {
                    //Se leen los datos del bluetooth y se guardan en el Buffer
                    bytes = mmInStream.read(buffer);
                    String readMessage = new String(buffer, 0, bytes);

                    //Enviar los caracteres recibidos al handler; cada carácter
                    //corresponde a un pulso de los imanes.
                    bluetoothIn.obtainMessage(0, bytes, -1, readMessage).sendToTarget();
                } catch (IOException e) {
                    // Se ha perdido la conexion: el hilo termina en lugar de reintentar sin fin
                    mRunning = false;
                }
            }
        }

        //realiza el cierre del socket
        public void parar() {
            // The streams are closed before mRunning is cleared, so a read blocked in run() is
            // released first and the loop then ends.
            try {
                mmInStream.close();
                mmSocket2.close();
            } catch (Exception e) {
            }
            mRunning = false;
        }

    }

    private void resetConnection() {
        if (mmInStream != null) {
            try {
                mmInStream.close();
            } catch (Exception e) {
            }
            mmInStream = null;
        }
        if (mmSocket != null) {
            try {
                mmSocket.close();
            } catch (Exception e) {
            }
            mmSocket = null;
        }
    }

    public void ConectarSonda() {
        boolean BTListo = false;
        //Forzar el cerrado y la limpieza de una anterior conexion
        resetConnection();
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The icons are set to disconnected up front. Only a successful connect further down
        // switches them back.
        imgBT = (ImageView) findViewById(R.id.BTConectado);
        imgBT.setVisibility(View.GONE);
        imgBT = (ImageView) findViewById(R.id.BTDesconectado);
        imgBT.setVisibility(View.VISIBLE);

        //Avisar si el Bluetooth no está disponible o no está habilitado
        if (mBluetoothAdapter == null) {
            Toast.makeText(getBaseContext(),
                    "Este dispositivo no dispone de conectividad Bluetooth"
                    , Toast.LENGTH_LONG).show();
            return;
        }
        // A disabled adapter only shows a warning, and the bonded-device lookup still runs.
        if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(getBaseContext(),
                    "El Bluetooth del dispositivo esta desactivado. Por favor, activelo y vuelva a intentarlo."
                    , Toast.LENGTH_LONG).show();
        }

        //Comprobar que haya emparejado un dispositivo con el movil
        Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
        if (pairedDevices.size() > 0) {
            //Recorre los emparejamientos buscando el nombre configurado de la sonda
            for (BluetoothDevice device : pairedDevices) {
                // A bonded device may report no name; it cannot be the probe.
                if (device.getName() != null && device.getName().contains(nombreSonda))
                {
                    mmDevice = device;
                }
            }
        } else {
            Toast.makeText(getBaseContext(),
                    "No se ha encontrado ningun sensor emparejado. Por favor, revise la ayuda."
                    , Toast.LENGTH_LONG).show();
        }

        if (mmDevice == null) {
            BTListo = false;
            Toast.makeText(getBaseContext(),
                    "No se ha encontrado el nombre del sensor configurado. Por favor, revise la ayuda."
                    , Toast.LENGTH_LONG).show();
        } else {
            try {
                //Abrir el socket serie con la sonda y, si falla,
                //forzar la apertura del socket por reflexión.
                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
                mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
                mmSocket.connect();
                BTListo = true;
            } catch (IOException e) {
                try {
                    mmSocket = (BluetoothSocket) mmDevice.getClass().getMethod("createRfcommSocket", new Class[]{int.class}).invoke(mmDevice, 1);
                    mmSocket.connect();
                    BTListo = true;
                } catch (Exception e2) {
                    try {
                        mmSocket.close();
                        BTListo = false;
                    } catch (IOException ignored) {
                        BTListo = false;
                        Toast.makeText(getBaseContext(), "" + e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                }
            }


            //Si se ha conectado se establece
            if (BTListo) {
                //mConnectedThread está continuamente esperando datos en su propio hilo.
                mConnectedThread = new ConnectedThread(mmSocket);
                mConnectedThread.start();

                //Icono de bluetooth arriba a la derecha
                imgBT = (ImageView) findViewById(R.id.BTConectado);
                imgBT.setVisibility(View.VISIBLE);
                imgBT = (ImageView) findViewById(R.id.BTDesconectado);
                imgBT.setVisibility(View.GONE);
            }

        }

    }

    public void DesconectarSonda() {
        //Detener el hilo de lectura del bluetooth
        if (mConnectedThread != null) {
            mConnectedThread.parar();
            mConnectedThread.interrupt();
        }

        // This drops pulse messages still queued so none are counted after the disconnect.
        bluetoothIn.removeCallbacksAndMessages(null);
        mmDevice = null;
        if (mmSocket != null) {
            try {
                mmSocket.getInputStream().close();
                mmSocket.close();
            } catch (Exception e) {
            }
            mmSocket = null;
        }
    }
    //endregion BluethoothThread

    //region El timer
    Timer t;
    TimerTask task;

    public void startTimer() {
        //set a new Timer
        t = new Timer();

        //initialize the TimerTask's job
        task = new TimerTask() {
            public void run() {
                runOnUiThread(new Runnable() {
                    public void run() {
                        ActualizarContadores();
                    }
                });
            }
        };
        // schedule the timer, 0 ms y lo repite cada 10 ms
        t.scheduleAtFixedRate(task, 0, 10);
    }
    //endregion El timer

    public void ActualizarContadores() {
        RefrescaDisplay();
    }

    public void RefrescaDisplay() {
        //Escribir los metros recorridos en el HUD
        TextView t = (TextView) findViewById(R.id.txtMedidorA);
        String patron = "%05.2f";
        // This truncates to tens of metres and shows kilometres. 12345.6 m gives floor(1234.56) =
        // 1234, shown as 12.34, and zero padding to width 5 shows 1500 m as 01.50. floor rounds
        // toward minus infinity, so -5 m shows -0.01.
        t.setText(String.format(patron, Math.floor(MetrosRecorridosA / 10) / 100));

        t = (TextView) findViewById(R.id.txtMedidorB);
        // When the stage has a countdown distance, B shows the metres left to it as an absolute
        // value instead of the trip. With 5000 and 1234.5 this is floor(3765.5) = 3765, shown as
        // 3.765.
        if (MetrosRegresivos != 0) {
            patron = "%05.3f";
            t.setText(String.format(patron, Math.floor(Math.abs(MetrosRegresivos - MetrosRecorridosB)) / 1000));
        } else {
            if (VerMetros) {
                patron = "%05.3f";
                // Metre resolution: 12345.6 is shown as 12.345.
                t.setText(String.format(patron, Math.floor(MetrosRecorridosB) / 1000));
            } else {
                t.setText(String.format(patron, Math.floor(MetrosRecorridosB / 10) / 100));
            }
        }
    }

    public void Suma10(View v) {
        //Añadir +10 metros a los recorridos del TripA
        if (TripA) MetrosRecorridosA += 10 - ((int) (Math.abs(MetrosRecorridosA) % 10));
        //Añadir +10 metros a los recorridos del TripB
        if (TripB) MetrosRecorridosB += 10 - ((int) (Math.abs(MetrosRecorridosB) % 10));
        if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    public void Resta10(View v) {
        //Restar -10 metros de los recorridos del TripA
        if (TripA) MetrosRecorridosA -= (int) (Math.abs(MetrosRecorridosA) % 10) + 10;
        //Restar -10 metros de los recorridos del TripB
        if (TripB) MetrosRecorridosB -= (int) (Math.abs(MetrosRecorridosB) % 10) + 10;
        if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
    }

    /**
     * This formats HH:MM:SS, with hours wrapping at 24 and fractions of a second dropped. 3725400
     * gives 01:02:05, and 90000000 (25 h) gives 01:00:00. IncSecs is added after the modulo, so it
     * can push the seconds field to 60.
     */
    public String FormateaMilisegundos(long Milis, int IncSecs) {
        final int secs = (int) (Milis / 1000);
        int mins = secs / 60;
        int houras = mins / 60;
        mins = mins % 60;
        houras = houras % 24;
        return String.format("%02d", houras) + ":" + String.format("%02d", mins) + ":" +
                String.format("%02d", (secs % 60) + IncSecs);
    }

    //region Controles para ajustar la hora

    private Runnable actualizaTiemposThread = new Runnable() {
        public void run() {

            // Official time is the ms elapsed since inicioHoraMS plus the starting offset.
            // decisegundos already holds milliseconds, so it is added unchanged. Fields outside
            // their range still add up correctly, so minutos at 60 counts as one hour.
            HoraMS = SystemClock.elapsedRealtime() - inicioHoraMS
                    + (TimeUnit.HOURS.toMillis(horas)
                    + TimeUnit.MINUTES.toMillis(minutos)
                    + TimeUnit.SECONDS.toMillis(segundos)
                    + decisegundos);

            if (cronoActivado) {
                duracionCronoMS = SystemClock.elapsedRealtime() - inicioCronoMS;
            }

            //Mostrar la hora oficial
            TextView t = (TextView) findViewById(R.id.txtHora);
            t.setText(FormateaMilisegundos(HoraMS, 0));

            if (cronoActivado) {
                //Mostrar la duración del tiempo
                t = (TextView) findViewById(R.id.txtCrono);
                if (TiempoRegresivo != 0)
                    // Past the countdown the overrun is shown, as trip B shows the metres.
                    t.setText(FormateaMilisegundos(Math.abs(TiempoRegresivo - duracionCronoMS), 0));
                else t.setText(FormateaMilisegundos(duracionCronoMS, 0));
            }

            //Actualizar la información del tramo actual
            if (ModoMedidor) LocalizaTCActual();

            //Alternar el parpadeo en cada cambio de segundo
            if (ultSegundo != TimeUnit.MILLISECONDS.toSeconds(HoraMS)) Intermitente = !Intermitente;

            //region Sonidos y color para controlar las cercanías a los controles horarios
            if (SiguienteTC[1] != null) {
                long SegRestantes = 0;
                t = (TextView) findViewById(R.id.txtToTC);
                // A zero time means there is no next control: SegRestantes stays 0 and 00:00:00 is
                // shown.
                if (SiguienteTC[1] != 0) {
                    // Example: 4500 ms before the control gives 5500, shown as 00:00:05, and at
                    // the control itself the display reads 00:00:01.
                    SegRestantes = SiguienteTC[1] - HoraMS + 1000;
                    //Color rojo intermitente para informar de que es inminente
                    //el siguiente control horario en los últimos 10 segundos,
                    //y pitido en cada uno de los últimos segundos.
                    if (SegRestantes <= 10999 &&
                            ultSegundo != TimeUnit.MILLISECONDS.toSeconds(HoraMS)
                            && SegRestantes > 0) {
                        if (Intermitente) t.setTextColor(Color.RED);
                        else t.setTextColor(Color.parseColor("#cccccc"));

                        if (Sonido && SegRestantes < 5900 && SegRestantes > 0) {
                            tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                        }
                    }
                    if (SegRestantes > 10999)
                        t.setTextColor(Color.parseColor("#cccccc")); //Cambiar al color
                }
                t.setText(FormateaMilisegundos(SegRestantes, 0));
            }
            //endregion

            long tmpDuracionMS = SystemClock.elapsedRealtime() - xDuracionTimerMS;
            // Instant speed is sampled at most once per second, and the real elapsed ms are passed
            // in.
            if (tmpDuracionMS > 1000) {
                xDuracionTimerMS = SystemClock.elapsedRealtime();
                VelocidadActual(tmpDuracionMS);
            }

            //Almacenar los milisegundos en segundos de ahora para ver luego
            //si han cambiado
            ultSegundo = TimeUnit.MILLISECONDS.toSeconds(HoraMS);

            // The loop reposts itself every 150 ms. The run() call in onCreate starts it.
            customCronoHandler.postDelayed(this, 150);
        }
    };

    public void btnMasHoraClick(View v) {
        // The field and its saved adjustment move together, and only while the field stays within
        // range. A press at the limit changes neither.
        if (horas < 23) {
            horas++;
            ajustehoras++;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustHora);
        t.setText("Hora (" + ajustehoras + ")");
    }

    public void btnMasMinClick(View v) {
        if (minutos < 59) {
            minutos++;
            ajusteminutos++;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustMin);
        t.setText("Min (" + ajusteminutos + ")");
    }

    public void btnMasSegClick(View v) {
        if (segundos < 59) {
            segundos++;
            ajustesegundos++;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setText("Seg (" + ajustesegundos + ")");
    }

    public void btnMasMilisClick(View v) {
        // decisegundos holds milliseconds in steps of 100, limited to -900..900.
        if (decisegundos < 900) {
            decisegundos += 100;
            ajustedecisegundos += 100;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setText("Dec (" + ajustedecisegundos + ")");
    }

    public void btnMenosHoraClick(View v) {
        if (horas > 0) {
            horas--;
            ajustehoras--;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustHora);
        t.setText("Hora (" + ajustehoras + ")");
    }

    public void btnMenosMinClick(View v) {
        if (minutos > 0) {
            minutos--;
            ajusteminutos--;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustMin);
        t.setText("Min (" + ajusteminutos + ")");
    }

    public void btnMenosSegClick(View v) {
        if (segundos > 0) {
            segundos--;
            ajustesegundos--;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setText("Seg (" + ajustesegundos + ")");
    }

    public void btnMenosMilisClick(View v) {
        if (decisegundos > -900) {
            decisegundos -= 100;
            ajustedecisegundos -= 100;
        }
        TextView t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setText("Dec (" + ajustedecisegundos + ")");
    }
    //endregion Controles para ajustar la hora

    public void btnConfigClick(View v) {
        LinearLayout layPrincipal = (LinearLayout) findViewById(R.id.LayoutGeneral);
        layPrincipal.setVisibility(View.GONE);
        LinearLayout LayoutCalibracion = (LinearLayout) findViewById(R.id.LayoutConfig);
        LayoutCalibracion.setVisibility(View.VISIBLE);
        ModoMedidor = false;

        //Poner el valor de las calibraciones al pulsar los números
        TextView t = (TextView) findViewById(R.id.txtCal1);
        t.setText("Calibración 1 (" + (int) Calibracion1 + ")");
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NCalibracion = 1;
                Calibracion = Calibracion1;
                TextView t = (TextView) findViewById(R.id.txtCal1);
                t.setTextColor(Color.GREEN);
                t = (TextView) findViewById(R.id.txtCal2);
                t.setTextColor(Color.GRAY);
                if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        });

        t = (TextView) findViewById(R.id.txtCal2);
        t.setText("Calibración 2 (" + (int) Calibracion2 + ")");
        //obtener el elegido
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                NCalibracion = 2;
                Calibracion = Calibracion2;
                TextView t = (TextView) findViewById(R.id.txtCal1);
                t.setTextColor(Color.GRAY);
                t = (TextView) findViewById(R.id.txtCal2);
                t.setTextColor(Color.GREEN);
                if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        });

        if (NCalibracion == 1) {
            t = (TextView) findViewById(R.id.txtCal1);
            t.setTextColor(Color.GREEN);
            t = (TextView) findViewById(R.id.txtCal2);
            t.setTextColor(Color.GRAY);
        }
        if (NCalibracion == 2) {
            t = (TextView) findViewById(R.id.txtCal1);
            t.setTextColor(Color.GRAY);
            t = (TextView) findViewById(R.id.txtCal2);
            t.setTextColor(Color.GREEN);
        }

        //region Para controlar el check que indica si los sonidos están o no activados
        t = (TextView) findViewById(R.id.txtSonidoSi);
        if (Sonido) {
            t.setText("Si");
            t.setTextColor(Color.GREEN);
        } else {
            t.setText("No");
            t.setTextColor(Color.RED);
        }
        t.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Sonido = !Sonido;
                TextView t = (TextView) findViewById(R.id.txtSonidoSi);
                if (Sonido) {
                    t.setText("Si");
                    t.setTextColor(Color.GREEN);
                } else {
                    t.setText("No");
                    t.setTextColor(Color.RED);
                }
                CargaIconoSonido();
                if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            }
        });
        //endregion

    }

    public void btnGuardaConfigClick(View v) {
        LinearLayout layPrincipal = (LinearLayout) findViewById(R.id.LayoutGeneral);
        layPrincipal.setVisibility(View.VISIBLE);
        LinearLayout layConfig = (LinearLayout) findViewById(R.id.LayoutConfig);
        layConfig.setVisibility(View.GONE);
        ModoMedidor = true;
    }

    public void verMetros(View v) {
        TextView txtMetros = (TextView) findViewById(R.id.txtmetros);
        if (txtMetros.getVisibility() == View.GONE) {
            txtMetros.setVisibility(View.VISIBLE);
        } else {
            txtMetros.setVisibility(View.GONE);
        }
    }

    //Alternar el indicador de adelanto/retraso entre segundos y metros
    public void IndicadorMedia(View v) {
        if (IndicadorMedia == 1) {
            IndicadorMedia = 2;
        } else {
            IndicadorMedia = 1;
        }
    }

    public void btnVelocidadActual(View v) {
        // This cycles 0, 1, 2, 3 and back to 0: hidden, instant s/hm, instant km/h, and stage
        // average.
        VelocidadActual++;
        if (VelocidadActual > 3) VelocidadActual = 0;
        TextView txtVelActualDesc = (TextView) findViewById(R.id.txtVelActualDesc);
        switch (VelocidadActual) {
            case 0:
                txtVelActualDesc.setText("");
                break;
            case 1:
                txtVelActualDesc.setText("Velocidad (s/hm)");
                break;
            case 2:
                txtVelActualDesc.setText("Velocidad (km/h)");
                break;
            case 3:
                txtVelActualDesc.setText("Media (km/h)");
                break;
        }
    }

    public void btnTramoActual(View v) {
        // This cycles through 1..TotalTramos and wraps back to 1. With no stages the button does
        // nothing.
        if (TotalTramos != 0) {
            TramoActual++;
            if (TramoActual > TotalTramos) {
                TramoActual = 1;
            }
            //Cambiar el nombre del botón del tramo actual.
            if (TramoActual != 0) {
                Button btnTCActual = (Button) findViewById(R.id.btnTCActual);
                btnTCActual.setText("TC" + TramoActual);

                DistanciaTramo = ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();

                //Pinta en el panel principal si hay info del tramo
                InfoTramo();
            }
        }
    }

    //region Para dibujar los iconos por cada fondo de pantalla
    public void PintaFondoBlanco() {
        //Pintar el panel total en blanco
        RelativeLayout todo = (RelativeLayout) findViewById(R.id.Todo);
        todo.setBackgroundColor(Color.WHITE);

        //Pintar panel Principal
        LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);
        layoutGeneral.setBackgroundColor(Color.WHITE);

        //Textos en color negro
        TextView t = (TextView) findViewById(R.id.txtHora);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.txtCrono);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.txtMedidorA);
        t.setTextColor(Color.BLUE);
        t = (TextView) findViewById(R.id.txtMedidorB);
        t.setTextColor(Color.BLUE);
        t = (TextView) findViewById(R.id.tvAjustHora);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.tvAjustMin);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setTextColor(Color.BLACK);
        t = (TextView) findViewById(R.id.txtVelActualDesc);
        t.setTextColor(Color.BLACK);


        CargaIconoSonido();
        CargaIconoConf();
    }

    public void PintaFondoNegro() {
        RelativeLayout todo = (RelativeLayout) findViewById(R.id.Todo);
        LinearLayout layoutGeneral = (LinearLayout) findViewById(R.id.LayoutGeneral);

        //Textos en color blanco
        TextView t = (TextView) findViewById(R.id.txtHora);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.txtCrono);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.txtMedidorA);
        t.setTextColor(Color.GREEN);
        t = (TextView) findViewById(R.id.txtMedidorB);
        t.setTextColor(Color.GREEN);
        t = (TextView) findViewById(R.id.tvAjustHora);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.tvAjustMin);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setTextColor(Color.WHITE);
        t = (TextView) findViewById(R.id.txtVelActualDesc);
        t.setTextColor(Color.WHITE);

        CargaIconoSonido();
        CargaIconoConf();
    }
    //endregion Para dibujar los iconos por cada fondo de pantalla

    public void CargaConfiguracion() {
        SharedPreferences appPrefers = PreferenceManager.getDefaultSharedPreferences(this);
        // Numeric settings are stored as strings and parsed here. Text that is not a number throws
        // NumberFormatException.
        Imanes = Integer.valueOf(appPrefers.getString("numImanes", "4"));
        Calibracion = Integer.valueOf(appPrefers.getString("numCalib", "1000"));
        Calibracion1 = Integer.valueOf(appPrefers.getString("numCalib1", "1000"));
        Calibracion2 = Integer.valueOf(appPrefers.getString("numCalib2", "1000"));
        Recalibrar = appPrefers.getBoolean("recalcCalib", false);
        Sonido = appPrefers.getBoolean("checkSonido", true);
        SensibilidadLuz = Integer.parseInt(appPrefers.getString("sensorLuz", "200"));
        ModoNocheAuto = appPrefers.getBoolean("checkModoNoche", true);
        AjusteReloj = Float.parseFloat(appPrefers.getString("buffReloj", "0"));
        IndicadorVel = appPrefers.getString("indicadorVel", "Segundos");
        Tema = appPrefers.getString("temaDefecto", "Negro");
        CronoAuto = appPrefers.getBoolean("checkAutoCrono", false);
        nombreSonda = appPrefers.getString("nombreSonda", "ANDROTRIP_00");
        // The trips come back from the raw bits written in onBackPressed. A missing key gives 0.0
        // m.
        MetrosRecorridosA = Double.longBitsToDouble(appPrefers.getLong("TripA", 0));
        MetrosRecorridosB = Double.longBitsToDouble(appPrefers.getLong("TripB", 0));
        //Ajustes manuales de la hora guardados
        ajustehoras = appPrefers.getInt("Horas", 0);
        ajusteminutos = appPrefers.getInt("Minutos", 0);
        ajustesegundos = appPrefers.getInt("Segundos", 0);
        ajustedecisegundos = appPrefers.getInt("Decisegundos", 0);

        //Hora ofi con la hora del sistema, se carga en el primer inicio solo, el resto con los ajustes
        if (horas == 0 && minutos == 0 && segundos == 0 && decisegundos == 0) {
            Calendar now = Calendar.getInstance();
            horas = now.get(Calendar.HOUR_OF_DAY);
            minutos = now.get(Calendar.MINUTE);
            segundos = now.get(Calendar.SECOND);
            //Resetear el reloj
            inicioHoraMS = SystemClock.elapsedRealtime();
        }

        //Ajustar la hora
        horas += ajustehoras;
        minutos += ajusteminutos;
        segundos += ajustesegundos;
        decisegundos += ajustedecisegundos;

        TextView t = (TextView) findViewById(R.id.tvAjustHora);
        t.setText("Hora (" + ajustehoras + ")");
        t = (TextView) findViewById(R.id.tvAjustMin);
        t.setText("Min (" + ajusteminutos + ")");
        t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setText("Seg (" + ajustesegundos + ")");
        t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setText("Dec (" + ajustedecisegundos + ")");

        CargaIconoSonido();
        CargaIconoConf();
    }

    //Redondea sin decimales: los positivos hacia abajo y el resto alejándose de cero
    public static BigDecimal Redondear(double valor)
    {
        if (valor > 0)
        {
            // String.valueOf gives the short decimal form, so BigDecimal does not carry the binary
            // expansion of the double. Examples: 89.7 becomes 89, -3.2 becomes -4, and 0 stays 0.
            return new BigDecimal(String.valueOf(valor)).setScale(0, BigDecimal.ROUND_FLOOR);
        } else {
            return new BigDecimal(String.valueOf(valor)).setScale(0, BigDecimal.ROUND_UP);
        }
    }

    public void LocalizaTCActual() {
        //Comprobar si existe cambio de tramo automático
        int xTramoActual = TramoActual;
        if (CronoAuto) {
            //Obtener el tramo actual según la hora.
            TramoActual = ObjCnx.TramoActual(HoraMS);
        }
        //Cambiar el crono de forma automática
        if (xTramoActual != TramoActual && CronoAuto) {
            inicioCronoMS = SystemClock.elapsedRealtime();
            cronoActivado = true;

            //Obtener la distancia del tramo
            DistanciaTramo = ObjCnx.ultimaDistanciaTramo(TramoActual).intValue();

            //Cambiar el nombre del boton del tramo actual.
            Button btnTCActual = (Button) findViewById(R.id.btnTCActual);
            btnTCActual.setText("TC" + TramoActual);
            //Sonido para indicar que es un cambio automático
            if (Sonido) tg.startTone(ToneGenerator.TONE_CDMA_PIP);
        }

        //Actualizar tiempo para siguiente control horario
        SiguienteTC = ObjCnx.TiempoParaSigTC(HoraMS);

        // TramoActual at 0 means there is no stage, so the countdowns, the delay table and the
        // stage info are skipped.
        if (TramoActual != 0) {
            Regresivos = ObjCnx.MetrosRegresivos(TramoActual, MetrosRecorridosA);
            MetrosRegresivos = Regresivos[0];
            TiempoRegresivo = Regresivos[1];

            CalculaLentoRapido();

            InfoTramo();
        }
        //Calcular la velocidad
        if (VelocidadActual == 3) InfoVelocidad();
    }

    public void CalculaLentoRapido() {
        //Calcular la diferencia con la posición teórica mientras el crono está activo
        TextView t = (TextView) findViewById(R.id.txtVelocidadTabla);
        if (TramoActual != 0 && cronoActivado) {
            if (IndicadorMedia == 1) {
                double PosicionTeorica = ObjCnx.SegTeoricos(TramoActual, MetrosRecorridosA);
                // If there is no theoretical time while metres have already been travelled, the
                // table is left blank.
                if (PosicionTeorica == 0 && MetrosRecorridosA != 0) {
                    t.setText("");
                } else {
                    //Diferencia en segundos entre el tiempo medido y el teórico
                    double Dif = (duracionCronoMS - PosicionTeorica) / 1000;
                    //Redondear a un decimal
                    double DifInt = Math.round(10 * Dif) / 10.0;
                    //Cuando un valor de diferencia es muy alto se muestra 9.9 en la tabla
                    int ValorReferencia = 9;
                    // Beyond 9.0 in either direction the table shows 9.9, so 9.4 shows as 9.9. An
                    // exact 0.0 only recolours the text and keeps the previous value.
                    if (Math.abs(DifInt) <= ValorReferencia) {
                        if (DifInt < 0) {
                            t.setText("" + Math.abs(DifInt));
                            t.setTextColor(Color.BLUE);
                        } else if (DifInt > 0) {
                            t.setText("" + Math.abs(DifInt));
                            t.setTextColor(Color.RED);
                        } else {
                            t.setTextColor(Color.BLUE);
                        }
                    } else {
                        if (DifInt < 0) {
                            t.setText("9.9");
                            t.setTextColor(Color.BLUE);
                        } else {
                            t.setText("9.9");
                            t.setTextColor(Color.RED);
                        }
                    }
                }
            } else {
                double PosicionTeorica = ObjCnx.MetrosTeoricos(TramoActual, duracionCronoMS);
                if (PosicionTeorica != 0) {
                    double Dif = MetrosRecorridosA - PosicionTeorica;
                    // Metres ahead of the theoretical position are positive and shown blue. The
                    // int cast truncates toward zero, so -0.8 m counts as 0.
                    int DifeInt = (int) Dif;
                    int ValorReferencia = 999;
                    //Comprobar si el valor sobrepasa a la referencia que se puede mostrar.
                    if (Math.abs(DifeInt) <= ValorReferencia) {
                        if (DifeInt > 0) {
                            t.setText("" + Math.abs(DifeInt));
                            t.setTextColor(Color.BLUE);
                        } else if (DifeInt < 0) {
                            t.setText("" + Math.abs(DifeInt));
                            t.setTextColor(Color.RED);
                        } else {
                            t.setTextColor(Color.BLUE);
                        }
                    } else {
                        if (DifeInt > 0) {
                            t.setText("999");
                            t.setTextColor(Color.BLUE);
                        } else {
                            t.setText("999");
                            t.setTextColor(Color.RED);
                        }
                    }
                } else {
                    t.setText("");
                }
            }
        } else t.setText("");

    }

    public void InfoTramo() {
        String patron = "%02.2f";
        // The remaining distance goes negative once the trip passes the end of the stage.
        double DistanciaTramoPdte = DistanciaTramo - MetrosRecorridosA;
        TextView t = (TextView) findViewById(R.id.txtInfoTramo);
        if (DistanciaTramo > 0) {
            t.setText("Total TC: "
                    + String.format(patron, Math.floor(DistanciaTramo / 10) / 100)
                    + " kms -  Restan: "
                    + String.format(patron, Math.floor(DistanciaTramoPdte / 10) / 100) + " kms");
        } else t.setText("");
    }

    public void InfoVelocidad() {
        TextView txtNextMedia = (TextView) findViewById(R.id.txtNextMedia);
        TextView t = (TextView) findViewById(R.id.txtVelocidad);
        double Media = 0;
        double NextMedia = 0;
        if (TramoActual != 0) {
            Integer[] Diferencia = ObjCnx.SegundosDiferencia(TramoActual, MetrosRecorridosA);
            if (IndicadorVel.equals("Segundos")) {
                // This is integer division, so 12500 becomes 12 and only whole seconds are shown.
                if (Diferencia[0] != 0) Media = Diferencia[0] / 1000;
                if (Diferencia[1] != 0) NextMedia = Diferencia[1] / 1000;
            } else {
                // 360 divided by seconds per hectometre gives km/h: 12000 gives 360 / 12 = 30.
                if (Diferencia[0] != 0) Media = Math.round(360 / (Diferencia[0] / 1000.0));
                if (Diferencia[1] != 0) NextMedia = Math.round(360 / (Diferencia[1] / 1000.0));
            }


            t.setText("" + (int) Media);
            //Mostrar el número de la siguiente media parpadeando; una igual a la actual no es cambio
            if (NextMedia != 0 && NextMedia != Media) {
                EnCambioMedia = true;
                //Mientras se muestra la siguiente media se oculta la actual
                t.setVisibility(View.GONE);
                txtNextMedia.setVisibility(View.VISIBLE);
                txtNextMedia.setText("" + (int) NextMedia);

                //Para indicar cuando es subidor o bajador
                if (IndicadorVel.equals("Segundos")) {
                    // In seconds a larger value is slower, and in km/h a smaller one is, so
                    // red always marks a slower next average.
                    if (NextMedia > Media) {
                        txtNextMedia.setTextColor(Color.RED);
                    } else {
                        txtNextMedia.setTextColor(Color.BLUE);
                    }
                } else {
                    if (NextMedia < Media) {
                        txtNextMedia.setTextColor(Color.RED);
                    } else {
                        txtNextMedia.setTextColor(Color.BLUE);
                    }
                }
            } else {
                //Sin siguiente media: mostrar la media actual.
                t.setVisibility(View.VISIBLE);
                txtNextMedia.setVisibility(View.GONE);
                txtNextMedia.setText("");
            }
        } else {
            //Borrar la info.
            t.setText("");
            txtNextMedia.setText("");
            t.setVisibility(View.VISIBLE);
            txtNextMedia.setVisibility(View.GONE);
        }

        // This flag drives the pip in the 1-second loop started in onCreate.
        EnCambioMedia = txtNextMedia.getVisibility() == View.VISIBLE;
    }

    public void VelocidadActual(long tmpDuracionMS) {
        TextView t = (TextView) findViewById(R.id.txtVelocidad);
        //Velocidad instantánea
        //Si está parado se pone en cero la velocidad
        if (VelocidadActual != 0 && VelocidadActual != 3) {
            // If there was no movement since the last sample, 0 is shown rather than dividing by a
            // zero distance.
            if ((MetrosRecorridosA - xMetrosRecorridosA) != 0) {
                double tmpVelocidad = 0;
                if (VelocidadActual == 1) //Se indica en s/hm
                {
                    //100 metros * segundos transcurridos entre la distancia
                    tmpVelocidad = 100 * ((tmpDuracionMS / 1000.0))
                            / (MetrosRecorridosA - xMetrosRecorridosA);
                }
                //Se indica en km/h
                else if (VelocidadActual == 2)
                {
                    //Velocidad es metros/tiempo convertidos a km/hora; 3600 son los segundos de
                    //una hora; 1000 es para que pase de metros a kilómetros.
                    tmpVelocidad = ((3600 * (MetrosRecorridosA - xMetrosRecorridosA))
                            / (tmpDuracionMS / 1000.0)) / 1000;
                }
                // Positive speeds round down and negative ones away from zero.
                int tmpVelocidadInt = Redondear(tmpVelocidad).intValue();
                t.setText("" + tmpVelocidadInt);
                xMetrosRecorridosA = MetrosRecorridosA; //Antigua posición de los metros
            } else t.setText("0");
        } else if (VelocidadActual != 3) t.setText("");
    }


    //Volver a tomar la hora oficial del reloj del dispositivo, como en el primer inicio, sin ajustes
    public void btnSyncHora(View view) {
        Calendar now = Calendar.getInstance();
        horas = now.get(Calendar.HOUR_OF_DAY);
        minutos = now.get(Calendar.MINUTE);
        segundos = now.get(Calendar.SECOND);
        decisegundos = 0;
        inicioHoraMS = SystemClock.elapsedRealtime();

        ajustehoras = 0;
        ajusteminutos = 0;
        ajustesegundos = 0;
        ajustedecisegundos = 0;
        TextView t = (TextView) findViewById(R.id.tvAjustHora);
        t.setText("Hora (" + ajustehoras + ")");
        t = (TextView) findViewById(R.id.tvAjustMin);
        t.setText("Min (" + ajusteminutos + ")");
        t = (TextView) findViewById(R.id.tvAjustSeg);
        t.setText("Seg (" + ajustesegundos + ")");
        t = (TextView) findViewById(R.id.tvAjustMilli);
        t.setText("Dec (" + ajustedecisegundos + ")");
    }

    //Se encarga de asignar al pulsar sobre los datos de calibración
    public void CargaControlesCalibracion() {
        //Valores por defecto de las calibraciones
        if (Calibracion2 == 0) Calibracion2 = 1000;
        if (Calibracion1 == 0) Calibracion1 = 1000;

        DistanciaInicial = (int) MetrosRecorridosA;
        DistanciaFinal = (int) MetrosRecorridosA;
        if (NCalibracion == 1) {
            CalibracionInicial = (int) Calibracion1;
            CalibracionFinal = (int) Calibracion1;
        } else if (NCalibracion == 2) {
            CalibracionInicial = (int) Calibracion2;
            CalibracionFinal = (int) Calibracion2;
        }

        TextView tv = (TextView) findViewById(R.id.txtCalibSel);
        tv.setText("Calibración seleccionada: " + NCalibracion);

        //region Distancias recorridas al calibrar

        //Escribir la distancia
        final EditText et = (EditText) findViewById(R.id.et_distRoadBook);
        et.setText("" + DistanciaInicial);
        et.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int pos = et.getSelectionStart();
                CalculaDesdeNumRoadBook();
                et.setSelection(pos);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

        //endregion

        //Escribir la calibración
        final EditText et1 = (EditText) findViewById(R.id.et_NCalib);
        et1.setText("" + CalibracionInicial);
        et1.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                int pos = et1.getSelectionStart();
                CalculaDesdeNumCalibracion();
                et1.setSelection(pos);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });

    }

    //region Para calibrar manualmente

    //Para calibrar de forma manual los metros recorridos. Hasta 99999.
    int DistanciaInicial;
    int DistanciaFinal;

    //Variables para calibrar de forma manual la calibración. Hasta 99999.
    int CalibracionInicial;
    int CalibracionFinal;

    //Si cambia la calibración se recalcula la distancia
    private void CalculaDesdeNumCalibracion() {
        final EditText et = (EditText) findViewById(R.id.et_NCalib);
        final String input = et.getText().toString();
        if (input.length() != 0) {
            int CalibAux = Integer.parseInt(input);
            if (CalibAux != 0 && CalibAux != CalibracionFinal) {
                if (((DistanciaInicial * CalibAux) / CalibracionInicial) > 99999) {
                    Toast.makeText(getBaseContext(), "Valor no válido", Toast.LENGTH_SHORT).show();
                } else {
                    // This scales the distance in proportion to the calibration in integer
                    // arithmetic. 10000 m measured at 1000 with a new value of 1020 gives 10000 *
                    // 1020 / 1000 = 10200. A result above 99999 is refused with a toast and
                    // nothing changes.
                    DistanciaFinal = (DistanciaInicial * CalibAux) / CalibracionInicial;
                    // CalibracionFinal must be assigned before et.setText. Rewriting the field
                    // fires afterTextChanged again, and only the CalibAux != CalibracionFinal test
                    // stops that nested call. The distance write fires the road-book watcher,
                    // which in the same way finds RoadBookAux equal to DistanciaFinal and returns.
                    CalibracionFinal = CalibAux;
                    et.setText("" + CalibracionFinal);
                    final EditText et1 = (EditText) findViewById(R.id.et_distRoadBook);
                    et1.setText("" + DistanciaFinal);
                }
            }
        }
    }

    //Si cambia la distancia del RoadBook se recalcula la calibración
    private void CalculaDesdeNumRoadBook() {
        final EditText et = (EditText) findViewById(R.id.et_distRoadBook);
        final String input = et.getText().toString();
        if (input.length() != 0) {
            int RoadBookAux = Integer.parseInt(input);
            // DistanciaInicial is the divisor below, so a trip at 0 m cannot yield a calibration.
            // 9800 m measured at 1000 against a road-book distance of 10000 gives 1000 * 10000 /
            // 9800 = 1020 after truncation.
            if (RoadBookAux != 0 && RoadBookAux != DistanciaFinal && DistanciaInicial != 0) {
                if (((CalibracionInicial * RoadBookAux) / DistanciaInicial) > 99999) {
                    Toast.makeText(getBaseContext(), "Valor no válido", Toast.LENGTH_SHORT).show();
                } else {
                    CalibracionFinal = (CalibracionInicial * RoadBookAux) / DistanciaInicial;
                    // DistanciaFinal is set before the field is rewritten so the nested watcher
                    // call sees an equal value and stops.
                    DistanciaFinal = RoadBookAux;
                    //Escribir en las distancias
                    et.setText("" + DistanciaFinal);
                    final EditText et1 = (EditText) findViewById(R.id.et_NCalib);
                    et1.setText("" + CalibracionFinal);
                }
            }
        }
    }

    private void Ajusta() {
        //Aplicar los valores de calibración.
        if (NCalibracion == 1) {
            Calibracion1 = CalibracionFinal;
            Calibracion = Calibracion1;
            // The trips are overwritten with the road-book distance only when Recalibrar is set.
            // Otherwise only the constant changes.
            if (Recalibrar) {
                MetrosRecorridosA = DistanciaFinal;
                MetrosRecorridosB = DistanciaFinal;
            }
        } else if (NCalibracion == 2) {
            Calibracion2 = CalibracionFinal;
            Calibracion = Calibracion2;
            if (Recalibrar) {
                MetrosRecorridosA = DistanciaFinal;
                MetrosRecorridosB = DistanciaFinal;
            }
        }

        //Grabar los nuevos parametros en las preferencias
        SharedPreferences appPrefers = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = appPrefers.edit();
        // These are written as whole numbers because CargaConfiguracion reads them back with
        // Integer.valueOf, which would throw on a text such as "1020.0".
        editor.putString("numCalib", String.valueOf((int) (Calibracion)));
        editor.putString("numCalib1", String.valueOf((int) (Calibracion1)));
        editor.putString("numCalib2", String.valueOf((int) (Calibracion2)));
        editor.commit();
    }

    public void AjustarCalibracion(View v) {
        LinearLayout layPrincipal = (LinearLayout) findViewById(R.id.LayoutGeneral);
        layPrincipal.setVisibility(View.VISIBLE);
        LinearLayout LayoutCalibracion = (LinearLayout) findViewById(R.id.LayoutCalibrar);
        LayoutCalibracion.setVisibility(View.GONE);
        Ajusta();
        ModoMedidor = true; //Permitir usar nuevamente el boton de back
    }

    public void CerrarCalibracion(View v) {
        LinearLayout layPrincipal = (LinearLayout) findViewById(R.id.LayoutGeneral);
        layPrincipal.setVisibility(View.VISIBLE);
        LinearLayout LayoutCalibracion = (LinearLayout) findViewById(R.id.LayoutCalibrar);
        LayoutCalibracion.setVisibility(View.GONE);
        ModoMedidor = true; //Permitir usar nuevamente el boton de back
    }
    //endregion Para calibrar

    public void ImgBateria(View v) {
        Toast.makeText(getBaseContext(), "Nivel de batería: " + nivelBateria + "%",
                Toast.LENGTH_SHORT).show();
    }

    public void ConSinSonido(View v) {
        if (!Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        Sonido = !Sonido;
        CargaIconoSonido();
    }

    //El receiver que detecta los cambios en la cantidad de bateria y actualiza el icono
    private final BroadcastReceiver RecibirCambioBateria = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String action = intent.getAction();
            // Only the battery broadcast carries the level and status. The Bluetooth ones leave
            // the icon and level as they were.
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                nivelBateria = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int estado = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                boolean batCargando =
                        (estado == BatteryManager.BATTERY_STATUS_CHARGING ||
                                estado == BatteryManager.BATTERY_STATUS_FULL);

                //Cargar el icono de la batería
                ImageView imgBate = (ImageView) findViewById(R.id.imgBateria);
                if (batCargando) {
                    // There are four bands: 90 and above, 75 to 89, 35 to 74, and below 35.
                    // Charging or full uses bat5 to bat8, otherwise bat1 to bat4.
                    if (nivelBateria >= 90) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat8));
                    } else if (nivelBateria < 90 && nivelBateria >= 75) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat7));
                    } else if (nivelBateria < 75 && nivelBateria >= 35) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat6));
                    } else if (nivelBateria < 35) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat5));
                    }
                } else {
                    if (nivelBateria >= 90) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat1));
                    } else if (nivelBateria < 90 && nivelBateria >= 75) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat2));
                    } else if (nivelBateria < 75 && nivelBateria >= 35) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat3));
                    } else if (nivelBateria < 35) {
                        imgBate.setImageDrawable(getResources().getDrawable(R.drawable.bat4));
                    }
                }
            }

            //Comprobar si el bluetooth es desconectado
            // Only ACL_DISCONNECTED tears the connection down. A disconnect request changes
            // nothing.
            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                imgBT = (ImageView) findViewById(R.id.BTConectado);
                imgBT.setVisibility(View.GONE);
                imgBT = (ImageView) findViewById(R.id.BTDesconectado);
                imgBT.setVisibility(View.VISIBLE);
                DesconectarSonda();
            }
        }
    };

    public void CargaIconoSonido() {
        ImageView imgVol = (ImageView) findViewById(R.id.imgVolumen);
        if (Tema.equals("Negro")) {
            if (Sonido) imgVol.setImageDrawable(getResources().getDrawable(R.drawable.volume));
            else imgVol.setImageDrawable(getResources().getDrawable(R.drawable.mute));
        } else {
            if (Sonido) imgVol.setImageDrawable(getResources().getDrawable(R.drawable.volumeblack));
            else imgVol.setImageDrawable(getResources().getDrawable(R.drawable.mutenegro));
        }
    }

    public void CargaIconoConf() {
        ImageView imgConf = (ImageView) findViewById(R.id.imgConfig);
        if (Tema.equals("Negro")) {
            imgConf.setImageDrawable(getResources().getDrawable(R.drawable.config));
        } else {
            imgConf.setImageDrawable(getResources().getDrawable(R.drawable.confignegro2));
        }

        // A long press on the settings icon opens calibration, and its fields are loaded first.
        imgConf.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View arg0) {

                if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
                LinearLayout layPrincipal = (LinearLayout) findViewById(R.id.LayoutGeneral);
                layPrincipal.setVisibility(View.GONE);

                LinearLayout LayoutCalibracion = (LinearLayout) findViewById(R.id.LayoutCalibrar);
                LayoutCalibracion.setVisibility(View.VISIBLE);

                CargaControlesCalibracion();
                ModoMedidor = false; //Desactivar el boton de back mientras se calibra

                return true;
            }
        });
    }

    //region Gestos sobre el medidor A
    private class GestureListenerA extends GestureDetector.SimpleOnGestureListener {

        /**
         * Returning true from onDown lets the detector receive the rest of the gesture, so double
         * taps and long presses are reported.
         */
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            TextView txtA = (TextView) findViewById(R.id.txtMedidorA);
            //region Color verde y rojo del MedidorA

            if (TripA) txtA.setTextColor(Color.RED);
            else txtA.setTextColor(Color.GREEN);
            TripA = !TripA;
            if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            //endregion
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
            MetrosRecorridosA = 0;
            if(Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }
    //endregion Gestos sobre el medidor A

    //region Gestos sobre el medidor B

    private class GestureListenerB extends GestureDetector.SimpleOnGestureListener {

        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);

            TextView txtB = (TextView) findViewById(R.id.txtMedidorB);
            if (TripB) txtB.setTextColor(Color.RED);
            else txtB.setTextColor(Color.GREEN);
            TripB = !TripB;
            return false;
        }

        /**
         * A single tap switches B between two decimals of a kilometre and metre resolution.
         */
        public boolean onSingleTapConfirmed(MotionEvent e) {
            VerMetros = !VerMetros;
            if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            MetrosRecorridosB = 0;
            if (Sonido) tg.startTone(ToneGenerator.TONE_PROP_BEEP);
        }
    }
    //endregion Gestos sobre el medidor B

}
