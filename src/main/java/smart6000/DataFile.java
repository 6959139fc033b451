/*
 * Loads an encrypted data file into memory after checking both of its headers. The file is a
 * 16-byte plain header, a 16-byte encrypted header, then an encrypted payload. load fills data and
 * dataLength, which the getters return afterwards.
 */
package smart6000;

import app.core.AesCipher;
import app.core.ByteUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;

class DataFile
  {
    private byte[] data;

    /**
     * Count of meaningful bytes. data can be longer because the payload is a whole number of
     * 16-byte blocks.
     */
    private int dataLength;

    byte[] getData()
      {
        return data;
      }

    int getDataLength()
      {
        return dataLength;
      }

    boolean load(File file, long key1, long key2)
      {
        if(!file.exists()){return false;}
        int fileSize = (int) (file.length());
        // A missing file fails, an empty file succeeds with data left null, and any other file
        // shorter than the two headers fails.
        if (fileSize < 32)
          return (fileSize == 0);

        boolean rc = false;
        InputStream inp = null;
        try {
              inp = new BufferedInputStream(new FileInputStream(file));
              ByteBuffer header = ByteUtils.allocate(16);
              inp.read(header.array());
              if (header.getInt(0) == 0xAEB00001)
                {
                  long iv = header.getLong(8);
                  inp.read(header.array());
                  AesCipher cipher = new AesCipher(AesCipher.CipherMode.BINARY, key1, key2);
                  cipher.resetDecryptIv(iv);
                  header = ByteUtils.wrap(cipher.decryptChunk(header.array()));
                  // The decrypted header must repeat the plain magic value and IV, and the payload
                  // must be block-aligned and hold at least dataLength bytes. For example, an
                  // 80-byte file has a 48-byte payload, so dataLength may be up to 48.
                  if (header.getInt(0) == 0xAEB00001
                     && header.getLong(8) == iv
                     && fileSize - 32 >= header.getInt(4)
                     && (fileSize - 32) % 16 == 0)
                    {
                      dataLength = header.getInt(4);

                      // A file of exactly 32 bytes is valid with no payload, and data stays null.
                      if (fileSize > 32)
                        {
                          byte[] encryptedData = new byte[fileSize - 32];

                          if (inp.read(encryptedData, 0, encryptedData.length) == encryptedData.length)
                            {
                              data = cipher.decryptChunk(encryptedData);
                              rc = true;
                            }
                        }
                      else
                        rc = true;
                    }
                }
            }
        catch (Exception ex)
          {
            ex.printStackTrace();
          }
        ByteUtils.closeQuietly(inp);
        return rc;
      }
  }
