/*
 * Emulates, on a Java ME Canvas, a CPU with eight data and eight address registers, a 24-bit map
 * of RAM, ROM and device windows, and the devices behind them. The constructor loads ROM; start
 * sizes RAM from free heap, resets the devices with ROM at 0, takes the first pc and stack pointer
 * from ROM and starts run on cpuThread. run decodes opcodes in bursts, passing operands through
 * setOperand, getOperand and storeOperand and unmapped accesses through the bus fields to
 * handleIoAccess. Between bursts it takes exceptions; on ticks it steps timers, repaints, copies
 * the pointer and services disks and the clock.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Two threads of control meet here. run executes on cpuThread as the CPU and device loop, while
 * paint, keyPressed and the pointer callbacks are called on the platform's UI thread. They share
 * fields such as ram, scrollX, mouseX, mouseY and painting, and the class has no synchronization.
 */
public final class MacCpuCanvas extends Canvas implements Runnable {

    /**
     * Created and started once, at the end of start. The loop in run has no exit, so the thread
     * lasts as long as the application.
     */
    private Thread cpuThread;
    /**
     * Handed to each NavigateTask that keyPressed starts.
     */
    private final MacEmu midlet;

    /**
     * Guest memory, allocated by start and null until then. paint checks for null and draws a
     * black screen instead. Its length decides where RAM ends in the memory map and where paint
     * finds the frame.
     */
    private byte[] ram;
    /**
     * The ROM image read by the constructor. Its length fixes romEnd and romMirrorEnd, and
     * setupMemoryMap reads it, so it must be filled before start runs.
     */
    private byte[] rom;
    /**
     * True while paint draws. run skips repaint requests while it is set.
     */
    private boolean painting = false;
    /**
     * Set from port A bit 6. 1 selects the frame nearer the top of ram.
     */
    private int videoPage = 1;
    /**
     * Horizontal offset, in pixels, of the visible window into the 512-pixel-wide frame. paint
     * clamps it, and updateMouse adds it to the pointer x so taps map to frame columns.
     */
    private int scrollX;

    /**
     * Pointer position in frame pixels, kept by updateMouse to x 0-511 and y 0-341. The start
     * values 256 and 171 are half of 512 and 342, the middle of the frame. run copies them into
     * RAM.
     */
    private int mouseX = 256;
    private int mouseY = 171;

    /**
     * Bit n asks run to probe drive n (0-2). run clears each bit when it visits that drive,
     * whatever the probe returns.
     */
    private int pendingDrives = 0;
    /**
     * Disk commands 0 and 1 copy this into the length field (offset 0xc) of paramBlock. Command 5
     * stores it there minus the drive's header size.
     */
    private int diskSize;
    /**
     * Three drive objects, rebuilt by createDrives. Drive numbers 0-2 index this array and
     * driveOffsets.
     */
    private final FloppyDrive[] drives = new FloppyDrive[3];
    /**
     * Disk parameter block: 24 bytes of big-endian words and longs that guest code reaches by word
     * access at 0xf40000-0xf40017. Offsets used: 0 command, 2 status, 4 drive, 8 disk offset, 0xc
     * length, 0x10 position in ram, and 20 the handler address that run enters after a probe.
     */
    private final byte[] paramBlock = new byte[24];
    /**
     * Per-drive header size, 84 or 0. run decides it when it probes a drive, and it is added to
     * every disk offset handed to controlDrive for that drive.
     */
    private final int[] driveOffsets = new int[3];
    /**
     * Receives the 84 bytes that run reads from a drive at offset 0 when probing it.
     */
    private final byte[] sectorBuffer = new byte[84];
    /**
     * Ticks to wait before run services another pending drive. It is set to 20 after each handler
     * entry and counted down once per tick.
     */
    private int diskDelay;

    /**
     * Port B output latch. A read stores back only the bits that portBDirection marks as outputs.
     */
    private int portB;
    /**
     * A set bit makes that port B pin an output. reset starts it at 0x87, which is bits 0-2 and 7.
     */
    private int portBDirection;
    /**
     * A set bit makes that port A pin an output. reset starts it at 0x7f, which leaves bit 7 an
     * input.
     */
    private int portADirection;

    /**
     * Timer 1 counter bytes. A write to the counter high byte loads them from the latch, and run
     * subtracts 50000 from the 16-bit value each tick.
     */
    private int timerLow;
    private int timerHigh;
    /**
     * Timer 1 latch bytes, written through cases 4-7 of the port block. They are reloaded into the
     * counter at expiry when auxiliaryControl bit 6 is set.
     */
    private int timerLatchLow;
    private int timerLatchHigh;
    /**
     * Timer 2 counter bytes, written directly with no latch. The high-byte write starts the timer,
     * and expiry raises flag bit 5.
     */
    private int timer2Low;
    private int timer2High;

    /**
     * Shift register byte. It is loaded by a write that completes an armed shift (see
     * shiftPending) and returned by reads of case 10.
     */
    private int shiftRegister;
    /**
     * Bits 2-4 hold the shift mode. Bit 6 makes timer 1 reload from its latch at expiry instead of
     * stopping.
     */
    private int auxiliaryControl;
    /**
     * Bits 1-3 and 5-7 decide whether port A and port B accesses clear flag bits 0 and 3.
     */
    private int peripheralControl;
    /**
     * Pending interrupt flags in bits 0-6. raiseIrq sets bit n; the flag register write, the timer
     * registers and port accesses clear bits. Every change goes through updateIrq.
     */
    private int irqFlags;
    /**
     * Enable mask for irqFlags. The interrupt line is high while any flag is both set and enabled.
     */
    private int irqEnable;
    /**
     * Port A output latch. Reads rewrite it with the bits they return.
     */
    private int portA;

    /**
     * 1 while timer 1 counts down in run, 0 when stopped.
     */
    private int timerRunning;
    /**
     * 1 while timer 2 counts down in run. It returns to 0 at expiry.
     */
    private int timer2Running;
    /**
     * 1 after an auxiliaryControl write with a nonzero shift mode. The next access to the shift
     * register clears it.
     */
    private int shiftPending;
    /**
     * Last level computed by updateIrq. It is used to detect changes, and run reads it to pick the
     * interrupt level (1 when high).
     */
    private boolean irqLine;

    /**
     * Follows bit 2 of port B writes while that pin is an output. initPram clears it.
     */
    private int rtcEnable;
    private int rtcCommand;
    private int rtcBitCount;
    private int rtcShift;
    private int rtcData;
    private int rtcState;

    /**
     * Seconds counter as four bytes, least significant first. initPram seeds it from the system
     * clock, and run increments it every 60 ticks.
     */
    private final int[] rtcSeconds = new int[4];
    /**
     * A second counter kept beside rtcSeconds, seeded and advanced the same way.
     */
    private final int[] rtcBackup = new int[4];
    /**
     * Twenty bytes that initPram clears and then seeds with fixed values.
     */
    private final int[] pram = new int[20];

    /**
     * SCC read and write registers of channels A and B, indexed by sccPointer (0-15) through
     * updateScc's two-step writes.
     */
    private final int[] sccReadA = new int[16];
    private final int[] sccWriteA = new int[16];
    private final int[] sccReadB = new int[16];
    private final int[] sccWriteB = new int[16];
    /**
     * 1 after the first byte of a two-byte SCC register write.
     */
    private int sccPointerSet;
    /**
     * Register index 0-15 used by the SCC accessors. The low nibble of a first write sets it, and
     * a read with no write pending resets it to 0.
     */
    private int sccPointer;

    /**
     * Sixteen byte registers behind 0x580000-0x5fffff, reached by byte access only. Writes trigger
     * the cross-register rules in handleIoAccess.
     */
    private final int[] ioRegisters = new int[16];

    private int lineState;
    private int soundState;
    /**
     * Bit 5 mirrors statusBits bit 4 through cases 8 and 9. The low five bits take soundLevel on
     * case 15 writes while statusBits bit 4 is clear. Case 14 reads return this byte while
     * statusBits bit 6 is set.
     */
    private int soundVolume;
    /**
     * Last byte written through case 15 while statusBits bit 4 was clear.
     */
    private int soundLevel;
    /**
     * Eight flag bits that byte accesses in 0xc00000-0xdfffff set and clear. For cases 0-13, an
     * even case clears bit case/2 and the next odd case sets it. Case 14 clears bit 7 and case 15
     * sets it.
     */
    private int statusBits;

    /**
     * Address and data of the current device access. Callers set busAddress, busData, busAccess
     * and busWrite, call handleIoAccess, then read busData back.
     */
    private int busAddress;
    private int busData;
    /**
     * RAM window [ramBase, ramEnd) in the 24-bit address space, set by setupMemoryMap from the
     * overlay.
     */
    private int ramBase;
    private int ramEnd;
    /**
     * ROM window [romBase, romEnd). ROM is also reachable from 0x400000 up to romMirrorEnd in
     * either overlay state.
     */
    private int romBase;
    private int romEnd;
    private int romMirrorEnd;
    /**
     * Registers 0-7 are data registers and 8-15 are address registers. Register 15 is the active
     * stack pointer, which setSr and enterException switch.
     */
    private final int[] registers = new int[16];

    /**
     * Stack pointer of the inactive mode. While supervisor is true the other stack sits in
     * savedSsp; while it is false it sits in savedUsp. setSr and enterException swap them this
     * way.
     */
    private int savedSsp;
    private int savedUsp;
    /**
     * Program counter, kept to 24 bits by setPc. fetchWord and fetchLong advance it without
     * masking, and every read masks the address.
     */
    private int pc;

    /**
     * Interrupt mask 0-7 from SR bits 8-10. run takes the level-1 interrupt only while it is 0.
     */
    private int irqLevel;
    /**
     * True for byte accesses, false for word and long ones. Each device block acts on one kind
     * only: ioRegisters, the SCC, statusBits and the port block need true, and the disk block
     * needs false.
     */
    private boolean busAccess;
    /**
     * True on writes, false on reads.
     */
    private boolean busWrite;

    /**
     * Operand width in bytes, 1, 2 or 4, set by decodeSize or the decoder. Some control-flow forms
     * set 0 so that setOperand does not step an address register.
     */
    private int operandSize;
    /**
     * Tells what operandValue means: 0 memory address, 1 address register number, 2 data register
     * number, 3 immediate value, 4 CCR, 5 SR. setOperand sets it, and getOperand and storeOperand
     * switch on it.
     */
    private int operandKind;
    private int operandValue;

    /**
     * Trace bit of SR. While it is set, run marks traceTrap at each burst, runs one instruction
     * and then takes vector 9.
     */
    private boolean traceFlag;
    private boolean supervisor;
    /**
     * Bit 12 of SR. It is used only in getSr and setSr round trips, and exception entry clears it.
     */
    private boolean masterMode;
    /**
     * Set by an access at 0xfffff0 or above. run takes vector irqLevel + 24 at the end of the
     * burst and clears it.
     */
    private boolean resetRequested;
    /**
     * When set at the end of a burst, run takes vector 9. setSr clears it when trace is turned
     * off, and enterException clears it.
     */
    private boolean traceTrap;
    /**
     * Set by requestIrq. run re-evaluates the interrupt line at the end of the burst and clears
     * it.
     */
    private boolean irqPending;

    /**
     * Condition codes Z, N, C, V and X. Logic ops clear C and V but leave X; add, subtract, shift
     * and rotate forms set X along with C.
     */
    private boolean zeroFlag;
    private boolean negativeFlag;
    private boolean carryFlag;
    private boolean overflowFlag;
    private boolean extendFlag;

    /**
     * Current instruction word. decodeSize and shiftOperation read fields from it.
     */
    private int opcode;
    /**
     * Maps opcode bits 6-7 to operand bytes: 0 byte, 1 word, 2 long. Value 3 also gives 4.
     */
    private static final byte[] operandSizes = {1, 2, 4, 4};
    /**
     * Maps bits 9-11 of group 0 immediate forms to aluOperation codes: 0 or, 1 and, 2 subtract, 3
     * add, 4-7 exclusive or. Values 4, 6 and 7 are decoded before this table is used, so of 4-7
     * only 5 reaches it.
     */
    private static final byte[] aluOpTable = {6, 7, 1, 0, 8, 8, 8, 8};
    private static final byte[] shiftOpTable = {9, 11, 13, 15, 15, 15, 15, 15};

    /**
     * Instructions left in the current burst. flushCycles cuts it to 1 so the burst ends after the
     * current instruction.
     */
    private int cyclesLeft;
    /**
     * Instructions that flushCycles took away; run resumes them as the next burst.
     */
    private int extraCycles;

    /**
     * Ticks left until the clock counters advance and flag bit 0 is raised. It is reset to 60 each
     * time.
     */
    private int tickCounter = 60;

    /**
     * Loads only the ROM image; RAM and devices wait for start. An IOException while reading is
     * swallowed and leaves rom null.
     */
    public MacCpuCanvas(MacEmu midlet) {
        this.midlet = midlet;
        this.setFullScreenMode(true);
        InputStream romStream = this.getClass()
                .getResourceAsStream("/bios.rom");
        try {
            // available() and a single read may each come short of the image, so the stream is
            // read to its end.
            ByteArrayOutputStream image = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            int count;
            while((count = romStream.read(chunk)) != -1) {
                image.write(chunk, 0, count);
            }
            rom = image.toByteArray();
            // ROM is mapped again at 0x400000 in both overlay states. For a 0x20000-byte image,
            // the mirror ends at 0x420000.
            romMirrorEnd = 0x400000 + rom.length;
            romStream.close();
        } catch(IOException ignore) {
        }
    }

    public final void start() {
        createDrives();
        // Asks for a collection first, so freeMemory includes space that garbage was holding.
        System.gc();
        long freeMemory = Runtime.getRuntime().freeMemory();
        int ramSize;
        // Over 4 MB free gives 4 MB, over 2 MB gives 2 MB and over 1 MB gives 1 MB; over 512 KB
        // gives 512 KB, and 512 KB or less gives 256 KB.
        if(freeMemory > 0x400000) {
            ramSize = 0x400000;
        } else if(freeMemory > 0x200000) {
            ramSize = 0x200000;
        } else if(freeMemory > 0x100000) {
            ramSize = 0x100000;
        } else if(freeMemory <= 0x80000) {
            ramSize = 0x40000;
        } else {
            ramSize = 0x80000;
        }
        // Example: 0x300000 free fails the first test and passes the second, so ram gets 0x200000
        // bytes. Exactly 0x80000 free fails every greater-than test, reaches the less-or-equal
        // branch and gets 0x40000.
        ram = new byte[ramSize];
        System.out.println("RAM Size: 0x" + Integer.toHexString(ram.length));
        createDrives();
        // Seeds the clock counters from the system time and fills pram.
        initPram();
        // reset maps overlay 1 (ROM at 0, RAM at 0x600000), so it needs both ram and rom. It must
        // come before the two reads below, which take their start values from ROM.
        reset();
        // pc comes from the long at address 4 and the stack pointer from the long at 0. setPc
        // keeps the pc to 24 bits.
        setPc(readLong(4));
        registers[15] = readLong(0);

        // SR is set field by field rather than through setSr, so no stack swap or interrupt
        // request happens. irqLevel 7 keeps the level-1 interrupt masked until guest code lowers
        // it.
        supervisor = true;
        traceTrap = false;
        irqPending = false;
        resetRequested = false;
        negativeFlag = false;
        overflowFlag = false;
        carryFlag = false;
        zeroFlag = false;
        traceFlag = false;
        masterMode = false;
        irqLevel = 7;

        // From here on, run drives the CPU state while paint and the pointer callbacks keep
        // running on the UI thread.
        cpuThread = new Thread(this);
        cpuThread.start();
    }

