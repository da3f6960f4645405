/*
 * Stand-in for the Siemens phone's file API (com.siemens.mp.io.File), which no registry serves.
 * The phone's flash files are plain files in the folder named by the system property
 * "siemens.files" (default: the folder .siemens-files in the user's home).
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
    private static final Hashtable open = new Hashtable();
    private static int nextDescriptor = 1;

    /** Opens the named file for reading and writing from its start, creating it if missing. */
    public int open(String name) throws IOException {
        // MicroEmulator's MIDlet class loader serves only the one-argument getProperty.
        String path = System.getProperty("siemens.files");
        java.io.File folder = path != null ? new java.io.File(path)
                : new java.io.File(System.getProperty("user.home"), ".siemens-files");
        folder.mkdirs();
        synchronized (open) {
            open.put(new Integer(nextDescriptor), new RandomAccessFile(new java.io.File(folder, name), "rw"));
            return nextDescriptor++;
        }
    }

    public int length(int fd) throws IOException {
        return (int) file(fd).length();
    }

    public int read(int fd, byte[] buf, int offset, int numBytes) throws IOException {
        return file(fd).read(buf, offset, numBytes);
    }

    public int write(int fd, byte[] buf, int offset, int numBytes) throws IOException {
        file(fd).write(buf, offset, numBytes);
        return numBytes;
    }

    public int close(int fd) throws IOException {
        file(fd).close();
        open.remove(new Integer(fd));
        return 0;
    }

    private static RandomAccessFile file(int fd) throws IOException {
        RandomAccessFile file = (RandomAccessFile) open.get(new Integer(fd));
        if (file == null) {
            throw new IOException("bad file descriptor " + fd);
        }
        return file;
    }
}
