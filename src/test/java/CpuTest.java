import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CpuTest {
    @Test
    public void lineAAndLineFTrapThroughTheirOwnVectorsWithPcAtTheOpcode() throws Exception {
        // The illegal vector catches a line F routed wrongly: d7 would then be 4, not 11.
        Machine m = new Machine(
                0x21fc, 0x0040, 0x002a, 0x0028, // move.l #lineA,$28.w
                0x21fc, 0x0040, 0x0038, 0x002c, // move.l #lineF,$2c.w
                0x21fc, 0x0040, 0x0034, 0x0010, // move.l #illegal,$10.w
                0xa123, // $400028: line A
                0x7c0a, // lineA: moveq #10,d6
                0x2a2f, 0x0002, // move.l 2(a7),d5
                0x5c8f, // addq.l #6,a7
                0xf000, // $400032: line F
                0x7e04, // illegal: moveq #4,d7
                0x6006, // bra.s end
                0x7e0b, // lineF: moveq #11,d7
                0x282f, 0x0002); // move.l 2(a7),d4
        assertEquals(10, m.data(6));
        // Both handlers read the stacked PC at 2(a7), past the SR word, so d5 and d4 hold the
        // trapping opcodes' addresses.
        assertEquals(0x400028, m.data(5));
        assertEquals(11, m.data(7));
        assertEquals(0x400032, m.data(4));
        // The stack began at 0x8000; the line A frame was dropped by addq, leaving the six-byte
        // line F frame: 0x8000 - 6 = 0x7ffa.
        assertEquals(0x7ffa, m.address(7));
    }

    @Test
    public void decimalSubtractAndNegateBorrowOutOfTheLowDigit() throws Exception {
        // Worked: 0x10 - 1 = 0x09 with no borrow; 0 - 0 - X = 0x99 with borrow; nbcd of 1 gives
        // 0x99 with borrow.
        Machine m = new Machine(
                0x44fc, 0x0000, 0x7010, 0x7201, // move #0,ccr; moveq #$10,d0; moveq #1,d1
                0x8101, 0x40f8, 0x0e00, 0x21c0, 0x0e10, // sbcd d1,d0; sr to $e00, d0 to $e10
                0x7000, 0x7200, 0x44fc, 0x0010, // moveq #0,d0; moveq #0,d1; move #$10,ccr (X)
                0x8101, 0x40f8, 0x0e02, 0x21c0, 0x0e14, // sbcd d1,d0; sr to $e02, d0 to $e14
                0x7001, 0x44fc, 0x0000, // moveq #1,d0; move #0,ccr
                0x4800, 0x40f8, 0x0e04, 0x21c0, 0x0e18); // nbcd d0; sr to $e04, d0 to $e18
        assertEquals(0x09, m.longAt(0xe10));
        // 0x11 masks X and C in SR.
        assertEquals(0, m.word(0xe00) & 0x11);
        assertEquals(0x99, m.longAt(0xe14));
        assertEquals(0x11, m.word(0xe02) & 0x11);
        assertEquals(0x99, m.longAt(0xe18));
        assertEquals(0x11, m.word(0xe04) & 0x11);
    }

    @Test
    public void anAddressRegisterSourceIsCutToTheOperandSize() throws Exception {
        Machine m = new Machine(
                0x227c, 0x0001, 0x8000, 0x3049, // movea.l #$18000,a1; movea.w a1,a0
                0x21c8, 0x0e00, // move.l a0,$e00.w
                0x207c, 0x0001, 0x0000, 0x227c, 0x0000, 0x8000, // a0 = $10000, a1 = $8000
                0x90c9, 0x21c8, 0x0e04, // suba.w a1,a0; move.l a0,$e04.w
                0x207c, 0x0001, 0x0000, 0x3008, // movea.l #$10000,a0; move.w a0,d0
                0x40f8, 0x0e08, // move sr,$e08.w
                0x207c, 0x0000, 0x8000, 0x203c, 0x0000, 0x8000, // a0 = d0 = $8000
                0xb048, 0x40f8, 0x0e0a, // cmp.w a0,d0; move sr,$e0a.w
                0x267c, 0x0001, 0x8000, 0xb6c9, // movea.l #$18000,a3; cmpa.w a1,a3
                0x40f8, 0x0e0c); // move sr,$e0c.w
        // movea.w sign-extends the low word 0x8000 of a1 to 0xffff8000.
        assertEquals(0xffff8000, m.longAt(0xe00));
        // 0x10000 - 0xffff8000 = 0x18000, since the word source is sign-extended.
        assertEquals(0x18000, m.longAt(0xe04));
        // The low word of 0x10000 is 0, so Z (0x04) is set.
        assertEquals(0x04, m.word(0xe08) & 0x04);
        assertEquals(0x04, m.word(0xe0a) & 0x06);
        // cmpa.w compares all 32 bits of a3: 0x18000 - 0xffff8000 is not zero, so Z stays clear.
        assertEquals(0, m.word(0xe0c) & 0x04);
    }

    @Test
    public void returnFromExceptionIntoUserModeParksTheSupervisorStackAfterThePop()
            throws Exception {
        // rte pops six bytes to 0x7006 before switching to the user stack; trap #0 pushes six
        // back, leaving a7 at 0x7000.
        Machine m = new Machine(
                0x207c, 0x0000, 0x6000, 0x4e60, // movea.l #$6000,a0; move a0,usp
                0x2e7c, 0x0000, 0x7000, // movea.l #$7000,a7
                0x31fc, 0x0000, 0x7000, // move.w #0,$7000.w: user mode SR
                0x21fc, 0x0040, 0x0036, 0x7002, // move.l #user,$7002.w
                0x21fc, 0x0040, 0x0038, 0x0080, // move.l #trap0,$80.w
                0x4e73, // rte
                0x4e40, // user: trap #0
                0x4e69); // trap0: move usp,a1
        assertEquals(0x6000, m.address(1));
        assertEquals(0x7000, m.address(7));
        // The stacked PC is the trap's 0x400036 plus two, the address of trap0.
        assertEquals(0x400038, m.longAt(0x7002));
    }

    @Test
    public void movepTakesItsDisplacementSigned() throws Exception {
        // 0xfffe is -2: reads start at 0x2000 and take every other byte, 11 33 55 77; taken
        // unsigned, the address would be 0x12000.
        Machine m = new Machine(
                0x21fc, 0x1122, 0x3344, 0x2000, // move.l #$11223344,$2000.w
                0x21fc, 0x5566, 0x7788, 0x2004, // move.l #$55667788,$2004.w
                0x207c, 0x0000, 0x2002, 0x227c, 0x0000, 0x3002, // a0 = $2002, a1 = $3002
                0x247c, 0x0000, 0x3012, // movea.l #$3012,a2
                0x0108, 0xfffe, 0x0348, 0xfffe, // movep.w -2(a0),d0; movep.l -2(a0),d1
                0x0189, 0xfffe, 0x03ca, 0xfffe); // movep.w d0,-2(a1); movep.l d1,-2(a2)
        assertEquals(0x1133, m.data(0) & 0xffff);
        assertEquals(0x11335577, m.data(1));
        assertEquals(0x1100, m.word(0x3000) & 0xff00);
        assertEquals(0x3300, m.word(0x3002) & 0xff00);
        assertEquals(0x11335577, (m.word(0x3010) & 0xff00) << 16 | (m.word(0x3012) & 0xff00) << 8
                | m.word(0x3014) & 0xff00 | m.word(0x3016) >> 8);
    }

    @Test
    public void unsignedDivideOverflowsOnAQuotientOf2To31() throws Exception {
        // 0x80000000 / 1 does not fit in 16 bits, so V (0x02) is set, C stays clear and d0 is
        // unchanged.
        Machine m = new Machine(
                0x203c, 0x8000, 0x0000, // move.l #$80000000,d0
                0x80fc, 0x0001); // divu #1,d0
        assertEquals(0x80000000, m.data(0));
        assertEquals(0x02, m.sr() & 0x06);
    }

    @Test
    public void testAndSetTakesAnAbsoluteLongAddress() throws Exception {
        Machine m = new Machine(
                0x11fc, 0x0001, 0x2000, // move.b #1,$2000.w
                0x4af9, 0x0000, 0x2000); // tas $2000.l
        // tas sets bit 7 of the byte at 0x2000: 0x01 becomes 0x81.
        assertEquals(0x8100, m.word(0x2000) & 0xff00);
        // N and Z (0x0c) come from the old byte 0x01, so both are clear.
        assertEquals(0, m.sr() & 0x0c);
    }
}
