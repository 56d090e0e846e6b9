/*
 * Tests BTCMD directly with the app context and no service. Frames it builds are decoded with
 * LockDevice, which checks STX and CRC and removes the XOR with the frame number, and then their
 * fields are compared by offset. Replies built with LockDevice.encode, some spoiled on purpose,
 * are fed to dealReceivedCmds, which must reject the bad ones without broadcasting and turn the
 * good one into a result broadcast.
 */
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

/** BTCMD's frames as a library call. */
@RunWith(RobolectricTestRunner.class)
public class BTCMDTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void framesCarryTypeIdKeyAndPayloadAndEndInTheirCrc() {
        BTCMD btcmd = new BTCMD(app);
        byte[] id = {0x0a, 0x0b, 0x0c, 0x0d};
        byte[] deviceIdKey = {1, 2, 3, 4, 5, 6, 7, 8};
        btcmd.setID(id);
        btcmd.setDeviceIdKey(deviceIdKey);

        // decode checks STX and CRC, and answers null (failing here) when either is wrong.
        byte[] plain = LockDevice.decode(btcmd.getUnlockKeyCmd());
        // After decoding, byte 1 is the frame number without its 0x32 offset.
        assertEquals(btcmd.getNUM(), plain[1]);
        assertArrayEquals(id, Arrays.copyOfRange(plain, 2, 6));
        assertEquals(btcmd.getKey(), plain[6]);
        // Command 0x11 is the key request; its length byte 8 is followed by the eight device ID
        // key bytes.
        assertEquals(0x11, plain[7]);
        assertEquals(8, plain[8]);
        assertArrayEquals(deviceIdKey, Arrays.copyOfRange(plain, 9, 17));

        byte[] lockFrame = LockDevice.decode(btcmd.getLockCmd());
        // The lock frame carries no data: a 9-byte header plus a 2-byte CRC gives 11.
        assertEquals(11, lockFrame.length);
        assertEquals(0x22, lockFrame[7]);
    }

    @Test
    public void dealReceivedCmdsRejectsBadFramesAndBroadcastsGoodOnes() {
        byte[] id = {1, 2, 3, 4};
        // An unlock reply with data 0x01; the bytes are 9 header, 1 data and 2 CRC, 12 in all.
        byte[] reply = LockDevice.encode((byte) 0x37, id, (byte) 0x80, (byte) 0x21, new byte[]{0x01});
        // Valid STX and CRC, but command 0x77 is not one BTCMD handles.
        byte[] unknown = LockDevice.encode((byte) 0x37, id, (byte) 0x80, (byte) 0x77, new byte[]{0x01});
        byte[] noStx = reply.clone();
        noStx[0] = 0x00;
        byte[] badCrc = reply.clone();
        // Flipping one bit of the CRC's low byte makes the check fail.
        badCrc[badCrc.length - 1] ^= 0x01;

        BTCMD btcmd = new BTCMD(app);
        // Cutting to 11 bytes drops the last CRC byte, so the trailing two bytes no longer match
        // the CRC.
        assertFalse(btcmd.dealReceivedCmds(Arrays.copyOf(reply, 11)));
        assertFalse(btcmd.dealReceivedCmds(noStx));
        assertFalse(btcmd.dealReceivedCmds(badCrc));
        assertFalse(btcmd.dealReceivedCmds(unknown));
        // No rejected frame produced a broadcast.
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        assertTrue(btcmd.dealReceivedCmds(reply));
        Intent result = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(BLEService.RECEIVER_UNLOCK, result.getAction());
        // The reply's data byte is passed on as the unlock result.
        assertEquals(0x01, result.getByteExtra(BLEService.RECEIVER_UNLOCK_RESULT, (byte) 0));
    }
}
