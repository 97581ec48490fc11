package jalmevex.androtrippro;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;

import java.text.DateFormat;
import java.util.Calendar;

/**
 * Un diálogo que permite al usuario seleccionar un tiempo. 
 */
public class PickerPersonalizado extends AlertDialog implements DialogInterface.OnClickListener,
        TimePicker.OnTimeChangedListener {

    private final TimePicker mTimePicker;
    private final OnTimeSetListener mCallback;
    private final Calendar mCalendar;
    private final DateFormat mDateFormat;
    private final CheckBox mResetCrono;
    private final CheckBox m30sec;

    /**
     * Flags handed to the callback on Ok: 1 when the matching checkbox is checked, 0 otherwise.
     * ResetCrono follows cbRegresivo and SegundoPartido follows cb30Sec.
     */
    int ResetCrono;
    int SegundoPartido;

    private static final String HOUR = "hour";
    private static final String MINUTE = "minute";
    private static final String SECONDS = "seconds";
    private static final String IS_24_HOUR = "is24hour";

    /**
     * El callback usado para indicar al usuario que ha pulsado el botón  de 'Ok'.
     */
    public interface OnTimeSetListener {

        /** @param vista La vista que se asocia a este callback.
         * @param horaDelDia La hora que se ha establecido.
         * @param minuto El minuto que se ha establecido.
         * @param segundos El segundo que se ha establecido */
        void onTimeSet(TimePicker vista, int horaDelDia, int minuto, int segundos, int resetCrono, int SegundoPartido);
    }

    boolean mIs24HourView;

    /**
     * Kept as long to match the constructor and cast to int when loaded into the picker.
     */
    long mInitialHourOfDay;
    long mInitialMinute;

    int mInitialSeconds;

    /**
     * @param contexto contexto de la aplicación.
     * @param callBack la función que se llama al pulsar OK.
     * @param horaInicio hora inicial que se muestra.
     * @param minutoInicio minuto inicial que se muestra.
     * @param segundosInicio segundo del tiempo que se muestra.
     * @param is24HoraVista Cierto para mostrar el formato horario de 24 horas, falso para 12.
     */
    public PickerPersonalizado(Context contexto, OnTimeSetListener callBack,
            long horaInicio, long minutoInicio,int segundosInicio, boolean is24HoraVista) {
        // Theme 0 uses the default dialog theme of the context.
        this(contexto, 0, callBack, horaInicio, minutoInicio,segundosInicio, is24HoraVista);
    }

    /**
     * @param contexto parent.
     * @param tema el estilo de Theme que deberá usar este diálogo. 0 usará el predeterminado
     *      definido en el estilo del context.
     * @param callBack la función que se llama al pulsar OK.
     * @param horaInicio hora inicial que se muestra.
     * @param minutoInicio minuto inicial que se muestra.
     * @param segundosInicio segundo del tiempo que se muestra.
     * @param is24HoraVista Cierto para mostrar el formato horario de 24 horas, falso para 12.
     */
    public PickerPersonalizado(Context contexto, int tema,
            OnTimeSetListener callBack, long horaInicio, long minutoInicio,int segundosInicio,
            boolean is24HoraVista) {
        super(contexto, tema);

        // Inicializamos la ventana
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        mCallback = callBack;
        mInitialHourOfDay = horaInicio;
        mInitialMinute = minutoInicio;
        mInitialSeconds=segundosInicio;
        mIs24HourView = is24HoraVista;
        mDateFormat=android.text.format.DateFormat.getTimeFormat(contexto);
        mCalendar = Calendar.getInstance();

        // First create the views
        setButton("Ok", this);
        // A null listener means Cancelar only dismisses the dialog. The callback is never called
        // then.
        setButton2("Cancelar", (OnClickListener) null);
        LayoutInflater inflater = (LayoutInflater) contexto
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.time_picker_dialog, null);
        setView(view);
        mTimePicker = (TimePicker) view.findViewById(R.id.timePicker);

        // Ahora inicializamos con los valores que habíamos establecido
        mTimePicker.setCurrentHour((int) mInitialHourOfDay);
        mTimePicker.setCurrentMinute((int) mInitialMinute);
        // These values are loaded before the listener is attached below, so they do not reach
        // onTimeChanged.
        mTimePicker.setCurrentSecond(mInitialSeconds);

        mTimePicker.setIs24HourView(mIs24HourView);
        mTimePicker.setOnTimeChangedListener(this);

        mResetCrono=(CheckBox)view.findViewById(R.id.cbRegresivo);
        m30sec=(CheckBox)view.findViewById(R.id.cb30Sec);
        // Checking the box forces the seconds to 30 and unchecking forces 0, overriding whatever
        // seconds were picked.
        m30sec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(m30sec.isChecked())
                    mTimePicker.setCurrentSecond(30);
                else
                    mTimePicker.setCurrentSecond(0);
            }
        });

    }

    /**
     * Only the Ok button reaches here. Nothing is reported when no callback was given.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // Callback al dar a OK
        if (mCallback != null) {
            mTimePicker.clearFocus();
            ResetCrono=mResetCrono.isChecked()?1:0;
            // The flags reflect the checkboxes when Ok is pressed, not the seconds value. Seconds
            // set to 30 by hand still give SegundoPartido 0.
            SegundoPartido=m30sec.isChecked()?1:0;
            mCallback.onTimeSet(mTimePicker, mTimePicker.getCurrentHour(), 
                    mTimePicker.getCurrentMinute(),mTimePicker.getCurrentSeconds(),
                    ResetCrono,SegundoPartido);
        }
    }

    /**
     * Required by the listener interface. Picker changes are only read when Ok is pressed.
     */
    @Override
    public void onTimeChanged(TimePicker vista, int hora, int minuto, int segundo) {

    }

    public void updateTime(int horaDelDia, int minutoDelDia, int segundosDelDia) {
        mTimePicker.setCurrentHour(horaDelDia);
        mTimePicker.setCurrentMinute(minutoDelDia);
        mTimePicker.setCurrentSecond(segundosDelDia);
    }

    public void actualizaTitulo (String Titulo){
        setTitle(Titulo);
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle estado = super.onSaveInstanceState();
        // Keys must match those read back in onRestoreInstanceState. The checkboxes are not part
        // of this bundle.
        estado.putInt(HOUR, mTimePicker.getCurrentHour());
        estado.putInt(MINUTE, mTimePicker.getCurrentMinute());
        estado.putInt(SECONDS,mTimePicker.getCurrentSeconds());
        estado.putBoolean(IS_24_HOUR, mTimePicker.is24HourView());
        return estado;
    }

    @Override
    public void onRestoreInstanceState(Bundle estadoGuardado) {
        super.onRestoreInstanceState(estadoGuardado);
        int hora = estadoGuardado.getInt(HOUR);
        int minuto = estadoGuardado.getInt(MINUTE);
        int segundos = estadoGuardado.getInt(SECONDS);
        // Keys absent from the bundle read as 0 and false.
        mTimePicker.setCurrentHour(hora);
        mTimePicker.setCurrentMinute(minuto);
        mTimePicker.setCurrentSecond(segundos);
        mTimePicker.setIs24HourView(estadoGuardado.getBoolean(IS_24_HOUR));
        mTimePicker.setOnTimeChangedListener(this);
    }
}
