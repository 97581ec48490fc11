/*
 * Edits the speed table of one section, whose id arrives as the Tramo extra, through an on-screen
 * keypad. Digit keys append to inDatos, and the enter key moves modo through three steps. First
 * comes a distance in metres, then a speed in km/h from which the time since the previous point is
 * computed, then that time in seconds, which the user may change before it is saved. Saving stores
 * the distance with a time in milliseconds that adds the previous point's time, rebuilds the table
 * when the point is not past the last one, and reloads the list. Tapping a listed point, or the
 * menu's delete-all entry, removes data after a confirmation.
 */
package jalmevex.androtrippro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

public class Velocidades_Insertar extends ActionBarActivity {

    SimpleCursorAdapter adaptador;
    /**
     * Opened in onCreate before the first read, and closed in onDestroy. Every call on it in
     * between relies on that.
     */
    final ConexionBD ObjCnx = new ConexionBD(this);

    /**
     * The section number from the Tramo extra, passed to every read, insert and delete below.
     */
    Integer Tramo;
    /**
     * Distance and cumulative time of the point before the one being entered. Step 2 reads both
     * from the database before step 3 uses them.
     */
    Integer ultDistancia=0;
    Integer ultTiempo=0;

    /**
     * The point being entered: distance in metres, time in seconds and speed in km/h.
     */
    Integer Distancia;
    double Tiempo;
    double Velocidad;

    /**
     * The text typed for the current step, kept as a string until the enter key parses it.
     */
    String inDatos = "";
    String xinDatos = "";

