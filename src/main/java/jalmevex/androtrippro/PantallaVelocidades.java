/*
 * Lists the sections that have speed tables and moves their points between the database and CSV
 * files. onCreate opens the ConexionBD connection used by the export, import and delete methods,
 * fills the list from leerHorasSalida, and opens Velocidades_Insertar for the tapped row.
 * onDestroy closes both the list's cursor and the connection. Exportar writes the stored points to
 * a CSV file in the Downloads folder and offers it through a share chooser. Importar reads
 * semicolon-separated rows from a chosen file in one of two layouts, and the layout buttons reach
 * these actions through BorrarTablas, ExportarTablas and ImportarTablas.
 */
package jalmevex.androtrippro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.Toast;

import com.opencsv.CSVReader;
import com.opencsv.CSVWriter;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

public class PantallaVelocidades extends ActionBarActivity {

    /**
     * Built with the activity as its context when the instance is created, but usable only after
     * abrirConexion in onCreate. Every database call in this class goes through it until onDestroy
     * closes it.
     */
    final ConexionBD ObjCnx = new ConexionBD(this);

    /**
     * Kept as a field so that onDestroy can release its cursor.
     */
    SimpleCursorAdapter adaptador;
    String RutaImportar="";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pantalla_velocidades);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Hides the status bar and keeps the display awake while this screen is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        ListView listView =(ListView)findViewById(R.id.listView);
        final Cursor cursor;

        // Must come before the read, because leerHorasSalida works on the connection opened here.
        ObjCnx.abrirConexion();
        cursor=ObjCnx.leerHorasSalida();

        // Each row shows its Descripcion column in text1. A CursorAdapter needs an _id column in
        // the cursor, and the click handler reads that column too.
        adaptador=new SimpleCursorAdapter(this,
                android.R.layout.simple_list_item_1,
                cursor,
                new String[]{"Descripcion"},
                new int[]{android.R.id.text1,android.R.id.text2},
                SimpleCursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        listView.setAdapter(adaptador);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                //get the cursor, positioned to the corresponding row in the result set
                Cursor cursor = (Cursor) adapterView.getItemAtPosition(position);

                // Nos vamos a la siguiente pantalla
                Intent i = new Intent(getApplicationContext(),Velocidades_Insertar.class);
                // The row's _id travels as a string under the key Tramo. Velocidades_Insertar
                // turns it back into the section number it queries by.
                i.putExtra("Tramo",cursor.getString(cursor.getColumnIndexOrThrow("_id")));
                startActivityForResult(i, 0);
            }});
    }

    @Override
    protected void onDestroy() {
        // The list's cursor and the connection opened in onCreate are released.
        adaptador.changeCursor(null);
        ObjCnx.cerrarConexion();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_pantalla_velocidades, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok=true;
        // The up arrow closes the screen and the settings entry runs the export. Any other item
        // goes to the superclass, and its result is returned.
        switch (item.getItemId()){
            case android.R.id.home:
                finish();
                break;
            case R.id.action_settings:
                Exportar();
                break;
            default:
                ok = super.onOptionsItemSelected(item);
                break;
        }

        return ok;

    }

    /**
     * Writes one CSV line per row of leerTablasVelocidad(0), taking its first four columns as
     * strings, to Velocidades_Androtrip.csv in the public Downloads folder, and replaces any
     * earlier file of that name. An exception from writing, reading or sharing is logged and shown
     * as a toast, and then no chooser opens.
     */
    public void Exportar(){
        String FILENAME="Velocidades_Androtrip.csv";

        File directoryDownload=Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        File ficheroCSV=new File(directoryDownload,FILENAME);

        try{
            // Creates the Downloads folder if it is missing, since the FileWriter below needs it
            // to exist.
            directoryDownload.mkdirs();
            CSVWriter csvWrite = new CSVWriter(new FileWriter(ficheroCSV));
            Cursor curCSV = ObjCnx.leerTablasVelocidad(0);

            // The first row is read before moveToNext, so the returned cursor must already sit on
            // its first row. On an empty result this read throws, and the catch turns that into a
            // toast.
            String[] arrStr1 = {curCSV.getString(0), curCSV.getString(1), curCSV.getString(2),curCSV.getString(3)};
            csvWrite.writeNext(arrStr1);

            while (curCSV.moveToNext()) {
                String[] arrStr = {curCSV.getString(0), curCSV.getString(1), curCSV.getString(2),curCSV.getString(3)};
                csvWrite.writeNext(arrStr);
            }
            // Closing flushes the writer, so the file is complete before it is shared.
            csvWrite.close();
            curCSV.close();

            Intent intentShareFile = new Intent(Intent.ACTION_SEND);

            if(ficheroCSV.exists()) {
                intentShareFile.setType("application/csv");
                intentShareFile.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://"+ficheroCSV.getPath()));

                intentShareFile.putExtra(Intent.EXTRA_SUBJECT,
                        "AndroTrip 2.0 - Tablas de velocidad");

                startActivity(Intent.createChooser(intentShareFile, "Enviar velocidades"));
            }

        }catch(Exception e){
            Log.e("PantallaVelocidades", e.getMessage(), e);
            Toast.makeText(getBaseContext(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Asks for the file layout first. Both choices browse from the root of external storage and
     * turn each row into three integers. "Por segundos" adds rows with insertarTablaVelocidad on
     * top of the existing data. "Por km/h" clears with borrarTablaVelocidad(0,0) once the file is
     * read and then loads with insertarTablaPorVelocidadConMedia.
     */
    public void Importar(){
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Importar desde CSV");
        adb.setMessage("Seleccione una tipo de plantilla: ");

        adb.setNegativeButton("Por segundos", new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                // FileDialog calls fileSelected only after the user picks a file, so the whole
                // import runs inside that callback and not in this onClick.
                File mPath = new File(Environment.getExternalStorageDirectory() + "//");
                FileDialog fileDialog = new FileDialog(PantallaVelocidades.this, mPath);
                fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    public void fileSelected(File file) {
                        String csvFilename=file.getAbsolutePath();
                        try {
                            CSVReader reader = new CSVReader(new FileReader(csvFilename));

                            String[] Linea;
                            // readAll loads the whole file into memory before any row is inserted.
                            List myEntries = reader.readAll();
                            for (Object object : myEntries) {
                                String[] row = (String[]) object;
                                // CSVReader separates fields on commas by default, so a
                                // semicolon-separated line arrives as one field and is split here.
                                // A line "1;500;30" gives 1, 500 and 30. A blank or header line, or
                                // one with fewer than three numbers, is not a point and is skipped.
                                Linea = row[0].split(";");
                                try {
                                    // The three integers go to insertarTablaVelocidad in file
                                    // order, in the same argument order that Velocidades_Insertar
                                    // uses for section, distance and time.
                                    ObjCnx.insertarTablaVelocidad
                                            (Integer.parseInt(Linea[0]), Integer.parseInt(Linea[1]),Integer.parseInt(Linea[2]));
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                }
                            }
                            reader.close();
                            // This toast shows even when every line was skipped, because skipped
                            // lines raise no error.
                            Toast.makeText(getApplicationContext(), "Datos importados!", Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                fileDialog.showDialog();
            }
        });
        adb.setPositiveButton("Por km/h", new AlertDialog.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                File mPath = new File(Environment.getExternalStorageDirectory() + "//");
                FileDialog fileDialog = new FileDialog(PantallaVelocidades.this, mPath);
                fileDialog.addFileListener(new FileDialog.FileSelectedListener() {
                    List myEntries;
                    public void fileSelected(File file) {
                        String csvFilename=file.getAbsolutePath();
                        try {
                            CSVReader reader = new CSVReader(new FileReader(csvFilename));

                            String[] Linea;
                            myEntries = reader.readAll();
                            // The clearing runs once the file has been read, so a file that cannot
                            // be read leaves the data as it was.
                            ObjCnx.borrarTablaVelocidad(0,0);
                            for (Object object : myEntries) {
                                String[] row = (String[]) object;
                                Linea = row[0].split(";");
                                // As in the import by seconds, a line that is not a point is skipped.
                                try {
                                    // In this layout the three integers go to
                                    // insertarTablaPorVelocidadConMedia instead of
                                    // insertarTablaVelocidad.
                                    ObjCnx.insertarTablaPorVelocidadConMedia
                                            (Integer.parseInt(Linea[0]), Integer.parseInt(Linea[1]),Integer.parseInt(Linea[2]));
                                } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                                }
                            }
                            reader.close();
                            Toast.makeText(getApplicationContext(), "Datos importados!", Toast.LENGTH_LONG).show();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Toast.makeText(getApplicationContext(), e.getMessage(), Toast.LENGTH_LONG).show();
                        }
                    }
                });
                fileDialog.showDialog();
            }
        });
        adb.show();
    }

    public void BorrarTablas (View v){
        // Uses the same arguments as the clearing call in the km/h import, and runs at once with
        // no confirmation dialog.
        ObjCnx.borrarTablaVelocidad(0,0);
        Toast.makeText(getApplicationContext(), "Se han eliminado todos los datos", Toast.LENGTH_LONG).show();
    }

    /**
     * ExportarTablas and ImportarTablas take a View so that their signatures fit a layout's
     * android:onClick handler. Each one only forwards to its action.
     */
    public void ExportarTablas (View v){
        Exportar();
    }
    public void ImportarTablas (View v){
        Importar();
    }
}
