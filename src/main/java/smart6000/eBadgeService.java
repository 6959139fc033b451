/*
 * Answers every card-emulation APDU without examining it. When BeeLockManager.mobileBadge is
 * nonzero, it plays the success sound and returns that value as 8 bytes; otherwise it plays the
 * fail sound and returns the two bytes 0x60 0x00.
 */
package smart6000;

import android.content.Context;
import android.media.MediaPlayer;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import app.core.ByteUtils;

import be.dinec.smart6000.R;

import java.nio.ByteBuffer;

public class eBadgeService extends HostApduService 
  {
    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras)
      {
        long badge = BeeLockManager.mobileBadge;
        Context context = getApplicationContext();

        if (badge != 0)
          {
            MediaPlayer snd = MediaPlayer.create(context, R.raw.success);
            // Each player releases itself when playback ends. If create returns null, the sound is
            // simply skipped.
            if (snd != null) { snd.setOnCompletionListener(MediaPlayer::release); snd.start(); }

            ByteBuffer reply = ByteUtils.allocate(8);
            reply.putLong(BeeLockManager.mobileBadge);

            return reply.array();
          }
        MediaPlayer snd = MediaPlayer.create(context, R.raw.fail);
        if (snd != null) { snd.setOnCompletionListener(MediaPlayer::release); snd.start(); }
        return new byte[]
          {
            0x60, 0x00
          };
      }

    @Override
    public void onDeactivated(int reason)
      {
      }
  }
