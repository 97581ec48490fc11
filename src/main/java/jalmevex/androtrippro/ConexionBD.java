/*
 * Wraps one SQLite database that holds stretch departure times in HorariosSalida and, for each
 * stretch, a speed table of distance and elapsed-time points in TablasVelocidad. abrirConexion
 * must run first, since every other method uses the shared handle it sets, and cerrarConexion ends
 * the session. Write methods turn any exception into a false result, while readers return 0 or
 * zero-filled arrays when no row matches. Inserting a speed point looks up the nearest earlier
 * point of the same stretch, stores the differences against it, and links that earlier point
 * forward to the new one. The interpolation methods then read those stored differences to convert
 * between metres and milliseconds.
 */
package jalmevex.androtrippro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class ConexionBD {
    private Context nContext;
    private CrearBD objBD;
    /**
     * Shared handle for every query; it stays null until abrirConexion runs, so calling any other
     * method first throws NullPointerException.
     */
    private SQLiteDatabase db;

    //constructor de la clase
    public ConexionBD(Context c){
        nContext = c;
    }

    public void abrirConexion(){
        // The last argument is the schema version handed to CrearBD; each call replaces both the
        // helper and the handle.
        objBD = new CrearBD(nContext,"AndroTrip",null,10);
        db = objBD.getWritableDatabase();
    }
    public void cerrarConexion(){
        // Throws NullPointerException if abrirConexion has not run.
        db.close();
    }

    //inserción de horas de salida
    public boolean insertarHoraSalida(String id, String hora, String desc,Long Milis, int Regresivo, int ResetA, int ResetB){
            String query = "INSERT INTO HorariosSalida(id, Hora, Descripcion, Milisegundos, ResetCrono, ResetA, ResetB, Regresivo) VALUES(?,?,?,?,?,?,?,?)";
            // The array is bound to the placeholders by position, so its order must follow the
            // column list above; execSQL failures such as constraint violations surface as false
            // below.
            Object[] args = {id, hora, desc, Milis, ResetB, ResetA, ResetB, Regresivo};

        boolean resultado;
        try{
            db.execSQL(query, args);
            resultado = true;
        }catch(Exception e){
            resultado = false;
        }
        return resultado;
        }

    public boolean updateHoraSalida(String id, String hora, String desc,Long Milis, int Regresivo, int ResetA, int ResetB){
        String query = "UPDATE HorariosSalida SET Hora = ?" +
                ", Descripcion = ?," +
                " Milisegundos = ?, ResetCrono = ?" +
                ", ResetA = ?" +
                ", ResetB = ?" +
                ", Regresivo = ?" +
                " WHERE id = ?";
        // id comes last because it binds the WHERE placeholder; an id that matches no row still
        // executes without error and returns true.
        Object[] args = {hora, desc, Milis, ResetB, ResetA, ResetB, Regresivo, id};

        boolean resultado;
        try{
            db.execSQL(query, args);
            resultado = true;
        }catch(Exception e){
            resultado = false;
        }
        return resultado;
    }

    public Cursor leerHorasSalida(){
        // id is aliased to _id, the column name Android cursor adapters require; the cursor is
        // returned open and positioned on its first row, and the caller must close it.
        final  Cursor c = db.rawQuery(
                "SELECT id as _id, Hora, Descripcion, Milisegundos, ResetCrono, ResetA, ResetB FROM HorariosSalida"
                , null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            c.moveToFirst();
        }
        return c;
    }
    /**
     * Returns the stored Milisegundos of the stretch with this id, or 0 when no row matches.
     */
    public Integer leerHoraSalida(String TC){
        final  Cursor c = db.rawQuery(
                "SELECT Milisegundos FROM HorariosSalida WHERE id = ?"
                , new String[]{String.valueOf(TC)});
        //inicializar el cursor al primer registro de la consulta
        int Tiempo=0;
        if(c != null){
            try {
                if (c.moveToFirst()) {
                    Tiempo = c.getInt(0);
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    //eliminación de horas de salida (todas si el id está vacío)
    public boolean borrarHoraSalida(String id){
        String query = "DELETE FROM HorariosSalida";
        Object[] args = new Object[0];
        // A null id also takes this branch and binds null, and since id = NULL is never true in
        // SQL, no row is deleted.
        if(!"".equals(id)){
            query+=" WHERE id = ?";
            args = new Object[]{id};
        }
        boolean resultado;
        try{
            db.execSQL(query, args);
            resultado = true;
        }catch(Exception e){
            resultado = false;
        }
        return resultado;
    }
    public Cursor UltimoTramo(){
        // Returns the open cursor on the last row, the highest id under the column's ordering, or
        // on no row when the table is empty; the caller must close it.
        final  Cursor c = db.rawQuery(
                "SELECT id FROM HorariosSalida ORDER BY id ASC", null);
        //situar el cursor en el último registro de la consulta
        if(c != null){
            c.moveToLast();
        }
        return c;
    }

    public Integer UltimaHoradeSalida(){
        // Picks the latest departure time by sorting descending and reading the first row; 0 when
        // the table is empty.
        final  Cursor c = db.rawQuery(
                "SELECT Milisegundos FROM HorariosSalida ORDER BY Milisegundos DESC", null);
        //inicializar el cursor al primer registro de la consulta
        int Tiempo=0;
        if(c != null){
            try {
                if (c.moveToFirst()) {
                    Tiempo = c.getInt(0);
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public Integer TramoActual(long HoraMS){
        Integer Tiempo = 0;
        // Keeps stretches that have already started at HoraMS and takes the last in Hora order, so
        // with starts at 1000, 5000 and 9000 ms (Hora in the same order) and HoraMS 6000, the
        // result is the id of the 5000 ms stretch; 0 before the first start.
        Cursor c = db.rawQuery(
                "SELECT id FROM HorariosSalida WHERE Milisegundos<="+HoraMS+" ORDER BY Hora ASC", null);
        //situar el cursor en el último registro de la consulta
        if(c != null){
            try {
                if(c.moveToLast()){
                    Tiempo = c.getInt(0);
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public Integer[] TiempoParaSigTC(long HoraMS){
        Integer[] Tiempo = {0,0};
        // Counterpart of TramoActual: the first stretch whose start is strictly after HoraMS,
        // returned as {id, Milisegundos}; with the starts above and HoraMS 6000 it gives the 9000
        // ms stretch, and {0,0} once no stretch is left.
        Cursor c = db.rawQuery(
                "SELECT id,Milisegundos FROM HorariosSalida WHERE Milisegundos>"+HoraMS+" ORDER BY Hora ASC", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo[0] = c.getInt(0);
                    Tiempo[1] = c.getInt(1);
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public Integer TotalDeTramos(){
        Integer Total = 0;
        Cursor c = db.rawQuery(
                "SELECT COUNT(id) FROM HorariosSalida", null);
        //situar el cursor en el último registro de la consulta
        if(c != null){
            try {
                // COUNT always yields exactly one row, so moving to the last row is the same as
                // moving to the first.
                if(c.moveToLast()) {
                    Total = c.getInt(0);
                }
            }finally {
                c.close();
            }
        }
        return Total;
    }

    public Integer[] MetrosRegresivos(int TC, Double DistanciaMedidor){
        Integer[] DiferenciaSig = {0,0};
        Integer DistanciaRec = 0;
        Integer Tiempo=0;
        Integer DistanciaAnterior=0;
        // The join limits the lookup to stretches flagged Regresivo = 1; the first point at or
        // past the metre reading gives {Distancia, Tiempo}, and {0,0} is returned for other
        // stretches or past the table's end.
        Cursor c = db.rawQuery(
                "SELECT Tiempo,Distancia,DistanciaAnterior FROM TablasVelocidad TV INNER JOIN HorariosSalida HS ON TV.TC = HS.id WHERE HS.Regresivo = 1 AND TV.TC="+TC+" AND TV.Distancia >= "+DistanciaMedidor+" ORDER BY TV.Distancia", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    DistanciaRec = c.getInt(1);
                    Tiempo = c.getInt(0);
                    DistanciaAnterior = c.getInt(2);
                    DiferenciaSig[0] = DistanciaRec;
                    DiferenciaSig[1] = Tiempo;
                }
            }finally {
                c.close();
            }
        }
        return DiferenciaSig;
    }
    //Crear registro para los segundos de una distancia
    public boolean insertarTablaVelocidad(Integer TC, Integer Distancia, Integer Tiempo){
        try {
            // Tiempo is the elapsed milliseconds at Distancia; 3,725,000 ms becomes 3725 s, then
            // 62 min 5 s, then 1 h 2 min, giving 01:02:05. A null Tiempo throws here and returns
            // false.
            int secs = Tiempo / 1000;
            final int mins = secs / 60;
            secs = secs % 60;
            final int houras = mins / 60;
            final int minsTxt = mins % 60;
            final String TiempoDesc = String.format("%02d",houras)+":"+String.format("%02d",minsTxt)+":"+String.format("%02d",secs);
            // Both previous values come from the nearest stored point below Distancia in the same
            // stretch, or 0 when this is the first point, so the first segment is measured from
            // the start.
            Integer TiempoAnt = TiempoRecAnterior(TC,Distancia);
            Integer DistanciaAnt = DistanciaRecAnterior(TC,Distancia);
            // If Tiempo equals TiempoAnt, the division in CalculaVelocidad throws and nothing is
            // written.
            double Velocidad = CalculaVelocidad(Distancia-DistanciaAnt,Tiempo-TiempoAnt);
            String query = "INSERT INTO TablasVelocidad(TC, Distancia, Tiempo, TiempoDesc,TiempoSig, TiempoDif, DistanciaDif, TiempoAnterior, DistanciaAnterior,Velocidad) VALUES("
                    + TC + "," + Distancia + "," + Tiempo +  ",'" +TiempoDesc+ "',0," + (Tiempo-TiempoAnt) + "," + (Distancia-DistanciaAnt) + "," + TiempoAnt+ "," + DistanciaAnt+ "," + Velocidad +")";
            // The earlier point is linked forward before this row exists; if the insert then
            // throws, that link stays written.
            updateRecAnterior(TC, Distancia, Tiempo);
            db.execSQL(query);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    public boolean insertarTablaPorVelocidadConMedia(Integer TC, Integer Distancia, double Velocidad){
        int Tiempo=0;
        try {

            Integer TiempoAnt = TiempoRecAnterior(TC, Distancia);
            Integer DistanciaAnt = DistanciaRecAnterior(TC, Distancia);
            // The speed is rounded to two decimals, then used in whole metres per hour: at 50 km/h
            // a 5000 m segment takes 5000*3600/50000 = 360 s, stored as 360,000 ms. The integer
            // division drops fractions of a second, and a speed of 0 throws and returns false.
            Velocidad = (Math.round(Velocidad * 100.0)/ 100.0);
            Tiempo =  ((Distancia-DistanciaAnt) * 3600)/((int)(Velocidad * 1000));
            Tiempo = Tiempo * 1000;
            // Tiempo becomes cumulative from the start of the stretch, so each point depends on
            // its predecessor having been stored first.
            Tiempo = Tiempo+TiempoAnt;
            int secs = Tiempo / 1000;
            final int mins = secs / 60;
            secs = secs % 60;
            final int houras = mins / 60;
            final int minsTxt = mins % 60;
            final String TiempoDesc = String.format("%02d", houras) + ":" + String.format("%02d", minsTxt) + ":" + String.format("%02d", secs);

            String query = "INSERT INTO TablasVelocidad(TC, Distancia, Tiempo, TiempoDesc,TiempoSig, TiempoDif, DistanciaDif, TiempoAnterior, DistanciaAnterior,Velocidad) VALUES("
                    + TC + "," + Distancia + "," + Tiempo +  ",'" +TiempoDesc+ "',0," + (Tiempo-TiempoAnt) + "," + (Distancia-DistanciaAnt) + "," + TiempoAnt+ "," + DistanciaAnt+ "," + Velocidad +")";
            updateRecAnterior(TC, Distancia, Tiempo);
            db.execSQL(query);
            return true;
        }catch(Exception e){
            return false;
        }
    }

    private double CalculaVelocidad(Integer Distancia, Integer Tiempo){
        // Tiempo is in milliseconds, so metres * 3600 / ms gives km/h. The long division keeps
        // three decimals, which are rounded to two. For example, 5000 m in 401,000 ms is
        // 44,887 / 1000, stored as 44.89. A Tiempo of 0 throws.
        return (Math.round((Distancia*3600000L)/Tiempo/ 10.0) / 100.0);
    }



    //eliminación de tablas de velocidad
    public boolean borrarTablaVelocidad(Integer TC, Integer Distancia){
        boolean resultado;
        try{
            // Distancia 0 means every distance; TC 3 with Distancia 500 gives DELETE FROM
            // TablasVelocidad WHERE TC = 3 AND Distancia = 500.
            String query = "DELETE FROM TablasVelocidad WHERE TC = " + TC;
            // A TC of 0 takes the rows of every stretch, at any distance or at the one given.
            if(TC==0){
                query = "DELETE FROM TablasVelocidad";
            }
            if(Distancia!=0){
                query+=(TC==0?" WHERE":" AND")+" Distancia = "+Distancia;
            }
            db.execSQL(query);
            resultado = true;
        }catch(Exception e){
            resultado = false;
        }
        return resultado;
    }

    public Cursor leerTablasVelocidad(Integer tc){
        Cursor c;

        if (tc!=0){
            // Each row gets a display label from its segment: 1000 m at 80,000 ms after 500 m at
            // 40,000 ms is 0.5 km over 40 s, shown as 1000 metros a 45.0 km/h. TC is aliased to
            // _id for cursor adapters, and rows come latest first.
            c = db.rawQuery(
                    "SELECT TC as _id, TiempoDesc, cast(Distancia as TEXT) || ' metros a ' || cast(ROUND((((Distancia-DistanciaAnterior)/1000.0)/((Tiempo-TiempoAnterior)/1000.0))*3600,2) as TEXT) || ' km/h' as Distancia, Distancia as Dist FROM TablasVelocidad WHERE TC =" + tc+ " ORDER BY Tiempo DESC"
                    , null);
        }else{
            // TC 0 returns the raw points of all stretches, grouped by stretch in time order, with
            // no display label.
            c = db.rawQuery(
                    "SELECT TC,Distancia,Tiempo,TiempoDif FROM TablasVelocidad ORDER BY TC, Tiempo ASC"
                    , null);
        }

        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            // The cursor is returned open; the caller must close it.
            c.moveToFirst();
        }
        return c;
    }

    public Integer SegSegunTiempo(Integer TC, Long TiempoTotal){
        Integer Tiempo = 0;
        // Returns the TiempoSig stored on the first point reached at or after TiempoTotal ms,
        // which updateRecAnterior sets to the following point's time; 0 past the end or when that
        // point has no successor yet.
        Cursor c = db.rawQuery(
                "SELECT TiempoSig FROM TablasVelocidad WHERE TC="+TC+" AND Tiempo >= " + TiempoTotal + " ORDER BY Tiempo", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo = c.getInt(0);

                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public Integer[] SegundosDiferencia(Integer TC, Double Distancia){
        Integer DistanciaRec = 0;
        Integer DistanciaAnterior = 0;
        Integer[] Result = {0,0};
        Cursor c = db.rawQuery(
                "SELECT TiempoDif,Distancia,DistanciaAnterior FROM TablasVelocidad WHERE TC="+TC+" AND Distancia >= " + Distancia + " ORDER BY Distancia", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    DistanciaAnterior = c.getInt(2);
                    DistanciaRec = c.getInt(1);
                    // TiempoDif divided by the segment length in hundreds of metres gives
                    // milliseconds per 100 m: 16,000 ms over a 200 m segment gives 8000.
                    Result[0] = Math.round((float)c.getInt(0) / (float)((DistanciaRec-DistanciaAnterior)/(100.0)));
                    // The second value is the same rate for the following segment, taken from
                    // NextMedia, and may be 0.
                    Result[1] = NextMedia(TC,Distancia,c.getInt(1));
                }
            }finally {
                c.close();
            }
        }
        return Result;
    }
    /**
     * Gives the milliseconds per 100 m of the segment after the first point at or past
     * DistanciaMedidor, computed as in SegundosDiferencia; it is 0 when that point is the last one
     * or when the reading is too far before it.
     */
    public Integer NextMedia(Integer TC,  Double DistanciaMedidor, int DistanciaTabla) {
        Integer DistanciaRec = 0;
        Integer DistanciaAnterior = 0;
        Integer DiferenciaSig = 0;

        //Obtenemos el siguiente registro del más próximo
        Cursor c = db.rawQuery(
                "SELECT TiempoDif,Distancia,DistanciaAnterior FROM TablasVelocidad WHERE TC=" + TC + " AND Distancia >= " + DistanciaMedidor + " ORDER BY Distancia", null);

        //inicializar el cursor al primer registro de la consulta
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    if (!c.isLast()) {
                        c.moveToNext();
                        DistanciaRec = c.getInt(1);
                        DistanciaAnterior = c.getInt(2);
                        DiferenciaSig = Math.round((float)c.getInt(0) / (float)((DistanciaRec-DistanciaAnterior)/(100.0)));
                        //Miramos si estamos bien tomados
                        if (Math.abs(DistanciaRec-(DistanciaRec-DistanciaTabla+DistanciaMedidor)) > 50) {
                            // The test reduces to the gap between DistanciaTabla and
                            // DistanciaMedidor; with the first point at 1000 m, a reading of 940 m
                            // (60 m off) zeroes the result, while 960 m keeps it.
                            DiferenciaSig = 0;
                        }
                    }
                }
            }finally {
                c.close();
            }
        }
        return DiferenciaSig;
    }

    public Double SegTeoricos(Integer TC, double Distancia){
        Double Tiempo = 0.0;
        Integer DistanciaRec = 0;
        Integer TiempoAnterior = 0;
        Cursor c = db.rawQuery(
                "SELECT Tiempo,TiempoDif,Distancia,DistanciaDif,TiempoAnterior,DistanciaAnterior FROM TablasVelocidad WHERE TC="+TC+" AND Distancia >= " + Distancia + " ORDER BY Distancia", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Integer TiempoDif = c.getInt(1);
                    DistanciaRec = c.getInt(2);
                    Integer DistanciaDifRec = c.getInt(3);
                    TiempoAnterior = c.getInt(4);
                    Integer DistanciaAnterior = c.getInt(5);
                    // TiempoDif over DistanciaDif gives milliseconds per metre, and the result
                    // interpolates linearly from the previous point: with a point at 1000 m and
                    // 80,000 ms after one at 500 m and 40,000 ms, a reading of 750 m gives 80 *
                    // 250 + 40,000 = 60,000 ms. Past the last point it returns 0.0.
                    double SegundosTeoricosCadaMetro = (TiempoDif/(DistanciaDifRec/100.0))/100.0;
                    double MetrosPendientes = Distancia-DistanciaAnterior;
                    Tiempo = SegundosTeoricosCadaMetro * MetrosPendientes;
                    Tiempo = Tiempo + TiempoAnterior;
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public long MetrosTeoricos(Integer TC, long Tiempo){
        long Metros = 0L;
        double MetrosCadaSeg = 0;
        Integer DistanciaRec = 0;
        Integer TiempoDif = 0;
        Integer DistanciaDif = 0;
        double SegPendientes = 0;
        Integer TiempoRec = 0;

        Cursor c = db.rawQuery(
                "SELECT Distancia,TiempoDif,DistanciaDif,Tiempo FROM TablasVelocidad WHERE TC="+TC+" AND Tiempo >= " + Tiempo+" ORDER BY Tiempo ASC LIMIT 1", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    DistanciaRec = c.getInt(0);
                    TiempoDif = c.getInt(1);
                    DistanciaDif = c.getInt(2);
                    TiempoRec = c.getInt(3);
                    // Inverse of SegTeoricos: the speed of the segment containing Tiempo in metres
                    // per second, then a step back from its end point. With the same points,
                    // 60,000 ms gives 12.5 m/s and 20 s still to go, so 1000 - 250 = 750 m; the
                    // cast truncates, and 0 is returned past the last point.
                    MetrosCadaSeg = DistanciaDif/(TiempoDif/1000.0);
                    SegPendientes = (TiempoRec-Tiempo)/ 1000.0;
                    Metros = (long)(DistanciaRec - SegPendientes * MetrosCadaSeg);
                 }
            }finally {
                c.close();
            }
        }
        return Metros;
    }

    public Integer TiempoRecAnterior(Integer TC,Integer Distancia){
        Integer Tiempo = 0;
        // The last row under ascending distance is the nearest point below Distancia; 0 when none
        // exists.
        Cursor c = db.rawQuery(
                "SELECT Tiempo FROM TablasVelocidad WHERE TC="+TC+" AND Distancia < " + Distancia + " ORDER BY Distancia", null);
        //situar el cursor en el último registro de la consulta
        if(c != null){
            try {
                if(c.moveToLast()){
                    Tiempo = c.getInt(0);

                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }
    public Integer DistanciaRecAnterior(Integer TC,Integer Distancia){
        Integer Dist = 0;
        // Same lookup as TiempoRecAnterior but returns the point's distance, so together the two
        // describe the preceding point.
        Cursor c = db.rawQuery(
                "SELECT Distancia FROM TablasVelocidad WHERE TC="+TC+" AND Distancia < " + Distancia + " ORDER BY Distancia", null);
        //situar el cursor en el último registro de la consulta
        if(c != null){
            try {
                if(c.moveToLast()){
                    Dist = c.getInt(0);

                }

            }finally {
                c.close();
            }
        }
        return Dist;
    }

    public boolean updateRecAnterior(Integer TC, Integer Distancia, Integer Tiempo){
        boolean resultado = false;
        Integer Dist = 0;
        try {
            // Finds the nearest earlier point of the stretch, as DistanciaRecAnterior does.
            Cursor c = db.rawQuery(
                    "SELECT Distancia FROM TablasVelocidad WHERE TC=" + TC + " AND Distancia < " + Distancia + " ORDER BY Distancia", null);
            //situar el cursor en el último registro de la consulta
            if (c != null) {
                try {
                    if (c.moveToLast()) {
                        Dist = c.getInt(0);

                    }
                } finally {
                    c.close();
                }
            }

            //Necesitamos un update
            if (Dist != 0) {
                // The earlier point gets this point's time and distance as its successor; when no
                // earlier point exists, or it sits at distance 0, nothing changes and false is
                // returned.
                String query = "UPDATE TablasVelocidad SET TiempoSig = " + Tiempo + ", DistanciaSig = " + Distancia +
                        " WHERE TC=" + TC + " AND Distancia =" + Dist;
                db.execSQL(query);
                resultado = true;
            }
        } catch (Exception e) {
            resultado = false;
        }
        return resultado;
    }

    public Integer ultimaDistanciaTramo(Integer TC){
        Integer Tiempo = 0;
        // Farthest distance stored for the stretch, or 0 when it has no points.
        Cursor c = db.rawQuery(
                "SELECT Distancia FROM TablasVelocidad WHERE TC=" +TC+" ORDER BY Distancia Desc", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo = c.getInt(0);

                }

            }finally {
                c.close();
            }
        }
        return Tiempo;
    }
    public Integer ultimaDistanciaTramoPorDistancia(Integer TC, Integer Distancia){
        Integer Tiempo = 0;
        // Largest distance strictly below Distancia, the same point DistanciaRecAnterior finds.
        Cursor c = db.rawQuery(
                "SELECT Distancia FROM TablasVelocidad WHERE TC=" +TC+" AND Distancia < "+Distancia+" ORDER BY Distancia Desc", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo = c.getInt(0);

                }

            }finally {
                c.close();
            }
        }
        return Tiempo;
    }
    public Integer ultimoTiempoTramo(Integer TC){
        Integer Tiempo = 0;
        // Elapsed time stored at the farthest point of the stretch, or 0 when it has none.
        Cursor c = db.rawQuery(
                "SELECT Tiempo FROM TablasVelocidad WHERE TC=" +TC+" ORDER BY Distancia Desc", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo = c.getInt(0);

                }

            }finally {
                c.close();
            }
        }
        return Tiempo;
    }
    public Integer ultimoTiempoTramoPorDistancia(Integer TC, Integer Distancia){
        Integer Tiempo = 0;
        // Time of the nearest point below Distancia, the same value TiempoRecAnterior returns.
        Cursor c = db.rawQuery(
                "SELECT Tiempo FROM TablasVelocidad WHERE TC=" +TC+" AND Distancia < "+Distancia+" ORDER BY Distancia Desc", null);
        //inicializar el cursor al primer registro de la consulta
        if(c != null){
            try {
                if(c.moveToFirst()){
                    Tiempo = c.getInt(0);
                }
            }finally {
                c.close();
            }
        }
        return Tiempo;
    }

    public boolean regeneraTabla(Integer TC){
        boolean resultado = true;
        // Only this cursor's null check is used; it is closed before the rebuild.
        Cursor c = db.rawQuery(
                "SELECT Tiempo,Distancia FROM TablasVelocidad WHERE TC=" +TC+" ORDER BY Distancia Desc", null);
        // The temp table is cleared first, so after the copy it holds only this stretch; SELECT *
        // requires both tables to have the same columns in the same order.
        db.execSQL("DELETE FROM TablasVelocidadTemp");
        if (c != null) {

            db.execSQL("INSERT INTO TablasVelocidadTemp SELECT * FROM TablasVelocidad WHERE TC=" + TC);
            // The stretch is emptied so that each reinsert finds as its predecessor only points
            // already rebuilt.
            db.execSQL("DELETE FROM TablasVelocidad WHERE TC=" + TC);
            c.close();
            // Ascending distance matters: each point's time is recomputed from its stored speed
            // plus the rebuilt time of the point before it, which must already be back in the
            // table.
            c = db.rawQuery("SELECT Distancia,Tiempo,Velocidad FROM TablasVelocidadTemp WHERE TC=" + TC + " ORDER BY Distancia ASC", null);
            try {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    double Velocidad = c.getDouble(2);

                    // A point that cannot be reinserted, such as one with no speed, makes the
                    // result false.
                    if (!insertarTablaPorVelocidadConMedia(TC, c.getInt(0), Velocidad))
                        resultado = false;

                    c.moveToNext();
                }
            }finally {
                c.close();
            }
        }

        return resultado;

    }


    /**
     * Replaces the whole speed table with 220 sample points for stretch 1, every 100 m from 100 to
     * 22,000 m, each 8000 ms after the previous one; any failure is ignored.
     */
    public void insertaTablasTest()
    {
        try {
            String query = "DELETE FROM TablasVelocidad";
            db.execSQL(query);
            int Tiempo = 0;
            String TiempoDesc = "";
            int TiempoSig = 0;
            for (int i = 100;i<=22000;i+=100) {
                Tiempo+=8000;
                // TiempoDesc here holds only the seconds, so the first point reads 00:8.
                TiempoDesc="00:"+Tiempo/1000;
                // TiempoSig is a running sum of the times plus 8000 per step: 16,000 at 100 m and
                // 40,000 at 200 m.
                TiempoSig = TiempoSig + Tiempo + 8000;
                query = "INSERT INTO TablasVelocidad(TC, Distancia, Tiempo, TiempoDesc,TiempoSig, Diferencia) VALUES (1," + i + "," + Tiempo + ",'" + TiempoDesc + "'," + TiempoSig + ",8000)";
                db.execSQL(query);
            }
        } catch (Exception ex) {

        }

    }


}
