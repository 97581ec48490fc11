/*
 * Tests for the PickerPersonalizado dialog, shown over a PantallaVelocidades screen. The dialog's
 * callback stores what it reports in informado, and selector reaches the seconds-capable
 * TimePicker inside the dialog. The tests cover confirming, cancelling and saving and restoring
 * the dialog's state.
 */
package jalmevex.androtrippro;

import static jalmevex.androtrippro.Ayuda.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickerPersonalizadoTest {
    /**
     * Null until the callback fires. JUnit builds a new instance for each test, so no value
     * carries over from another test.
     */
    private List<Integer> informado;

    private PickerPersonalizado mostrar(int h, int m, int s) {
        // The callback packs the time and the two flags in the order they are reported.
        PickerPersonalizado p = new PickerPersonalizado(lanzar(PantallaVelocidades.class),
                (vista, hora, minuto, segundos, resetCrono, segundoPartido) ->
                        informado = Arrays.asList(hora, minuto, segundos, resetCrono, segundoPartido),
                h, m, s, true);
        p.show();
        return p;
    }

    private static TimePicker selector(PickerPersonalizado p) {
        return (TimePicker) p.findViewById(R.id.timePicker);
    }

    @Test
    public void okInformaLaHoraYLasMarcas() {
        PickerPersonalizado p = mostrar(10, 15, 20);
        assertEquals(Arrays.asList(10, 15, 20), Arrays.asList(selector(p).getCurrentHour(),
                selector(p).getCurrentMinute(), selector(p).getCurrentSeconds()));
        ((CheckBox) p.findViewById(R.id.cb30Sec)).performClick();
        // Ticking cb30Sec sets the seconds to 30, and ticking it again sets them to 0, not back to
        // 20.
        assertEquals(30, (int) selector(p).getCurrentSeconds());
        ((CheckBox) p.findViewById(R.id.cbRegresivo)).performClick();
        p.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        avanzar(0);
        // The time arrives with the 30 s, and the two ticked boxes arrive as 1 in the last two
        // places.
        assertEquals(Arrays.asList(10, 15, 30, 1, 1), informado);
    }

    @Test
    public void cancelarNoInformaYElEstadoSeRecupera() {
        PickerPersonalizado p = mostrar(10, 15, 20);
        ((CheckBox) p.findViewById(R.id.cb30Sec)).performClick();
        ((CheckBox) p.findViewById(R.id.cb30Sec)).performClick();
        assertEquals(0, (int) selector(p).getCurrentSeconds());
        // Cancel must never call the callback.
        p.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        avanzar(0);
        assertNull(informado);

        p.updateTime(22, 5, 9);
        // The saved bundle carries the time to a second dialog built with 0:00:00.
        Bundle estado = p.onSaveInstanceState();
        PickerPersonalizado otro = mostrar(0, 0, 0);
        otro.onRestoreInstanceState(estado);
        assertEquals(Arrays.asList(22, 5, 9), Arrays.asList(selector(otro).getCurrentHour(),
                selector(otro).getCurrentMinute(), selector(otro).getCurrentSeconds()));
    }
}
