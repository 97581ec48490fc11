/*
 * Robolectric tests that start the meter, recording and speed-table screens with the launcher
 * intent and check what they first display. The last test also follows the intent the stage list
 * sends to the table screen. Rows are seeded through Ayuda.datos before launch, so the screen
 * reads them during setup.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/** Each screen started as its launcher entry starts it, and what it first shows. */
@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {

    @Test
    public void elMedidorMuestraLaHoraQueAvanzaYLosTripsACero() throws Exception {
        PantallaMedidor a = lanzar(PantallaMedidor.class);
        muestra(a, R.id.txtMedidorA, "00.00");
        muestra(a, R.id.txtMedidorB, "00.00");
        int antes = segundos(texto(a, R.id.txtHora));
        avanzar(3000);
        // Adding 86400 before the modulo keeps the difference right across midnight: going from
        // 23:59:59 (86399 s) to 00:00:02 (2 s) gives (2 - 86399 + 86400) % 86400 = 3. The last
        // argument allows one second either way.
        assertEquals(3, (segundos(texto(a, R.id.txtHora)) - antes + 86400) % 86400, 1);
    }

    @Test
    public void grabarMuestraLaHoraYLosTripsACero() throws Exception {
        PantallaGrabar g = lanzar(PantallaGrabar.class);
        // Only the HH:MM:SS format is checked, since segundos asserts it.
        segundos(texto(g, R.id.txtHora));
        muestra(g, R.id.txtMedidorA, "00.00");
        muestra(g, R.id.txtMedidorB, "00.00");
    }

    @Test
    public void listaLosTramosYAbreLaTablaDelElegido() {
        datos(bd -> {
            bd.insertarHoraSalida("1", "10:00:00", "Salida", 36000000L, 0, 0, 0);
            bd.insertarHoraSalida("2", "11:00:00", "Tramo dos", 39600000L, 0, 0, 0);
            bd.insertarTablaVelocidad(1, 100, 8000);
            bd.insertarTablaVelocidad(2, 500, 30000);
        });
        PantallaVelocidades v = lanzar(PantallaVelocidades.class);
        ListView lista = (ListView) v.findViewById(R.id.listView);
        assertEquals(Arrays.asList("Salida", "Tramo dos"), lista(lista, android.R.id.text1));
        // Position 1 is the second departure row, so the started intent must carry Tramo "2".
        shadowOf(lista).performItemClick(1);
        Intent abierta = shadowOf(v).getNextStartedActivity();
        assertEquals(Velocidades_Insertar.class.getName(), abierta.getComponent().getClassName());
        assertEquals("2", abierta.getStringExtra("Tramo"));

        Velocidades_Insertar tabla = Robolectric.buildActivity(Velocidades_Insertar.class, abierta).setup().get();
        assertEquals("Distancia (metros): ", texto(tabla, R.id.txtDatos));
        // Only stage 2's point is listed: 500 m in 30000 ms is 16.67 m/s, which is 60 km/h.
        assertEquals(Arrays.asList("500 metros a 60.0 km/h"),
                lista((ListView) tabla.findViewById(R.id.listView), android.R.id.text2));
    }

}
