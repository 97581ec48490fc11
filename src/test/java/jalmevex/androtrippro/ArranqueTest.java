package jalmevex.androtrippro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ArranqueTest {
    @Test
    public void medidorArranca() throws Exception {
        ActivityController<PantallaMedidor> c = Robolectric.buildActivity(PantallaMedidor.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        PantallaMedidor a = c.get();
        Thread.sleep(50);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        String hora = ((TextView) a.findViewById(R.id.txtHora)).getText().toString();
        assertTrue(hora, hora.matches("\\d\\d:\\d\\d:\\d\\d"));
        assertEquals("00.00", ((TextView) a.findViewById(R.id.txtMedidorA)).getText().toString());
    }
}
