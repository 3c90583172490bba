/*
 * Stand-in for the KB-RPZ recorder, a device that is not here. It reads the recorder's ASCII
 * commands ($NAME[=ARG]#) on standard input and writes the answers on standard output, so that
 * socat can join it to a pseudo-terminal that the program opens as a serial port (stubs/recorder.sh).
 * Flash: 4096 pages of 256 bytes, all 0xFF except the pages filled from the text file given as the
 * argument (one page a line: the page number, then its bytes in hex). The clock starts at the
 * computer's clock.
 * Run: java stubs/recorder/KbRpzRecorder.java [flash file]
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class KbRpzRecorder {
    static final int PAGE_COUNT = 4096;
    static final int PAGE_SIZE = 256;

    final byte[][] flash = new byte[PAGE_COUNT][PAGE_SIZE];
    long clockShiftMillis = 0;

    KbRpzRecorder(String flashFile) throws IOException {
        for (byte[] page : flash) {
            Arrays.fill(page, (byte) 0xFF);
        }
        if (flashFile == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(flashFile))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] parts = line.split("\\s+", 2);
            byte[] page = flash[Integer.parseInt(parts[0])];
            String hex = parts[1].replaceAll("\\s+", "");
            for (int i = 0; i < hex.length() / 2 && i < PAGE_SIZE; i++) {
                page[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
        }
    }

    long clockMillis() {
        return System.currentTimeMillis() + clockShiftMillis;
    }

    byte[] answer(String command) {
        String name = command;
        String arg = "";
        int eq = command.indexOf('=');
        if (eq >= 0) {
            name = command.substring(0, eq);
            arg = command.substring(eq + 1);
        }
        SimpleDateFormat local = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");
        try {
            switch (name) {
            case "GETTYPE":
                return "$KB-RPZ01#".getBytes();
            case "GETTIME":
                return String.format("$%010d#", clockMillis() / 1000).getBytes();
            case "GETTIM2":
                return ("$" + local.format(new Date(clockMillis())) + "#").getBytes();
            case "SETTIME":
                clockShiftMillis = local.parse(arg).getTime() - System.currentTimeMillis();
                return "$OK#".getBytes();
            case "GETREC": {
                // page.offset:length
                String[] p = arg.split("[.:]");
                int page = Integer.parseInt(p[0]);
                int offset = Integer.parseInt(p[1]);
                int length = Integer.parseInt(p[2]);
                return Arrays.copyOfRange(flash[page], offset, offset + length);
            }
            case "CLEARREC": {
                int page = Integer.parseInt(arg);
                Arrays.fill(flash[page], (byte) 0xFF);
                return ("$Skasowano " + page + "#").getBytes();
            }
            default:
                return "$ERR#".getBytes();
            }
        } catch (ParseException | RuntimeException e) {
            return "$ERR#".getBytes();
        }
    }

    void serve(InputStream in, OutputStream out) throws IOException {
        StringBuilder command = null;
        int c;
        while ((c = in.read()) >= 0) {
            if (c == '$') {
                command = new StringBuilder();
            } else if (c == '#' && command != null) {
                out.write(answer(command.toString()));
                out.flush();
                command = null;
            } else if (command != null) {
                command.append((char) c);
            }
        }
    }

    public static void main(String[] args) throws IOException {
        new KbRpzRecorder(args.length > 0 ? args[0] : null).serve(System.in, System.out);
    }
}