    /**
     * Returns devices to their power-on values without touching CPU registers or pc. start calls
     * it, and so does the supervisor reset opcode, which thereby switches overlay 1 on under
     * running code.
     */
    private void reset() {
        statusBits = 0;
        soundLevel = 0;
        soundVolume = 0;
        soundState = 0;
        lineState = 0;
        resetScc();
        for(int i = 0x0f; i >= 0; i--) {
            ioRegisters[i] = 0;
        }
        portA = 0x79;
        portADirection = 0x7f;
        portB = 0x87;
        portBDirection = 0x87;
        timerLatchHigh = 0;
        timerLatchLow = 0;
        timerHigh = 0;
        timerLow = 0;
        auxiliaryControl = 0;
        shiftRegister = 0;
        timer2High = 0;
        timer2Low = 0;
        irqEnable = 0;
        irqFlags = 0;
        peripheralControl = 0;
        shiftPending = 0;
        timer2Running = 0;
        timerRunning = 0;
        irqLine = false;

        // Overlay 1 puts ROM at 0 and RAM at 0x600000. A port A write with bit 4 clear, while that
        // pin is an output, swaps them later.
        setupMemoryMap(1);

        // Clears the disk parameter block, including the handler address at offset 20, so run
        // services no drive until guest code sets that address again.
        for(int i = 0x17; i >= 0; i--) {
            paramBlock[i] = 0;
        }
    }

    /**
     * Draws the frame from RAM one pixel at a time, 1 bits black and 0 bits white. The window is
     * at most 512 by 342 pixels and anchored at the top left. The frame is read straight from ram
     * while run may be writing it.
     */
    protected final void paint(Graphics g) {
        // Lets run skip repaint requests while this draw is in progress.
        painting = true;

        int height = this.getHeight();
        int width = this.getWidth();
        if(ram != null) {
            // Viewport
            if(width > 512) {
                width = 512;
            }
            // Rounds down to a multiple of 8 because each RAM byte covers 8 pixels; 250 becomes
            // 248.
            width &= 0x7ffffff8;
            if(height > 342) {
                height = 342;
            }

            // Boundaries
            if(scrollX < 0) {
                scrollX = 0;
            } else if(scrollX > 512 - width) {
                scrollX = 512 - width;
            }
            if(0 > 342 - height) {
                scrollX = 342 - height;
            }
            // The frame starts a fixed distance below the end of ram: 22784 bytes for videoPage 1
            // and 55552 for page 0. Example: with 0x100000 bytes of RAM, page 1 starts at index
            // 1048576 - 22784 = 1025792.
            int videoBase = ram.length - ((videoPage == 1) ?
                    22784 : 55552);
            // Skips scrollX / 8 whole bytes into each row; scrollX 272 skips 34.
            int rowStart = videoBase + (scrollX >> 3);
            int videoIndex = rowStart;

            // Rows are 64 bytes apart, so row y begins at videoBase + 64·y + scrollX / 8.
            for(int y = 0; y < height; y++) {
                for(int x = 0; x < width; x += 8) {
                    // The byte is sign-extended, but only its low 8 bits are tested as it shifts
                    // right eight times.
                    int byteVal = ram[videoIndex++];
                    // The lowest bit is drawn first, at the right end of the 8-pixel group, so bit
                    // 7 is the leftmost pixel.
                    for(int bx = 7; bx >= 0; bx--) {
                        g.setColor((byteVal & 1) != 0 ? 0 : 0xffffff);
                        g.fillRect(x + bx, y, 1, 1);
                        byteVal >>= 1;
                    }
                }
                // Each screen row is 512 pixels, 64 bytes
                rowStart += 64;
                videoIndex = rowStart;
            }
        } else {
            // Before start has allocated RAM, the whole canvas is black.
            g.setColor(0);
            g.fillRect(0, 0, width, height);
        }

        painting = false;
    }

    /**
     * Maps a canvas point to frame coordinates: x gains scrollX, and both axes are clamped to the
     * 512 by 342 frame. Example: x 10 with scrollX 272 gives 282, and y 400 becomes 341. y gets no
     * offset because paint always starts at frame row 0.
     */
    private void updateMouse(int x, int y) {
        x += scrollX;
        if(x < 0) {
            x = 0;
        } else if(x >= 512) {
            x = 512 - 1;
        }
        if(y < 0) {
            y = 0;
        } else if(y >= 342) {
            y = 342 - 1;
        }
        mouseX = x;
        mouseY = y;
    }

    /**
     * Replaces all three drive objects with new ones.
     */
    private void createDrives() {
        for(int i = 0; i < 3; i++) {
            drives[i] = new FloppyDrive();
        }
    }

    /**
     * Returns a status word for a transfer request. Drives 0-2 get 0xffbf after FloppyDrive.step,
     * and any higher drive number gets 0xffc8.
     */
    private int controlDrive(byte[] buffer,
                             int bufferOffset,
                             int drive,
                             int diskOffset,
                             int length) {
        if(drive < 3) {
            FloppyDrive.step();
            return 0xffbf;
        } else {
            return 0xffc8;
        }
    }

    /**
     * Recomputes the interrupt line from irqFlags and irqEnable. It acts only on a change, and it
     * asks run for an interrupt check only when the line rises while irqLevel is 0. A line that
     * rises under a higher mask waits until setSr changes irqLevel, which calls requestIrq itself.
     */
    private void updateIrq() {
        boolean level = (irqFlags & irqEnable) != 0;
        if(level == irqLine) {
            return;
        }
        irqLine = level;
        if(irqLine && 1 > irqLevel) {
            requestIrq();
        }
    }

    /**
     * Example: raiseIrq(6) sets 0x40 in irqFlags. The line rises only if bit 6 is also set in
     * irqEnable.
     */
    private void raiseIrq(int flag) {
        irqFlags |= 1 << flag;
        updateIrq();
    }

    /**
     * Clears the clock serial state, seeds both second counters from the system clock, and fills
     * pram with zeros plus fixed bytes.
     */
    private void initPram() {
        rtcState = 0;
        rtcData = 0;
        rtcShift = 0;
        rtcBitCount = 0;
        rtcCommand = 0;
        rtcEnable = 0;
        // Whole seconds from System.currentTimeMillis, cut to 32 bits by the cast.
        int seconds = (int) (System.currentTimeMillis() / 1000L);
        rtcSeconds[0] = seconds & 0xff;
        rtcSeconds[1] = (seconds >> 8) & 0xff;
        rtcSeconds[2] = (seconds >> 16) & 0xff;
        // >>> keeps the top byte in 0-255 even when the int is negative.
        rtcSeconds[3] = seconds >>> 24;
        rtcBackup[0] = rtcSeconds[0];
        rtcBackup[1] = rtcSeconds[1];
        rtcBackup[2] = rtcSeconds[2];
        rtcBackup[3] = rtcSeconds[3];

        // Every byte is cleared first, so only the indices set below hold nonzero values.
        for(int i = 0; i < 20; i++) {
            pram[i] = 0;
        }
        pram[0] = 0xa8;
        pram[3] = 0x22;
        pram[4] = 0xcc;
        pram[5] = 0x0a;
        pram[6] = 0xcc;
        pram[7] = 0x0a;
        pram[13] = 0x02;
        pram[14] = 0x63;
        pram[17] = 0x53;
        pram[18] = 0x04;
        pram[19] = 0x4c;
    }

    /**
     * Clears the pending two-step state and all four register banks.
     */
    private void resetScc() {
        sccPointer = 0;
        sccPointerSet = 0;
        for(int i = 0; i < 16; i++) {
            sccReadA[i] = 0;
            sccReadB[i] = 0;
            sccWriteA[i] = 0;
            sccWriteB[i] = 0;
        }
        // Right after a reset, reading register 0 of either channel gives 4.
        sccReadA[0] = 4;
        sccReadB[0] = 4;
    }

    /**
     * The four accessors index the banks with the current sccPointer, so updateScc sets the
     * pointer before calling them.
     */
    private int getSccReadA() {
        return sccReadA[sccPointer];
    }

    private void setSccWriteA(int value) {
        sccWriteA[sccPointer] = value;
    }

    private int getSccReadB() {
        return sccReadB[sccPointer];
    }

    private void setSccWriteB(int value) {
        sccWriteB[sccPointer] = value;
    }

    /**
     * Handles one SCC byte access. address is the 0-7 offset worked out in handleIoAccess.
     */
    private void updateScc(int address) {
        // Word and long accesses are ignored here, which leaves busData at 0 for reads.
        if(!busAccess) {
            return;
        }

        // Results 0 and 2 select subAddr 0 and 1, channels B and A; 4 and 6 do nothing. An odd
        // result clears all SCC registers on a read and is ignored on a write. Byte accesses only.
        if((address & 1) == 0) {
            // Even offsets 0 and 2 give subAddr 0 and 1. Offsets 4 and 6 give 2 and 3, which no
            // case handles.
            int subAddr = address >> 1;
            switch(subAddr) {
                case 0:
                    // This is a two-byte protocol. The first write picks sccPointer from its low
                    // nibble and stores its high nibble; the next write (sccPointerSet 1) stores
                    // a full byte at that index. Example: writing 0x39 then 0x5a to subAddr 1
                    // leaves sccWriteA[9] = 0x5a. A read with nothing pending first rewinds
                    // sccPointer to 0.
                    if(sccPointerSet == 0) {
                        if(busWrite) {
                            sccPointerSet = 1;
                            sccPointer = busData & 0x0f;
                            setSccWriteB(busData & 0xf0);
                        } else {
                            sccPointer = 0;
                            busData = getSccReadB();
                        }
                    } else {
                        sccPointerSet = 0;
                        if(busWrite) {
                            setSccWriteB(busData);
                        } else {
                            busData = getSccReadB();
                        }
                    }
                    break;
                case 1:
                    if(sccPointerSet == 0) {
                        if(busWrite) {
                            sccPointerSet = 1;
                            sccPointer = busData & 0x0f;
                            setSccWriteA(busData & 0xf0);
                            return;
                        } else {
                            sccPointer = 0;
                        }
                    } else {
                        sccPointerSet = 0;
                        if(busWrite) {
                            setSccWriteA(busData);
                            return;
                        }
                    }
                    // Reached by reads only. With nothing pending, this reads register 0 of
                    // channel A after the rewind. After a pointer write, it reads the chosen
                    // register and ends the two-step sequence.
                    busData = getSccReadA();
                    break;
            }
        } else if(!busWrite) {
            resetScc();
        }
    }

    /**
     * Clears mask when enabled is 0 and sets it otherwise. 0xff - mask is the complement of mask
     * within the low byte, so mask 4 clears with 0xfb; it also drops any bits above 7.
     */
    private void setStatusBits(int mask, int enabled) {
        if(enabled == 0) {
            statusBits &= 0xff - mask;
            return;
        }
        statusBits |= mask;
    }

