/*
 * Gives the type and name of one FTPFile from a listing.
 */
package ftp;

import org.apache.commons.net.ftp.FTPFile;

/** One entry of a remote directory listing. */
public class RemoteFile
{
    private final FTPFile file;

    /**
     * Package-private, so only FtpSession builds these, from the entries of its listing.
     */
    RemoteFile(FTPFile file)
    {
        this.file = file;
    }

    /** 0 for a plain file (FTPFile.FILE_TYPE), 1 directory, 2 symbolic link, 3 unknown. */
    public int getType()
    {
        return file.getType();
    }

    public String getName()
    {
        return file.getName();
    }
}
