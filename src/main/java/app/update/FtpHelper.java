package app.update;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;

import d.a.a.a.e.b_2;

public class FtpHelper {
    public b_2 client = null;

    public FtpHelper() {
        client = new b_2();
        client.h = 10000;
    }

    public void disconnect(InputStream inputStream) {
        try {
            inputStream.close();
            client.a();
            if (!a.b.b.a.c_2.z(client.k)) {
                client.h(d.a.a.a.e.c_2.QUIT, null);
                b_2 client = this.client;
                Socket socket = client.b;
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (IOException e2) {
                    }
                }
                Closeable closeable = client.d_4;
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e3) {
                    }
                }
                closeable = client.e;
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException e4) {
                    }
                }
                client.b = null;
                client.d_4 = null;
                client.e = null;
                client.r = null;
                client.s = null;
                client.m = false;
                client.n = null;
                client.i();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    public boolean login(final String host, final String username, final String password) {
        try {
            int i = 60 * 1000;
            client.a_4 = i;
            client.h = i;
            client.w = i;
            try {
                client.c(host);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
            if (!client.k(username, password)) {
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
            // "I" selects the binary (image) transfer type
            if (a.b.b.a.c_2.z(client.h(d.a.a.a.e.c_2.TYPE, "I"))) {
                client.F = 2;
            }
            client.v = 2;
            client.y = null;
            client.x = -1;
            return client.m(filename);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
