import java.lang.reflect.Field;

/**
 * Runs a 68000 program in place of the ROM image, on a MacCpuCanvas of its own started as MacEmu
 * starts it, and reads the results back from RAM. The program starts at CODE in supervisor mode
 * with the overlay off (RAM at 0); after it, D0-D7 and A0-A7 are stored at 0xf00 and SR at 0xf40.
 */
final class Machine {
    static final int CODE = 0x400010;
    private final byte[] ram;

    Machine(int... program) throws Exception {
        Emulator.midlet();
        // Reset words: supervisor stack 0x8000 and PC 0x400008, the move.b after them; that
        // instruction is eight bytes, so the program begins at CODE, 0x400010.
        int[] head = {0x0000, 0x8000, CODE >>> 16, 8, // stack pointer, pc
            0x13fc, 0x0040, 0x00ef, 0xe3fe}; // move.b #$40,$efe3fe: overlay off
        int[] tail = {0x48f8, 0xffff, 0x0f00, // movem.l d0-a7,$f00.w
            0x40f8, 0x0f40, // move sr,$f40.w
            0x31fc, 0xd0de, 0x0ffe, // move.w #$d0de,$ffe.w: done
            0x60fe}; // bra.s *
        // Two big-endian bytes per word.
        byte[] rom = new byte[2 * (head.length + program.length + tail.length)];
        int at = 0;
        for (int[] words : new int[][] {head, program, tail}) {
            for (int word : words) {
                rom[at++] = (byte) (word >> 8);
                rom[at++] = (byte) word;
            }
        }
        MacCpuCanvas canvas = new MacCpuCanvas(null);
        field("rom").set(canvas, rom);
        field("romMirrorEnd").setInt(canvas, 0x400000 + rom.length);
        canvas.start();
        ram = (byte[]) field("ram").get(canvas);
        // Only the tail writes 0xd0de at 0xffe, after registers and SR are stored.
        boolean done = Emulator.await(() -> word(0xffe) == 0xd0de);
        Thread cpu = (Thread) field("cpuThread").get(canvas);
        // The tail ends in bra.s *, so the thread is stopped here.
        cpu.stop();
        cpu.join();
        if (!done) {
            throw new AssertionError("the program did not finish");
        }
    }

    private static Field field(String name) throws Exception {
        Field field = MacCpuCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    int word(int address) {
        // Big-endian; address + 1 must lie inside ram.
        return (ram[address] & 0xff) << 8 | ram[address + 1] & 0xff;
    }

    int longAt(int address) {
        return word(address) << 16 | word(address + 2);
    }

    int data(int n) {
        return longAt(0xf00 + 4 * n);
    }

    int address(int n) {
        // movem stores A0-A7 right after D0-D7, hence index 8 + n.
        return data(8 + n);
    }

    int sr() {
        return word(0xf40);
    }
}
