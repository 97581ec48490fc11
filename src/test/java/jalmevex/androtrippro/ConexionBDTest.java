/*
 * Robolectric tests of ConexionBD on a fresh database. They cover departure times and stage
 * lookups, speed-table points entered by time and by average speed, regeneration of a stage, and
 * the theoretical position along it. Each test works inside Ayuda.datos. Several then check the
 * stored rows through Ayuda.filas as TC;Distancia;Tiempo;TiempoDif, listed by stage and then by
 * distance.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ConexionBDTest {

    @Test
    public void horariosDeSalida() {
        datos(bd -> {
            assertTrue(bd.insertarHoraSalida("1", "09:00:00", "Salida", 32400000L, 0, 1, 0));
            assertTrue(bd.insertarHoraSalida("2", "10:00:00", "Enlace", 36000000L, 0, 0, 0));
            assertTrue(bd.insertarHoraSalida("3", "11:00:00", "Final", 39600000L, 0, 0, 0));
            // Id "3" already exists, so this insert is refused.
            assertFalse(bd.insertarHoraSalida("3", "12:00:00", "Repetido", 1L, 0, 0, 0));
            assertTrue(bd.updateHoraSalida("2", "10:30:00", "Enlace B", 37800000L, 0, 0, 1));
            Cursor c = bd.leerHorasSalida();
            // each reset keeps its own value
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("ResetA")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("ResetB")));
            c.moveToPosition(1);
            assertEquals(2, c.getInt(c.getColumnIndexOrThrow("_id")));
            assertEquals("Enlace B", c.getString(c.getColumnIndexOrThrow("Descripcion")));
            assertEquals(0, c.getInt(c.getColumnIndexOrThrow("ResetA")));
            assertEquals(1, c.getInt(c.getColumnIndexOrThrow("ResetB")));
            c.close();
            assertEquals(37800000, (int) bd.leerHoraSalida("2"));
            assertEquals(3, (int) bd.TotalDeTramos());
            // 38000000 ms is 10:33:20, after stage 2's 37800000 and before stage 3's 39600000, so
            // stage 2 is current. 1000 ms comes before every departure and gives 0.
            assertEquals(2, (int) bd.TramoActual(38000000));
            assertEquals(0, (int) bd.TramoActual(1000));
            // The next departure after 38000000 is stage 3 at 39600000; after the last departure
            // both values are 0.
            assertArrayEquals(new Integer[]{3, 39600000}, bd.TiempoParaSigTC(38000000));
            assertArrayEquals(new Integer[]{0, 0}, bd.TiempoParaSigTC(40000000));
            Cursor ultimo = bd.UltimoTramo();
            assertEquals(3, ultimo.getInt(0));
            ultimo.close();
            assertEquals(39600000, (int) bd.UltimaHoradeSalida());

            assertTrue(bd.borrarHoraSalida("2"));
            assertEquals(2, (int) bd.TotalDeTramos());
            // A null id is expected to delete nothing yet return true, while an empty id clears
            // every row.
            assertTrue(bd.borrarHoraSalida(null));
            assertEquals(2, (int) bd.TotalDeTramos());
            assertTrue(bd.borrarHoraSalida(""));
            assertEquals(0, (int) bd.TotalDeTramos());
        });
    }

    @Test
    public void insercionPorTiempoYPorVelocidad() {
        datos(bd -> {
            assertTrue(bd.insertarTablaVelocidad(1, 100, 8000));
            assertTrue(bd.insertarTablaVelocidad(2, 100, 9000));
            assertTrue(bd.insertarTablaVelocidad(1, 200, 16000));
            assertTrue(bd.insertarTablaVelocidad(2, 200, 20000));
            // A 300 m point with the same 16000 ms as the 200 m point is refused.
            assertFalse(bd.insertarTablaVelocidad(1, 300, 16000));
            // each point links to the next of its own stage only
            assertEquals(16000, (int) bd.SegSegunTiempo(1, 5000L));
            assertEquals(200, (int) bd.ultimaDistanciaTramo(1));
            assertEquals(16000, (int) bd.ultimoTiempoTramo(1));
            assertEquals(100, (int) bd.ultimaDistanciaTramoPorDistancia(1, 200));
            assertEquals(8000, (int) bd.ultimoTiempoTramoPorDistancia(1, 200));
            // Distance 0 removes the whole of stage 2. Later, (1, 100) removes one point and (0,
            // 0) empties every stage.
            assertTrue(bd.borrarTablaVelocidad(2, 0));

            assertTrue(bd.insertarTablaVelocidad(3, 1000, 3725000));
            Cursor c = bd.leerTablasVelocidad(3);
            // 3725000 ms is 3725 s: one hour, two minutes and five seconds.
            assertEquals("01:02:05", c.getString(c.getColumnIndexOrThrow("TiempoDesc")));
            c.close();
            assertTrue(bd.insertarTablaPorVelocidadConMedia(4, 500, 60.0));
            // Each speed applies to the stretch from the previous point. 500 m at 60 km/h takes
            // 30000 ms, then 500 m more at 45 km/h takes 40000 ms, for 70000 ms in all.
            assertTrue(bd.insertarTablaPorVelocidadConMedia(4, 1000, 45.0));
            // At 0.0001 km/h the 500 m would take 18000000 s, or 1.8e10 ms, and the point is
            // refused.
            assertFalse(bd.insertarTablaPorVelocidadConMedia(4, 1500, 0.0001));
            assertTrue(bd.borrarTablaVelocidad(1, 100));
        });
        // The 200 m row keeps the TiempoDif of 8000 it got while the 100 m point existed.
        assertEquals(Arrays.asList("1;200;16000;8000", "3;1000;3725000;3725000", "4;500;30000;30000",
                "4;1000;70000;40000"), filas());
        datos(bd -> {
            assertTrue(bd.borrarTablaVelocidad(0, 0));
            bd.insertaTablasTest();
            // The seeded stage 1 ends at 22000 m in 1760000 ms, which is 12.5 m/s or 45 km/h.
            assertEquals(22000, (int) bd.ultimaDistanciaTramo(1));
            assertEquals(1760000, (int) bd.ultimoTiempoTramo(1));
        });
    }

    @Test
    public void regenerarConservaLosDecimalesDeLaVelocidad() {
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 5000, 401000);
            bd.insertarTablaVelocidad(1, 9000, 700000);
            bd.insertarTablaVelocidad(1, 7000, 550000);
            // 5000 m in 401 s is 44.89 km/h, while 44 km/h would put the point near 409 s, outside
            // the one-second delta. The lookup for 7000 m returns the point before it, the 5000 m
            // one.
            bd.regeneraTabla(1);
            // 44.89 km/h, not 44: the point keeps its time to the whole second
            assertEquals(400, bd.ultimoTiempoTramoPorDistancia(1, 7000) / 1000, 1);
        });
    }

    @Test
    public void losPuntosFueraDeOrdenSeEncadenanPorDistancia() {
        datos(bd -> {
            // Entered first with no point before it, the 300 m point gets its whole 20000 ms as
            // TiempoDif, as the final rows show.
            bd.insertarTablaVelocidad(1, 300, 20000);
            bd.insertarTablaVelocidad(1, 100, 8000);
            bd.insertarTablaVelocidad(1, 200, 16000);
            bd.insertarTablaVelocidad(1, 400, 28000);
            // the nearest point above 150 m is the 200 m one, 8 s after the 100 m one
            assertEquals(12000.0, bd.SegTeoricos(1, 150), 1e-6);
        });
        // 400 m follows 300 m, not the 200 m point that was entered last
        assertEquals(Arrays.asList("1;100;8000;8000", "1;200;16000;8000", "1;300;20000;20000", "1;400;28000;8000"),
                filas());
    }

    @Test
    public void regenerarConUnPuntoSinVelocidadRehaceElResto() {
        datos(bd -> {
            // 100 m in almost 28 hours: its speed rounds to 0
            assertTrue(bd.insertarTablaVelocidad(1, 100, 100000000));
            assertTrue(bd.insertarTablaVelocidad(1, 200, 100008000));
            // The first point runs at 0.001 m/s (0.0036 km/h). The next covers 100 m in 8000 ms,
            // which is 12.5 m/s or 45 km/h. At that speed from the start, 200 m takes 16000 ms.
            bd.regeneraTabla(1);
        });
        // the 200 m point keeps its 45 km/h, now from the start
        assertEquals(Arrays.asList("1;200;16000;16000"), filas());
    }

    @Test
    public void posicionTeoricaMediasYRegresivos() {
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 100, 8000);
            bd.insertarTablaVelocidad(1, 200, 16000);
            bd.insertarTablaVelocidad(1, 300, 24000);
            bd.insertarTablaVelocidad(1, 400, 36000);
            // The time is linear between 200 m at 16000 ms and 300 m at 24000 ms, so 250 m gives
            // 20000 ms, and MetrosTeoricos inverts it. A time beyond the last point's 36000 ms
            // gives 0.
            assertEquals(20000.0, bd.SegTeoricos(1, 250), 1e-6);
            assertEquals(250, bd.MetrosTeoricos(1, 20000));
            assertEquals(0, bd.MetrosTeoricos(1, 99999));
            // The first value is the TiempoDif of the stretch holding the distance: 8000 ms for
            // 200-300 m and 12000 ms for 300-400 m.
            assertArrayEquals(new Integer[]{8000, 12000}, bd.SegundosDiferencia(1, 250.0));
            assertArrayEquals(new Integer[]{8000, 0}, bd.SegundosDiferencia(1, 220.0));
            assertArrayEquals(new Integer[]{12000, 0}, bd.SegundosDiferencia(1, 350.0));

            // Without a departure row for stage 1 the result is {0, 0}. Once one exists, 150 m
            // gives the next point, 200 m, and its 16000 ms.
            assertArrayEquals(new Integer[]{0, 0}, bd.MetrosRegresivos(1, 150.0));
            bd.insertarHoraSalida("1", "09:00:00", "Regresivo", 32400000L, 1, 0, 0);
            assertArrayEquals(new Integer[]{200, 16000}, bd.MetrosRegresivos(1, 150.0));
        });
    }
}