    private void handleIoAccess() {
        // Decodes bus accesses that missed RAM and ROM. 0x580000-0x5fffff is ioRegisters;
        // 0x800000-0xbfffff is the SCC registers; 0xc00000-0xdfffff is statusBits and sound;
        // 0xe80000-0xefffff is ports, timers and interrupt flags; 0xf40000-0xf4001f is the disk
        // block; 0xfffff0 and up requests a reset. Other addresses read 0 and drop writes.
        if(busAddress < 0xc00000) {
            // Below 0xc00000: the ioRegisters window and the SCC.
            if(busAddress < 0x800000) {
                if(busAddress < 0x580000 || busAddress >= 0x600000) {
                    return;
                }

                // Offset bits 1-3 must be 0, and register = bit 0 of the offset OR offset >> 3.
                // Example: 0x580031 gives offset 0x31, 0x31 & 0xe = 0, and register 1 | 6 = 7.
                // 0x580002 is dropped.
                int offset = busAddress - 0x580000;
                if((offset & 0xe) != 0) {
                    return;
                }
                int register = (offset & 1) | (offset >> 3);
                // Offsets of 0x80 and up give register 16 or more and are dropped. Word and long
                // accesses are dropped too.
                if(register >= 0x10 || !busAccess) {
                    return;
                }

                if(busWrite) {
                    // The new byte is stored first. Then the rules below run in order on every
                    // write, whichever register changed.
                    ioRegisters[register] = busData;

                    // Bit 7 of register 1 together with bit 0 of register 5 sets bit 6 and clears
                    // bit 5 of register 2, and zeroes register 0.
                    if((ioRegisters[0x01] >> 7) == 1 &&
                            (ioRegisters[0x05] & 1) == 1) {
                        ioRegisters[0x02] |= 0x40;
                        ioRegisters[0x02] &= ~0x20;
                        ioRegisters[0x00] = 0;
                    }

                    // Bit 7 of register 3 resets the bank to fixed values and sets bit 15 of the
                    // word at 0xb22 through the memory map, so it reaches whatever is mapped
                    // there. Register 3 keeps bit 7, so this branch runs again on every later
                    // write until bit 7 is cleared. writeWord may re-enter handleIoAccess and
                    // overwrite the bus fields; nothing after it in this branch reads them.
                    if((ioRegisters[0x03] >> 7) == 1) {
                        ioRegisters[0x00] = 0;
                        ioRegisters[0x01] = 0;
                        ioRegisters[0x02] = 0x80;
                        ioRegisters[0x03] &= 0x80;
                        ioRegisters[0x04] &= 0x40;
                        ioRegisters[0x05] &= 0x40;
                        ioRegisters[0x06] = 0;
                        ioRegisters[0x07] = 0;
                        ioRegisters[0x08] = 0x80;
                        ioRegisters[0x09] = 0;
                        ioRegisters[0x0a] = 0x10;
                        ioRegisters[0x0b] = 0;
                        ioRegisters[0x0c] = 0;
                        ioRegisters[0x0d] = 0;
                        ioRegisters[0x0e] = 0;
                        ioRegisters[0x0f] = 0;
                        writeWord(0xb22, readWord(0xb22) | 0x8000);
                    } else {
                        // Otherwise bit 7 is cleared in registers 2 and 8.
                        ioRegisters[0x02] &= ~0x80;
                        ioRegisters[0x08] &= ~0x80;
                    }

                    // Bit 2 of register 0x03 sets bit 1 of register 0x08.
                    if((ioRegisters[0x03] & 4) != 0) {
                        ioRegisters[0x08] |= 2;
                        ioRegisters[0x0a] = 0x10;
                    } else {
                        ioRegisters[0x08] &= ~2;
                    }
                } else {
                    // Reads return the stored byte with no side effects.
                    busData = ioRegisters[register];
                }
            } else {
                // SCC
                if(busAddress >= 0xa00000) {
                    if(busWrite) {
                        updateScc((busAddress - 0xbffff9) & 7);
                    }
                } else if(!busWrite) {
                    updateScc((busAddress - 0x9ffff8) & 7);
                }
            }
        } else if(busAddress < 0xe80000) {
            // 0xe00000-0xe7ffff falls through with no effect.
            if(busAddress < 0xe00000) {
                // Byte accesses at odd addresses select one of 16 cases in 512-byte steps counted
                // from 0xdfe1ff. The mask repeats this 8 KB pattern through the whole block.
                // Example: 0xdfe1ff gives offset 0 (case 0), and 0xdfe3ff gives 0x200 (case 1).
                int offset = (busAddress - 0xdfe1ff) & 0x1fff;
                if(busAccess && (offset & 1) == 0) {
                    // Cases 0-13 act the same on reads and writes and leave busData as it was, so
                    // reads of them return 0.
                    switch(offset >> 9) {
                        case 0:
                            setStatusBits(1, 0);
                            break;
                        case 1:
                            setStatusBits(1, 1);
                            break;
                        case 2:
                            setStatusBits(2, 0);
                            break;
                        case 3:
                            setStatusBits(2, 1);
                            break;
                        case 4:
                            setStatusBits(4, 0);
                            break;
                        case 5:
                            setStatusBits(4, 1);
                            break;
                        case 6:
                            setStatusBits(8, 0);
                            break;
                        case 7:
                            setStatusBits(8, 1);
                            break;

                        // These two cases also copy the bit into bit 5 of soundVolume.
                        case 8:
                            soundVolume &= 0xdf;
                            setStatusBits(0x10, 0);
                            break;
                        case 9:
                            soundVolume |= 0x20;
                            setStatusBits(0x10, 1);
                            break;
                        case 10:
                            setStatusBits(0x20, 0);
                            break;
                        case 11:
                            setStatusBits(0x20, 1);
                            break;

                        case 12:
                            setStatusBits(0x40, 0);
                            break;
                        case 13:
                            setStatusBits(0x40, 1);
                            break;
                        case 14:
                            // (statusBits & 0x60) >> 6 is 1 when bit 6 is set and 0 otherwise,
                            // since bit 5 shifts out. A read therefore returns soundVolume while
                            // bit 6 is set and 0 otherwise.
                            if(!busWrite) {
                                int type = (statusBits & 0x60) >> 6;
                                switch(type) {
                                    case 1:
                                        busData = soundVolume;
                                        break;

                                    case 0:
                                        busData = 0;
                                        break;

                                    case 2:
                                        busData = 0;
                                        break;

                                    default:
                                        busData = 0;
                                        break;
                                }
                            }
                            // Any access here, read or write, clears bit 7.
                            setStatusBits(0x80, 0);
                            break;
                        case 15:
                            // Example: soundVolume 0x20 and a write of 0x13 give 0x20 + 0x13 =
                            // 0x33. While statusBits bit 4 is set the written byte is dropped, but
                            // bit 7 is still set.
                            if(busWrite) {
                                if(((statusBits & 0x10) >> 4) == 0) {
                                    soundLevel = busData;
                                    soundVolume =
                                            (soundVolume & 0xE0) +
                                                    (soundLevel &
                                                            0x1F);
                                }
                            }
                            setStatusBits(0x80, 1);
                            break;
                    }
                }
            }
        } else if(busAddress < 0xf00000) {
            // Byte accesses at even addresses select one of 16 registers in 512-byte steps counted
            // from 0xefe1fe. Example: 0xefe1fe is case 0, 0xefe3fe case 1, and 0xeffffe case 15.
            int addr = (busAddress - 0xefe1fe) % 0x2000;
            if(busAccess && (addr & 1) == 0) {
                switch(addr >> 9) {
                    case 1: // ora
                    case 0xf:
                        // Any port A access clears flag bit 0 unless one of peripheralControl bits
                        // 1-3 (0x0e) is set.
                        if((peripheralControl & 0xe) == 0) {
                            irqFlags = irqFlags & 0xfe;
                            updateIrq();
                        }
                        if(busWrite) {
                            int dir = portADirection;
                            int data = busData;
                            // Only pins set as outputs in portADirection act. Bit 6 picks
                            // videoPage 0 or 1, and bit 4 switches the overlay, which moves RAM
                            // and ROM at once under the running code. The whole byte is still
                            // stored in portA.
                            if((dir & 0x40) != 0) {
                                videoPage = (data & 0x40) >> 6;
                            }
                            if((dir & 0x10) != 0) {
                                int overlay = (data & 0x10) >> 4;
                                setupMemoryMap(overlay);
                            }
                            portA = busData;
                        } else {
                            // Only output bits are returned, plus bit 7 whenever it is an input.
                            // The result is stored back, so input bits of portA other than bit 7
                            // read 0 afterwards.
                            busData = (portA & portADirection) +
                                    ((portADirection & 0x80) == 0 ? 0x80 : 0);
                            portA = busData;
                        }
                        break;

                    case 0: // orb
                        // Any port B access clears flag bit 3 unless one of peripheralControl bits
                        // 5-7 (0xe0) is set.
                        if((peripheralControl & 0xe0) == 0) {
                            irqFlags = irqFlags & 0xf7;
                            updateIrq();
                        }
                        if(busWrite) {
                            int dir = portBDirection;
                            int data = busData;
                            if((dir & 4) != 0) {
                                // rtcEnable follows bit 2 only while that pin is an output.
                                rtcEnable = (data & 4) >> 2;
                            }
                            portB = busData;
                        } else {
                            // Reads keep only the output bits, and the result is stored back into
                            // portB.
                            busData = portB & portBDirection;
                            portB = busData;
                        }
                        break;

                    case 2:
                        if(busWrite) {
                            // Direction writes take effect for later port accesses; by themselves
                            // they change no pin.
                            portBDirection = busData;
                        } else {
                            busData = portBDirection;
                        }
                        break;
                    case 3:
                        if(busWrite) {
                            portADirection = busData;
                        } else {
                            busData = portADirection;
                        }
                        break;

                    // Any byte access here clears flag bit 6. A write sets only the latch low
                    // byte; a read gives the live counter low byte.
                    case 4:
                        irqFlags &= 0xbf;
                        updateIrq();
                        if(busWrite) {
                            timerLatchLow = busData;
                        } else {
                            busData = timerLow;
                        }
                        break;
                    case 5:
                        if(busWrite) {
                            // Writing the counter high byte loads the latch, with this byte as its
                            // high half, into the counter, clears flag bit 6 and starts the timer,
                            // so write the latch low byte (case 4 or 6) first.
                            timerLatchHigh = busData;
                            irqFlags &= 0xbf;
                            updateIrq();
                            timerHigh = timerLatchHigh;
                            timerLow = timerLatchLow;
                            timerRunning = 1;
                        } else {
                            busData = timerHigh;
                        }
                        break;
                    // The latch registers read and write with no side effects.
                    case 6:
                        if(busWrite) {
                            timerLatchLow = busData;
                        } else {
                            busData = timerLatchLow;
                        }
                        break;
                    case 7:
                        if(busWrite) {
                            timerLatchHigh = busData;
                        } else {
                            busData = timerLatchHigh;
                        }
                        break;

                    // Timer 2 has no latch, so the low byte goes straight into the counter.
                    // Reading the low byte clears flag bit 5.
                    case 8:
                        if(busWrite) {
                            timer2Low = busData;
                        } else {
                            irqFlags &= 0xdf;
                            updateIrq();
                            busData = timer2Low;
                        }
                        break;
                    // Writing the high byte clears flag bit 5 and starts timer 2, so the low byte
                    // must be written first.
                    case 9:
                        if(busWrite) {
                            timer2High = busData;
                            irqFlags &= 0xdf;
                            updateIrq();
                            timer2Running = 1;
                        } else {
                            busData = timer2High;
                        }
                        break;
                    case 10:
                        // A control write with a nonzero mode (bits 2-4) arms shiftPending. The
                        // next access here latches written data and raises flag bit 2 when the mode
                        // is 4-7. Any access disarms it, so one control write raises at most one
                        // flag.
                        if(shiftPending == 1) {
                            int mode =
                                    (auxiliaryControl & 0x1c) >> 2;
                            switch(mode) {
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    if(busWrite) {
                                        shiftRegister = busData;
                                    }
                                    raiseIrq(2);
                                    break;
                            }
                            shiftPending = 0;
                        }
                        if(!busWrite) {
                            busData = shiftRegister;
                        }
                        break;

                    case 11:
                        if(busWrite) {
                            // A zero shift mode disarms a pending shift, and any other mode arms
                            // it. Bit 6 of this byte also decides whether run reloads timer 1.
                            auxiliaryControl = busData;
                            int mode =
                                    (auxiliaryControl & 0x1c) >> 2;
                            switch(mode) {
                                case 0:
                                    shiftPending = 0;
                                    break;
                                default:
                                    shiftPending = 1;
                                    break;
                            }
                        } else {
                            busData = auxiliaryControl;
                        }
                        break;
                    case 12:
                        if(busWrite) {
                            // The port A and port B cases read this to decide whether their
                            // accesses clear their flags.
                            peripheralControl = busData;
                        } else {
                            busData = peripheralControl;
                        }
                        break;
                    case 13:
                        if(busWrite) {
                            // Bit 7 chooses whether the flags named by bits 0-6 are cleared or
                            // set. Example: 0x40 clears bit 6, and 0xc0 sets it.
                            if((busData & 0x80) == 0) {
                                irqFlags = irqFlags &
                                        (0x7F - busData);
                            } else {
                                irqFlags = irqFlags |
                                        (busData & 0x7f);
                            }
                            updateIrq();
                        } else {
                            busData = irqFlags;
                            // Bit 7 reads as 1 while a flag is both set and enabled, as updateIrq
                            // drives the interrupt line.
                            if((irqFlags & irqEnable) != 0) {
                                busData = busData | 0x80;
                            }
                        }
                        break;
                    case 14:
                        if(busWrite) {
                            // The enable mask follows the same rule. Example: 0x82 enables flag 1,
                            // which run raises every tick, and 0x02 disables it.
                            if((busData & 0x80) == 0) {
                                irqEnable = irqEnable &
                                        (0x7F - busData);
                            } else {
                                irqEnable = irqEnable |
                                        (busData & 0x7f);
                            }
                            updateIrq();
                        } else {
                            busData = irqEnable;
                        }
                        break;
                }
            }
            // Disk controller
        } else if(busAddress >= 0xf40000 && busAddress < 0xf40020) {
            // Only word accesses at even offsets below 0x18 act here. A long access arrives as two
            // word accesses at base and base + 2, which fill one long field. Reads give the stored
            // word, such as the status at offset 2 after a command.
            int base = busAddress - 0xf40000;
            if(!busAccess && (base & 1) == 0 && base < 0x18) {
                if(busWrite) {
                    System.out.println("Disk set var[" + base + "] = " +
                            Integer.toHexString(busData));
                    // Each word is stored big-endian in paramBlock before any command runs.
                    writeShort(paramBlock, base, busData);

                    // Writing offset 0 runs the command in busData at once, using the drive,
                    // offset, length and position already stored. Guest code must therefore write
                    // those fields before the command word.
                    if(base == 0) {
                        // Unsigned, 0-65535, so the drive number is never negative.
                        int drive = readShort(paramBlock, 4);
                        // Drive 3 and up is no such drive and has no header.
                        int header = drive < 3 ? driveOffsets[drive] : 0;
                        int status;
                        switch(busData) {
                            // Commands 0 and 1 pass controlDrive the ram array, the position at
                            // 0x10, the drive, header plus offset, and the length at 0xc. Both
                            // then overwrite the length field with diskSize.
                            case 0: {
                                int offset = readInt(paramBlock, 8);
                                int len = readInt(paramBlock, 0xc);
                                int pos = readInt(paramBlock, 0x10);
                                status = controlDrive(ram, pos, drive,
                                        header + offset, len);
                                writeInt(paramBlock, 0xc, diskSize);
                                break;
                            }
                            case 1: {
                                int offset = readInt(paramBlock, 8);
                                int len = readInt(paramBlock, 0xc);
                                int pos = readInt(paramBlock, 0x10);
                                status = controlDrive(ram, pos, drive,
                                        header + offset, len);
                                writeInt(paramBlock, 0xc, diskSize);
                                break;
                            }
                            // Command 2 reports status 0 for drives 0-2.
                            case 2: {
                                if(drive < 3) {
                                    FloppyDrive.step();
                                    status = 0;
                                } else {
                                    status = 0xffc8;
                                }
                                break;
                            }
                            case 3: {
                                if(drive < 3) {
                                    FloppyDrive.step();
                                    status = 0xffbf;
                                } else {
                                    status = 0xffc8;
                                }
                                break;
                            }
                            case 4: {
                                if(drive < 3) {
                                    FloppyDrive.step();
                                    status = 0xffbf;
                                } else {
                                    status = 0xffc8;
                                }
                                break;
                            }
                            // Command 5 also stores diskSize minus the drive's header size in the
                            // length field.
                            case 5: {
                                if(drive < 3) {
                                    FloppyDrive.step();
                                    status = 0xffbf;
                                } else {
                                    status = 0xffc8;
                                }
                                writeInt(paramBlock, 0xc,
                                        diskSize - header);
                                break;
                            }
                            // Unknown commands store -1, which writeShort keeps as 0xffff.
                            default:
                                status = -1;
                                break;
                        }
                        // Every branch sets status, so each command leaves its status word at
                        // offset 2.
                        writeShort(paramBlock, 2, status);
                    }
                } else {
                    busData = readShort(paramBlock, base);
                }
            }
        } else if(busAddress >= 0xfffff0) {
            // Ends the current burst, so run takes the reset vector right after this instruction.
            resetRequested = true;
            flushCycles();
        }
    }

    /**
     * Overlay 1 puts ROM at 0 and RAM at 0x600000, with a window of at most 1 MB, so with 4 MB of
     * ram only the first 0x100000 bytes are reachable there. Overlay 0 puts RAM at 0 and ROM at
     * 0x400000. Example: 0x80000 bytes of ram in overlay 1 span 0x600000-0x67ffff.
     */
    private void setupMemoryMap(int overlay) {
        if(overlay != 0) {
            ramBase = 0x600000;
            if(ram.length >= 0x100000) {
                ramEnd = 0x700000;
            } else {
                ramEnd = ramBase + ram.length;
            }
            romBase = 0x000000;
        } else {
            ramBase = 0x000000;
            ramEnd = ramBase + ram.length;
            romBase = 0x400000;
        }
        // Needs rom already loaded; its length sets the window end in both states.
        romEnd = romBase + rom.length;
    }

    /**
     * Big-endian: bytes 0x12, 0x34 give 0x1234, always in 0-65535.
     */
    private static int readShort(byte[] data, int offset) {
        return (data[offset + 1] & 0xff) | ((data[offset] & 0xff) << 8);
    }

    /**
     * Big-endian 32-bit read. A first byte of 0x80 or more gives a negative int.
     */
    private static int readInt(byte[] data, int offset) {
        return (data[offset + 3] & 0xff) |
                ((data[offset + 2] & 0xff) << 8) |
                ((data[offset + 1] & 0xff) << 16) |
                ((data[offset] & 0xff) << 24);
    }

    /**
     * Stores the low 16 bits big-endian; higher bits of value are dropped.
     */
    private static void writeShort(byte[] data, int offset, int value) {
        data[offset + 1] = (byte) value;
        data[offset] = (byte) (value >> 8);
    }

    private static void writeInt(byte[] data, int offset, int value) {
        data[offset + 3] = (byte) value;
        data[offset + 2] = (byte) (value >> 8);
        data[offset + 1] = (byte) (value >> 16);
        data[offset] = (byte) (value >> 24);
    }

