/*
 * Lazily created single instance that lets the user pick a file in a Swing open dialog and then
 * reads or writes it. Record lists are stored with Java object serialization, and HTML text is
 * written as UTF-8. Each operation returns a neutral result when the dialog is cancelled or the
 * file operation fails.
 */
package SoldeNor;

import gui.WdwMain;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import elraVel.Record;

public class FileManager {
    private static FileManager instance;
    private FileManager(){}
    public static FileManager getInstance(){
        if(instance == null){
            instance = new FileManager();
        }
        return instance;
    }

    /**
     * Used for both loading and saving; null means the dialog was closed without approving a file.
     */
    private File fileChooser() {
        JFileChooser fc = new JFileChooser();

        int returnVal = fc.showOpenDialog(WdwMain.getInstance());
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile();
        } else {
            return null;
        }
    }
    /**
     * Returns the number of records written, or 0 on cancel or write failure; the whole list is
     * serialized as one object, so every Record in it must be serializable for this to succeed.
     */
    public int saveRecords(ArrayList<Record> listaRekordow){
        int ilosc = listaRekordow.size();
        File file;



        file = fileChooser();
        if(file == null) {
            return 0;
        }

        try (FileOutputStream fos = new FileOutputStream(file)) {
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(listaRekordow);
            oos.close();
        } catch (IOException e) { //np plik zablokowany
            ilosc=0;
            System.out.println("Cannot save records!  "+e.toString());
            JOptionPane.showMessageDialog(null,"Nie udało się zapisać rekordów!!!");
        }
        return ilosc;
    }

    /**
     * Starts from an empty list, which is what the caller gets on cancel or on a read or
     * class-loading error; the stored list replaces it only when deserialization succeeds.
     */
    public ArrayList<Record> loadRecords(){
        ArrayList<Record> result;
        File file;

        result=new ArrayList<Record>();

        file = fileChooser();
        if(file == null) {
            return result;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            ObjectInputStream ois = new ObjectInputStream(fis);
            result = (ArrayList<Record>) ois.readObject();
            ois.close();
        } catch (IOException | ClassNotFoundException e) { //plik nie istnieje, albo nie jest to Serializacja
            System.out.println("Cannot load records!");
        }
        return result;
    }

    /**
     * Returns false on cancel or any write error; the text is encoded as UTF-8 whatever the
     * platform default is.
     */
    public boolean saveHtml(String txt) {
        File file;

        file = fileChooser();
        if(file == null) {
            return false;
        }

        Writer wrt;
        try (FileOutputStream fos = new FileOutputStream(file)) {
            wrt=new BufferedWriter(new OutputStreamWriter(fos,"UTF-8"));
            wrt.write(txt);
            wrt.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }
}
