/*
 * Wraps one Apache Commons Net FTPClient to log in to a host and open a binary download stream for
 * a single file. The intended order is login, then retrieveStream, then disconnect with the
 * returned stream, and all three share the client built in the constructor. Failures are printed
 * and reported as false or null instead of being thrown.
 */
package app.update;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.time.Duration;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPCmd;
import org.apache.commons.net.ftp.FTPReply;

public class FtpHelper {
    public FTPClient client = null;

    public FtpHelper() {
        client = new FTPClient();
        // This 10-second default applies until login replaces every timeout with 60 seconds.
        client.setDefaultTimeout(10000);
    }

    public void disconnect(InputStream inputStream) {
        try {
            inputStream.close();
            // Closing the stream alone does not finish the transfer, so completePendingCommand
            // reads the server's final reply; QUIT and disconnect run only when that reply is not
            // a positive completion.
            client.completePendingCommand();
            if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
                client.sendCommand(FTPCmd.QUIT);
                client.disconnect();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public boolean login(final String host, final String username, final String password) {
        try {
            // 60 000 ms is used for the connect timeout, the socket default timeout and the data
            // timeout.
            int timeoutMillis = 60 * 1000;
            client.setConnectTimeout(timeoutMillis);
            client.setDefaultTimeout(timeoutMillis);
            client.setDataTimeout(Duration.ofMillis(timeoutMillis));
            try {
                // Any failure to connect, including an unknown host, returns false here, so the
                // outer catches mostly see IO errors raised by login.
                client.connect(host);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (!client.login(username, password)) {
                Log.v("DEV_DEBUG", "Ftp login failed!");
                return false;
            }
            return true;
        } catch (SocketException e) {
            e.printStackTrace();
            return false;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public InputStream retrieveStream(final String filename) {
        try {
            // binary (image) transfer type
            client.setFileType(FTP.BINARY_FILE_TYPE);
            // In passive mode the client opens the data connection to the server.
            client.enterLocalPassiveMode();
            // Returns null if the transfer cannot start. A non-null stream must later go to
            // disconnect so the pending command is completed.
            return client.retrieveFileStream(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
