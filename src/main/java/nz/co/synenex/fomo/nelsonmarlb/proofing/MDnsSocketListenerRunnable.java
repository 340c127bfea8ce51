/*
 * Runs a line-based command server over an already open ServerSocket for proofing clients. One
 * client is served at a time on the thread that calls run(), and the reader and writer are closed
 * after each client. The "getAccount" command is answered with the signed-in Adobe ID, and
 * "getDeviceName" with the name given at construction. run() returns only once the server socket
 * has been closed.
 */
package nz.co.synenex.fomo.nelsonmarlb.proofing;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLog;
import nz.co.synenex.fomo.nelsonmarlb.debug.log.DpsLogCategory;

public class MDnsSocketListenerRunnable implements Runnable {
    /**
     * Fetched once per instance, but the profile is read again on every getAccount request, so the
     * reply follows the current sign-in.
     */
    private final AdobeUXAuthManager _uxAuthManager = AdobeUXAuthManager.getSharedAuthManager();

    private final String _deviceName;

    /**
     * Supplied by the caller, and never opened or closed here.
     */
    private final ServerSocket _socket;

    public MDnsSocketListenerRunnable(ServerSocket socket, String deviceName) {
        this._socket = socket;
        this._deviceName = deviceName;
    }

    @Override
    public void run() {
        // Closing the server socket from another thread makes a blocked accept() throw; the outer
        // catch logs that, and this check then ends the loop.
        while (!_socket.isClosed()) {
            DpsLog.d(DpsLogCategory.PROOFING, "Listening for client connections on port %d",
                    _socket.getLocalPort());
            // Declared outside the try so the finally can close whichever streams were created;
            // null means accept or stream setup failed first.
            BufferedReader input = null;
            PrintWriter output = null;
            try {
                // Blocks until a client connects, so later clients wait until this one is
                // finished.
                Socket client = _socket.accept();
                DpsLog.d(DpsLogCategory.PROOFING, "Connected to client %s", client);

                input = new BufferedReader(new InputStreamReader(client.getInputStream()));
                // Autoflush is on, so each println reaches the client without an explicit flush.
                output = new PrintWriter(client.getOutputStream(), true);

                // isConnected() stays true after close(), so the closed state is checked as well
                while (client.isConnected() && !client.isClosed()) {
                    try {
                        final String command = input.readLine();
                        // readLine returns null at end of stream, that is, when the client has
                        // shut down its side.
                        if (command == null) {
                            DpsLog.d(DpsLogCategory.PROOFING,
                                    "No more client commands. Closing client connection.");
                            client.close();
                        } else {
                            // Each command is a whole line matched exactly and case-sensitively;
                            // for example "getDeviceName" is answered with the device name plus a
                            // line terminator, while an unknown command is only logged and gets no
                            // reply.
                            switch (command) {
                                case "getAccount": {
                                    final String accountName = _uxAuthManager.getUserProfile().getAdobeID();
                                    DpsLog.d(DpsLogCategory.PROOFING, "getAccount: %s", accountName);
                                    output.println(accountName);
                                    break;
                                }
                                case "getDeviceName":
                                    DpsLog.d(DpsLogCategory.PROOFING, "getDeviceName: %s", _deviceName);
                                    output.println(_deviceName);
                                    break;
                                default:
                                    DpsLog.w(DpsLogCategory.PROOFING, "Unrecognized command %s", command);
                                    break;
                            }
                        }

                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    } finally {
                        if (!client.isClosed()) {
                            client.close();
                        }
                    }
                }
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.PROOFING, e);
            } finally {
                // Closing the reader and writer also closes the client's underlying streams.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PROOFING, e);
                    }
                }
                if (output != null) {
                    output.close();
                }
            }
        }
        DpsLog.d(DpsLogCategory.PROOFING, "Socket connection closed on port %d",
                _socket.getLocalPort());
    }
}
