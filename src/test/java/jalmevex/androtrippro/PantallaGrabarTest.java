/*
 * Robolectric tests of PantallaGrabar. They cover speed-table points written while the chrono
 * runs, stage switching, and calibration from the road-book pickers. They also cover the probe's
 * Bluetooth connection and reader thread, pulse counting, the speed display, battery, sound, clock
 * and the back key. Tests that need a probe pair one with Ayuda.emparejarSonda before launch, feed
 * pulses into the screen's mmSocket, and wait on the trip fields the reader thread updates. Each
 * test keeps its screen in g so cerrar can disconnect the probe afterwards.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.NumberPicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PantallaGrabarTest {
    private PantallaGrabar g;

    @After
    public void cerrar() {
        // Runs after every test, including failed ones; g stays null when a test fails before
        // launching.
        if (g != null) g.DesconectarSonda();
    }

    private int selector(int id) {
        return ((NumberPicker) g.findViewById(id)).getValue();
    }

    @Test
    public void conElCronoEnMarchaGrabaCadaCienMetros() throws Exception {
        emparejarSonda("ANDROTRIP_11");
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 100, 5000);
            bd.insertarTablaVelocidad(2, 100, 7000);
        });
        g = lanzar(PantallaGrabar.class);
        View crono = g.findViewById(R.id.txtCrono);
        long inicio = SystemClock.elapsedRealtime();
        pulsar(crono, 0);
        // Starting the chrono has emptied stage 1's table, so only stage 2's row remains.
        assertEquals(Arrays.asList("2;100;7000;7000"), filas());
        avanzar(1600);
        // One metre per pulse is expected: 357 pulses give 357 m on trip A.
        pulsos(g.mmSocket, 357);
        esperar(() -> g.MetrosRecorridosA == 357);
        avanzar(200);
        long ahora = SystemClock.elapsedRealtime() - inicio;
        List<String> filas = filas();
        // The pulses arrive together, so stage 1 gains a single row at 300 m, the last hundred
        // passed, beside stage 2's row.
        assertEquals(2, filas.size());
        String[] fila = filas.get(0).split(";");
        assertEquals("1", fila[0]);
        assertEquals("300", fila[1]);
        int tiempo = Integer.parseInt(fila[2]);
        // the chrono when trip A passed 300 m: after the first 1.6 s, before now
        assertTrue(tiempo + " of " + ahora, tiempo >= 1600 && tiempo <= ahora);

        // The long click moves to TC2 and resets the chrono and both trips.
        crono.performLongClick();
        assertEquals("TC2", texto(g, R.id.btnTCActual));
        assertEquals("00:00:00", texto(g, R.id.txtCrono));
        muestra(g, R.id.txtMedidorA, "00.00");
        assertEquals(0.0, g.MetrosRecorridosB, 0);
    }

    @Test
    public void btnTramoActualVuelveAlUnoTrasElVeinteYMuestraElTramo() {
        datos(bd -> bd.insertarTablaVelocidad(2, 1500, 90000));
        g = lanzar(PantallaGrabar.class);
        g.findViewById(R.id.btnTCActual).performClick();
        // Stage 2 holds 1500 m, shown as 1.50 km. Fifty calls of Suma10 then add 500 m, leaving
        // 1.00 km.
        assertEquals("Total TC: 1.50 kms -  Restan: 1.50 kms", texto(g, R.id.txtInfoTramo));
        for (int i = 0; i < 50; i++) g.Suma10(null);
        avanzar(200);
        assertEquals("Total TC: 1.50 kms -  Restan: 1.00 kms", texto(g, R.id.txtInfoTramo));
        g.btnTramoActual(null);
        avanzar(200);
        // Stage 3 has no table, so the info line is empty. Seventeen more presses reach TC20, and
        // the next one wraps to TC1.
        assertEquals("", texto(g, R.id.txtInfoTramo));
        for (int i = 0; i < 17; i++) g.btnTramoActual(null);
        assertEquals("TC20", texto(g, R.id.btnTCActual));
        g.btnTramoActual(null);
        assertEquals("TC1", texto(g, R.id.btnTCActual));
    }

    @Test
    public void losSelectoresRecalculanYGuardanLaCalibracion() {
        prefs().edit().putString("numCalib", "2000").commit();
        g = lanzar(PantallaGrabar.class);
        // 150 calls put 1500 m on trip A, so the road-book pickers start at 1500 and the
        // calibration pickers at 2000.
        for (int i = 0; i < 150; i++) g.Suma10(null);
        toqueLargo(g.findViewById(R.id.txtMedidorA));
        assertEquals(View.VISIBLE, g.findViewById(R.id.LayoutCalibrar).getVisibility());
        assertEquals(2, selector(R.id.np_mil));
        assertEquals(5, selector(R.id.rb_cien));
        NumberPicker mil = (NumberPicker) g.findViewById(R.id.np_mil);
        mil.setValue(0);
        // setValue does not notify the listener, so it is called by hand with the old and new
        // values.
        shadowOf(mil).getOnValueChangeListener().onValueChange(mil, 2, 0);
        // 0000 is no calibration: the pickers go back to 2000
        assertEquals(2, selector(R.id.np_mil));
        NumberPicker cien = (NumberPicker) g.findViewById(R.id.np_cien);
        cien.setValue(1);
        shadowOf(cien).getOnValueChangeListener().onValueChange(cien, 0, 1);
        // With calibration 2100, the 1500 m measured at 2000 become 1500 × 2100 / 2000 = 1575 on
        // the road-book pickers.
        assertEquals(1575, selector(R.id.rb_mil) * 1000 + selector(R.id.rb_cien) * 100
                + selector(R.id.rb_diez) * 10 + selector(R.id.rb_uno));
        g.findViewById(R.id.btnAjustarCalibracion).performClick();
        assertEquals(View.VISIBLE, g.findViewById(R.id.LayoutGeneral).getVisibility());
        assertEquals("2100", prefs().getString("numCalib", ""));
        assertEquals(2100.0, g.Calibracion, 0);
    }

    @Test
    public void unTripDeMasDeCuatroCifrasNoCalibraDesdeElRoadBook() {
        g = lanzar(PantallaGrabar.class);
        // 1235 calls give 12350 m, more than four digits can show, so the pickers show 9s.
        for (int i = 0; i < 1235; i++) g.Suma10(null);
        toqueLargo(g.findViewById(R.id.txtMedidorA));
        // 12350 m do not fit the four pickers
        assertEquals(9, selector(R.id.rb_mil));
        assertEquals(9, selector(R.id.rb_uno));
        NumberPicker uno = (NumberPicker) g.findViewById(R.id.rb_uno);
        uno.setValue(8);
        shadowOf(uno).getOnValueChangeListener().onValueChange(uno, 9, 8);
        assertEquals("Valor no valido", ShadowToast.getTextOfLatestToast());
        // After the toast, saving leaves the stored calibration at "1000".
        g.findViewById(R.id.btnAjustarCalibracion).performClick();
        assertEquals("1000", prefs().getString("numCalib", ""));
    }

    @Test
    public void unaSondaQueNoRespondeNoSeDaPorConectada() throws Exception {
        emparejarSonda("ANDROTRIP_11");
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        BluetoothSocket socket = adaptador.getBondedDevices().iterator().next()
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
        // blockConnect keeps connect waiting. The helper thread watches the test thread's stack
        // until the test thread, busy launching the screen, waits in acquireConnectSemaphore, with
        // a 10 s limit. Only then does it disable the adapter and close the socket.
        shadowOf(socket).blockConnect();
        Thread pantalla = Thread.currentThread();
        // while the screen waits on the probe, the probe and Bluetooth go away: both attempts fail
        Thread fueraDeAlcance = new Thread(() -> {
            long fin = System.currentTimeMillis() + 10000;
            while (!Arrays.toString(pantalla.getStackTrace()).contains("acquireConnectSemaphore")
                    && System.currentTimeMillis() < fin) Thread.yield();
            shadowOf(adaptador).setEnabled(false);
            try {
                socket.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        fueraDeAlcance.start();
        g = lanzar(PantallaGrabar.class);
        fueraDeAlcance.join();
        assertNotEquals("Conectado!", ShadowToast.getTextOfLatestToast());
        // No reader thread exists, so the screen did not go on as if connected.
        assertNull(lector(g));
    }

    @Test
    public void siSeCortaLaSondaElLectorTermina() throws Exception {
        emparejarSonda("ANDROTRIP_11");
        g = lanzar(PantallaGrabar.class);
        pulsosYCorte(g.mmSocket, 40);
        esperar(() -> g.MetrosRecorridosA == 40);
        Thread lector = lector(g);
        // The reader thread must end on its own within 5 s once the writing thread is gone.
        lector.join(5000);
        assertFalse(lector.isAlive());
    }

    @Test
    public void alCerrarseSueltaLaSondaYDetieneLosBucles() throws Exception {
        emparejarSonda("ANDROTRIP_11");
        ActivityController<PantallaGrabar> pantalla = arrancar(PantallaGrabar.class);
        g = pantalla.get();
        Thread lector = lector(g);
        // Destroying the screen must also end its reader thread.
        pantalla.pause().stop().destroy();
        lector.join(5000);
        assertFalse(lector.isAlive());
        // what the display timer had posted before it stopped is drawn first
        Thread.sleep(50);
        // The real sleep lets the timer thread post its last refresh, and avanzar(0) runs it, so
        // the clock read next is the final one.
        avanzar(0);
        String hora = texto(g, R.id.txtHora);
        // After destroy, an added 10 m and two seconds of clock must change neither the clock nor
        // trip A's display.
        g.Suma10(null);
        Thread.sleep(100);
        avanzar(2000);
        assertEquals(hora, texto(g, R.id.txtHora));
        assertEquals("00.00", texto(g, R.id.txtMedidorA));
    }

    @Test
    public void losPulsosCuentanSegunSentidoYTripsCongelados() throws Exception {
        emparejarSonda("ANDROTRIP_11");
        g = lanzar(PantallaGrabar.class);
        pulsos(g.mmSocket, 40);
        esperar(() -> g.MetrosRecorridosB == 40);
        // The button switches counting to downward, shown as ↓; the tap on trip A then freezes it.
        g.findViewById(R.id.btnMasMenos).performClick();
        assertEquals("↓", texto(g, R.id.btnMasMenos));
        pulsar(g.findViewById(R.id.txtMedidorA), 0);
        avanzar(600);
        pulsos(g.mmSocket, 10);
        // Counting down, 10 pulses take trip B from 40 m to 30 m, shown as 00.03, while frozen
        // trip A stays at 40.
        esperar(() -> g.MetrosRecorridosB == 30);
        assertEquals(40.0, g.MetrosRecorridosA, 0);
        muestra(g, R.id.txtMedidorB, "00.03");
    }

    @Test
    public void laVelocidadEnKmHDivideEntreMil() {
        g = lanzar(PantallaGrabar.class);
        g.btnVelocidadActual(null);
        assertEquals("Velocidad (km/h)", texto(g, R.id.txtVelActualDesc));
        long antes = g.xDuracionTimerMS;
        g.Suma10(null);
        g.Suma10(null);
        // 20 m over the real duration of the sample that follows
        haciaLaMuestra(() -> g.xDuracionTimerMS != antes);
        // 20 m over dt ms is 20000/dt m/s, and times 3.6 that gives 72000/dt km/h. Over 1000 ms
        // that is 72 km/h; the cast drops the decimals.
        assertEquals((int) (72000.0 / (g.xDuracionTimerMS - antes)), Integer.parseInt(texto(g, R.id.txtVelocidad)));
    }

    @Test
    public void relojSonidoYBateria() {
        g = lanzar(PantallaGrabar.class);
        g.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 20));
        // The broadcast reaches the screen when the looper runs; level 20 shows the bat4 icon.
        avanzar(0);
        ImageView bateria = (ImageView) g.findViewById(R.id.imgBateria);
        assertEquals(R.drawable.bat4, shadowOf(bateria.getDrawable()).getCreatedFromResId());
        bateria.performClick();
        assertEquals("Nivel de bateria: 20%", ShadowToast.getTextOfLatestToast());

        ImageView volumen = (ImageView) g.findViewById(R.id.imgVolumen);
        assertEquals(R.drawable.volumeblack, shadowOf(volumen.getDrawable()).getCreatedFromResId());
        volumen.performClick();
        // A click switches the speaker icon to the mute icon.
        assertEquals(R.drawable.mutenegro, shadowOf(volumen.getDrawable()).getCreatedFromResId());

        int antes = segundos(texto(g, R.id.txtHora));
        // The button moves the shown clock forward one minute. It is checked as 60 s with a
        // one-second delta and the same midnight wrap as in ArranqueTest.
        g.btnMasMinClick(null);
        avanzar(200);
        assertEquals(60, (segundos(texto(g, R.id.txtHora)) - antes + 86400) % 86400, 1);
    }

    @Test
    public void dobleAtrasSale() {
        g = lanzar(PantallaGrabar.class);
        avanzar(3000);
        // The first back press only shows the exit toast; the second one finishes the screen.
        g.onBackPressed();
        assertEquals(g.getString(R.string.accion_salir), ShadowToast.getTextOfLatestToast());
        assertFalse(g.isFinishing());
        g.onBackPressed();
        assertTrue(g.isFinishing());
    }
}
