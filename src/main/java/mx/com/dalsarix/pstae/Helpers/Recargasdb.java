/*
 * Keeps the local SQLite store of top-up records: onCreate builds the Recargas table directly with
 * every column, while onUpgrade walks each version step from the old version to the new one so
 * that any skipped step still runs.
 */
package mx.com.dalsarix.pstae.Helpers;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class Recargasdb extends SQLiteOpenHelper {

    String recargas = "CREATE TABLE Recargas(Folio NUMERIC, Fecha TEXT, Hora TEXT, Carrier NUMERIC, Producto TEXT, Monto NUMERIC, Respuesta NUMERIC, Telefono TEXT, Descripcion TEXT DEFAULT \"\")";

    public Recargasdb(Context context, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(recargas);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try
        {
            // Runs each step from oldVersion to newVersion minus one; e.g. 9 to 12 runs steps 9,
            // 10 and 11, and only 10 changes the table.
            for (int i = oldVersion; i < newVersion; i++)
            {
                switch (i)
                {
                    case 10:
                        // Only step 10 changes the schema; a fresh install gets this column from
                        // onCreate.
                        String consulta1 = "ALTER TABLE 'Recargas' ADD COLUMN Descripcion TEXT DEFAULT \"\"";
                        db.execSQL(consulta1);
                        break;
                    default:
                        Log.d("Actualizacion BD", "Database upgraded to version "+newVersion);
                        break;
                }
            }
        }catch (Exception e){
            // Any SQL error is printed and swallowed, so onUpgrade still returns normally.
            e.printStackTrace();
        }

    }

}
