/*
 * Shows a list of one folder's entries, with ".." first when the folder has a parent. Choosing a
 * folder reloads the listing through cargarCarpeta and opens a new dialog; choosing a file hands
 * it to every registered listener, in the order they were added. carpeta and nombres hold the
 * folder being shown and are replaced on each step, so listeners must be added before the user
 * picks a file.
 */
package jalmevex.androtrippro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Diálogo para elegir un fichero: lista una carpeta, abre sus subcarpetas y la carpeta superior
 * ("..") y entrega el fichero elegido a cada FileSelectedListener.
 */
public class FileDialog {

    private static final String PADRE = "..";

    public interface FileSelectedListener {
        void fileSelected(File file);
    }

    private final Activity activity;
    private final List<FileSelectedListener> listeners = new ArrayList<FileSelectedListener>();
    private File carpeta;
    private String[] nombres;

    public FileDialog(Activity activity, File ruta) {
        this.activity = activity;
        cargarCarpeta(ruta);
    }

    public void addFileListener(FileSelectedListener listener) {
        listeners.add(listener);
    }

    public void showDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(activity);
        adb.setTitle(carpeta.getPath());
        adb.setItems(nombres, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // which indexes nombres as it stood when this dialog was built. ".." maps to the
                // parent folder, never to a child with that name.
                File elegido = PADRE.equals(nombres[which]) ? carpeta.getParentFile() : new File(carpeta, nombres[which]);
                dialog.dismiss();
                if (elegido.isDirectory()) {
                    cargarCarpeta(elegido);
                    showDialog();
                } else {
                    for (FileSelectedListener listener : listeners) listener.fileSelected(elegido);
                }
            }
        });
        adb.show();
    }

    private void cargarCarpeta(File ruta) {
        carpeta = ruta;
        List<String> lista = new ArrayList<String>();
        if (ruta.getParentFile() != null) lista.add(PADRE);
        // list returns null when the path cannot be listed as a directory, which leaves only ".."
        // or an empty list. Entries sort in String order, so uppercase names come before lowercase
        // ones.
        String[] contenido = ruta.list();
        if (contenido != null) {
            Arrays.sort(contenido);
            lista.addAll(Arrays.asList(contenido));
        }
        nombres = lista.toArray(new String[0]);
    }
}