    /**
     * One tone generator serves the whole screen. It sounds when a point is saved and is released
     * in onDestroy.
     */
    final ToneGenerator tg = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME);

    /**
     * The current step is 1 for distance, 2 for speed and 3 for time, and updateTextView labels
     * the display from it.
     */
    int modo=0;
    /**
     * The enter key acts only while this is false.
     */
    boolean TecladoRapido=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.velocidades__insertar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //--Inicializamos la pantalla---//
        Display display=getWindowManager().getDefaultDisplay();
        DisplayMetrics outmetrics=new DisplayMetrics();
        display.getMetrics(outmetrics);
        int width=outmetrics.widthPixels;
        // The text size is the screen width in pixels divided by 4 and then by 7, with integer
        // division at both steps. For example, a 1080 px wide screen gives 1080/4 = 270, and 270/7
        // = 38 px.
        int sizeFont=width/4;
        TextView t=(TextView)findViewById(R.id.txtDatos);
        t.setTextSize(TypedValue.COMPLEX_UNIT_PX,sizeFont/7);

        Bundle bundle = getIntent().getExtras();
        // The Tramo extra is the _id string sent from the list in PantallaVelocidades, and it
        // becomes the section number for every query here.
        if(bundle.getString("Tramo")!="0")
            Tramo=Integer.valueOf(bundle.getString("Tramo"));
        else
            Tramo=0;

        ListView listView =(ListView)findViewById(R.id.listView);
        final Cursor cursor;
        ObjCnx.abrirConexion();
        // Each listed point shows its TiempoDesc column above its Distancia column.
        cursor=ObjCnx.leerTablasVelocidad(Tramo);

        //Asociamos con un cursor
        adaptador=new SimpleCursorAdapter(this,android.R.layout.simple_list_item_2,cursor,
                new String[]{"TiempoDesc","Distancia"},
                new int[]{android.R.id.text1,android.R.id.text2}, SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(adaptador);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                AlertDialog.Builder adb = new AlertDialog.Builder(Velocidades_Insertar.this);
                adb.setTitle("Eliminar?");
                // The row's cursor is captured now but read only when Ok is pressed.
                final Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);
                adb.setMessage("Desea eliminar el registro?");
                adb.setNegativeButton("Cancelar", null);
                adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The point is identified by the section and the row's Dist column. A
                        // false result only shows a toast; the rebuild and the reload run either
                        // way.
                        boolean resultado = ObjCnx.borrarTablaVelocidad(Tramo,Integer.valueOf(cursor.getString(cursor.getColumnIndexOrThrow("Dist"))));
                        if(resultado==false)
                            Toast.makeText(getApplicationContext(), "No se ha podido borrar el registro", Toast.LENGTH_SHORT).show();

                        ObjCnx.regeneraTabla(Tramo);

                        // changeCursor swaps in a fresh query and closes the old cursor, so the
                        // list shows the table as regeneraTabla left it.
                        adaptador.changeCursor(ObjCnx.leerTablasVelocidad(Tramo));
                        adaptador.notifyDataSetChanged();
                        updateTextView();
                    }
                });
                adb.show();
            }});


        Button btn0Coma=(Button) findViewById(R.id.btnCeroComa);
        btn0Coma.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Distance is parsed with Integer.valueOf, so the decimal point is refused in step
                // 1. Speed and time are parsed as doubles, so they take one point, after a 0 when
                // nothing was typed yet.
                if(modo!=1 && !inDatos.contains("."))
                    inDatos=(inDatos.length()>0?inDatos:"0")+".";
                updateTextView();
                return true;
            }
        });

        modo=1;
        updateTextView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_velocidades__insertar, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean ok=true;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.borrartodas:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb.setTitle("Eliminar todo?");
                adb.setMessage("Desea eliminar toda la tabla de velocidad?");
                adb.setNegativeButton("Cancelar", null);
                adb.setPositiveButton("Ok", new AlertDialog.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // A distance of 0 is the call for the whole section's table, as the
                        // confirmation text describes.
                        boolean resultado = ObjCnx.borrarTablaVelocidad(Tramo,0);
                        if(resultado==false)
                            Toast.makeText(getApplicationContext(), "No se ha podido borrar", Toast.LENGTH_SHORT).show();

                        adaptador.changeCursor(ObjCnx.leerTablasVelocidad(Tramo));
                        adaptador.notifyDataSetChanged();

                        // The last distance and time are read again from what remains. Step 2
                        // overwrites both before a new point uses them.
                        ultDistancia=ObjCnx.ultimaDistanciaTramo(Tramo);
                        ultDistancia=ultDistancia+100;
                        ultTiempo=ObjCnx.ultimoTiempoTramo(Tramo);
                        updateTextView();
                    }
                });
                adb.show();
                break;
            // The item is consumed with no action, so the method returns true.
            case R.id.cambiarTeclado:
                break;

            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }

        return ok;
    }

    @Override
    protected void onDestroy() {
        // The tone, the list's cursor and the connection opened in onCreate are released.
        tg.release();
        adaptador.changeCursor(null);
        ObjCnx.cerrarConexion();
        super.onDestroy();
    }

    /**
     * A modo other than 1, 2 or 3 leaves the text unchanged.
     */
    public void updateTextView() {
        TextView t=(TextView)findViewById(R.id.txtDatos);
        if(modo==1) t.setText("Distancia (metros): "+inDatos);
        if(modo==2) t.setText("Velocidad (km/h): "+inDatos);
        if(modo==3) t.setText("Tiempo (seg): "+inDatos);
    }

    /**
     * Each digit key appends its digit to the current step's text and redraws it. There is no
     * length limit, so in step 1 text beyond the int range makes Integer.valueOf throw
     * NumberFormatException.
     */
    public void btn0Click(View v) {
        inDatos = inDatos + "0";
        updateTextView();
    }

    public void btn1Click(View v) {
        inDatos = inDatos + "1";
        updateTextView();
    }

    public void btn2Click(View v) {
        inDatos = inDatos + "2";
        updateTextView();
    }

    public void btn3Click(View v) {
            inDatos = inDatos + "3";
        updateTextView();
    }

    public void btn4Click(View v) {
        inDatos = inDatos + "4";
        updateTextView();
    }

    public void btn5Click(View v) {
        inDatos = inDatos + "5";
        updateTextView();
    }

    public void btn6Click(View v) {
        inDatos = inDatos + "6";
        updateTextView();
    }

    public void btn7Click(View v) {
        inDatos = inDatos + "7";
        updateTextView();
    }

    public void btn8Click(View v) {
        inDatos = inDatos + "8";
        updateTextView();
    }

    public void btn9Click(View v) {
        inDatos = inDatos + "9";
        updateTextView();
    }

    /**
     * With text present, this removes its last character. With none, it goes back one step but
     * never below the distance step, and values that earlier steps stored stay as they were.
     */
    public void btnDelClick(View v) {
        if (inDatos.length() > 0)
            inDatos = inDatos.substring(0, inDatos.length() - 1);
        else if(modo>1)
            modo--;
        updateTextView();
    }

    public void btnEnterClick(View v) {
        if(TecladoRapido==false){
            switch (modo){
                // Establecemos distancia
                case 1:
                    // Empty input leaves the step unchanged.
                    if(inDatos.length()>0){
                        Distancia=Integer.valueOf(inDatos);
                        // A distance of 0 is discarded: the text is cleared and the step stays on
                        // distance.
                        if(Distancia!=0)
                            modo++;
                        inDatos="";
                    }
                    break;
                case 2: //Velocidad
                    if(inDatos.length()>0){
                        Velocidad=Double.valueOf(inDatos);
                        // A speed of 0 is discarded and the screen stays on the speed step.
                        if(Velocidad==0){
                            inDatos="";
                            break;
                        }
                        // The previous distance is looked up for the entered distance, and the new
                        // segment is measured from it.
                        ultDistancia=ObjCnx.ultimaDistanciaTramoPorDistancia(Tramo,Distancia);
                        // Metres to cover times 3600, divided by km/h times 1000, gives seconds.
                        // For example, going from 500 m to 1500 m at 36 km/h gives
                        // (1000*3600)/(36*1000) = 100.0. The product with 3600 is int arithmetic,
                        // so it has to fit in an int.
                        Tiempo=((Distancia.intValue()-ultDistancia.intValue())*3600)/(Velocidad*1000);
                        // The computed time is prefilled as text, so step 3 shows 100.0 for the
                        // user to accept or edit.
                        inDatos=String.valueOf(Tiempo);
                        ultTiempo=ObjCnx.ultimoTiempoTramoPorDistancia(Tramo,Distancia);
                    }else{
                        // With no speed, step 3 starts empty and the previous time is taken as 0.
                        // The typed time is then stored as given instead of being added to the
                        // previous point's time.
                        ultTiempo=0;
                    }
                    modo++;
                    break;
                case 3: // Tiempo, siempre acaba con confirmación tiempo por si se quiere modificar.
                    if(inDatos.length()>0){
                        Tiempo=Double.valueOf(inDatos);
                        inDatos="";
                        boolean regenerar=true;
                        // A distance past the section's last one is appended without a rebuild.
                        // Any other distance triggers regeneraTabla after the insert.
                        if(Distancia.intValue()>ObjCnx.ultimaDistanciaTramo(Tramo).intValue())
                            regenerar=false;
                        // The stored time is in milliseconds plus the previous point's time. For
                        // example, 100.0 s after a point stored at 250000 gives 100000 + 250000 =
                        // 350000, and the cast drops any fraction of a millisecond.
                        ObjCnx.insertarTablaVelocidad(Tramo,Distancia,((int)(Tiempo*1000))+ultTiempo);
                        if(regenerar==true)
                            ObjCnx.regeneraTabla(Tramo);

                        adaptador.changeCursor(ObjCnx.leerTablasVelocidad(Tramo));
                        adaptador.notifyDataSetChanged();

                        tg.startTone(ToneGenerator.TONE_CDMA_PIP);
                        // Clears the entry and returns to step 1 for the next point.
                        Distancia=0;
                        Tiempo=0;
                        Velocidad=0;
                        inDatos="";
                        modo=1;
                    }
                    break;
            }
            updateTextView();
        }
    }

}
