/*
 * Timber tree that appends each log message to logs.txt in the app's private files directory, with
 * a local timestamp in front, and trims the file when it grows too large. The priority, tag and
 * throwable that Timber passes in are ignored; only the message is written.
 */
package ch.penta.securebox.logging;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class FileLogger extends Timber.Tree {

    private Context context;

    public FileLogger(Context context){
        this.context = context;
    }

    @Override
    protected void log(int priority, String tag, String message, Throwable t) {
        try {
            String strDate = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss", Locale.getDefault()).format(new Date());

            File file = new File(context.getFilesDir(), "logs.txt");
            file.createNewFile();
            OutputStream os = new FileOutputStream(file,true);
            String s = strDate + " - " + message;
            os.write(s.getBytes());
            os.write(System.getProperty("line.separator").getBytes());
            os.close();

            //Check size
            if (file.length() > 1024 * 1024 ){
                RandomAccessFile raf = new RandomAccessFile(file, "r");
                int len = (int) raf.length();
                byte [] buff = new byte[len];
                raf.readFully(buff);

                OutputStream os2 = new FileOutputStream(file,false);
                os2.write(Arrays.copyOfRange(buff, len/2, len));
                os2.close();

                raf.close();
            }

        }catch (Exception e){
            Timber.d("Error while logging into file : %s",e.getMessage());
        }
    }

}
