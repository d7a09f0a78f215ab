// Stand-in for the android-serialport-api library, whose native part no plain JVM loads: opens
// the device file for reading and writing. It cannot set the baud rate from Java.
package android.serialport;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

public class SerialPort {
    private final FileInputStream inputStream;

    public SerialPort(File device, int baudrate) throws SecurityException, IOException {
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Cannot read and write " + device);
        }
        inputStream = new FileInputStream(new RandomAccessFile(device, "rw").getFD());
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
