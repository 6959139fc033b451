/*
 * Holds one session with a lock, reached over NFC through an NfcCardReader or, when no card is
 * connected, through BlkService commands. connect opens the reader, then readAll reads product
 * info, battery status, configuration and time zone in order, and status records the first step
 * that failed. Later checks and writes choose the transport by whether card is null. The store
 * getters and isLowBattery need the records that readAll filled in.
 */
package smart6000;

import android.nfc.tech.IsoDep;

import app.core.CardKey;
import app.core.ByteUtils;

import java.io.ByteArrayOutputStream;

class BadgeSession
  {
    enum ConnectResult
        {
          OK, FAIL_TO_CONNECT, FAIL_SELECT_APP, BAD_PCBID, INVALID_SN, FAIL_READ_PROD_INFO, FAIL_READ_CONFIG, FAIL_READ_TZ, FAIL_READ_STATUS, PHONE_INCOMPATIBLE
        }

    ByteArrayOutputStream buffer;

    NfcCardReader card;
    ConnectResult status;

    HeaderRecord prodInfo;
    ApplicationRecord config;
    BatteryInfo statusInfo;
    ConfigRecord timeZone;
    int timeOffset;
    boolean ready, simulated;

    int counter;
    
    private ConfigRecord readTimeZone()
      {
        // File 3, 98 bytes. Returns null when the read fails.
        byte[] dta = card.readFileData((byte) 3, 0, 98, 0);
        return dta != null ? ConfigRecord.read(dta,0) : null;
      }

    boolean connect(IsoDep dep)
      {
        card = new NfcCardReader(dep);
        if (card.connect()) return true;
        // Clearing card makes isActive false, unless simulated, and sends later calls to the
        // BlkService paths.
        card = null;
        status = ConnectResult.FAIL_TO_CONNECT;
        return false;
      }

    boolean isActive() {return card != null || simulated;}
    
    boolean hasCard() {return card != null;}

    /**
     * Needs statusInfo from readAll. Levels 0, 1 and 5 are not low; any other level is.
     */
    boolean isLowBattery() {byte level = statusInfo.getLevel(); return level != 0 && level != 1 && level != 5;}
    
    boolean checkPresence()
        {
            // Over NFC, checkPresence, isAlive and checkLink all send command 0x07; only their
            // BlkService fallbacks differ (0x28, 0x25 and 0x24).
            if(card != null) return card.sendAndCheck((byte) 0x07, 0, new byte[0], (byte) 0x00);
            else
                {
                    return BlkService.sendCommand((byte) 0x28, false);
                }
        }

    boolean isAlive()
        {
            if(card!=null) return card.sendAndCheck((byte) 0x07, 0, new byte[0], (byte) 0x00);
            else
                {
                    return BlkService.sendCommand((byte) 0x25, false);
                }
        }

    boolean checkLink()
      {
        if(card!=null) return card.sendAndCheck((byte) 0x07, 0, new byte[0], (byte) 0x00);
            else
                return BlkService.sendCommand((byte) 0x24, false);
      }

    HeaderRecord readProdInfo()
      {
        byte[] dta = card.readFileData((byte) 0, 0, 36, 0);
        return dta != null ? HeaderRecord.parse(dta,0) : null;
      }

    ApplicationRecord readConfig()
      {
        byte[] dta = card.readFileData((byte) 2, 0, 64, 0);
        return dta != null ? ApplicationRecord.read(dta,0) : null;
      }

    BatteryInfo readStatus()
      {
        byte[] dta = card.readFileData((byte) 1, 0, 20, 0);
        return dta != null ? BatteryInfo.read(dta,0) : null;
      }

    boolean selectApp()
      {
        // Selects the fixed application number, then authenticates key 0 with no key material.
        // Both steps must succeed.
        if (card.selectApplication(11435449))
          return card.authenticate(0, CardKey.NO_KEY); 
        return false;
      }

    void readAll()
      {
        // Without a card, status is left unchanged.
        if (card == null) return;

        // Each step runs only if every earlier step succeeded, and status names the first failure.
        // Reaching OK also requires a valid header and a serial of at least 256.
        if (!selectApp())
          status = ConnectResult.FAIL_SELECT_APP;
        else if ((prodInfo=readProdInfo())==null)
          status = ConnectResult.FAIL_READ_PROD_INFO;
        else if (!prodInfo.isValid())
          status = ConnectResult.BAD_PCBID;
        else if (prodInfo.getSerialNumber()<256)
            status = ConnectResult.INVALID_SN;
        else if ((statusInfo = readStatus())==null)
          status = ConnectResult.FAIL_READ_STATUS;
        else
          {
            int stamp = statusInfo.getClock();
            // timeOffset is the card clock minus phone time in seconds: card 400000100 with phone
            // 400000000 gives 100. A stamp at or below the threshold leaves timeOffset unchanged.
            if (stamp > 315619200) timeOffset = stamp - ByteUtils.getTimeSeconds();

            if ((config = readConfig())==null)
              status = ConnectResult.FAIL_READ_CONFIG;
            else if ((timeZone=readTimeZone())==null)
              status = ConnectResult.FAIL_READ_TZ;
            else
              status = ConnectResult.OK;
          }
      }

    boolean isOk() {return status == ConnectResult.OK;}

    boolean writeData(byte[] data)
      {
        // Sends command 0x03 over NFC or 0x23 through BlkService; sendData uses 0x02 or 0x22.
        if(card != null) return card.sendAndCheck((byte) 0x03, 0, data, (byte) 0x00);
            else
                return BlkService.sendData((byte) 0x23, data);
      }

    boolean sendData(byte[] data)
      {
        if(card != null) return card.sendAndCheck((byte) 0x02, 0, data, (byte) 0x00);
            else
                return BlkService.sendData((byte) 0x22, data);
      }

    MemoryLayout getBootStore()
        {
            // Product types 34210 and 35213 get their own boot store and every other type gets the
            // default. prodInfo must already have been read.
            switch(prodInfo.getType())
                {
                    case 34210 : return BeeLockManager.bootContactStore;
                    case 35213 : return BeeLockManager.bootIseoStore;
                }
            return BeeLockManager.bootBeeLockStore;
        }

    LargeConfigFile getFirmwareStore()
        {
            // Uses the same type mapping as getBootStore, applied to the firmware stores.
            switch(prodInfo.getType())
                {
                    case 34210 : return BeeLockManager.beeLockContactStore;
                    case 35213 : return BeeLockManager.beeLockIseoStore;
                }
            return BeeLockManager.beeLockStore;
        }

    boolean isContact()
        {
            return prodInfo.getType()==34210;
        }
  }
