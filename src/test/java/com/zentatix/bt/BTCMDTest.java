package com.zentatix.bt;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 13: BTCMD's frames as a library call. */
@RunWith(RobolectricTestRunner.class)
public class BTCMDTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Undoes the frame encryption: byte 1 less 0x32 is the number, bytes 2 up to the CRC are XORed with it. */
    static byte[] decode(byte[] frame) {
        byte[] plain = frame.clone();
        plain[1] -= 0x32;
        for (int i = 2; i < plain.length - 2; i++) {
            plain[i] ^= plain[1];
        }
        return plain;
    }

    private static void assertCrc(byte[] frame) {
        int crc = CRC16.calcCrc16(Arrays.copyOf(frame, frame.length - 2));
        assertEquals((byte) (crc >> 8), frame[frame.length - 2]);
        assertEquals((byte) crc, frame[frame.length - 1]);
    }

    @Test
    public void framesCarryTypeIdKeyAndPayloadAndEndInTheirCrc() {
        BTCMD btcmd = new BTCMD(app);
        byte[] id = {0x0a, 0x0b, 0x0c, 0x0d};
        byte[] deviceIdKey = {1, 2, 3, 4, 5, 6, 7, 8};
        btcmd.setID(id);
        btcmd.setDeviceIdKey(deviceIdKey);

        byte[] keyFrame = btcmd.getUnlockKeyCmd();
        assertEquals((byte) (btcmd.getNUM() + 0x32), keyFrame[1]);
        byte[] plain = decode(keyFrame);
        assertEquals((byte) 0xfe, plain[0]);
        assertArrayEquals(id, Arrays.copyOfRange(plain, 2, 6));
        assertEquals(btcmd.getKey(), plain[6]);
        assertEquals(0x11, plain[7]);
        assertEquals(8, plain[8]);
        assertArrayEquals(deviceIdKey, Arrays.copyOfRange(plain, 9, 17));
        assertCrc(keyFrame);

        byte[] lockFrame = btcmd.getLockCmd();
        assertEquals(11, lockFrame.length);
        assertEquals(0x22, decode(lockFrame)[7]);
        assertCrc(lockFrame);
    }

    @Test
    public void dealReceivedCmdsRejectsBadFramesAndBroadcastsGoodOnes() {
        BTCMD lock = new BTCMD(app);
        lock.getUnlockCmd();
        // A reply in the lock's format, built with the number of the frame just made: result 0x01.
        byte[] reply = lock.encrypt(new byte[]{(byte) 0xfe, lock.getNUM(), 1, 2, 3, 4, (byte) 0x80, 0x21, 1, 0x01, 0, 0});
        byte[] unknown = lock.encrypt(new byte[]{(byte) 0xfe, lock.getNUM(), 1, 2, 3, 4, (byte) 0x80, 0x77, 1, 0x01, 0, 0});
        byte[] noStx = reply.clone();
        noStx[0] = 0x00;
        byte[] badCrc = reply.clone();
        badCrc[badCrc.length - 1] ^= 0x01;

        BTCMD btcmd = new BTCMD(app);
        assertFalse(btcmd.dealReceivedCmds(Arrays.copyOf(reply, 11)));
        assertFalse(btcmd.dealReceivedCmds(noStx));
        assertFalse(btcmd.dealReceivedCmds(badCrc));
        assertFalse(btcmd.dealReceivedCmds(unknown));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        assertTrue(btcmd.dealReceivedCmds(reply));
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BLEService.RECEIVER_UNLOCK, result.getAction());
        assertEquals(0x01, result.getByteExtra(BLEService.RECEIVER_UNLOCK_RESULT, (byte) 0));
    }
}
