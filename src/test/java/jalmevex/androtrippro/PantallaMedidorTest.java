/*
 * Robolectric tests drive PantallaMedidor, the trip meter screen, and check its public fields and
 * the texts, colours and icons of its views. The inputs are a paired probe that feeds pulses into
 * a socket, taps and gestures, seeded preferences and database rows, and broadcasts. Each test
 * launches a new screen into field a, and the @After method disconnects the probe so a reader
 * thread from one test can't run into the next. Simulated time is moved on with avanzar, so the
 * clock and chrono checks are measured against SystemClock or ahora() with a tolerance.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.Color;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PantallaMedidorTest {
    /**
     * The screen under test, which cerrar releases. JUnit makes a new instance for each test, so
     * it stays null when a test fails before it launches anything.
     */
    private PantallaMedidor a;

    @After
    public void cerrar() {
        if (a != null) a.DesconectarSonda();
    }

    /** Milliseconds of the day now, the base of the official clock. */
    private static long ahora() {
        Calendar c = Calendar.getInstance();
        // The current millisecond is dropped, so the result can be up to 999 ms behind the wall
        // clock; the one-second tolerances below absorb this. Example: 13:05:07 gives
        // ((13*60+5)*60+7)*1000 = 47,107,000.
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60 + c.get(Calendar.SECOND)) * 1000;
    }

    @Test
    public void losPulsosDeLaSondaSumanEnLosTrips() throws Exception {
        // The name only starts with ANDROTRIP_00 and the probe still connects, as the visible
        // BTConectado icon shows.
        emparejarSonda("ANDROTRIP_00 sonda");
        a = lanzar(PantallaMedidor.class);
        assertEquals(View.VISIBLE, a.findViewById(R.id.BTConectado).getVisibility());
        // 40 pulses give 10 m on both trips, and trip A shows this as 00.01 (0.01 km).
        pulsos(a.mmSocket, 40);
        muestra(a, R.id.txtMedidorA, "00.01");
        assertEquals(10.0, a.MetrosRecorridosA, 1e-9);
        assertEquals(10.0, a.MetrosRecorridosB, 1e-9);
    }

    @Test
    public void siSeCortaLaSondaElLectorTermina() throws Exception {
        emparejarSonda("ANDROTRIP_00");
        a = lanzar(PantallaMedidor.class);
        // The pulses are followed by end of input. The test waits until all 40 pulses have been
        // counted before it checks that the reader thread exits within 5 s, so the end of input is
        // what stops it.
        pulsosYCorte(a.mmSocket, 40);
        esperar(() -> a.MetrosRecorridosA == 10);
        Thread lector = lector(a);
        lector.join(5000);
        assertFalse(lector.isAlive());
    }

    @Test
    public void alCerrarseSueltaLaSondaYDetieneLosBucles() throws Exception {
        emparejarSonda("ANDROTRIP_00");
        ActivityController<PantallaMedidor> pantalla = arrancar(PantallaMedidor.class);
        a = pantalla.get();
        Thread lector = lector(a);
        // The full teardown must release the socket, empty the CadaSeg handler and freeze the
        // clock label, which stays the same after 2 more seconds.
        pantalla.pause().stop().destroy();
        lector.join(5000);
        assertFalse(lector.isAlive());
        assertEquals(null, a.mmSocket);
        assertFalse(a.CadaSeg.hasMessagesOrCallbacks());
        String hora = texto(a, R.id.txtHora);
        avanzar(2000);
        assertEquals(hora, texto(a, R.id.txtHora));
    }

    @Test
    public void unTripCongeladoNoSeMueveYElSentidoInversoResta() throws Exception {
        emparejarSonda("ANDROTRIP_00");
        a = lanzar(PantallaMedidor.class);
        // A double tap freezes trip A. A long click on ± turns the direction to ↓, so the same 40
        // pulses leave A at 0 and take 10 m off B.
        dobleToque(a.findViewById(R.id.txtMedidorA));
        a.findViewById(R.id.btnMasMenos).performLongClick();
        assertEquals("↓", texto(a, R.id.btnMasMenos));
        pulsos(a.mmSocket, 40);
        esperar(() -> a.MetrosRecorridosB != 0);
        assertEquals(0.0, a.MetrosRecorridosA, 1e-9);
        assertEquals(-10.0, a.MetrosRecorridosB, 1e-9);
    }

    @Test
    public void suma10YResta10RedondeanALaDecena() {
        // Trips are stored as the raw long bits of a double. Suma10 takes the whole metres up to
        // the next ten and keeps the fraction (1234.7 → 1240.7). A value already on a ten moves a
        // full 10 (1240 → 1250). Resta10 then brings both values back down by a ten.
        prefs().edit().putLong("TripA", Double.doubleToRawLongBits(1234.7))
                .putLong("TripB", Double.doubleToRawLongBits(1240)).commit();
        a = lanzar(PantallaMedidor.class);
        a.Suma10(null);
        assertEquals(1240.7, a.MetrosRecorridosA, 1e-9);
        assertEquals(1250.0, a.MetrosRecorridosB, 1e-9);
        a.Resta10(null);
        assertEquals(1230.7, a.MetrosRecorridosA, 1e-9);
        assertEquals(1240.0, a.MetrosRecorridosB, 1e-9);
    }

    @Test
    public void losGestosPonenACeroYMuestranMetros() throws Exception {
        prefs().edit().putLong("TripA", Double.doubleToRawLongBits(1234.5))
                .putLong("TripB", Double.doubleToRawLongBits(1234.5)).commit();
        a = lanzar(PantallaMedidor.class);
        // A single tap on trip B changes its display once 600 ms have passed, so 1234.5 reads
        // 1.234. A long press on A shows 00.00 on the next refresh, and a long press on B sets the
        // field to zero at once.
        pulsar(a.findViewById(R.id.txtMedidorB), 0);
        avanzar(600);
        muestra(a, R.id.txtMedidorB, "1.234");
        toqueLargo(a.findViewById(R.id.txtMedidorA));
        avanzar(150);
        muestra(a, R.id.txtMedidorA, "00.00");
        toqueLargo(a.findViewById(R.id.txtMedidorB));
        assertEquals(0.0, a.MetrosRecorridosB, 1e-9);
    }

    @Test
    public void losBotonesAjustanLaHoraYSincronizarLaDevuelve() {
        a = lanzar(PantallaMedidor.class);
        // The buttons set hour +1, minute +1, second −1 and two steps of +100 ms. The ajuste sum
        // keeps a minus sign only for seconds, so with labels (1), (1), (-1) it comes to 3600+60−1
        // = 3659 s.
        int antes = segundos(texto(a, R.id.txtHora));
        a.btnMasHoraClick(null);
        a.btnMasMinClick(null);
        a.btnMenosSegClick(null);
        a.btnMasMilisClick(null);
        a.btnMasMilisClick(null);
        assertEquals("Dec (200)", texto(a, R.id.tvAjustMilli));
        int ajuste = 3600 * Integer.parseInt(texto(a, R.id.tvAjustHora).replaceAll("\\D", ""))
                + 60 * Integer.parseInt(texto(a, R.id.tvAjustMin).replaceAll("\\D", ""))
                + Integer.parseInt(texto(a, R.id.tvAjustSeg).replaceAll("[^-\\d]", ""));
        avanzar(150);
        // The shifted clock minus the old one is wrapped into 0..86399 so a shift across midnight
        // still compares. The 1 s tolerance covers the 200 ms and the tick timing.
        assertEquals(ajuste, (segundos(texto(a, R.id.txtHora)) - antes + 86400) % 86400, 1);

        // Sync clears every adjustment, and the clock goes back to ahora().
        a.findViewById(R.id.btnSyncHora).performClick();
        avanzar(150);
        assertEquals("Hora (0)", texto(a, R.id.tvAjustHora));
        assertEquals("Dec (0)", texto(a, R.id.tvAjustMilli));
        assertEquals(ahora() / 1000, segundos(texto(a, R.id.txtHora)), 1);
    }

    @Test
    public void elCronoArrancaParaSigueYSeReinicia() {
        a = lanzar(PantallaMedidor.class);
        View crono = a.findViewById(R.id.txtCrono);
        long inicio = SystemClock.elapsedRealtime();
        // The first tap starts the chrono, the second stops it, and the third resumes it from the
        // stopped duration without resetting. A long click sets it back to 00:00:00. Durations are
        // checked within 200 ms.
        pulsar(crono, 0);
        avanzar(5000);
        long marcha = SystemClock.elapsedRealtime() - inicio;
        pulsar(crono, 0);
        String parado = texto(a, R.id.txtCrono);
        assertEquals(marcha, a.duracionCronoMS, 200);
        avanzar(10000);
        assertEquals(parado, texto(a, R.id.txtCrono));
        long reanuda = SystemClock.elapsedRealtime();
        pulsar(crono, 0);
        avanzar(3000);
        assertEquals(marcha + SystemClock.elapsedRealtime() - reanuda, a.duracionCronoMS, 200);
        assertEquals(a.FormateaMilisegundos(a.duracionCronoMS, 0), texto(a, R.id.txtCrono));
        crono.performLongClick();
        avanzar(3000);
        assertEquals("00:00:00", texto(a, R.id.txtCrono));
    }

    @Test
    public void siguePorLasTablasElTramoActual() {
        // Section 1 left 60 s ago and section 2 leaves in an hour, so txtToTC counts 3600 s. The
        // table for section 1 has 100 m at 8 s, 200 m at 18 s and 300 m at 26 s.
        long hora = ahora();
        datos(bd -> {
            bd.insertarHoraSalida("1", "a", "Tramo 1", hora - 60000, 0, 0, 0);
            bd.insertarHoraSalida("2", "b", "Tramo 2", hora + 3600000, 0, 0, 0);
            bd.insertarTablaVelocidad(1, 100, 8000);
            bd.insertarTablaVelocidad(1, 200, 18000);
            bd.insertarTablaVelocidad(1, 300, 26000);
        });
        a = lanzar(PantallaMedidor.class);
        avanzar(150);
        assertEquals(3600, segundos(texto(a, R.id.txtToTC)), 1);
        pulsar(a.findViewById(R.id.txtCrono), 0);
        // Five Suma10 calls put 50 m on the trips while the chrono runs.
        for (int i = 0; i < 5; i++) a.Suma10(null);
        avanzar(6000);
        TextView tabla = (TextView) a.findViewById(R.id.txtVelocidadTabla);
        // 50 m of the table take 4 s: the rest of the chrono is the delay, in tenths of a second
        assertEquals((a.duracionCronoMS - 4000) / 1000.0, Double.parseDouble(tabla.getText().toString()), 0.06);
        assertEquals(Color.RED, tabla.getCurrentTextColor());
        assertEquals("Total TC: 0.30 kms -  Restan: 0.25 kms", texto(a, R.id.txtInfoTramo));
        // The first segment's 8000 ms over 100 m reads 8 s/hm. The next segment's (18000−8000) ms
        // over 100 m reads 10, and that value shows in txtNextMedia.
        assertEquals("8", texto(a, R.id.txtVelocidad));
        assertEquals(View.VISIBLE, a.findViewById(R.id.txtNextMedia).getVisibility());
        assertEquals("10", texto(a, R.id.txtNextMedia));

        tabla.performClick();
        avanzar(150);
        // the first 100 m of the table take 8 s (12.5 m/s): the metres behind at the chrono's time
        long teoricos = (long) (100 - (8000 - a.duracionCronoMS) / 1000.0 * 12.5);
        // Example: with the chrono at 6.0 s, the table position is 100 − 2.0 × 12.5 = 75 m. The
        // car is at 50 m, so the label shows 25, in red.
        assertEquals(teoricos - 50, Integer.parseInt(tabla.getText().toString()));
        assertEquals(Color.RED, tabla.getCurrentTextColor());
    }

    @Test
    public void unTramoRegresivoCuentaHaciaAtras() throws Exception {
        datos(bd -> {
            // The 1 passed after the time marks this section as regressive. Its table gives 1000 m
            // in 60 s.
            bd.insertarHoraSalida("1", "a", "Regresivo", ahora() - 60000, 1, 0, 0);
            bd.insertarTablaVelocidad(1, 1000, 60000);
        });
        a = lanzar(PantallaMedidor.class);
        pulsar(a.findViewById(R.id.txtCrono), 0);
        a.Suma10(null);
        avanzar(5500);
        assertTrue(a.duracionCronoMS >= 5000);
        // The chrono counts down from the table's 60 s. Trip B reads 0.990, which is 10 m less
        // than the 1000 m table after one Suma10.
        assertEquals(a.FormateaMilisegundos(60000 - a.duracionCronoMS, 0), texto(a, R.id.txtCrono));
        muestra(a, R.id.txtMedidorB, "0.990");
    }

    @Test
    public void conAutoCronoElTramoSaleDeLaHoraYArrancaElCrono() {
        prefs().edit().putBoolean("checkAutoCrono", true).commit();
        long hora = ahora();
        datos(bd -> {
            // Of the three sections, T2 is the latest one whose time has passed, so the screen
            // picks TC2 and starts the chrono by itself. Only a lower bound on the duration is
            // checked.
            bd.insertarHoraSalida("1", "a", "T1", hora - 7200000, 0, 0, 0);
            bd.insertarHoraSalida("2", "b", "T2", hora - 60000, 0, 0, 0);
            bd.insertarHoraSalida("3", "c", "T3", hora + 3600000, 0, 0, 0);
        });
        a = lanzar(PantallaMedidor.class);
        avanzar(2500);
        assertEquals("TC2", texto(a, R.id.btnTCActual));
        assertTrue(a.duracionCronoMS >= 2000);
        assertEquals(a.FormateaMilisegundos(a.duracionCronoMS, 0), texto(a, R.id.txtCrono));
    }

    @Test
    public void btnTramoActualRecorreLosTramos() {
        datos(bd -> {
            // Both times fall just after midnight, so both sections count as passed. Each click
            // moves to the next section and wraps from TC2 back to TC1.
            bd.insertarHoraSalida("1", "a", "T1", 0L, 0, 0, 0);
            bd.insertarHoraSalida("2", "b", "T2", 1000L, 0, 0, 0);
            bd.insertarTablaVelocidad(2, 1500, 90000);
        });
        a = lanzar(PantallaMedidor.class);
        a.findViewById(R.id.btnTCActual).performClick();
        assertEquals("TC2", texto(a, R.id.btnTCActual));
        // No distance has been travelled, so all 1.50 km of section 2's table remain.
        assertEquals("Total TC: 1.50 kms -  Restan: 1.50 kms", texto(a, R.id.txtInfoTramo));
        a.findViewById(R.id.btnTCActual).performClick();
        assertEquals("TC1", texto(a, R.id.btnTCActual));
    }

    @Test
    public void laVelocidadInstantaneaEnKmH() {
        a = lanzar(PantallaMedidor.class);
        // Each call moves the description through empty, s/hm and km/h in turn.
        a.btnVelocidadActual(null);
        assertEquals("", texto(a, R.id.txtVelActualDesc));
        a.btnVelocidadActual(null);
        assertEquals("Velocidad (s/hm)", texto(a, R.id.txtVelActualDesc));
        a.btnVelocidadActual(null);
        assertEquals("Velocidad (km/h)", texto(a, R.id.txtVelActualDesc));
        long antes = a.xDuracionTimerMS;
        a.Suma10(null);
        a.Suma10(null);
        // 20 m over the real duration of the sample that follows
        haciaLaMuestra(() -> a.xDuracionTimerMS != antes);
        // 20 m in dt ms is 20/dt × 3,600,000 / 1000 = 72000/dt km/h, truncated. Example: dt = 1000
        // ms gives 72.
        assertEquals((int) (72000.0 / (a.xDuracionTimerMS - antes)), Integer.parseInt(texto(a, R.id.txtVelocidad)));
    }

    @Test
    public void elPanelDeAjustesEligeCalibracionYSonido() {
        prefs().edit().putString("numCalib2", "2000").commit();
        a = lanzar(PantallaMedidor.class);
        ImageView volumen = (ImageView) a.findViewById(R.id.imgVolumen);
        // A click on the volume icon switches it to mute. Saving with sound set to Si brings the
        // volume icon back.
        volumen.performClick();
        assertEquals(R.drawable.mute, shadowOf(volumen.getDrawable()).getCreatedFromResId());
        a.findViewById(R.id.imgConfig).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutConfig).getVisibility());
        // The label shows the value seeded under numCalib2. Choosing it turns the label green, and
        // saving makes it the live Calibracion.
        assertEquals("Calibración 2 (2000)", texto(a, R.id.txtCal2));
        a.findViewById(R.id.txtCal2).performClick();
        assertEquals(Color.GREEN, ((TextView) a.findViewById(R.id.txtCal2)).getCurrentTextColor());
        assertEquals("No", texto(a, R.id.txtSonidoSi));
        a.findViewById(R.id.txtSonidoSi).performClick();
        assertEquals("Si", texto(a, R.id.txtSonidoSi));
        a.findViewById(R.id.btnGuardaConfig).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.LayoutConfig).getVisibility());
        assertEquals(R.drawable.volume, shadowOf(volumen.getDrawable()).getCreatedFromResId());
        assertEquals(2000.0, a.Calibracion, 0);
        assertTrue(a.Sonido);
    }

    @Test
    public void laCalibracionSaleDeLaDistanciaDelRoadBook() {
        prefs().edit().putLong("TripA", Double.doubleToRawLongBits(9800)).commit();
        a = lanzar(PantallaMedidor.class);
        a.findViewById(R.id.imgConfig).performLongClick();
        EditText roadBook = (EditText) a.findViewById(R.id.et_distRoadBook);
        // The road book field starts from trip A's 9800 m.
        assertEquals("9800", roadBook.getText().toString());
        roadBook.setText("999999");
        // 999999 is rejected with a toast, and the calibration field keeps the default 1000.
        assertEquals("Valor no válido", ShadowToast.getTextOfLatestToast());
        assertEquals("1000", texto(a, R.id.et_NCalib));
        roadBook.setText("10000");
        // The new value fits 1000 × 10000 / 9800 = 1020.4, truncated to 1020.
        assertEquals("1020", texto(a, R.id.et_NCalib));
        a.findViewById(R.id.btnAjustarCalibracion).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.LayoutCalibrar).getVisibility());
        // Applying the value writes it to numCalib and numCalib1 and leaves numCalib2 at 1000.
        assertEquals("1020", prefs().getString("numCalib", ""));
        assertEquals("1020", prefs().getString("numCalib1", ""));
        assertEquals("1000", prefs().getString("numCalib2", ""));
    }

    @Test
    public void cerrarLaCalibracionNoCambiaNada() {
        prefs().edit().putLong("TripA", Double.doubleToRawLongBits(9800)).commit();
        a = lanzar(PantallaMedidor.class);
        a.findViewById(R.id.imgConfig).performLongClick();
        ((EditText) a.findViewById(R.id.et_NCalib)).setText("1100");
        assertEquals("10780", texto(a, R.id.et_distRoadBook));
        // Closing the panel shows the general layout again, keeps the default 1000 and writes no
        // numCalib key.
        a.findViewById(R.id.btnCerrarCalibracion).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.LayoutGeneral).getVisibility());
        assertEquals(1000.0, a.Calibracion, 0);
        assertFalse(prefs().contains("numCalib"));
    }

    @Test
    public void laBateriaYLaDesconexionCambianLosIconos() throws Exception {
        emparejarSonda("ANDROTRIP_00");
        a = lanzar(PantallaMedidor.class);
        // Level 80 while charging selects the bat7 icon, and a tap on the icon reports the level
        // in a toast.
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 80)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        avanzar(0);
        ImageView bateria = (ImageView) a.findViewById(R.id.imgBateria);
        assertEquals(R.drawable.bat7, shadowOf(bateria.getDrawable()).getCreatedFromResId());
        bateria.performClick();
        assertEquals("Nivel de batería: 80%", ShadowToast.getTextOfLatestToast());

        // A link loss swaps the connection icons and drops the socket. The battery icon and level
        // stay as they were.
        a.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        avanzar(0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.BTDesconectado).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.BTConectado).getVisibility());
        assertEquals(null, a.mmSocket);
        assertEquals(R.drawable.bat7, shadowOf(bateria.getDrawable()).getCreatedFromResId());
        bateria.performClick();
        assertEquals("Nivel de batería: 80%", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dobleAtrasSaleYGuardaLoQueRestauraElSiguienteInicio() throws Exception {
        a = lanzar(PantallaMedidor.class);
        a.Suma10(null);
        a.btnMenosMilisClick(null);
        avanzar(3000);
        // The first back press only warns. The second finishes the screen and stops its clock and
        // handler.
        a.onBackPressed();
        assertEquals(a.getString(R.string.accion_salir), ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        a.onBackPressed();
        assertTrue(a.isFinishing());
        String hora = texto(a, R.id.txtHora);
        avanzar(2000);
        assertEquals(hora, texto(a, R.id.txtHora));
        assertFalse(a.CadaSeg.hasMessagesOrCallbacks());

        // The new launch restores the 10 m trip and the −100 ms adjustment saved on exit.
        a = lanzar(PantallaMedidor.class);
        avanzar(150);
        assertEquals(10.0, a.MetrosRecorridosA, 1e-9);
        muestra(a, R.id.txtMedidorB, "00.01");
        assertEquals("Dec (-100)", texto(a, R.id.tvAjustMilli));
    }
}
