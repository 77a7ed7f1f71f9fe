import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceTest {
    @Test
    public void diskBlockCommandsLeaveTheirStatusAndTheMachineRuns() throws Exception {
        // Sends commands 0 to 5 to drives 0 and 3, then command 9, storing each status word read
        // back from 2(a0); thirteen words from 0xe00.
        Machine m = new Machine(
                0x207c, 0x00f4, 0x0000, // movea.l #$f40000,a0
                0x217c, 0x0000, 0x0200, 0x0008, // move.l #$200,8(a0): disk offset
                0x217c, 0x0000, 0x0200, 0x000c, // move.l #$200,12(a0): length
                0x217c, 0x0000, 0x3000, 0x0010, // move.l #$3000,16(a0): RAM position
                0x43f8, 0x0e00, 0x7200, // lea $e00.w,a1; moveq #0,d1
                0x3141, 0x0004, 0x7000, // drive: move.w d1,4(a0); moveq #0,d0
                0x3080, 0x32e8, 0x0002, // command: move.w d0,(a0); move.w 2(a0),(a1)+
                0x5240, 0x0c40, 0x0006, 0x66f2, // addq.w #1,d0; cmpi.w #6,d0; bne.s command
                0x5641, 0x0c41, 0x0006, 0x66e4, // addq.w #3,d1; cmpi.w #6,d1; bne.s drive
                0x30bc, 0x0009, 0x32e8, 0x0002); // move.w #9,(a0); move.w 2(a0),(a1)+
        // Drive 0 answers 0 only to command 2; drive 3 gives 0xffc8 to all six; command 9 gives
        // 0xffff.
        int[] statuses = {0xffbf, 0xffbf, 0, 0xffbf, 0xffbf, 0xffbf,
            0xffc8, 0xffc8, 0xffc8, 0xffc8, 0xffc8, 0xffc8, 0xffff};
        for (int i = 0; i < statuses.length; i++) {
            assertEquals("status " + i, statuses[i], m.word(0xe00 + 2 * i));
        }
    }

    @Test
    public void timerOneStartsOnItsCounterHighByteAndInterruptsThroughLevelOne()
            throws Exception {
        Machine m = new Machine(
                0x21fc, 0x0040, 0x0044, 0x0064, // move.l #level1,$64.w
                0x13fc, 0x0084, 0x00ef, 0xfbfe, // move.b #$84,$effbfe: set flag 2
                0x1a39, 0x00ef, 0xfbfe, // move.b $effbfe,d5
                0x13fc, 0x00c0, 0x00ef, 0xfdfe, // move.b #$c0,$effdfe: enable flag 6
                0x13fc, 0x0010, 0x00ef, 0xe9fe, // move.b #$10,$efe9fe: timer 1 latch low
                0x13fc, 0x0027, 0x00ef, 0xebfe, // move.b #$27,$efebfe: timer 1 counter high
                0x46fc, 0x2000, 0x60fe, // move #$2000,sr; bra.s *
                0x1c39, 0x00ef, 0xfbfe); // level1: move.b $effbfe,d6
        // Bit 7 of the written 0x84 must read back clear; only flag 2 stays set.
        assertEquals(0x04, m.data(5) & 0x84);
        assertEquals(0xc0, m.data(6) & 0xc0);
        // The handler runs in supervisor mode with mask 1, and the stacked SR is the 0x2000 the
        // loop ran with.
        assertEquals(0x2100, m.sr() & 0x2700);
        assertEquals(0x2000, m.word(m.address(7)));
    }

    @Test
    public void registerThreeBitTwoSetsRegisterEightBitOne() throws Exception {
        // 0x0d and 0x09 differ only in bit 2, so any change in register 8 bit 1 comes from that
        // bit.
        Machine m = new Machine(
                0x13fc, 0x000d, 0x0058, 0x0011, // move.b #$0d,$580011: register 3
                0x1039, 0x0058, 0x0040, // move.b $580040,d0: register 8
                0x13fc, 0x0009, 0x0058, 0x0011, // move.b #$09,$580011
                0x1239, 0x0058, 0x0040); // move.b $580040,d1
        assertEquals(2, m.data(0) & 2);
        assertEquals(0, m.data(1) & 2);
    }
}
