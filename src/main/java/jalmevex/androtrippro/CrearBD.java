/*
 * Defines the SQLite schema. On first creation it builds the departure-time table HorariosSalida
 * and two speed tables from one shared column list. On any version change it drops all three
 * tables and rebuilds them through onCreate. The Context, name and version pass straight to
 * SQLiteOpenHelper, which calls onCreate or onUpgrade when the database is first opened.
 */
package jalmevex.androtrippro;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Crea la base de datos que abre ConexionBD: los horarios de salida de cada tramo y sus tablas de
 * velocidad. TablasVelocidadTemp tiene las mismas columnas en el mismo orden que TablasVelocidad,
 * porque regeneraTabla la llena con SELECT *.
 */
public class CrearBD extends SQLiteOpenHelper {

    /**
     * Both speed tables share this list, so their columns match in name and order. Only TC,
     * Distancia, Tiempo and TiempoDesc lack a default, so a row inserted with just those four
     * starts with zeros everywhere else.
     */
    private static final String COLUMNAS_VELOCIDAD = "(TC INTEGER, Distancia INTEGER, Tiempo INTEGER,"
            + " TiempoDesc TEXT, TiempoSig INTEGER DEFAULT 0, DistanciaSig INTEGER DEFAULT 0,"
            + " TiempoDif INTEGER DEFAULT 0, DistanciaDif INTEGER DEFAULT 0, TiempoAnterior INTEGER DEFAULT 0,"
            + " DistanciaAnterior INTEGER DEFAULT 0, Velocidad REAL DEFAULT 0, Diferencia INTEGER DEFAULT 0)";

    public CrearBD(Context contexto, String nombre, SQLiteDatabase.CursorFactory factory, int version) {
        super(contexto, nombre, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is INTEGER PRIMARY KEY, so a second row with an id already present is refused.
        db.execSQL("CREATE TABLE HorariosSalida(id INTEGER PRIMARY KEY, Hora TEXT, Descripcion TEXT,"
                + " Milisegundos INTEGER, ResetCrono INTEGER DEFAULT 0, ResetA INTEGER DEFAULT 0,"
                + " ResetB INTEGER DEFAULT 0, Regresivo INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE TablasVelocidad" + COLUMNAS_VELOCIDAD);
        db.execSQL("CREATE TABLE TablasVelocidadTemp" + COLUMNAS_VELOCIDAD);
    }

    //Al cambiar de versión se crean de nuevo las tablas
    @Override
    public void onUpgrade(SQLiteDatabase db, int versionAnterior, int versionNueva) {
        // Every stored departure time and speed table is lost on upgrade. onCreate has to run
        // after the drops, because it uses CREATE TABLE without IF NOT EXISTS.
        db.execSQL("DROP TABLE IF EXISTS HorariosSalida");
        db.execSQL("DROP TABLE IF EXISTS TablasVelocidad");
        db.execSQL("DROP TABLE IF EXISTS TablasVelocidadTemp");
        onCreate(db);
    }
}
