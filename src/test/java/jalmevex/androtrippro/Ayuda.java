/*
 * Static helpers shared by the Robolectric tests. Screens start with a launcher intent, and time
 * moves only on the main looper's clock through avanzar. Waits such as hasta and muestra run that
 * looper over and over while real threads, like the probe reader and display timer, post work to
 * it. Touch helpers build raw MotionEvents, and the Bluetooth helpers pair a probe and feed bytes
 * into the socket the screen opened.
 */
package jalmevex.androtrippro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** Test helpers: launcher start, main-looper time, touch gestures and the Bluetooth probe (Robolectric's shadows). */
final class Ayuda {
    private Ayuda() {
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** Works on the database through ConexionBD, as the app's own screens do. */
    static void datos(Consumer<ConexionBD> uso) {
        // A new connection is opened and closed around each use, so a Cursor obtained inside uso
        // must be read and closed before uso returns.
        ConexionBD bd = new ConexionBD(RuntimeEnvironment.getApplication());
        bd.abrirConexion();
        uso.accept(bd);
        bd.cerrarConexion();
    }

    /** Every speed-table row as "TC;Distancia;Tiempo;TiempoDif". */
    static List<String> filas() {
        List<String> filas = new ArrayList<>();
        datos(bd -> {
            // The loop reads before it moves, so it takes the cursor as returned, on its first
            // row. An empty cursor is already after last and yields an empty list. Stage 0 reads
            // every stage here, as the expectations in ConexionBDTest show.
            Cursor c = bd.leerTablasVelocidad(0);
            for (; !c.isAfterLast(); c.moveToNext())
                filas.add(c.getString(0) + ";" + c.getString(1) + ";" + c.getString(2) + ";" + c.getString(3));
            c.close();
        });
        return filas;
    }

    static <T extends Activity> ActivityController<T> arrancar(Class<T> pantalla) {
        // setup runs create, start and resume and makes the activity visible. The returned
        // controller can still drive pause, stop and destroy.
        return Robolectric.buildActivity(pantalla,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
    }

    static <T extends Activity> T lanzar(Class<T> pantalla) {
        return arrancar(pantalla).get();
    }

    static void avanzar(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs every task that falls due
        // on the way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, without moving its clock, until the condition holds (other threads post to it). */
    private static boolean hasta(BooleanSupplier condicion) throws InterruptedException {
        // 500 rounds with 10 ms of real sleep give the other threads about five seconds. The
        // result is false if the condition never holds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) return true;
            Thread.sleep(10);
        }
        return false;
    }

    static void esperar(BooleanSupplier condicion) throws InterruptedException {
        if (!hasta(condicion)) fail("condition not reached");
    }

    /** Moves the clock tick by tick, up to two seconds, until the condition holds. */
    static void haciaLaMuestra(BooleanSupplier condicion) {
        // The condition is tested before each 150 ms step, so the clock stops as soon as it holds,
        // and nothing fails if it never does.
        for (int i = 0; i < 14 && !condicion.getAsBoolean(); i++) avanzar(150);
    }

    /** Waits for the trip display, which a timer thread refreshes through the main looper. */
    static void muestra(Activity a, int id, String esperado) throws InterruptedException {
        // The result of hasta is ignored so that, on timeout, assertEquals reports the text
        // actually shown.
        hasta(() -> texto(a, id).equals(esperado));
        assertEquals(esperado, texto(a, id));
    }

    /** The texts that a list shows in one field of its rows. */
    static List<String> lista(ListView lista, int campo) {
        // populateItems makes the ListView create its rows from the adapter; only the rows it
        // created as children are read.
        shadowOf(lista).populateItems();
        List<String> textos = new ArrayList<>();
        for (int i = 0; i < lista.getChildCount(); i++)
            textos.add(((TextView) lista.getChildAt(i).findViewById(campo)).getText().toString());
        return textos;
    }

    /** Seconds of a clock shown as HH:MM:SS. */
    static int segundos(String hhmmss) {
        // For example, "01:02:05" gives 3600 + 120 + 5 = 3725.
        assertTrue(hhmmss, hhmmss.matches("\\d\\d:\\d\\d:\\d\\d"));
        String[] p = hhmmss.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void pulsar(View v, long desde) {
        // desde shifts both event times forward, so a second tap can be stamped later than the
        // first without moving the clock. The up event follows the down by 10 ms, both at point
        // (5, 5).
        long t = SystemClock.uptimeMillis() + desde;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    static void dobleToque(View v) {
        pulsar(v, 0);
        pulsar(v, 100);
        avanzar(400);
    }

    static void toqueLargo(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The press stays down while the clock moves a full second, long enough for a long press
        // to be detected before the up arrives.
        avanzar(1000);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    /**
     * Pairs a probe named nombre with the enabled adapter, as the user does before starting a screen, beside
     * a bonded device that reports no name.
     */
    static void emparejarSonda(String nombre) {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adaptador).setEnabled(true);
        BluetoothDevice sonda = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(sonda).setName(nombre);
        BluetoothDevice sinNombre = ShadowBluetoothDevice.newInstance("00:11:22:33:44:66");
        shadowOf(adaptador).setBondedDevices(new HashSet<>(Arrays.asList(sinNombre, sonda)));
    }

    /** The probe sends n pulses, one byte each, through the screen's socket. */
    static void pulsos(BluetoothSocket socket, int n) throws Exception {
        byte[] datos = new byte[n];
        // Each of the n bytes is one pulse. The feeder writes them into the socket's input stream,
        // where the screen's reader thread takes them.
        Arrays.fill(datos, (byte) 'x');
        shadowOf(socket).getInputStreamFeeder().write(datos);
        shadowOf(socket).getInputStreamFeeder().flush();
    }

    /** The probe sends n pulses, then its link drops: the thread that sent them is gone. */
    static void pulsosYCorte(BluetoothSocket socket, int n) throws Exception {
        // The bytes are written from a separate thread that ends right afterwards. join waits for
        // it, so every byte is written before the caller goes on. The checked exception is wrapped
        // because a Runnable cannot throw it.
        Thread sonda = new Thread(() -> {
            try {
                pulsos(socket, n);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        sonda.start();
        sonda.join();
    }

    /** The screen's thread that reads the probe, or null. */
    static Thread lector(Activity a) throws Exception {
        // getDeclaredField looks only at fields declared in the activity's own class; the field is
        // made accessible before it is read.
        Field hilo = a.getClass().getDeclaredField("mConnectedThread");
        hilo.setAccessible(true);
        return (Thread) hilo.get(a);
    }
}
