/*
 * Tests for the speed-table screens, both working through the database rows that filas() reads
 * back as tramo;distance;time;segment time. PantallaVelocidades exports to a CSV, imports from one
 * in two modes, and deletes everything. Velocidades_Insertar is fed through its on-screen keypad
 * by teclear. The segment time is a point's time minus the previous point's time in the same
 * tramo, e.g. 18000 − 8000 = 10000.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VelocidadesTest {

    @Test
    public void exportaLasTablasAlCsvYLasComparte() throws Exception {
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 100, 8000);
            bd.insertarTablaVelocidad(1, 200, 18000);
        });
        PantallaVelocidades v = lanzar(PantallaVelocidades.class);
        v.findViewById(R.id.btnExportar).performClick();
        // Each CSV line holds the quoted tramo, metres, cumulative ms and segment ms.
        File csv = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "Velocidades_Androtrip.csv");
        assertEquals(Arrays.asList("\"1\",\"100\",\"8000\",\"8000\"", "\"1\",\"200\",\"18000\",\"10000\""),
                Files.readAllLines(csv.toPath()));
        // After writing, the screen starts a share chooser.
        Intent compartir = shadowOf(v).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, compartir.getAction());
    }

    @Test
    public void sinPuntosLaExportacionAvisaYNoComparte() {
        // With no points, the export only shows a toast and starts nothing.
        PantallaVelocidades v = lanzar(PantallaVelocidades.class);
        v.ExportarTablas(null);
        assertTrue(ShadowToast.shownToastCount() > 0);
        assertNull(shadowOf(v).getNextStartedActivity());
    }

    /** Picks carpeta/nombre in the FileDialog that the chosen import opens. */
    private static void importar(PantallaVelocidades v, int boton, String contenido) throws Exception {
        // The file is written under tablas in external storage. boton chooses the import mode from
        // the first dialog. The loop then walks the file dialog, whose list always starts with ..,
        // into the folder and onto the file.
        File carpeta = new File(Environment.getExternalStorageDirectory(), "tablas");
        carpeta.mkdirs();
        Files.write(new File(carpeta, "tabla.csv").toPath(), contenido.getBytes());
        v.findViewById(R.id.btnImportar).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
        avanzar(0);
        for (String nombre : new String[]{"tablas", "tabla.csv"}) {
            AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
            List<CharSequence> items = Arrays.asList(shadowOf(dialogo).getItems());
            assertEquals("..", items.get(0).toString());
            shadowOf(dialogo).clickOnItem(items.indexOf(nombre));
            avanzar(0);
        }
        assertEquals("Datos importados!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void importaPorSegundosSumandoALoQueHay() throws Exception {
        datos(bd -> bd.insertarTablaVelocidad(2, 100, 8000));
        PantallaVelocidades v = lanzar(PantallaVelocidades.class);
        // the header, the blank line and the short line are no points
        importar(v, DialogInterface.BUTTON_NEGATIVE, "TC;Distancia;Tiempo\n1;500;30000\n\n1;1000\n1;1000;70000\n");
        assertEquals(Arrays.asList("1;500;30000;30000", "1;1000;70000;40000", "2;100;8000;8000"), filas());
    }

    @Test
    public void importaPorKmHBorrandoAntes() throws Exception {
        datos(bd -> bd.insertarTablaVelocidad(2, 100, 8000));
        PantallaVelocidades v = lanzar(PantallaVelocidades.class);
        // In km/h mode, 500 m at 60 km/h = 500 / (60/3.6) = 30 s. The line with text is skipped,
        // and the earlier rows are replaced.
        importar(v, DialogInterface.BUTTON_POSITIVE, "TC;Distancia;km/h\n1;500;60\n1;rapido\n");
        assertEquals(Arrays.asList("1;500;30000;30000"), filas());

        v.BorrarTablas(null);
        assertEquals(Arrays.asList(), filas());
    }

    private static Velocidades_Insertar tabla(String tramo) {
        // Opens the keypad screen for one tramo, passed as the Tramo extra.
        return Robolectric.buildActivity(Velocidades_Insertar.class,
                new Intent().putExtra("Tramo", tramo)).setup().get();
    }

    private static void teclear(Velocidades_Insertar t, String teclas) {
        // A newline presses Enter and < presses Delete. 0 maps to btnCeroComa, and any other
        // character maps to the button id btn followed by that character.
        for (char c : teclas.toCharArray()) {
            if (c == '\n') t.btnEnterClick(null);
            else if (c == '<') t.btnDelClick(null);
            else t.findViewById(t.getResources().getIdentifier(c == '0' ? "btnCeroComa" : "btn" + c, "id",
                    t.getPackageName())).performClick();
        }
    }

    @Test
    public void elTecladoGuardaPuntosYRegeneraLaTabla() {
        Velocidades_Insertar t = tabla("1");
        ListView lista = (ListView) t.findViewById(R.id.listView);
        // 0 is entered before the distance prompt shows. 1000 m at 60 km/h then yields 60.0 s, and
        // Enter stores the point.
        teclear(t, "0\n");
        assertEquals("Distancia (metros): ", texto(t, R.id.txtDatos));
        teclear(t, "1000\n60\n");
        assertEquals("Tiempo (seg): 60.0", texto(t, R.id.txtDatos));
        teclear(t, "\n");
        assertEquals(Arrays.asList("00:01:00"), lista(lista, android.R.id.text1));
        assertEquals(Arrays.asList("1000 metros a 60.0 km/h"), lista(lista, android.R.id.text2));

        // a speed of 0 and a speed of a lone point are no speeds: the step stays
        teclear(t, "1500\n0\n");
        assertEquals("Velocidad (km/h): ", texto(t, R.id.txtDatos));
        // Two long presses on btnCeroComa produce 0., which Enter rejects just like 0.
        t.findViewById(R.id.btnCeroComa).performLongClick();
        t.findViewById(R.id.btnCeroComa).performLongClick();
        assertEquals("Velocidad (km/h): 0.", texto(t, R.id.txtDatos));
        teclear(t, "\n");
        assertEquals("Velocidad (km/h): ", texto(t, R.id.txtDatos));
        teclear(t, "<");

        // Delete on an empty value steps back to the distance prompt.
        teclear(t, "500\n<");
        assertEquals("Distancia (metros): ", texto(t, R.id.txtDatos));
        // The new 500 m point takes 20 s. The 1000 m point keeps its 60 km/h over its remaining
        // 500 m, which is 30 s, so it ends at 50000. The list shows the latest time first.
        teclear(t, "500\n\n20\n");
        assertEquals(Arrays.asList("1;500;20000;20000", "1;1000;50000;30000"), filas());
        assertEquals(Arrays.asList("00:00:50", "00:00:20"), lista(lista, android.R.id.text1));
    }

    @Test
    public void tocarUnPuntoLoBorraTrasConfirmar() {
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 500, 30000);
            bd.insertarTablaVelocidad(1, 1000, 50000);
        });
        Velocidades_Insertar t = tabla("1");
        ListView lista = (ListView) t.findViewById(R.id.listView);
        // Reading the list first fills its rows so the click can reach item 1, the 500 m point.
        lista(lista, android.R.id.text1);
        shadowOf(lista).performItemClick(1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanzar(0);
        // the 1000 m point keeps its 90 km/h, now from 0 m
        assertEquals(Arrays.asList("1;1000;40000;40000"), filas());
        assertEquals(Arrays.asList("1000 metros a 90.0 km/h"), lista(lista, android.R.id.text2));
    }

    @Test
    public void elMenuBorraLaTablaDelTramoYVuelve() {
        datos(bd -> {
            bd.insertarTablaVelocidad(1, 500, 30000);
            bd.insertarTablaVelocidad(2, 500, 30000);
        });
        Velocidades_Insertar t = tabla("1");
        // The menu deletes only tramo 1, and Home finishes the screen.
        shadowOf(t).clickMenuItem(R.id.borrartodas);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanzar(0);
        assertEquals(Arrays.asList("2;500;30000;30000"), filas());
        assertEquals(0, ((ListView) t.findViewById(R.id.listView)).getCount());
        shadowOf(t).clickMenuItem(android.R.id.home);
        assertTrue(t.isFinishing());
    }
}
