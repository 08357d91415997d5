package com.alnorel.powertrack.Utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Provides support for downloading files
 */
public class FileDownloader {

    /**
     * Download a file
     *
     * @param url The URL of the file to be downloaded
     * @param f The file to receive the downloaded data
     * @return -2 if the file is not found, 0 if another error occurs, or the number of bytes downloaded
     */
    public static Long downloadFile(String url, File f) {
        // 1 MiB read buffer.
        int MEGABYTE = 1048576;
        HttpURLConnection uc = null;

        try {

            // open a URL connection
            URL imageurl = new URL(url);

            uc = (HttpURLConnection) imageurl.openConnection();
            uc.connect();

            // both streams are closed however the copy ends
            try (InputStream ins = uc.getInputStream();
                 FileOutputStream fout = new FileOutputStream(f)) {
                byte[] buffer = new byte[MEGABYTE];
                int bufferLength;

                Long total = (long) 0;

                // read returns -1 at end of stream, and the loop also stops on a read of 0.
                while ((bufferLength = ins.read(buffer)) > 0 ) {
                    fout.write(buffer, 0, bufferLength);
                    total += bufferLength;
                }

                return total;
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return (long) -2;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (uc != null) {
                uc.disconnect();
            }
        }

        // A malformed URL or other I/O error returns 0, the same value as an empty download.
        return (long)0;
    }
}
