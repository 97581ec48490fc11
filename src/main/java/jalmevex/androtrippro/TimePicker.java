/*
 * Builds a horizontal row of three NumberPickers: hour (0-23), minute (0-59) and second (0-59).
 * nuevoSelector creates each one with this view as its change listener. Every change, from
 * scrolling or from the set methods, goes through avisar, which reports all three current values
 * to the single registered listener. The hour picker's formatter reads mIs24HourView each time it
 * draws, so switching the mode only needs a redraw.
 */
package jalmevex.androtrippro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

/**
 * Selector de hora con horas, minutos y segundos que usa PickerPersonalizado. Cada cambio, hecho
 * por el usuario o por los métodos set, se avisa al listener.
 */
public class TimePicker extends LinearLayout implements NumberPicker.OnValueChangeListener {

    /**
     * El callback que indica que se ha cambiado la hora.
     */
    public interface OnTimeChangedListener {
        void onTimeChanged(TimePicker vista, int hora, int minuto, int segundo);
    }

    private final NumberPicker mHora;
    private final NumberPicker mMinuto;
    private final NumberPicker mSegundo;
    private boolean mIs24HourView = true;
    private OnTimeChangedListener mListener;

    public TimePicker(Context contexto, AttributeSet atributos) {
        super(contexto, atributos);
        setOrientation(HORIZONTAL);
        mHora = nuevoSelector(contexto, 23);
        mMinuto = nuevoSelector(contexto, 59);
        mSegundo = nuevoSelector(contexto, 59);
        // Replaces the two-digit formatter that nuevoSelector gave the hour picker. In 12-hour
        // view, 0 shows as "12 AM", 12 as "12 PM" and 13 as "01 PM".
        mHora.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int hora) {
                // En la vista de 12 horas las 0 y las 12 se muestran como 12.
                if (mIs24HourView) return String.format("%02d", hora);
                return String.format("%02d", hora % 12 == 0 ? 12 : hora % 12) + (hora < 12 ? " AM" : " PM");
            }
        });
    }

    private NumberPicker nuevoSelector(Context contexto, int maximo) {
        NumberPicker selector = new NumberPicker(contexto);
        selector.setMinValue(0);
        selector.setMaxValue(maximo);
        selector.setFormatter(new NumberPicker.Formatter() {
            @Override
            public String format(int valor) {
                return String.format("%02d", valor);
            }
        });
        selector.setOnValueChangedListener(this);
        // Pickers are added in creation order, which fixes the hour, minute, second layout from
        // left to right.
        addView(selector);
        return selector;
    }

    public void setCurrentHour(int hora) {
        cambiar(mHora, hora);
    }

    public void setCurrentMinute(int minuto) {
        cambiar(mMinuto, minuto);
    }

    public void setCurrentSecond(int segundo) {
        cambiar(mSegundo, segundo);
    }

    public Integer getCurrentHour() {
        return mHora.getValue();
    }

    public Integer getCurrentMinute() {
        return mMinuto.getValue();
    }

    public Integer getCurrentSeconds() {
        return mSegundo.getValue();
    }

    public void setIs24HourView(boolean is24HourView) {
        mIs24HourView = is24HourView;
        // Only the hour labels depend on the mode, so only that picker is redrawn.
        mHora.invalidate();
    }

    public boolean is24HourView() {
        return mIs24HourView;
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onValueChange(NumberPicker selector, int anterior, int nuevo) {
        avisar();
    }

    private void cambiar(NumberPicker selector, int valor) {
        // Setting a NumberPicker's value from code does not fire its OnValueChangeListener, so
        // avisar is called here by hand. Skipping an equal value avoids a report when nothing
        // changed.
        if (selector.getValue() != valor) {
            selector.setValue(valor);
            avisar();
        }
    }

    private void avisar() {
        // With no listener set, changes are simply not reported.
        if (mListener != null)
            mListener.onTimeChanged(this, getCurrentHour(), getCurrentMinute(), getCurrentSeconds());
    }
}
