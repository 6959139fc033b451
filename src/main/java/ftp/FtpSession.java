/*
 * Wraps an Apache Commons Net FTPClient for a single session. Calls must come in this order:
 * connect, then login, then list or download, then disconnect. Each step checks the server's reply
 * and turns a refusal into an IOException carrying the reply text, so callers handle only
 * exceptions.
 */
package ftp;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/** A thin FTP client session over Apache Commons Net; every failure throws an IOException. */
public class FtpSession
{
    private final FTPClient client = new FTPClient();

    public void connect(String host, int port) throws IOException
    {
        client.connect(host, port);
        // A reply that is not 2xx, such as a 421 greeting, is turned into an exception here; the
        // connection itself has already been opened.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode()))
        {
            throw new IOException(client.getReplyString());
        }
    }

    /** Logs in, then uses passive mode and binary transfers. */
    public void login(String user, String password) throws IOException
    {
        if (!client.login(user, password))
        {
            throw new IOException(client.getReplyString());
        }
        // Passive mode is set only after a successful login, and then binary type is set. Every
        // transfer made in this session afterwards uses these settings.
        client.enterLocalPassiveMode();
        if (!client.setFileType(FTP.BINARY_FILE_TYPE))
        {
            throw new IOException(client.getReplyString());
        }
    }

    /** The entries of the current remote directory. */
    public RemoteFile[] list() throws IOException
    {
        FTPFile[] files = client.listFiles();
        RemoteFile[] result = new RemoteFile[files.length];

        for (int i = 0; i < files.length; i++)
        {
            // An entry that listFiles returns as null stays null at the same index, so callers
            // must check each element.
            if (files[i] != null)
            {
                result[i] = new RemoteFile(files[i]);
            }
        }
        return result;
    }

    public void download(String remoteName, File local) throws IOException
    {
        // Opening the stream creates or truncates the local file before the transfer starts. The
        // finally block closes the stream whether the transfer succeeds or throws.
        OutputStream out = new BufferedOutputStream(new FileOutputStream(local));
        try
        {
            if (!client.retrieveFile(remoteName, out))
            {
                throw new IOException(client.getReplyString());
            }
        }
        finally
        {
            out.close();
        }
    }

    /** Ends the session, with a logout first if asked. */
    public void disconnect(boolean logout) throws IOException
    {
        if (client.isConnected())
        {
            // The finally block makes sure the socket is closed even when logout throws, and the
            // logout's exception is still thrown.
            try
            {
                if (logout)
                {
                    client.logout();
                }
            }
            finally
            {
                client.disconnect();
            }
        }
    }
}