    /**
     * Resolves a 24-bit address by testing RAM first, then the ROM mirror at 0x400000, then the
     * ROM window. Any other address becomes a byte device access whose busData is cut to 8 bits.
     */
    private int readByte(int address) {
        byte[] buf;
        int base;

        // Only the low 24 bits select a location, so 0xff000010 reads address 0x10.
        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            base = address - ramBase;
            buf = ram;
        } else if(address >= 0x400000 && address < romMirrorEnd) {
            base = address - 0x400000;
            buf = rom;
        } else if(address >= romBase && address < romEnd) {
            base = address - romBase;
            buf = rom;
        } else {
            // IO
            busAddress = address;
            busData = 0;
            busAccess = true;
            busWrite = false;
            handleIoAccess();
            return busData & 0xff;
        }
        return buf[base] & 0xff;
    }

    /**
     * Uses the same lookup as readByte, but device accesses are marked as word accesses (busAccess
     * false), which the byte-only device blocks ignore. The result is cut to 16 bits.
     */
    private int readWord(int address) {
        byte[] buf;
        int base;

        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            base = address - ramBase;
            buf = ram;
        } else if(address >= 0x400000 && address < romMirrorEnd) {
            base = address - 0x400000;
            buf = rom;
        } else if(address >= romBase && address < romEnd) {
            base = address - romBase;
            buf = rom;
        } else {
            // IO
            busAddress = address;
            busData = 0;
            busWrite = false;
            busAccess = false;
            handleIoAccess();
            return busData & 0xffff;
        }
        return (buf[base + 1] & 0xff) | ((buf[base] & 0xff) << 8);
    }

    /**
     * Memory longs are read big-endian in one step. A device long becomes two word accesses: the
     * high half at address and the low half at address + 2.
     */
    private int readLong(int address) {
        byte[] buf;
        int base;

        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            base = address - ramBase;
            buf = ram;
        } else if(address >= 0x400000 && address < romMirrorEnd) {
            base = address - 0x400000;
            buf = rom;
        } else if(address >= romBase && address < romEnd) {
            base = address - romBase;
            buf = rom;
        } else {
            // IO
            busAddress = address;
            busData = 0;
            busWrite = false;
            busAccess = false;
            handleIoAccess();
            int data = busData;

            busAddress = address + 2;
            busData = 0;
            busWrite = false;
            busAccess = false;
            handleIoAccess();
            // data << 16 keeps only the low 16 bits of the first half.
            return (data << 16) | (busData & 0xffff);
        }
        return (buf[base + 3] & 0xff) | ((buf[base + 2] & 0xff) << 8) |
                ((buf[base + 1] & 0xff) << 16) |
                ((buf[base] & 0xff) << 24);
    }

    /**
     * Only RAM is written directly. Every other address, ROM included, goes to handleIoAccess as a
     * byte write, which drops it unless a device window takes it.
     */
    private void writeByte(int address, int value) {
        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            ram[address - ramBase] = (byte) value;
        } else {
            // IO
            busAddress = address;
            busData = value & 0xff;
            busWrite = true;
            busAccess = true;
            handleIoAccess();
        }
    }

    /**
     * Stores the low 16 bits big-endian in RAM, or passes them on as a word device write.
     */
    private void writeWord(int address, int value) {
        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            address -= ramBase;
            ram[address + 1] = (byte) value;
            ram[address] = (byte) (value >> 8);
        } else {
            // IO
            busAddress = address;
            busData = value & 0xffff;
            busAccess = false;
            busWrite = true;
            handleIoAccess();
        }
    }

    /**
     * A device long write becomes two word writes, high half first.
     */
    private void writeLong(int address, int value) {
        address &= 0xffffff;
        if(address >= ramBase && address < ramEnd) {
            address -= ramBase;
            ram[address + 3] = (byte) value;
            ram[address + 2] = (byte) (value >> 8);
            ram[address + 1] = (byte) (value >> 16);
            ram[address] = (byte) (value >> 24);
        } else {
            busAddress = address;
            busData = value >>> 16;
            busAccess = false;
            busWrite = true;
            handleIoAccess();

            busAddress = address + 2;
            busData = value & 0xffff;
            busAccess = false;
            busWrite = true;
            handleIoAccess();
        }
    }

    /**
     * Evaluates the 4-bit condition field from the flags. 0 is always true and 1 never is. 2-3
     * test C and Z together, 4-11 test single flags, and 12-15 combine N, V and Z. Example:
     * compareOperands with source 5 and destination 3 computes 3 - 5 = -2, so N is set, V is clear
     * and condition 13 holds.
     */
    private boolean testCondition(int condition) {
        switch(condition) {
            case 0:
                return true;
            case 1:
                return false;
            case 2:
                return (!carryFlag && !zeroFlag);
            case 3:
                return (carryFlag || zeroFlag);
            case 4:
                return !carryFlag;
            case 5:
                return carryFlag;
            case 6:
                return !zeroFlag;
            case 7:
                return zeroFlag;
            case 8:
                return !overflowFlag;
            case 9:
                return overflowFlag;
            case 10:
                return !negativeFlag;
            case 11:
                return negativeFlag;
            case 12:
                return negativeFlag == overflowFlag;
            case 13:
                return negativeFlag != overflowFlag;
            case 14:
                return (!zeroFlag && negativeFlag == overflowFlag);
            case 15:
                // Condition 15 is the complement of 14: Z is set, or N differs from V.
                return !(!zeroFlag && negativeFlag == overflowFlag);
        }
        return false;
    }

    /**
     * Packs the flags into the 16-bit SR. Example: supervisor with irqLevel 7 and Z set gives
     * 0x2000 | 0x700 | 0x4 = 0x2704.
     */
    private int getSr() {
        return (traceFlag ? 0x8000 : 0) | (supervisor ? 0x2000 : 0) |
                (masterMode ? 0x1000 : 0) | (irqLevel << 8) |
                (extendFlag ? 0x10 : 0) | (negativeFlag ? 0x8 : 0) |
                (zeroFlag ? 0x4 : 0) | (overflowFlag ? 0x2 : 0) |
                (carryFlag ? 0x1 : 0);
    }

    /**
     * Takes the low five bits; higher bits of value are ignored.
     */
    private void setCcr(int value) {
        extendFlag = (value & 0x10) != 0;
        negativeFlag = (value & 0x8) != 0;
        zeroFlag = (value & 0x4) != 0;
        overflowFlag = (value & 0x2) != 0;
        carryFlag = (value & 0x1) != 0;
    }

    /**
     * Loads every SR field, then handles the side effects in order. It swaps stack pointers on a
     * mode change, asks for an interrupt check when the mask changed, and arms or cancels tracing.
     */
    private void setSr(int value) {
        boolean wasSupervisor = supervisor;
        int previousIrq = irqLevel;

        setCcr(value);
        traceFlag = (value & 0x8000) != 0;
        supervisor = (value & 0x2000) != 0;
        masterMode = (value & 0x1000) != 0;
        irqLevel = (value >> 8) & 7;

        // On leaving supervisor, the current stack goes to savedUsp and savedSsp comes back; on
        // entering, the reverse happens. Example: in supervisor with A7 = 0x1000 and savedSsp =
        // 0x2000, clearing bit 13 leaves A7 = 0x2000 and savedUsp = 0x1000.
        if(wasSupervisor != supervisor) {
            if(wasSupervisor) {
                savedUsp = registers[15];
                registers[15] = savedSsp;
            } else {
                savedSsp = registers[15];
                registers[15] = savedUsp;
            }
        }

        // A changed mask may unmask a line that is already high, so run must look again.
        if(irqLevel != previousIrq) {
            requestIrq();
        }

        // Ending the burst lets run mark traceTrap before the next instruction runs.
        if(traceFlag) {
            flushCycles();
        } else {
            traceTrap = false;
        }
    }

    /**
     * Reads the word at pc through the memory map and steps pc by 2. Operand extension words are
     * taken the same way, in the order setOperand asks for them.
     */
    private int fetchWord() {
        int word = readWord(pc);
        pc += 2;
        return word;
    }

    private int fetchLong() {
        int value = readLong(pc);
        pc += 4;
        return value;
    }

    private void setPc(int value) {
        pc = value & 0xffffff;
    }

    /**
     * Takes a handler address, not a vector number. It switches to the supervisor stack if needed,
     * then pushes pc as a long and the SR captured before the switch. The SR word therefore sits 2
     * bytes below the pc, and the return form in run pops them in that order. irqLevel is left
     * alone; run sets it after an interrupt entry.
     */
    private void enterException(int vector) {
        int sr = getSr();
        // Entering from non-supervisor mode saves A7 in savedSsp and loads the stack kept in
        // savedUsp, matching the swap in setSr.
        if(!supervisor) {
            savedSsp = registers[15];
            registers[15] = savedUsp;
            supervisor = true;
        }
        registers[15] -= 4;
        writeLong(registers[15], pc);
        registers[15] -= 2;
        writeWord(registers[15], sr);
        setPc(vector);
        // Trace and bit 12 are cleared after SR was captured, so the pushed SR still holds their
        // old values.
        traceTrap = false;
        masterMode = false;
        traceFlag = false;
    }

    /**
     * Vector n's handler address is the long at 4n, read through the current memory map; vector 4
     * reads address 16.
     */
    private void vectorException(int vectorIndex) {
        enterException(readLong(vectorIndex << 2));
    }

    /**
     * Reads an extension word. Bits 12-15 pick any of the 16 registers; bit 11 set uses that
     * register whole, and bit 11 clear uses its sign-extended low word. The low byte is a signed
     * displacement. Example: base 0x1000 and extension 0x9804 with A1 = 0x20 give 0x1000 + 4 +
     * 0x20 = 0x1024.
     */
    private int indexedAddress(int base) {
        int extension = fetchWord();
        int reg = registers[(extension >> 12) & 0xf];
        if((extension & 0x800) == 0) {
            reg = (short) reg;
        }
        return base + (byte) extension + reg;
    }

    /**
     * Decodes a mode and register into operandKind and operandValue and performs every side effect
     * of the mode: extension words are fetched from pc and address registers are stepped. It must
     * run exactly once per operand and in the operands' order, since a second call would fetch
     * again or step the register twice.
     */
    private void setOperand(int mode, int reg) {
        switch(mode) {
            case 0:
                operandKind = 2;
                operandValue = reg;
                break;
            case 1:
                operandKind = 1;
                operandValue = reg;
                break;
            case 2:
                operandKind = 0;
                operandValue = registers[reg + 8];
                break;
            case 3:
                operandKind = 0;
                operandValue = registers[reg + 8];
                // Byte steps on A7 move by 2, so the stack stays word aligned. operandSize 0
                // leaves the register unchanged.
                if(reg == 7 && operandSize == 1) {
                    registers[reg + 8] += 2;
                } else {
                    registers[reg + 8] += operandSize;
                }
                break;
            case 4:
                operandKind = 0;
                // The register is lowered before its value is used, by the same amounts as in the
                // postincrement case.
                if(reg == 7 && operandSize == 1) {
                    registers[reg + 8] -= 2;
                } else {
                    registers[reg + 8] -= operandSize;
                }
                operandValue = registers[reg + 8];
                break;
            case 5:
                operandKind = 0;
                // Register plus a signed 16-bit displacement taken from the next word.
                operandValue = registers[reg + 8] + (short) fetchWord();
                break;
            case 6:
                operandKind = 0;
                operandValue = indexedAddress(registers[reg + 8]);
                break;
            case 7:
                switch(reg) {
                    // Absolute short address. The word is sign-extended, so 0x8000 means
                    // 0xffff8000 before the readers mask it to 24 bits.
                    case 0:
                        operandKind = 0;
                        operandValue = (short) fetchWord();
                        break;
                    case 1:
                        operandKind = 0;
                        operandValue = fetchLong();
                        break;
                    case 2:
                        // pc is captured before the displacement word is fetched, so the
                        // displacement counts from that word's address. Example: an extension word
                        // at 0x2002 holding 0x0010 gives 0x2012.
                        operandKind = 0;
                        operandValue = pc;
                        operandValue += (short) fetchWord();
                        break;
                    // pc-relative indexed form; the base is the extension word's address.
                    case 3:
                        operandKind = 0;
                        operandValue = indexedAddress(pc);
                        break;
                    // Immediate operand taken from the instruction stream. A byte immediate still
                    // occupies a whole word, with its value in the low byte.
                    case 4:
                        operandKind = 3;
                        switch(operandSize) {
                            case 1:
                                operandValue = (byte) readByte(pc + 1);
                                pc += 2;
                                break;
                            case 2:
                                operandValue = (short) fetchWord();
                                break;
                            case 4:
                                operandValue = fetchLong();
                                break;
                        }
                        break;
                }
                break;
            // Modes 8, 10 and 11 are not instruction fields but values the decoder passes in: 8
            // turns reg into an immediate, 10 names the CCR and 11 names the SR.
            case 8:
                operandKind = 3;
                operandValue = reg;
                break;
            case 10:
                operandKind = 4;
                break;
            case 11:
                operandKind = 5;
                break;
        }
    }

    /**
     * Memory and register values come back sign-extended from operandSize, so value < 0 tests the
     * operand's own top bit. An address-register destination is read whole where it is used.
     */
    private int getOperand() {
        int value;
        switch(operandKind) {
            case 0:
                switch(operandSize) {
                    case 1:
                        value = (byte) readByte(operandValue);
                        break;
                    case 2:
                        value = (short) readWord(operandValue);
                        break;
                    default:
                        value = readLong(operandValue);
                        break;
                }
                break;
            case 1:
            case 2:
                // operandKind 1 adds 8 to the register number to reach the address registers.
                value = registers[operandKind == 1 ? operandValue + 8 : operandValue];
                switch(operandSize) {
                    case 1:
                        value = (byte) value;
                        break;
                    case 2:
                        value = (short) value;
                        break;
                }
                break;
            case 3:
                value = operandValue;
                break;
            case 4:
                // CCR reads give the low byte of SR, which holds the five flags.
                value = getSr() & 0xff;
                break;
            default:
                value = getSr();
                break;
        }
        return value;
    }

    /**
     * Writes a result back to the operand chosen by setOperand. Address registers take all 32 bits
     * whatever the size, data registers keep the bits above the size, and kinds 4 and 5 load the
     * CCR or SR. An immediate destination moves pc back one word and traps through vector 4.
     */
    private void storeOperand(int value) {
        switch(operandKind) {
            case 0:
                switch(operandSize) {
                    case 1:
                        writeByte(operandValue, value);
                        break;
                    case 2:
                        writeWord(operandValue, value);
                        break;
                    case 4:
                        writeLong(operandValue, value);
                        break;
                }
                break;
            case 1:
                registers[operandValue + 8] = value;
                break;
            case 2:
                switch(operandSize) {
                    case 1:
                        registers[operandValue] =
                                (registers[operandValue] & 0xffffff00) |
                                        (value & 0xff);
                        break;
                    case 2:
                        registers[operandValue] =
                                (registers[operandValue] & 0xffff0000) |
                                        (value & 0xffff);
                        break;
                    case 4:
                        registers[operandValue] = value;
                        break;
                }
                break;
            case 4:
                setCcr(value);
                break;
            case 5:
                setSr(value);
                break;
            default:
                pc -= 2;
                vectorException(4);
                break;
        }
    }

    /**
     * Copies source to destination, sets N and Z from the sign-extended value and clears C and V.
     * An address-register destination leaves every flag as it was. Example: moving byte 0x80 sets
     * N because getOperand returns -128.
     */
    private void moveOperand(int srcMode,
                             int srcReg,
                             int dstMode,
                             int dstReg) {
        setOperand(srcMode, srcReg);
        int value = getOperand();
        setOperand(dstMode, dstReg);
        if(operandKind != 1) {
            carryFlag = false;
            overflowFlag = false;
            zeroFlag = value == 0;
            negativeFlag = value < 0;
        }
        storeOperand(value);
    }

    /**
     * Does the same copy with no flag changes. It is used for moves into and out of the CCR and
     * SR, where storeOperand itself loads the flags.
     */
    private void copyOperand(int srcMode,
                             int srcReg,
                             int dstMode,
                             int dstReg) {
        setOperand(srcMode, srcReg);
        int value = getOperand();
        setOperand(dstMode, dstReg);
        storeOperand(value);
    }

    /**
     * Ops: 0 add, 1 subtract, 2 add with extend, 3 subtract with extend, 4 and 5 decimal add and
     * subtract with extend, 6 or, 7 and, 8 exclusive or, 9-16 shifts and rotates (see
     * shiftOperation). value1 is the source and value2 the destination and result, both
     * sign-extended.
     */
    private void aluOperation(int srcMode,
                              int srcReg,
                              int dstMode,
                              int dstReg,
                              int op) {
        // The source is set up and read before the destination, so extension words come in
        // instruction order and a shared register sees the source's side effect first.
        setOperand(srcMode, srcReg);
        int value1 = getOperand();
        setOperand(dstMode, dstReg);
        int value2 = getOperand();

        // Address-register destinations use the whole 32-bit register, allow only add and
        // subtract, and change no flags. Example: A0 = 0x1000 plus word source 0xfffe
        // (sign-extended to -2) gives 0xffe.
        if(dstMode == 1) {
            value2 = registers[dstReg + 8];
            switch(op) {
                case 0:
                    value2 += value1;
                    break;
                case 1:
                    value2 -= value1;
                    break;
                default:
                    pc -= 2;
                    vectorException(4);
                    return;
            }
        } else {
            switch(op) {
                case 0: {
                    // C is derived from the signs of the inputs and the result. Example: byte 0x80
                    // + 0x80 is -128 + -128 = -256, cut to 0; both inputs are negative, so Z, V
                    // and C are set and N is clear.
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    value2 += value1;
                    if(operandSize == 1) {
                        value2 = (byte) value2;
                    } else if(operandSize == 2) {
                        value2 = (short) value2;
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag =
                            ((sign1 && sign2 && !negativeFlag) ||
                                    (!sign1 && !sign2 && negativeFlag));
                    carryFlag =
                            ((sign1 && sign2) ||
                                    (!negativeFlag &&
                                            (sign2 || sign1)));
                    extendFlag = carryFlag;
                    break;
                }
                case 1: {
                    // Example: byte 1 - 2 gives -1. Both inputs are non-negative and the result is
                    // negative, so N and C are set and V is clear.
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    value2 -= value1;
                    if(operandSize == 1) {
                        value2 = (byte) value2;
                    } else if(operandSize == 2) {
                        value2 = (short) value2;
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = sign1 != sign2 && negativeFlag != sign2;
                    carryFlag =
                            (sign1 && !sign2) ||
                                    (negativeFlag && (!sign2 || sign1));
                    extendFlag = carryFlag;
                    break;
                }
                case 2: {
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    value2 += value1 + (extendFlag ? 1 : 0);
                    if(operandSize == 1) {
                        value2 = (byte) value2;
                    } else if(operandSize == 2) {
                        value2 = (short) value2;
                    }
                    // Z is only cleared here, never set. A chain of extended operations therefore
                    // ends with Z set only if Z was set before the chain and every part was zero.
                    if(value2 != 0) {
                        zeroFlag = false;
                    }
                    negativeFlag = value2 < 0;
                    carryFlag =
                            (sign1 && sign2) ||
                                    (!negativeFlag && (sign2 || sign1));
                    extendFlag = carryFlag;
                    overflowFlag =
                            ((sign1 && sign2 && !negativeFlag) ||
                                    (!sign1 && !sign2 && negativeFlag));
                    break;
                }
                case 3: {
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    value2 = value2 - value1 - (extendFlag ? 1 : 0);
                    if(operandSize == 1) {
                        value2 = (byte) value2;
                    } else if(operandSize == 2) {
                        value2 = (short) value2;
                    }
                    // Z behaves as in the extended add.
                    if(value2 != 0) {
                        zeroFlag = false;
                    }
                    negativeFlag = value2 < 0;
                    overflowFlag =
                            ((!sign1 && sign2 && !negativeFlag) ||
                                    (sign1 && !sign2 && negativeFlag));
                    carryFlag =
                            (sign1 && !sign2) ||
                                    (negativeFlag && (!sign2 || sign1));
                    extendFlag = carryFlag;
                    break;
                }
                case 4: {
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    // Decimal add on two packed digits. Example: 0x19 + 0x28 with X clear: the low
                    // digits give 9 + 8 = 17 > 9, so 0x10 + 0x20 + 17 = 0x41, plus 6 gives 0x47
                    // with no carry. 0x99 + 0x01 reaches 0xa0, which exceeds 0x90, so C and X are
                    // set and adding 96 wraps the byte to 0.
                    int add = (value1 & 0xf) + (value2 & 0xf) +
                            (extendFlag ? 1 : 0);
                    int tmp =
                            (value1 & 0xf0) + (value2 & 0xf0) + add;
                    if(add > 9) {
                        tmp += 6;
                    }
                    carryFlag = extendFlag = (tmp & 0x1f0) > 0x90;
                    if(carryFlag) {
                        tmp += 96;
                    }
                    value2 = (byte) tmp;
                    if(value2 != 0) {
                        zeroFlag = false;
                    }
                    negativeFlag = value2 < 0;
                    overflowFlag =
                            sign1 != sign2 && negativeFlag != sign2;
                    break;
                }
                case 5: {
                    boolean sign1 = value1 < 0;
                    boolean sign2 = value2 < 0;
                    // Example: 0x42 - 0x15 with X clear: the low digits give 2 - 5 = -3, a borrow,
                    // so the digit becomes (-9) & 0xf = 7. The high part is 0x40 - 0x10 - 0x10 =
                    // 0x20, giving 0x27 with no carry.
                    int add = (value2 & 0xf) - (value1 & 0xf) -
                            (extendFlag ? 1 : 0);
                    int tmp = (value2 & 0xf0) - (value1 & 0xf0);
                    // A borrow out of the low digit takes 6 off it and one off the high digit.
                    if(add < 0) {
                        add -= 6;
                        tmp -= 0x10;
                    }
                    int result = tmp + (add & 0x0f);
                    carryFlag = extendFlag = (tmp & 0x1f0) > 0x90;
                    if(carryFlag) {
                        result -= 96;
                    }
                    value2 = (byte) result;
                    if(value2 != 0) {
                        zeroFlag = false;
                    }
                    negativeFlag = value2 < 0;
                    overflowFlag =
                            sign1 != sign2 && negativeFlag != sign2;
                    break;
                }
                // Logic ops clear C and V and leave X as it was.
                case 6:
                    value2 |= value1;
                    carryFlag = false;
                    overflowFlag = false;
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    break;
                case 7:
                    value2 &= value1;
                    carryFlag = false;
                    overflowFlag = false;
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    break;
                case 8:
                    value2 ^= value1;
                    carryFlag = false;
                    overflowFlag = false;
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    break;
                case 9: {
                    // Shift counts use the low 6 bits, and counts over 32 give 0. The operand is
                    // shifted by count - 1 first, so the last bit out sits in the sign of the
                    // sized value and becomes C and X. Example: byte 0x41 shifted by 1 leaves C
                    // clear and gives 0x82, read as -126.
                    int shift = value1 & 0x3f;
                    int original = value2;
                    if(shift == 0) {
                        carryFlag = false;
                        overflowFlag = false;
                    } else {
                        int tmp;
                        if(shift > 32) {
                            tmp = 0;
                        } else {
                            tmp = value2 << (shift - 1);
                        }
                        if(operandSize == 1) {
                            tmp = (byte) tmp;
                        } else if(operandSize == 2) {
                            tmp = (short) tmp;
                        }
                        carryFlag = extendFlag = tmp < 0;
                        value2 = tmp << 1;
                        if(operandSize == 1) {
                            value2 = (byte) value2;
                        } else if(operandSize == 2) {
                            value2 = (short) value2;
                        }
                    }
                    // Overflow when shifting back does not restore the operand
                    int check;
                    // Example: for that 0x82 result, -(126 >>> 1) = -63, which differs from 65, so
                    // V is set.
                    if(value2 < 0) {
                        check = -(-value2 >>> shift);
                    } else {
                        check = value2 >>> shift;
                    }
                    overflowFlag = (check != original);
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    break;
                }
                case 10: {
                    // Arithmetic right shift, done by complementing a negative operand, shifting
                    // logically and complementing back; this also flips the bit shifted out.
                    // Example: byte -4 (0xfc) shifted by 1 becomes 3, shifts to 1 with a 1 out,
                    // and returns as -2 (0xfe) with C clear. N keeps the input sign.
                    int shift = value1 & 0x3f;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    // A zero count clears C and leaves the value and X unchanged.
                    if(shift == 0) {
                        carryFlag = false;
                    } else {
                        if(negativeFlag) {
                            value2 ^= 0xffffffff;
                        }
                        if(operandSize == 1) {
                            value2 &= 0xff;
                        } else if(operandSize == 2) {
                            value2 &= 0xffff;
                        }
                        int tmp;
                        if(shift > 32) {
                            tmp = 0;
                        } else {
                            tmp = value2 >>> (shift - 1);
                        }
                        carryFlag = (tmp & 1) != 0;
                        tmp >>>= 1;
                        if(negativeFlag) {
                            carryFlag = !carryFlag;
                            tmp ^= 0xffffffff;
                        }
                        value2 = tmp;
                        extendFlag = carryFlag;
                    }
                    zeroFlag = value2 == 0;
                    break;
                }
                case 11: {
                    // Logical left shift: the same steps as case 9, except that V is always
                    // cleared.
                    int shift = value1 & 0x3f;
                    if(shift == 0) {
                        carryFlag = false;
                    } else {
                        int tmp;
                        if(shift > 32) {
                            tmp = 0;
                        } else {
                            tmp = value2 << (shift - 1);
                        }
                        if(operandSize == 1) {
                            tmp = (byte) tmp;
                        } else if(operandSize == 2) {
                            tmp = (short) tmp;
                        }
                        carryFlag = extendFlag = tmp < 0;
                        tmp <<= 1;
                        if(operandSize == 1) {
                            tmp = (byte) tmp;
                        } else if(operandSize == 2) {
                            tmp = (short) tmp;
                        }
                        value2 = tmp;
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                case 12: {
                    // The operand is first cut to its size, so zeros shift in from the top.
                    // Example: word 0x8001 shifted by 1 gives 0x4000 with C set.
                    int shift = value1 & 0x3f;
                    if(shift == 0) {
                        carryFlag = false;
                    } else {
                        if(operandSize == 1) {
                            value2 &= 0xff;
                        } else if(operandSize == 2) {
                            value2 &= 0xffff;
                        }
                        int tmp;
                        if(shift > 32) {
                            tmp = 0;
                        } else {
                            tmp = value2 >>> (shift - 1);
                        }
                        carryFlag = extendFlag = (tmp & 1) != 0;
                        tmp >>>= 1;
                        value2 = tmp;
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                case 13: {
                    // Rotate left through X, one bit per pass: the top bit goes to C and X while
                    // the old X enters bit 0. A zero count copies X into C.
                    int shift = value1 & 0x3f;
                    if(shift == 0) {
                        carryFlag = extendFlag;
                    } else {
                        for(; shift != 0; shift--) {
                            carryFlag = value2 < 0;
                            value2 <<= 1;
                            if(extendFlag) {
                                value2 |= 1;
                            }
                            if(operandSize == 1) {
                                value2 = (byte) value2;
                            } else if(operandSize == 2) {
                                value2 = (short) value2;
                            }
                            extendFlag = carryFlag;
                        }
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                case 14: {
                    int shift = value1 & 0x3f;
                    // bit is the top bit of the operand size: 0x80, 0x8000 or 0x80000000.
                    int bit = 1 << ((operandSize << 3) - 1);
                    if(shift != 0) {
                        if(operandSize == 1) {
                            value2 &= 0xff;
                        } else if(operandSize == 2) {
                            value2 &= 0xffff;
                        }
                        for(; shift != 0; shift--) {
                            carryFlag = (value2 & 1) != 0;
                            value2 >>>= 1;
                            if(extendFlag) {
                                value2 |= bit;
                            }
                            extendFlag = carryFlag;
                        }
                        if(operandSize == 1) {
                            value2 = (byte) value2;
                        } else if(operandSize == 2) {
                            value2 = (short) value2;
                        }
                    } else {
                        carryFlag = extendFlag;
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                case 15: {
                    // Rotate left without X: the top bit wraps into bit 0 and is also left in C. X
                    // is untouched.
                    int shift = value1 & 0x3f;
                    if(shift == 0) {
                        carryFlag = false;
                    } else {
                        for(; shift != 0; shift--) {
                            carryFlag = value2 < 0;
                            value2 <<= 1;
                            if(carryFlag) {
                                value2 |= 1;
                            }
                            if(operandSize == 1) {
                                value2 = (byte) value2;
                            } else if(operandSize == 2) {
                                value2 = (short) value2;
                            }
                        }
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                case 16: {
                    // Rotate right without X: bit 0 wraps to the top bit of the size and is also
                    // left in C.
                    int shift = value1 & 0x3f;
                    int bit = 1 << (operandSize << 3) - 1;
                    if(shift == 0) {
                        carryFlag = false;
                    } else {
                        if(operandSize == 1) {
                            value2 &= 0xff;
                        } else if(operandSize == 2) {
                            value2 &= 0xffff;
                        }
                        for(; shift != 0; shift--) {
                            carryFlag = (value2 & 1) != 0;
                            value2 >>>= 1;
                            if(carryFlag) {
                                value2 |= bit;
                            }
                        }
                        if(operandSize == 1) {
                            value2 = (byte) value2;
                        } else if(operandSize == 2) {
                            value2 = (short) value2;
                        }
                    }
                    zeroFlag = value2 == 0;
                    negativeFlag = value2 < 0;
                    overflowFlag = false;
                    break;
                }
                // Codes outside 0-16 step pc back one word and trap through vector 4.
                default:
                    pc -= 2;
                    vectorException(4);
                    return;
            }
        }
        storeOperand(value2);
    }

    /**
     * Subtracts like aluOperation op 1 but stores nothing and leaves X alone. An address-register
     * destination skips cutting the result to the operand size.
     */
    private void compareOperands(int srcMode,
                                 int srcReg,
                                 int dstMode,
                                 int dstReg) {
        setOperand(srcMode, srcReg);
        int value1 = getOperand();

        setOperand(dstMode, dstReg);
        int value2 = getOperand();

        boolean sign1 = value1 < 0;
        boolean sign2 = value2 < 0;
        int result = value2 - value1;
        if(dstMode != 1) {
            if(operandSize == 1) {
                result = (byte) result;
            } else if(operandSize == 2) {
                result = (short) result;
            }
        }

        zeroFlag = result == 0;
        negativeFlag = result < 0;
        overflowFlag = sign1 != sign2 && negativeFlag != sign2;
        carryFlag = (sign1 && !sign2) || (negativeFlag && (!sign2 || sign1));
    }

    /**
     * Reads a bit number as a byte from the index operand. It then tests bit number mod 32 of a
     * data register, or mod 8 of a memory byte, and sets Z when that bit was clear. Op 17 only
     * tests; 18 flips, 19 clears and 20 sets the bit and stores the result. Example: bit 10 on a
     * data register uses mask 0x400, while on memory it uses 10 & 7 = 2, mask 4.
     */
    private void bitOperation(int indexMode,
                              int indexReg,
                              int dstMode,
                              int dstReg,
                              int op) {
        operandSize = 1;
        setOperand(indexMode, indexReg);
        int bitNumber = getOperand();
        // operandSize switches to 4 only after the index is read. An immediate index therefore
        // consumes one word, and a data register is tested whole.
        if(dstMode == 0) {
            operandSize = 4;
        }
        setOperand(dstMode, dstReg);
        int value = getOperand();

        // An address-register destination does nothing and leaves Z as it was.
        if(dstMode == 1) {
            return;
        }

        int mask = 1 << (dstMode != 0 ? (bitNumber & 7) :
                (bitNumber & 0x1f));
        zeroFlag = (value & mask) == 0;

        switch(op) {
            case 17:
                return;
            case 18:
                value ^= mask;
                break;
            case 19:
                value &= 0xffffffff - mask;
                break;
            case 20:
                value |= mask;
                break;
            default:
                pc -= 2;
                vectorException(4);
                return;
        }
        storeOperand(value);
    }

    /**
     * Op 0 complements, 1 negates, 2 negates with extend, 3 negates in decimal, and 4 tests the
     * byte and then sets bit 7. Any other op stores the value back unchanged. Address-register
     * operands trap through vector 4.
     */
    private void unaryOperation(int mode, int reg, int op) {
        if(mode == 1) {
            pc -= 2;
            vectorException(4);
            return;
        }

        setOperand(mode, reg);
        int value = getOperand();

        switch(op) {
            case 0:
                value ^= 0xffffffff;
                if(operandSize == 1) {
                    value = (byte) value;
                } else if(operandSize == 2) {
                    value = (short) value;
                }
                zeroFlag = value == 0;
                negativeFlag = value < 0;
                carryFlag = false;
                overflowFlag = false;
                break;
            case 1: {
                // Example: byte 0x80 is -128; it is negated to 128 and cut back to -128, so N, V,
                // C and X are all set.
                boolean sign = value < 0;
                value = 0 - value;
                if(operandSize == 1) {
                    value = (byte) value;
                } else if(operandSize == 2) {
                    value = (short) value;
                }
                zeroFlag = value == 0;
                negativeFlag = value < 0;
                overflowFlag = sign && negativeFlag;
                carryFlag = (sign || negativeFlag);
                extendFlag = carryFlag;
                break;
            }
            case 2: {
                boolean sign = value < 0;
                value = 0 - value - (extendFlag ? 1 : 0);
                if(operandSize == 1) {
                    value = (byte) value;
                } else if(operandSize == 2) {
                    value = (short) value;
                }
                if(value != 0) {
                    zeroFlag = false;
                }
                negativeFlag = value < 0;
                overflowFlag = sign && negativeFlag;
                carryFlag = (sign || negativeFlag);
                extendFlag = carryFlag;
                break;
            }
            case 3: {
                // Decimal 0 minus the byte minus X. Example: 0x25 with X clear: -5 borrows and
                // becomes (-11) & 0xf = 5, and the high part is -0x30. -0x30 & 0x1f0 = 0x1d0
                // exceeds 0x90, so C and X are set and another 0x60 is taken off: -43 - 96 = -139,
                // cut to 0x75.
                int add = (-(value & 0xf) - (extendFlag ? 1 : 0));
                int negva = -(value & 0xf0);
                // A borrow out of the low digit takes 6 off it and one off the high digit.
                if(add < 0) {
                    add -= 6;
                    negva -= 0x10;
                }
                int result = negva + (add & 0x0f);
                carryFlag = extendFlag = (negva & 0x1f0) > 0x90;
                if(carryFlag) {
                    result -= 0x60;
                }
                value = result;
                if(operandSize == 1) {
                    value = (byte) value;
                } else if(operandSize == 2) {
                    value = (short) value;
                }
                negativeFlag = value < 0;
                if(value != 0) {
                    zeroFlag = false;
                }
                break;
            }
            case 4:
                // The flags come from the byte before bit 7 is set, and the store writes the
                // changed byte back.
                zeroFlag = value == 0;
                negativeFlag = value < 0;
                carryFlag = false;
                overflowFlag = false;
                value |= 0x80;
                break;
            default:
                break;
        }
        storeOperand(value);
    }

    /**
     * Example: opcode bits 6-7 = 2 select operandSizes[2] = 4.
     */
    private void decodeSize() {
        operandSize = operandSizes[(opcode >> 6) & 3];
    }

    /**
     * Transfers the registers named in a mask word; direction 0 stores registers and 1 loads them.
     * Predecrement (mode 4) only stores, walking from register 15 down with mask bit 15 - i, so
     * bit 0 names register 15 and the lowest register ends at the lowest address. Postincrement
     * (mode 3) only loads, with bit i naming register i. Other modes use a control address with no
     * register update. Word loads are sign-extended to 32 bits.
     */
    private void moveMultiple(int direction, int mode, int reg) {
        int mask = fetchWord();
        int address;
        int i;
        switch(mode) {
            case 4:
                if(direction == 0) {
                    address = registers[reg + 8];
                    if(operandSize == 2) {
                        for(i = 16; --i >= 0;) {
                            if((mask & (1 << (15 - i))) != 0) {
                                address -= 2;
                                writeWord(address, registers[i]);
                            }
                        }
                    } else {
                        for(i = 16; --i >= 0;) {
                            if((mask & (1 << (15 - i))) != 0) {
                                address -= 4;
                                writeLong(address, registers[i]);
                            }
                        }
                    }
                    // The address register ends up pointing at the last item stored.
                    registers[reg + 8] = address;
                }
                return;
            case 3:
                if(direction == 1) {
                    address = registers[reg + 8];
                    if(operandSize == 2) {
                        for(i = 0; i < 16; i++) {
                            if((mask & (1 << i)) != 0) {
                                // Example: mask 0x0003 at word size loads D0 from the address and
                                // D1 from the address + 2, and leaves the address register 4
                                // higher. If the mask names the address register itself, its
                                // loaded value is then replaced by the final address.
                                registers[i] = (short) readWord(address);
                                address += 2;
                            }
                        }
                        registers[reg + 8] = address;
                    } else {
                        for(i = 0; i < 16; i++) {
                            if((mask & (1 << i)) != 0) {
                                registers[i] = readLong(address);
                                address += 4;
                            }
                        }
                    }
                    registers[reg + 8] = address;
                }
                return;
            default:
                setOperand(mode, reg);
                // Only memory-address kinds take part; a register operand does nothing after the
                // mask fetch.
                if(operandKind == 0) {
                    address = operandValue;
                    if(direction == 0) {
                        if(operandSize == 2) {
                            for(i = 0; i < 16; i++) {
                                if((mask & (1 << i)) != 0) {
                                    writeWord(address, registers[i]);
                                    address += 2;
                                }
                            }
                        } else {
                            for(i = 0; i < 16; i++) {
                                if((mask & (1 << i)) != 0) {
                                    writeLong(address, registers[i]);
                                    address += 4;
                                }
                            }
                        }
                    } else if(operandSize == 2) {
                        for(i = 0; i < 16; i++) {
                            if((mask & (1 << i)) != 0) {
                                registers[i] = (short) readWord(address);
                                address += 2;
                            }
                        }
                    } else {
                        for(i = 0; i < 16; i++) {
                            if((mask & (1 << i)) != 0) {
                                registers[i] = readLong(address);
                                address += 4;
                            }
                        }
                    }
                }
                return;
        }
    }

    /**
     * Returns an aluOperation code. The shift type from bits 3-4 (0 arithmetic, 1 logical, 2
     * rotate with extend, 3 rotate) picks 9, 11, 13 or 15, and a clear bit 8 adds one for the
     * right-hand form. Example: type 1 gives 11 (shift left) with bit 8 set and 12 (shift right)
     * with it clear. Indices 4-7 give 15 or 16.
     */
    private int shiftOperation(int index) {
        int op = shiftOpTable[index];
        if((opcode & 0x100) == 0) {
            op++;
        }
        return op;
    }

    /**
     * Ends the current burst after this instruction without losing its count: the rest moves to
     * extraCycles, which run resumes as the next burst. Example: cyclesLeft 500 adds 499 to
     * extraCycles and leaves 1, which the loop's decrement takes to 0.
     */
    private void flushCycles() {
        if(cyclesLeft != 0) {
            extraCycles += cyclesLeft - 1;
            cyclesLeft = 1;
        }
    }

    /**
     * Marks an interrupt check and ends the burst, so run performs the check after the current
     * instruction.
     */
    private void requestIrq() {
        irqPending = true;
        flushCycles();
    }

    /**
     * The CPU loop, on cpuThread, with no exit. Each outer pass runs 1024 instructions in one or
     * more bursts, with reset, interrupt and trace checks after each burst. When more than 16 ms
     * have passed since the last tick, it then advances the timers, repaints, copies the pointer,
     * services disks and the clock, and sleeps 10 ms.
     */
    public final void run() {
        long lastTime = System.currentTimeMillis();
        while(true) {
            // 1024 instructions per pass. flushCycles may split them into smaller bursts with
            // checks in between.
            cyclesLeft = 1024;
            do {
                extraCycles = 0;
                // With trace on, the burst is cut to one instruction and vector 9 follows it.
                if(traceFlag) {
                    traceTrap = true;
                    flushCycles();
                }
                do {
                    // The top nibble of the opcode picks the instruction group.
                    opcode = fetchWord();
                    switch(opcode >> 12) {
                        case 0: {
                            // Group 0: bit operations, immediate operations and byte transfers.
                            int mode = (opcode >> 3) & 7;
                            if((opcode & 0x100) != 0) {
                                // Bit 8 with mode 1 moves bytes at every other address, starting
                                // at An plus a signed 16-bit displacement. Sub-op 0 reads a word
                                // into Dn's low half, 1 reads a long, and 2 and 3 store a word and
                                // a long, high byte first. Example: a word read at 0x1000 combines
                                // the bytes at 0x1000 and 0x1002.
                                if(mode == 1) {
                                    switch((opcode >> 6) & 3) {
                                        case 0: {
                                            int reg = opcode & 7;
                                            int dreg = (opcode >> 9) & 7;
                                            int address =
                                                    registers[reg + 8] +
                                                            (short) fetchWord();
                                            int data = (readByte(address) << 8) |
                                                    readByte(address + 2);
                                            registers[dreg] =
                                                    (registers[dreg] &
                                                            0xffff0000) |
                                                            data;
                                            break;
                                        }
                                        case 1: {
                                            int reg = opcode & 7;
                                            int dreg = (opcode >> 9) & 7;
                                            int address =
                                                    registers[reg + 8] +
                                                            (short) fetchWord();
                                            registers[dreg] =
                                                    (readByte(address) << 24) |
                                                            (readByte(address + 2) << 16) |
                                                            (readByte(address + 4) << 8) |
                                                            readByte(address + 6);
                                            break;
                                        }
                                        case 2: {
                                            int sreg = (opcode >> 9) & 7;
                                            int areg = opcode & 7;
                                            int data = registers[sreg];
                                            int address =
                                                    registers[areg + 8] +
                                                            (short) fetchWord();
                                            writeByte(address, data >> 8);
                                            writeByte(address + 2, data);
                                            break;
                                        }
                                        case 3: {
                                            int sreg = (opcode >> 9) & 7;
                                            int areg = opcode & 7;
                                            int data = registers[sreg];
                                            int address =
                                                    registers[areg + 8] +
                                                            (short) fetchWord();
                                            writeByte(address, data >> 24);
                                            writeByte(address + 2, data >> 16);
                                            writeByte(address + 4, data >> 8);
                                            writeByte(address + 6, data);
                                            break;
                                        }
                                    }
                                } else {
                                    // Otherwise bit 8 means a bit operation whose bit number is in
                                    // the data register named by bits 9-11. Bits 6-7 choose test,
                                    // change, clear or set.
                                    bitOperation(0, (opcode >> 9) & 7, mode,
                                            opcode & 7,
                                            17 + ((opcode >> 6) & 3));
                                }
                            } else {
                                // Bits 9-11 = 4: the same bit operations with an immediate bit
                                // number.
                                if(((opcode >> 9) & 7) == 4) {
                                    bitOperation(7, 4, mode, opcode & 7,
                                            17 +
                                                    ((opcode >> 6) & 3));
                                } else if(((opcode >> 9) & 7) == 6) {
                                    // Bits 9-11 = 6: compare an immediate with the operand.
                                    decodeSize();
                                    compareOperands(7, 4, mode, opcode & 7);
                                } else if(((opcode >> 9) & 7) == 7) {
                                    // Bits 9-11 = 7: supervisor-only byte transfer at (An).
                                    // Extension bit 11 writes the register named in bits 12-15 to
                                    // memory. Otherwise the byte goes to that An sign-extended
                                    // (bit 15 set) or into the low byte of that Dn. In
                                    // non-supervisor mode, pc is moved back and vector 8 is taken.
                                    if(supervisor) {
                                        int reg = opcode & 7;
                                        int extension = fetchWord();
                                        if((extension & 0x800) != 0) {
                                            int data = registers[(extension >> 12) &
                                                    0xf];
                                            writeByte(registers[reg + 8], data);
                                        } else {
                                            int data =
                                                    readByte(registers[reg +
                                                            8]);
                                            if((extension & 0x8000) != 0) {
                                                registers[((extension >> 12) & 7) +
                                                        8] =
                                                        (byte) data;
                                            } else {
                                                int dreg =
                                                        (extension >> 12) &
                                                                7;
                                                registers[dreg] = (registers[dreg] &
                                                        0xffffff00) |
                                                        data;
                                            }
                                        }
                                    } else {
                                        pc -= 2;
                                        vectorException(8);
                                    }
                                } else {
                                    // Remaining immediate forms: or, and, subtract, add and
                                    // exclusive or, chosen through aluOpTable, with the immediate
                                    // as source.
                                    decodeSize();
                                    byte aluOp =
                                            aluOpTable[(opcode >> 9) & 7];
                                    // With bit 10 clear (or, and, exclusive or), mode 7 register 4
                                    // as destination means the CCR at byte size and the SR
                                    // otherwise; the SR form needs supervisor. Example: 0x023c is
                                    // an and-immediate to the CCR.
                                    if((opcode & 0x400) == 0 && mode == 7 &&
                                            (opcode & 7) == 4) {
                                        if(((opcode >> 6) & 3) == 0) {
                                            aluOperation(7,
                                                    4,
                                                    10,
                                                    opcode & 7,
                                                    aluOp);
                                        } else if(supervisor) {
                                            aluOperation(7,
                                                    4,
                                                    11,
                                                    opcode & 7,
                                                    aluOp);
                                        } else {
                                            pc -= 2;
                                            vectorException(8);
                                        }
                                    } else {
                                        aluOperation(7,
                                                4,
                                                mode,
                                                opcode & 7,
                                                aluOp);
                                    }
                                }
                            }
                            break;
                        }
                        // Groups 1-3 are moves: 1 byte, 2 long, 3 word. The destination field
                        // holds its mode in bits 6-8 and its register in bits 9-11. Example:
                        // 0x3010 moves the word at (A0) into D0.
                        case 1:
                            operandSize = 1;
                            moveOperand((opcode >> 3) & 7,
                                    opcode & 7,
                                    (opcode >> 6) & 7,
                                    (opcode >> 9) & 7);
                            break;
                        case 2:
                            operandSize = 4;
                            moveOperand((opcode >> 3) & 7,
                                    opcode & 7,
                                    (opcode >> 6) & 7,
                                    (opcode >> 9) & 7);
                            break;
                        case 3:
                            operandSize = 2;
                            moveOperand((opcode >> 3) & 7,
                                    opcode & 7,
                                    (opcode >> 6) & 7,
                                    (opcode >> 9) & 7);
                            break;
                        // Group 4: miscellaneous forms. Here mode holds bits 6-7 and reg holds the
                        // addressing mode from bits 3-5.
                        case 4: {
                            int mode = (opcode >> 6) & 3;
                            int reg = (opcode >> 3) & 7;
                            // With bit 8 set: bits 6-7 = 0 or 2 check Dn against a bound (long or
                            // word), 3 loads an effective address into An, and 1 traps.
                            if((opcode & 0x100) != 0) {
                                switch(mode) {
                                    case 0:
                                    case 2:
                                        operandSize = 4 - mode;
                                        int sreg = opcode & 7;
                                        int dreg = (opcode >> 9) & 7;
                                        setOperand(reg, sreg);
                                        int value1 = getOperand();
                                        setOperand(0, dreg);
                                        int value2;
                                        // Vector 6 is taken when Dn is negative (N set) or above
                                        // the bound (N clear). pc is not moved back, so the pushed
                                        // pc follows the instruction.
                                        if((value2 = getOperand()) < 0) {
                                            negativeFlag = true;
                                            vectorException(6);
                                        } else if(value2 > value1) {
                                            negativeFlag = false;
                                            vectorException(6);
                                        }
                                        break;
                                    case 1:
                                        pc -= 2;
                                        vectorException(4);
                                        break;
                                    case 3:
                                        operandSize = 4;
                                        sreg = opcode & 7;
                                        dreg = (opcode >> 9) & 7;
                                        setOperand(reg, sreg);
                                        // Only memory-address modes load An; register or immediate
                                        // operands do nothing.
                                        if(operandKind == 0) {
                                            registers[dreg + 8] = operandValue;
                                        }
                                        break;
                                }
                            } else {
                                // With bit 8 clear, bits 9-11 choose the form.
                                switch((opcode >> 9) & 7) {
                                    case 0:
                                        // Mode 3 copies SR to the operand; the other sizes negate
                                        // with extend.
                                        if(mode == 3) {
                                            operandSize = 2;
                                            copyOperand(11,
                                                    0,
                                                    reg,
                                                    opcode & 7);
                                        } else {
                                            decodeSize();
                                            unaryOperation(reg,
                                                    opcode & 7,
                                                    2);
                                        }
                                        break;
                                    case 1:
                                        // Mode 3 copies the CCR. The other sizes store 0 through
                                        // moveOperand, which sets Z and clears N, C and V.
                                        if(mode == 3) {
                                            operandSize = 2;
                                            copyOperand(10,
                                                    0,
                                                    reg,
                                                    opcode & 7);
                                        } else {
                                            decodeSize();
                                            moveOperand(8,
                                                    0,
                                                    reg,
                                                    opcode & 7);
                                        }
                                        break;
                                    case 2:
                                        // Mode 3 loads the CCR from the operand; the other sizes
                                        // negate.
                                        if(mode == 3) {
                                            operandSize = 2;
                                            copyOperand(reg,
                                                    opcode & 7,
                                                    10,
                                                    0);
                                        } else {
                                            decodeSize();
                                            unaryOperation(reg,
                                                    opcode & 7,
                                                    1);
                                        }
                                        break;
                                    case 3:
                                        // The other sizes complement the operand.
                                        if(mode == 3 && !supervisor) {
                                            // Move to SR needs supervisor.
                                            pc -= 2;
                                            vectorException(8);
                                        } else if(mode == 3) {
                                            operandSize = 2;
                                            copyOperand(reg,
                                                    opcode & 7,
                                                    11,
                                                    0);
                                        } else {
                                            decodeSize();
                                            unaryOperation(reg,
                                                    opcode & 7,
                                                    0);
                                        }
                                        break;
                                    // Bits 9-11 = 4: decimal negate, swap, push effective address,
                                    // sign extension and register stores.
                                    case 4:
                                        switch(mode) {
                                            case 0:
                                                operandSize = 1;
                                                unaryOperation(reg,
                                                        opcode & 7,
                                                        3);
                                                break;
                                            case 1:
                                                // reg 0 swaps the halves of Dn and sets N and Z from
                                                // the result. Example: 0x12345678 becomes
                                                // 0x56781234.
                                                if(reg == 0) {
                                                    int dreg = opcode & 7;
                                                    int value = registers[dreg];
                                                    int swapped = ((value >> 16) &
                                                            0xffff) |
                                                            ((value &
                                                                    0xffff) <<
                                                                    16);
                                                    carryFlag = false;
                                                    overflowFlag = false;
                                                    zeroFlag = swapped == 0;
                                                    negativeFlag =
                                                            swapped < 0;
                                                    registers[dreg] =
                                                            swapped;
                                                } else {
                                                    // Other modes push the effective address itself, not
                                                    // the data at it, and only for memory modes.
                                                    operandSize = 4;
                                                    setOperand(reg, opcode & 7);
                                                    if(operandKind == 0) {
                                                        registers[15] -= 4;
                                                        writeLong(registers[15],
                                                                operandValue);
                                                    }
                                                }
                                                break;
                                            case 2:
                                            case 3:
                                                // reg 0 sign-extends Dn: mode 2 byte to word,
                                                // keeping the upper half, and mode 3 word to long.
                                                // Other modes store registers with size 2 * mode -
                                                // 2, which is 2 for mode 2 and 4 for mode 3.
                                                if(reg == 0) {
                                                    if(mode == 2) {
                                                        int dreg =
                                                                opcode & 7;
                                                        int value =
                                                                registers[dreg];
                                                        byte extended = (byte) value;
                                                        carryFlag = false;
                                                        overflowFlag = false;
                                                        zeroFlag =
                                                                extended == 0;
                                                        negativeFlag =
                                                                extended < 0;
                                                        registers[dreg] =
                                                                (registers[dreg] &
                                                                        0xffff0000) |
                                                                        (extended &
                                                                                0xffff);
                                                    } else {
                                                        int dreg =
                                                                opcode & 7;
                                                        int value =
                                                                registers[dreg];
                                                        short extended = (short) value;
                                                        carryFlag = false;
                                                        overflowFlag = false;
                                                        zeroFlag =
                                                                extended == 0;
                                                        negativeFlag =
                                                                extended < 0;
                                                        registers[dreg] =
                                                                extended;
                                                    }
                                                } else {
                                                    operandSize = 2 * mode - 2;
                                                    moveMultiple(0,
                                                            reg,
                                                            opcode & 7);
                                                }
                                                break;
                                        }
                                        break;
                                    case 5:
                                        if(mode == 3) {
                                            // Test-and-set. Of the mode-7 forms only registers 0
                                            // and 1 are accepted; the rest trap through vector 4.
                                            if(reg != 7 || (opcode & 7) <= 1) {
                                                operandSize = 1;
                                                unaryOperation(reg,
                                                        opcode & 7,
                                                        4);
                                            } else {
                                                pc -= 2;
                                                vectorException(4);
                                            }
                                        } else {
                                            // The other sizes test the operand: flags come from
                                            // its value and nothing is stored.
                                            decodeSize();
                                            int dreg = opcode & 7;
                                            setOperand(reg, dreg);
                                            int value = getOperand();
                                            carryFlag = false;
                                            overflowFlag = false;
                                            zeroFlag = value == 0;
                                            negativeFlag = value < 0;
                                        }
                                        break;
                                    case 6:
                                        // Bit 7 set loads registers from memory, word or long by
                                        // bits 6-7; the forms with bit 7 clear trap.
                                        if(((opcode >> 7) & 1) == 1) {
                                            operandSize = 2 * mode - 2;
                                            moveMultiple(1,
                                                    reg,
                                                    opcode & 7);
                                        } else {
                                            pc -= 2;
                                            vectorException(4);
                                        }
                                        break;
                                    case 7:
                                        int address;
                                        switch(mode) {
                                            // Bits 9-11 = 7: mode 0 traps, mode 1 holds the
                                            // single-word control forms, 2 calls and 3 jumps.
                                            case 0:
                                                pc -= 2;
                                                vectorException(4);
                                                break;
                                            case 1:
                                                switch(reg) {
                                                    // reg 0 and 1 take vectors 32-47 from the low four
                                                    // opcode bits. pc is left after the opcode, so the
                                                    // handler returns past it.
                                                    case 0:
                                                    case 1:
                                                        vectorException((opcode &
                                                                0xf) +
                                                                32);
                                                        break;
                                                    // Pushes An, points An at the pushed slot and adds a
                                                    // signed displacement to the stack pointer. Example:
                                                    // with A7 = 0x2000 and displacement -8, An becomes
                                                    // 0x1ffc and A7 becomes 0x1ff4.
                                                    case 2: {
                                                        int areg = opcode & 7;
                                                        int sp = registers[15];
                                                        sp -= 4;
                                                        registers[15] = sp;
                                                        writeLong(sp,
                                                                registers[areg +
                                                                        8]);
                                                        registers[areg +
                                                                8] = sp;
                                                        registers[15] +=
                                                                (short) fetchWord();
                                                        break;
                                                    }
                                                    // Reverses that: A7 becomes the old An + 4, and An
                                                    // is reloaded from (An). With register 7 itself,
                                                    // only the long at the stack top is read and 4 is
                                                    // added to it.
                                                    case 3: {
                                                        int areg;
                                                        if((areg = opcode &
                                                                7) != 7) {
                                                            address = registers[areg + 8];
                                                            registers[areg +
                                                                    8] =
                                                                    readLong(address);
                                                            registers[15] =
                                                                    address + 4;
                                                        } else {
                                                            registers[15] =
                                                                    readLong(registers[15]) +
                                                                            4;
                                                        }
                                                        break;
                                                    }
                                                    // reg 4 and 5 move between An and savedSsp, which
                                                    // holds the non-supervisor stack while supervisor is
                                                    // set (see setSr). Both need supervisor.
                                                    case 4:
                                                        if(supervisor) {
                                                            savedSsp =
                                                                    registers[(opcode &
                                                                            7) +
                                                                            8];
                                                        } else {
                                                            pc -= 2;
                                                            vectorException(8);
                                                        }
                                                        break;
                                                    case 5:
                                                        if(supervisor) {
                                                            registers[(opcode &
                                                                    7) +
                                                                    8] =
                                                                    savedSsp;
                                                        } else {
                                                            pc -= 2;
                                                            vectorException(8);
                                                        }
                                                        break;
                                                    // reg 6: forms chosen by the low three bits.
                                                    case 6:
                                                        operandSize = 0;
                                                        switch(opcode &
                                                                7) {
                                                            case 0:
                                                                // 0 resets the devices (supervisor only); 1 does
                                                                // nothing.
                                                                if(supervisor) {
                                                                    reset();
                                                                } else {
                                                                    pc -= 2;
                                                                    vectorException(8);
                                                                }
                                                                break;
                                                            case 1:
                                                                break;
                                                            case 2:
                                                                if(supervisor) {
                                                                    setSr((short) fetchWord());
                                                                    vectorException(4);
                                                                } else {
                                                                    pc -= 2;
                                                                    vectorException(8);
                                                                }
                                                                break;
                                                            case 3: {
                                                                if(supervisor) {
                                                                    // The frame as enterException builds it: SR word at
                                                                    // SP, pc long at SP + 2, 6 bytes popped.
                                                                    // setSr swaps the stacks after the pop.
                                                                    int sp = registers[15];
                                                                    int sr = readWord(sp);
                                                                    sp += 2;
                                                                    setPc(readLong(sp));
                                                                    sp += 4;
                                                                    registers[15] = sp;
                                                                    setSr(sr);
                                                                } else {
                                                                    pc -= 2;
                                                                    vectorException(8);
                                                                }
                                                                break;
                                                            }
                                                            case 4:
                                                                pc -= 2;
                                                                vectorException(4);
                                                                break;
                                                            // 5 pops pc.
                                                            case 5:
                                                                setPc(readLong(registers[15]));
                                                                registers[15] += 4;
                                                                break;
                                                            // 6 traps through vector 7 when V is set.
                                                            case 6:
                                                                if(overflowFlag) {
                                                                    vectorException(7);
                                                                }
                                                                break;
                                                            // 7 pops a CCR word and then pc, the same frame
                                                            // layout as the return at 3 but with no SR load or
                                                            // stack switch.
                                                            case 7: {
                                                                int sp = registers[15];
                                                                setCcr(readWord(sp));
                                                                sp += 2;
                                                                setPc(readLong(sp));
                                                                sp += 4;
                                                                registers[15] = sp;
                                                                break;
                                                            }
                                                        }
                                                        break;
                                                    case 7:
                                                        pc -= 2;
                                                        vectorException(4);
                                                        break;
                                                }
                                                break;
                                            // Call: setOperand fetches any extension words first,
                                            // so the pushed pc is the address after the whole
                                            // instruction. Size 0 keeps the pre- and postincrement
                                            // forms from stepping An.
                                            case 2:
                                                operandSize = 0;
                                                setOperand(reg, opcode & 7);
                                                if(operandKind == 0) {
                                                    registers[15] -= 4;
                                                    writeLong(registers[15], pc);
                                                    setPc(operandValue);
                                                }
                                                break;
                                            // Jumps to the effective address; register operands do
                                            // nothing.
                                            case 3:
                                                operandSize = 0;
                                                setOperand(reg, opcode & 7);
                                                if(operandKind == 0) {
                                                    setPc(operandValue);
                                                }
                                                break;
                                        }
                                        break;
                                }
                            }
                            break;
                        }
                        // Group 5: with bits 6-7 = 3, mode 1 is a decrement-and-branch loop and
                        // other modes set a byte by condition. Otherwise the group is quick add or
                        // subtract.
                        case 5: {
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                int condition = (opcode >> 8) & 0xf;
                                if(mode == 1) {
                                    operandSize = 2;
                                    // Reads the pc-relative target, fetching the displacement
                                    // word. The loop counts only while the condition is false.
                                    setOperand(7, 2);
                                    int startPc = operandValue;
                                    if(!testCondition(condition)) {
                                        setOperand(0, opcode & 7);
                                        // Only the low word of Dn counts down. getOperand
                                        // sign-extends it, so 0 becomes -1 and ends the loop.
                                        // Example: low word 2 branches at 1 and at 0 and falls
                                        // through at -1, so a body ending in this form runs three
                                        // times.
                                        int value = getOperand();
                                        value--;
                                        storeOperand(value);
                                        if(value != -1) {
                                            setPc(startPc);
                                        }
                                    }
                                } else {
                                    operandSize = 1;
                                    setOperand(mode, opcode & 7);
                                    // Sets the byte to 0xff when the condition holds and 0
                                    // otherwise.
                                    storeOperand(testCondition(condition) ? 0xff :
                                            0);
                                }
                            } else {
                                decodeSize();
                                // Bit 8 picks subtract. Bits 9-11 give 1-8, with 0 meaning 8, and
                                // the value is passed in as an immediate through mode 8. Example:
                                // 0x5088 adds 8 to A0 and changes no flags.
                                int op = (opcode & 0x100) == 0 ? 0 : 1;
                                int data = (opcode >> 9) & 7;
                                aluOperation(8,
                                        data == 0 ? 8 : data,
                                        mode,
                                        opcode & 7,
                                        op);
                            }
                            break;
                        }
                        // Group 6 branches. Displacement 0 takes a 16-bit word, 0xff a 32-bit
                        // long, and any other value the low byte, signed. The target counts from
                        // the word after the opcode. Condition 1 is a call: it pushes pc, which by
                        // then is past any displacement words. Example: 0x6706 at 0x1000 branches
                        // to 0x1008 when Z is set.
                        case 6: {
                            int condition = (opcode >> 8) & 0xf;
                            int displacement = opcode & 0xff;
                            int targetPc = pc;
                            if(displacement == 0) {
                                targetPc += (short) fetchWord();
                            } else if(displacement == 0xff) {
                                targetPc += fetchLong();
                            } else {
                                targetPc += (byte) displacement;
                            }
                            if(condition == 1) {
                                registers[15] -= 4;
                                writeLong(registers[15], pc);
                                setPc(targetPc);
                            } else if(testCondition(condition)) {
                                setPc(targetPc);
                            }
                            break;
                        }
                        // Group 7: loads a sign-extended 8-bit constant into all of Dn. Example:
                        // 0x70ff sets D0 to -1 and sets N.
                        case 7: {
                            byte data = (byte) opcode;
                            int dreg = (opcode >> 9) & 7;
                            carryFlag = false;
                            overflowFlag = false;
                            zeroFlag = data == 0;
                            negativeFlag = data < 0;
                            registers[dreg] = data;
                            break;
                        }
                        // Group 8: division with bits 6-7 = 3; otherwise decimal subtract or
                        // logical or.
                        case 8: {
                            boolean word = (opcode & 0x100) != 0;
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                // Bit 8 picks signed division.
                                int op = word ? 0x18 : 0x17;
                                int sreg = opcode & 7;
                                int dreg = (opcode >> 9) & 7;
                                operandSize = 2;
                                // The divisor is a word operand; the dividend is all 32 bits of
                                // Dn.
                                setOperand(mode, sreg);
                                int divider = getOperand();
                                operandSize = 4;
                                setOperand(0, dreg);
                                int value2 = getOperand();
                                // A zero divisor takes vector 5 with pc past the instruction, and
                                // Dn is stored back unchanged.
                                if(divider == 0) {
                                    vectorException(5);
                                } else {
                                    switch(op) {
                                        case 0x17: {
                                            // The remainder is packed above the quotient.
                                            // Example: 100000 / 3 gives 33333 rem 1, which is
                                            // 0x00018235. A quotient above 0xffff sets V and N
                                            // and keeps the register as it was.
                                            long value1 = value2 & 0xffffffffL;
                                            divider &= 0xffff;
                                            int quotient = (int) (value1 / divider);
                                            int remainder = (int) (value1 % divider);
                                            if((quotient & 0xffff0000) != 0) {
                                                negativeFlag = true;
                                                overflowFlag = true;
                                                carryFlag = false;
                                            } else {
                                                carryFlag = false;
                                                overflowFlag = false;
                                                zeroFlag = (short) quotient == 0;
                                                negativeFlag = (short) quotient < 0;
                                                value2 = ((remainder << 16) |
                                                        (quotient & 0xffff));
                                            }
                                            break;
                                        }
                                        case 0x18: {
                                            // Signed division: Java division truncates toward
                                            // zero, and the remainder takes the dividend's sign.
                                            // Example: -7 / 2 gives quotient -3 and remainder -1,
                                            // stored as 0xfffffffd.
                                            int quotient = value2 / (short) divider;
                                            int remainder = value2 %
                                                    (short) divider &
                                                    0xffff;
                                            // The quotient must fit a signed 16-bit value, meaning
                                            // bits 15-31 are all clear or all set. Otherwise V and
                                            // N are set and Dn keeps its value.
                                            if((quotient & 0xffff8000) != 0 &&
                                                    (quotient & 0xffff8000) !=
                                                            0xffff8000) {
                                                negativeFlag = true;
                                                overflowFlag = true;
                                                carryFlag = false;
                                            } else {
                                                if(((short) remainder < 0) !=
                                                        (value2 < 0)) {
                                                    remainder =
                                                            -remainder;
                                                }
                                                carryFlag = false;
                                                overflowFlag = false;
                                                zeroFlag = (short) quotient == 0;
                                                negativeFlag = (short) quotient < 0;
                                                value2 = ((remainder << 16) |
                                                        (quotient & 0xffff));
                                            }
                                            break;
                                        }
                                        default:
                                            pc -= 2;
                                            vectorException(4);
                                            continue;
                                    }
                                }
                                storeOperand(value2);
                            } else {
                                // Bit 8 with mode 0 or 1: decimal subtract of bytes, register to
                                // register or predecrement to predecrement.
                                if(word && mode < 2) {
                                    operandSize = 1;
                                    if(mode == 0) {
                                        aluOperation(0,
                                                opcode & 7,
                                                0,
                                                (opcode >> 9) & 7,
                                                5);
                                    } else {
                                        aluOperation(4,
                                                opcode & 7,
                                                4,
                                                (opcode >> 9) & 7,
                                                5);
                                    }
                                } else {
                                    decodeSize();
                                    // Or: with bit 8 set, Dn is or-ed into the effective address;
                                    // with it clear, the source is or-ed into Dn.
                                    if(word) {
                                        aluOperation(0,
                                                (opcode >> 9) & 7,
                                                mode,
                                                opcode & 7,
                                                6);
                                    } else {
                                        aluOperation(mode,
                                                opcode & 7,
                                                0,
                                                (opcode >> 9) & 7,
                                                6);
                                    }
                                }
                            }
                            break;
                        }
                        // Group 9 subtract. With bits 6-7 = 3 it subtracts from An, at word size
                        // when bit 8 is clear and long when set; getOperand sign-extends a word
                        // source. Bit 8 clear subtracts into Dn. Bit 8 set with mode 2 or more
                        // subtracts Dn from the memory operand; modes 0 and 1 subtract with extend
                        // between registers or predecremented memory.
                        case 9: {
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                operandSize = 2 + ((opcode >> 7) & 2);
                                aluOperation(mode,
                                        opcode & 7,
                                        1,
                                        (opcode >> 9) & 7,
                                        1);
                            } else {
                                decodeSize();
                                if((opcode & 0x100) == 0) {
                                    aluOperation(mode,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7,
                                            1);
                                } else if(mode >= 2) {
                                    aluOperation(0,
                                            (opcode >> 9) & 7,
                                            mode,
                                            opcode & 7,
                                            1);
                                } else if(mode == 0) {
                                    aluOperation(0,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7,
                                            3);
                                } else {
                                    aluOperation(4,
                                            opcode & 7,
                                            4,
                                            (opcode >> 9) & 7,
                                            3);
                                }
                            }
                            break;
                        }
                        // Group 10 traps through vector 10 with pc at the opcode.
                        case 10:
                            pc -= 2;
                            vectorException(10);
                            break;
                        // Group 11: compare with An, compare postincremented memory, exclusive or
                        // into the operand, or compare with Dn.
                        case 11: {
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                operandSize = 2 + ((opcode >> 7) & 2);
                                int reg = opcode & 7;
                                int dreg = (opcode >> 9) & 7;
                                setOperand(mode, reg);
                                int value1 = getOperand();
                                if(mode == 1) {
                                    switch(operandSize) {
                                        case 1:
                                            value1 = (byte) value1;
                                            break;
                                        case 2:
                                            value1 = (short) value1;
                                            break;
                                    }
                                }
                                // The result is not cut to the operand size, and X is unchanged.
                                int value2 = registers[dreg + 8];
                                boolean sign1 = value1 < 0;
                                boolean sign2 = value2 < 0;
                                int result = value2 - value1;
                                zeroFlag = result == 0;
                                negativeFlag = result < 0;
                                overflowFlag =
                                        sign1 != sign2 && negativeFlag != sign2;
                                carryFlag =
                                        (sign1 && !sign2) ||
                                                (negativeFlag &&
                                                        (!sign2 ||
                                                                sign1));
                            } else if((opcode & 0x100) != 0 && mode == 1) {
                                // Bit 8 with mode 1: both operands are postincremented, with the
                                // destination register in bits 9-11.
                                decodeSize();
                                compareOperands(3,
                                        opcode & 7,
                                        3,
                                        (opcode >> 9) & 7);
                            } else {
                                if((opcode & 0x100) != 0) {
                                    decodeSize();
                                    aluOperation(0,
                                            (opcode >> 9) & 7,
                                            mode,
                                            opcode & 7,
                                            8);
                                } else {
                                    decodeSize();
                                    compareOperands(mode,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7);
                                }
                            }
                            break;
                        }
                        // Group 12: multiplication, decimal add, exchanges and logical and.
                        case 12: {
                            int mode = (opcode >> 3) & 7;
                            int mode2 = (opcode >> 6) & 3;
                            if(mode2 == 3) {
                                int op = ((opcode & 0x100) == 0) ? 21 : 22;
                                int sreg = opcode & 7;
                                int dreg = (opcode >> 9) & 7;
                                operandSize = 2;
                                setOperand(mode, sreg);
                                int value1 = getOperand();
                                setOperand(0, dreg);
                                int value2 = getOperand();
                                switch(op) {
                                    case 21:
                                        // Multiplies 16 bits by 16 bits into a 32-bit Dn, unsigned
                                        // when bit 8 is clear and signed when set. Example: 0xffff
                                        // times 2 is 0x1fffe unsigned and -2 signed.
                                        value2 = (value2 & 0xffff) * (value1 & 0xffff);
                                        break;
                                    case 22:
                                        value2 = (short) value2 * (short) value1;
                                        break;
                                    default:
                                        pc -= 2;
                                        vectorException(4);
                                        continue;
                                }
                                carryFlag = overflowFlag = false;
                                zeroFlag = value2 == 0;
                                negativeFlag = value2 < 0;
                                // Size 4 makes the store replace all of Dn.
                                operandSize = 4;
                                storeOperand(value2);
                            } else if(mode < 2 && (opcode & 0x100) != 0) {
                                switch(mode2) {
                                    case 0:
                                        operandSize = 1;
                                        if(mode == 0) {
                                            aluOperation(0,
                                                    opcode & 7,
                                                    0,
                                                    (opcode >> 9) & 7,
                                                    4);
                                        } else {
                                            aluOperation(4,
                                                    opcode & 7,
                                                    4,
                                                    (opcode >> 9) & 7,
                                                    4);
                                        }
                                        break;
                                    case 1:
                                        // Mode2 1 exchanges two data registers (mode 0) or two
                                        // address registers (mode 1).
                                        if(mode == 0) {
                                            int dreg = (opcode >> 9) & 7;
                                            int sreg = opcode & 7;
                                            int value1 = registers[dreg];
                                            int value2 = registers[sreg];
                                            registers[dreg] = value2;
                                            registers[sreg] = value1;
                                        } else {
                                            int dreg =
                                                    ((opcode >> 9) & 7);
                                            int sreg = (opcode & 7);
                                            int value1 =
                                                    registers[dreg + 8];
                                            int value2 =
                                                    registers[sreg + 8];
                                            registers[dreg + 8] = value2;
                                            registers[sreg + 8] = value1;
                                        }
                                        break;
                                    case 2: {
                                        // Mode2 2 exchanges the Dn named in bits 9-11 with the An
                                        // named in bits 0-2.
                                        int dreg = ((opcode >> 9) & 7);
                                        int sreg = (opcode & 7);
                                        int value1 = registers[dreg];
                                        int value2 = registers[sreg + 8];
                                        registers[dreg] = value2;
                                        registers[sreg + 8] = value1;
                                        break;
                                    }
                                }
                            } else {
                                // And: with bit 8 clear the result goes into Dn; with it set, into
                                // the effective address.
                                decodeSize();
                                if((opcode & 0x100) == 0) {
                                    aluOperation(mode,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7,
                                            7);
                                } else {
                                    aluOperation(0,
                                            (opcode >> 9) & 7,
                                            mode,
                                            opcode & 7,
                                            7);
                                }
                            }
                            break;
                        }
                        // Group 13 add, laid out like group 9 with add and add-with-extend.
                        case 13: {
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                operandSize = 2 + ((opcode >> 7) & 2);
                                aluOperation(mode,
                                        opcode & 7,
                                        1,
                                        (opcode >> 9) & 7,
                                        0);
                            } else {
                                decodeSize();
                                if((opcode & 0x100) == 0) {
                                    aluOperation(mode,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7,
                                            0);
                                } else if(mode >= 2) {
                                    aluOperation(0,
                                            (opcode >> 9) & 7,
                                            mode,
                                            opcode & 7,
                                            0);
                                } else if(mode == 0) {
                                    aluOperation(0,
                                            opcode & 7,
                                            0,
                                            (opcode >> 9) & 7,
                                            2);
                                } else {
                                    aluOperation(4,
                                            opcode & 7,
                                            4,
                                            (opcode >> 9) & 7,
                                            2);
                                }
                            }
                            break;
                        }
                        // Group 14 shifts and rotates. With bits 6-7 = 3, a memory word is shifted
                        // by one, with the type from bits 9-11. Otherwise mode bit 2 picks the
                        // count: clear uses bits 9-11 as 1-8 (0 meaning 8), set uses the Dn named
                        // there, and mode bits 0-1 give the type. Example: 0xe348 shifts the D0
                        // word left by 1, logically.
                        case 14: {
                            int mode = (opcode >> 3) & 7;
                            if(((opcode >> 6) & 3) == 3) {
                                operandSize = 2;
                                aluOperation(8,
                                        1,
                                        mode,
                                        opcode & 7,
                                        shiftOperation((opcode >> 9) & 7));
                            } else {
                                decodeSize();
                                if(mode < 4) {
                                    int data = (opcode >> 9) & 7;
                                    aluOperation(8,
                                            data == 0 ? 8 : data,
                                            0,
                                            opcode & 7,
                                            shiftOperation(mode & 3));
                                } else {
                                    // The register count is read at operandSize and then masked to
                                    // 6 bits in aluOperation.
                                    aluOperation(0,
                                            (opcode >> 9) & 7,
                                            0,
                                            opcode & 7,
                                            shiftOperation(mode & 3));
                                }
                            }
                            break;
                        }
                        // Top nibble 0xf traps through vector 11 with pc at the opcode.
                        case 15:
                            pc -= 2;
                            vectorException(11);
                            break;
                    }
                } while(--cyclesLeft != 0);
                // Reset request: vector irqLevel + 24 is taken, then the flag is cleared.
                if(resetRequested) {
                    vectorException(irqLevel + 24);
                    resetRequested = false;
                }
                if(irqPending) {
                    // Only level 1 exists: level is 1 when the line is high and irqLevel is 0, and
                    // 0 otherwise. Entry uses vector 25 and then raises the mask to 1. The pushed
                    // SR still holds 0, so a return lowers the mask again.
                    int level = ((irqLine ? 1 : 0) > irqLevel) ?
                            (irqLine ? 1 : 0) : 0;
                    if(level > irqLevel) {
                        vectorException(level + 24);
                        irqLevel = level;
                    }
                    // The check is cleared even when no interrupt was taken. A later requestIrq
                    // from updateIrq or setSr starts a new one.
                    irqPending = false;
                }
                if(traceTrap) {
                    vectorException(9);
                }
                // Runs the instructions deferred by flushCycles; the pass ends when none are left.
                cyclesLeft = extraCycles;
            } while(cyclesLeft != 0);

            long currentTime = System.currentTimeMillis();
            // A tick needs more than 16 ms since the last one, so ticks are at least 17 ms apart.
            // Between ticks, bursts run back to back without sleeping.
            if(currentTime - lastTime > 16) {
                lastTime = currentTime;
                if(timerRunning == 1) {
                    // Each tick takes 50000 off the 16-bit counter, so a counter of up to 50000
                    // expires on the next tick. Example: 0xffff (65535) drops to 15535 and expires
                    // on the following tick.
                    int timerValue = (timerHigh << 8) + timerLow;
                    timerValue = timerValue - (1000000 / 20);
                    if(timerValue <= 0) {
                        // Bit 0x40 of auxiliaryControl picks reloading from the latch over
                        // stopping.
                        if((auxiliaryControl & 0x40) != 0) {
                            timerHigh = timerLatchHigh;
                            timerLow = timerLatchLow;
                        } else {
                            timerLow = 0;
                            timerHigh = 0;
                            timerRunning = 0;
                        }
                        // Expiry raises flag bit 6 whether the timer reloads or stops.
                        raiseIrq(6);
                    } else {
                        timerHigh = (timerValue >> 8) & 0xff;
                        timerLow = timerValue & 0xff;
                    }
                }

                // Timer 2 always stops at expiry and raises flag bit 5.
                if(timer2Running == 1) {
                    int timerValue = (timer2High << 8) + timer2Low;
                    timerValue = timerValue - (1000000 / 20);
                    if(timerValue <= 0) {
                        timer2Running = 0;
                        timer2Low = 0;
                        timer2High = 0;
                        raiseIrq(5);
                    } else {
                        timer2High = (timerValue >> 8) & 0xff;
                        timer2Low = timerValue & 0xff;
                    }
                }

                // Asks the UI thread for a paint unless one is still drawing.
                if(!painting) {
                    repaint();
                }

                // The mouse goes to memory only while bit 3 of sccWriteA[9] is set. readInt and
                // writeInt index the ram array directly, while writeLong goes through the bus map,
                // so 0x830 lands in the same array only while RAM is mapped at 0.
                if((sccWriteA[9] & 8) != 0) {
                    // Packs y into the high half and x into the low half. Example: (256, 171)
                    // gives 0x00ab0100.
                    int newPos = (mouseY << 16) | mouseX;
                    // RAM is written only when the position changed, and the byte at 0x8ce is then
                    // set to 0xff.
                    if(readInt(ram, 0x828) != newPos) {
                        writeInt(ram, 0x828, newPos);
                        writeInt(ram, 0x82c, newPos);
                        writeLong(0x830, newPos);
                        ram[0x8ce] = -1;
                    }
                }
                // Flag bit 1 is raised on every tick.
                raiseIrq(1);

                // Disk service: wait out diskDelay, then, if drives are pending and the handler
                // address at paramBlock offset 20 is nonzero, probe the pending drives in order
                // 0-2.
                if(diskDelay > 0) {
                    diskDelay--;
                } else if(pendingDrives != 0) {
                    int vector = readInt(paramBlock, 20);
                    if(vector != 0) {
                        for(int drive = 0; drive < 3; drive++) {
                            if((pendingDrives & (1 << drive)) != 0) {
                                // The bit is cleared before the probe, so a drive whose probe
                                // fails is not tried again.
                                pendingDrives &=
                                        ~(1 << drive);
                                // Reads 84 bytes at disk offset 0 into sectorBuffer.
                                int status = controlDrive(sectorBuffer, 0,
                                        drive, 0,
                                        84);
                                if(status == 0) {
                                    // A buffer matching this byte pattern marks an 84-byte header
                                    // that later transfers skip; otherwise offsets start at 0.
                                    if(sectorBuffer[82] == 1 &&
                                            sectorBuffer[83] == 0 &&
                                            sectorBuffer[0] < 63 &&
                                            sectorBuffer[63] == 0) {
                                        driveOffsets[drive] = 84;
                                    } else {
                                        driveOffsets[drive] = 0;
                                    }
                                    // After a successful probe, run waits 20 ticks, enters the
                                    // handler address directly rather than through a vector table,
                                    // and pushes the drive number as a long on the supervisor
                                    // stack. The break limits this to one drive per tick.
                                    diskDelay = 20;
                                    enterException(vector);
                                    registers[15] -= 4;
                                    writeLong(registers[15], drive);
                                    break;
                                }
                            }
                        }
                    }
                }

                tickCounter--;
                // Every 60 ticks, both second counters advance by one and flag bit 0 is raised.
                if(tickCounter <= 0) {
                    // Rebuilds the count from its four bytes, adds one and splits it back.
                    // Example: bytes ff, 00, 00, 00 (255) become 00, 01, 00, 00 (256).
                    int seconds = (rtcSeconds[3] << 24) +
                            (rtcSeconds[2] << 16) +
                            (rtcSeconds[1] << 8) +
                            rtcSeconds[0];
                    seconds++;
                    rtcSeconds[0] = seconds & 0xff;
                    rtcSeconds[1] = (seconds >> 8) & 0xff;
                    rtcSeconds[2] = (seconds >> 16) & 0xff;
                    rtcSeconds[3] = seconds >>> 24;

                    int backup = (rtcBackup[3] << 24) +
                            (rtcBackup[2] << 16) +
                            (rtcBackup[1] << 8) +
                            rtcBackup[0];
                    backup++;
                    rtcBackup[0] = backup & 0xff;
                    rtcBackup[1] = (backup >> 8) & 0xff;
                    rtcBackup[2] = (backup >> 16) & 0xff;
                    rtcBackup[3] = backup >>> 24;

                    raiseIrq(0);
                    tickCounter = 60;
                }

                try {
                    // The sleep follows ticks only.
                    Thread.sleep(10L);
                } catch(InterruptedException ignore) {
                }
            }
        }
    }

    /**
     * Any key, the soft keys included, opens the file browser at the root list; navigation runs
     * on its own thread.
     */
    protected final void keyPressed(int keyCode) {
        new Thread(new NavigateTask(midlet, "/")).start();
    }

    /**
     * Each pointer callback only moves the pointer position; no button state is recorded here.
     */
    protected final void pointerPressed(int x, int y) {
        updateMouse(x, y);
    }

    protected final void pointerReleased(int x, int y) {
        updateMouse(x, y);
    }

    protected final void pointerDragged(int x, int y) {
        updateMouse(x, y);
    }
}
