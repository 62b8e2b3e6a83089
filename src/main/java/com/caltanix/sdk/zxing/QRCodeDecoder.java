package com.caltanix.sdk.zxing;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Decodes a QR code (versions 1 to 10, numeric, alphanumeric and byte data) from a grey frame, such as the Y plane
 * of a camera's NV21 preview frame: finds the three finder patterns, samples the modules (the code held roughly
 * face on), reads the format, unmasks, corrects errors with Reed-Solomon and reads the data segments.
 */
public final class QRCodeDecoder {

    /** Per version (index 1..10) and EC level (L, M, Q, H): EC codewords per block, then pairs of block count and data codewords. */
    private static final int[][][] EC_BLOCKS = {
            null,
            {{7, 1, 19}, {10, 1, 16}, {13, 1, 13}, {17, 1, 9}},
            {{10, 1, 34}, {16, 1, 28}, {22, 1, 22}, {28, 1, 16}},
            {{15, 1, 55}, {26, 1, 44}, {18, 2, 17}, {22, 2, 13}},
            {{20, 1, 80}, {18, 2, 32}, {26, 2, 24}, {16, 4, 9}},
            {{26, 1, 108}, {24, 2, 43}, {18, 2, 15, 2, 16}, {22, 2, 11, 2, 12}},
            {{18, 2, 68}, {16, 4, 27}, {24, 4, 19}, {28, 4, 15}},
            {{20, 2, 78}, {18, 4, 31}, {18, 2, 14, 4, 15}, {26, 4, 13, 1, 14}},
            {{24, 2, 97}, {22, 2, 38, 2, 39}, {22, 4, 18, 2, 19}, {26, 4, 14, 2, 15}},
            {{30, 2, 116}, {22, 3, 36, 2, 37}, {20, 4, 16, 4, 17}, {24, 4, 12, 4, 13}},
            {{18, 2, 68, 2, 69}, {26, 4, 43, 1, 44}, {24, 6, 19, 2, 20}, {28, 6, 15, 2, 16}},
    };
    private static final int[][] ALIGNMENT_CENTERS = {
            null, {}, {6, 18}, {6, 22}, {6, 26}, {6, 30}, {6, 34}, {6, 22, 38}, {6, 24, 42}, {6, 26, 46}, {6, 28, 50},
    };
    /** The format's EC level bits (01 L, 00 M, 11 Q, 10 H) to the index in {@link #EC_BLOCKS}. */
    private static final int[] EC_LEVEL_INDEX = {1, 0, 3, 2};
    private static final String ALPHANUMERIC = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ $%*+-./:";

    private QRCodeDecoder() {
    }

    /** The code in the frame, or null when none is found or it cannot be read. */
    public static Result decode(byte[] luminance, int width, int height) {
        if (luminance == null || width <= 0 || height <= 0 || luminance.length < width * height) {
            return null;
        }
        try {
            boolean[][] dark = binarize(luminance, width, height);
            float[][] patterns = findFinderPatterns(dark, width, height);
            if (patterns == null) {
                return null;
            }
            return decodeModules(dark, width, height, patterns);
        } catch (RuntimeException e) {
            return null;
        }
    }

    // ------------------------------------------------------------ binarizing

    private static boolean[][] binarize(byte[] lum, int width, int height) {
        int min = 255;
        int max = 0;
        for (int i = 0; i < width * height; i++) {
            int v = lum[i] & 0xff;
            min = Math.min(min, v);
            max = Math.max(max, v);
        }
        int threshold = (min + max) / 2;
        boolean[][] dark = new boolean[height][width];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                dark[y][x] = (lum[y * width + x] & 0xff) < threshold;
            }
        }
        return dark;
    }

    // ------------------------------------------------------------ finder patterns

    /** Returns bottom left, top left and top right centers, each {x, y, moduleSize}, or null. */
    private static float[][] findFinderPatterns(boolean[][] dark, int width, int height) {
        List<float[]> candidates = new ArrayList<>();
        for (int y = 0; y < height; y++) {
            int[] counts = new int[5];
            int state = 0;
            for (int x = 0; x <= width; x++) {
                boolean isDark = x < width && dark[y][x];
                if (isDark == ((state & 1) == 0)) {
                    counts[state]++;
                    continue;
                }
                if (state < 4) {
                    if (state == 0 && counts[0] == 0) {
                        continue;
                    }
                    state++;
                    counts[state]++;
                    continue;
                }
                if (isRatio(counts)) {
                    float centerX = x - counts[4] - counts[3] - counts[2] / 2.0f;
                    addCandidate(candidates, dark, width, height, centerX, y, counts);
                }
                counts[0] = counts[2];
                counts[1] = counts[3];
                counts[2] = counts[4];
                counts[3] = 1;
                counts[4] = 0;
                state = 3;
            }
        }
        if (candidates.size() < 3) {
            return null;
        }
        candidates.sort((a, b) -> Float.compare(b[3], a[3]));
        float[][] best = {candidates.get(0), candidates.get(1), candidates.get(2)};
        return orderPatterns(best);
    }

    private static boolean isRatio(int[] counts) {
        int total = 0;
        for (int count : counts) {
            if (count == 0) {
                return false;
            }
            total += count;
        }
        if (total < 7) {
            return false;
        }
        float module = total / 7.0f;
        float variance = module / 2.0f;
        return Math.abs(module - counts[0]) < variance && Math.abs(module - counts[1]) < variance
                && Math.abs(3 * module - counts[2]) < 3 * variance
                && Math.abs(module - counts[3]) < variance && Math.abs(module - counts[4]) < variance;
    }

    private static void addCandidate(List<float[]> candidates, boolean[][] dark, int width, int height, float centerX, int row, int[] rowCounts) {
        float centerY = crossCheck(dark, width, height, (int) centerX, row, false);
        if (Float.isNaN(centerY)) {
            return;
        }
        float checkedX = crossCheck(dark, width, height, (int) centerX, (int) centerY, true);
        if (Float.isNaN(checkedX)) {
            return;
        }
        int total = 0;
        for (int count : rowCounts) {
            total += count;
        }
        float module = total / 7.0f;
        for (float[] candidate : candidates) {
            if (Math.abs(candidate[0] - checkedX) <= module && Math.abs(candidate[1] - centerY) <= module) {
                float n = candidate[3];
                candidate[0] = (candidate[0] * n + checkedX) / (n + 1);
                candidate[1] = (candidate[1] * n + centerY) / (n + 1);
                candidate[2] = (candidate[2] * n + module) / (n + 1);
                candidate[3] = n + 1;
                return;
            }
        }
        candidates.add(new float[]{checkedX, centerY, module, 1});
    }

    /** Checks the 1:1:3:1:1 runs through (x, y) along a column (or a row) and answers the center along it, or NaN. */
    private static float crossCheck(boolean[][] dark, int width, int height, int x, int y, boolean horizontal) {
        int limit = horizontal ? width : height;
        int pos = horizontal ? x : y;
        int[] counts = new int[5];
        int i = pos;
        while (i >= 0 && at(dark, horizontal, x, y, i)) {
            counts[2]++;
            i--;
        }
        while (i >= 0 && !at(dark, horizontal, x, y, i)) {
            counts[1]++;
            i--;
        }
        while (i >= 0 && at(dark, horizontal, x, y, i)) {
            counts[0]++;
            i--;
        }
        i = pos + 1;
        while (i < limit && at(dark, horizontal, x, y, i)) {
            counts[2]++;
            i++;
        }
        while (i < limit && !at(dark, horizontal, x, y, i)) {
            counts[3]++;
            i++;
        }
        while (i < limit && at(dark, horizontal, x, y, i)) {
            counts[4]++;
            i++;
        }
        if (!isRatio(counts)) {
            return Float.NaN;
        }
        return i - counts[4] - counts[3] - counts[2] / 2.0f;
    }

    private static boolean at(boolean[][] dark, boolean horizontal, int x, int y, int i) {
        return horizontal ? dark[y][i] : dark[i][x];
    }

    private static float[][] orderPatterns(float[][] p) {
        float d01 = distance(p[0], p[1]);
        float d12 = distance(p[1], p[2]);
        float d02 = distance(p[0], p[2]);
        float[] a;
        float[] b;
        float[] c;
        if (d12 >= d01 && d12 >= d02) {
            b = p[0];
            a = p[1];
            c = p[2];
        } else if (d02 >= d12 && d02 >= d01) {
            b = p[1];
            a = p[0];
            c = p[2];
        } else {
            b = p[2];
            a = p[0];
            c = p[1];
        }
        if ((c[0] - b[0]) * (a[1] - b[1]) - (c[1] - b[1]) * (a[0] - b[0]) < 0) {
            float[] t = a;
            a = c;
            c = t;
        }
        return new float[][]{a, b, c};
    }

    private static float distance(float[] a, float[] b) {
        float dx = a[0] - b[0];
        float dy = a[1] - b[1];
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    // ------------------------------------------------------------ modules

    private static Result decodeModules(boolean[][] dark, int width, int height, float[][] patterns) {
        float[] bottomLeft = patterns[0];
        float[] topLeft = patterns[1];
        float[] topRight = patterns[2];
        float module = (bottomLeft[2] + topLeft[2] + topRight[2]) / 3.0f;
        int dimension = (Math.round(distance(topLeft, topRight) / module) + Math.round(distance(topLeft, bottomLeft) / module)) / 2 + 7;
        switch (dimension & 0x03) {
            case 0:
                dimension++;
                break;
            case 2:
                dimension--;
                break;
            case 3:
                return null;
            default:
                break;
        }
        int version = (dimension - 17) / 4;
        if (version < 1 || version >= EC_BLOCKS.length) {
            return null;
        }
        boolean[][] bits = new boolean[dimension][dimension];
        float span = dimension - 7;
        for (int row = 0; row < dimension; row++) {
            for (int col = 0; col < dimension; col++) {
                float u = (col + 0.5f - 3.5f) / span;
                float v = (row + 0.5f - 3.5f) / span;
                int x = Math.round(topLeft[0] + u * (topRight[0] - topLeft[0]) + v * (bottomLeft[0] - topLeft[0]) - 0.5f);
                int y = Math.round(topLeft[1] + u * (topRight[1] - topLeft[1]) + v * (bottomLeft[1] - topLeft[1]) - 0.5f);
                if (x < 0 || y < 0 || x >= width || y >= height) {
                    return null;
                }
                bits[row][col] = dark[y][x];
            }
        }
        int format = readFormat(bits, dimension);
        if (format < 0) {
            return null;
        }
        int ecIndex = EC_LEVEL_INDEX[format >> 3];
        int mask = format & 0x07;
        boolean[][] function = functionPattern(version, dimension);
        byte[] raw = readCodewords(bits, function, dimension, mask);
        byte[] data = correctBlocks(raw, EC_BLOCKS[version][ecIndex]);
        if (data == null) {
            return null;
        }
        String text = readSegments(data, version);
        return text != null ? new Result(text, data) : null;
    }

    private static int readFormat(boolean[][] bits, int dimension) {
        int first = 0;
        for (int i = 0; i < 6; i++) {
            first = (first << 1) | bit(bits, i, 8);
        }
        first = (first << 1) | bit(bits, 7, 8);
        first = (first << 1) | bit(bits, 8, 8);
        first = (first << 1) | bit(bits, 8, 7);
        for (int j = 5; j >= 0; j--) {
            first = (first << 1) | bit(bits, 8, j);
        }
        int second = 0;
        for (int j = dimension - 1; j >= dimension - 7; j--) {
            second = (second << 1) | bit(bits, 8, j);
        }
        for (int i = dimension - 8; i < dimension; i++) {
            second = (second << 1) | bit(bits, i, 8);
        }
        int bestDistance = Integer.MAX_VALUE;
        int best = -1;
        for (int data = 0; data < 32; data++) {
            int code = formatCode(data);
            int d = Math.min(Integer.bitCount(code ^ first), Integer.bitCount(code ^ second));
            if (d < bestDistance) {
                bestDistance = d;
                best = data;
            }
        }
        return bestDistance <= 3 ? best : -1;
    }

    /** The 15 bit format code of 5 data bits: BCH(15,5) with generator 0x537, masked with 0x5412. */
    private static int formatCode(int data) {
        int value = data << 10;
        for (int i = 14; i >= 10; i--) {
            if ((value & (1 << i)) != 0) {
                value ^= 0x537 << (i - 10);
            }
        }
        return ((data << 10) | value) ^ 0x5412;
    }

    /** The module at column x, row y, as 0 or 1. */
    private static int bit(boolean[][] bits, int x, int y) {
        return bits[y][x] ? 1 : 0;
    }

    private static boolean[][] functionPattern(int version, int dimension) {
        boolean[][] f = new boolean[dimension][dimension];
        region(f, 0, 0, 9, 9);
        region(f, dimension - 8, 0, 8, 9);
        region(f, 0, dimension - 8, 9, 8);
        int[] centers = ALIGNMENT_CENTERS[version];
        for (int cy : centers) {
            for (int cx : centers) {
                boolean onFinder = (cx == 6 && cy == 6) || (cx == 6 && cy == centers[centers.length - 1])
                        || (cy == 6 && cx == centers[centers.length - 1]);
                if (!onFinder) {
                    region(f, cx - 2, cy - 2, 5, 5);
                }
            }
        }
        region(f, 6, 9, 1, dimension - 17);
        region(f, 9, 6, dimension - 17, 1);
        if (version > 6) {
            region(f, dimension - 11, 0, 3, 6);
            region(f, 0, dimension - 11, 6, 3);
        }
        return f;
    }

    private static void region(boolean[][] f, int left, int top, int w, int h) {
        for (int y = top; y < top + h; y++) {
            for (int x = left; x < left + w; x++) {
                f[y][x] = true;
            }
        }
    }

    private static boolean masked(int mask, int i, int j) {
        switch (mask) {
            case 0:
                return ((i + j) & 1) == 0;
            case 1:
                return (i & 1) == 0;
            case 2:
                return j % 3 == 0;
            case 3:
                return (i + j) % 3 == 0;
            case 4:
                return (((i / 2) + (j / 3)) & 1) == 0;
            case 5:
                return ((i * j) & 1) + (i * j) % 3 == 0;
            case 6:
                return ((((i * j) & 1) + (i * j) % 3) & 1) == 0;
            default:
                return ((((i + j) & 1) + (i * j) % 3) & 1) == 0;
        }
    }

    private static byte[] readCodewords(boolean[][] bits, boolean[][] function, int dimension, int mask) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int current = 0;
        int count = 0;
        boolean up = true;
        for (int j = dimension - 1; j > 0; j -= 2) {
            if (j == 6) {
                j--;
            }
            for (int n = 0; n < dimension; n++) {
                int i = up ? dimension - 1 - n : n;
                for (int col = 0; col < 2; col++) {
                    int x = j - col;
                    if (function[i][x]) {
                        continue;
                    }
                    current = (current << 1) | ((bits[i][x] ^ masked(mask, i, x)) ? 1 : 0);
                    if (++count == 8) {
                        out.write(current);
                        current = 0;
                        count = 0;
                    }
                }
            }
            up = !up;
        }
        return out.toByteArray();
    }

    // ------------------------------------------------------------ blocks and error correction

    private static byte[] correctBlocks(byte[] raw, int[] ecBlocks) {
        int ecPerBlock = ecBlocks[0];
        List<Integer> dataSizes = new ArrayList<>();
        for (int k = 1; k < ecBlocks.length; k += 2) {
            for (int n = 0; n < ecBlocks[k]; n++) {
                dataSizes.add(ecBlocks[k + 1]);
            }
        }
        int blocks = dataSizes.size();
        int[][] codewords = new int[blocks][];
        int total = 0;
        for (int b = 0; b < blocks; b++) {
            codewords[b] = new int[dataSizes.get(b) + ecPerBlock];
            total += codewords[b].length;
        }
        if (raw.length < total) {
            return null;
        }
        int shortData = dataSizes.get(0);
        int offset = 0;
        for (int i = 0; i < shortData; i++) {
            for (int b = 0; b < blocks; b++) {
                codewords[b][i] = raw[offset++] & 0xff;
            }
        }
        for (int b = 0; b < blocks; b++) {
            if (dataSizes.get(b) > shortData) {
                codewords[b][shortData] = raw[offset++] & 0xff;
            }
        }
        for (int i = 0; i < ecPerBlock; i++) {
            for (int b = 0; b < blocks; b++) {
                codewords[b][dataSizes.get(b) + i] = raw[offset++] & 0xff;
            }
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (int b = 0; b < blocks; b++) {
            if (!ReedSolomon.correct(codewords[b], ecPerBlock)) {
                return null;
            }
            for (int i = 0; i < dataSizes.get(b); i++) {
                data.write(codewords[b][i]);
            }
        }
        return data.toByteArray();
    }

    /** Reed-Solomon over GF(256) with the QR polynomial 0x11D, generator base 0. */
    private static final class ReedSolomon {
        private static final int[] EXP = new int[512];
        private static final int[] LOG = new int[256];

        static {
            int x = 1;
            for (int i = 0; i < 255; i++) {
                EXP[i] = x;
                LOG[x] = i;
                x <<= 1;
                if (x >= 256) {
                    x ^= 0x11D;
                }
            }
            for (int i = 255; i < 512; i++) {
                EXP[i] = EXP[i - 255];
            }
        }

        private static int mul(int a, int b) {
            return a == 0 || b == 0 ? 0 : EXP[LOG[a] + LOG[b]];
        }

        private static int inv(int a) {
            return EXP[255 - LOG[a]];
        }

        /** Evaluates a polynomial given highest degree first. */
        private static int eval(int[] poly, int x) {
            int y = 0;
            for (int c : poly) {
                y = mul(y, x) ^ c;
            }
            return y;
        }

        /** Corrects the block in place; false when it has more errors than the EC codewords can fix. */
        static boolean correct(int[] block, int ecCount) {
            int[] syndromes = new int[ecCount];
            boolean clean = true;
            for (int i = 0; i < ecCount; i++) {
                syndromes[i] = eval(block, EXP[i]);
                clean &= syndromes[i] == 0;
            }
            if (clean) {
                return true;
            }
            // Berlekamp-Massey: the error locator, lowest degree first
            int[] locator = {1};
            int[] previous = {1};
            int length = 0;
            int shift = 1;
            int previousDiscrepancy = 1;
            for (int n = 0; n < ecCount; n++) {
                int d = syndromes[n];
                for (int i = 1; i <= length; i++) {
                    if (i < locator.length) {
                        d ^= mul(locator[i], syndromes[n - i]);
                    }
                }
                if (d == 0) {
                    shift++;
                    continue;
                }
                int coef = mul(d, inv(previousDiscrepancy));
                int[] next = new int[Math.max(locator.length, previous.length + shift)];
                System.arraycopy(locator, 0, next, 0, locator.length);
                for (int i = 0; i < previous.length; i++) {
                    next[i + shift] ^= mul(coef, previous[i]);
                }
                if (2 * length <= n) {
                    previous = locator;
                    length = n + 1 - length;
                    previousDiscrepancy = d;
                    shift = 1;
                } else {
                    shift++;
                }
                locator = next;
            }
            if (2 * length > ecCount) {
                return false;
            }
            // error evaluator omega = S(x) * locator(x) mod x^ecCount, lowest degree first
            int[] omega = new int[ecCount];
            for (int i = 0; i < ecCount; i++) {
                int v = 0;
                for (int j = 0; j <= i && j < locator.length; j++) {
                    v ^= mul(locator[j], syndromes[i - j]);
                }
                omega[i] = v;
            }
            int found = 0;
            int n = block.length;
            for (int position = 0; position < n; position++) {
                // the codeword at index position has the power n - 1 - position
                int power = n - 1 - position;
                int xInv = EXP[(255 - power) % 255];
                int value = 0;
                for (int i = locator.length - 1; i >= 0; i--) {
                    value = mul(value, xInv) ^ locator[i];
                }
                if (value != 0) {
                    continue;
                }
                int numerator = 0;
                for (int i = omega.length - 1; i >= 0; i--) {
                    numerator = mul(numerator, xInv) ^ omega[i];
                }
                int derivative = 0;
                for (int i = 1; i < locator.length; i += 2) {
                    derivative ^= mul(locator[i], EXP[(LOG[xInv] * (i - 1)) % 255]);
                }
                if (derivative == 0) {
                    return false;
                }
                block[position] ^= mul(EXP[power % 255], mul(numerator, inv(derivative)));
                found++;
            }
            if (found != length) {
                return false;
            }
            for (int i = 0; i < ecCount; i++) {
                if (eval(block, EXP[i]) != 0) {
                    return false;
                }
            }
            return true;
        }
    }

    // ------------------------------------------------------------ data segments

    private static String readSegments(byte[] data, int version) {
        BitReader reader = new BitReader(data);
        StringBuilder text = new StringBuilder();
        while (reader.available() >= 4) {
            int mode = reader.read(4);
            if (mode == 0) {
                break;
            }
            if (mode == 0x7) {
                int first = reader.read(8);
                if ((first & 0x80) != 0) {
                    reader.read((first & 0x40) == 0 ? 8 : 16);
                }
                continue;
            }
            int large = version >= 10 ? 1 : 0;
            if (mode == 0x1) {
                int count = reader.read(large == 1 ? 12 : 10);
                while (count >= 3) {
                    text.append(String.format(Locale.ROOT, "%03d", reader.read(10)));
                    count -= 3;
                }
                if (count == 2) {
                    text.append(String.format(Locale.ROOT, "%02d", reader.read(7)));
                } else if (count == 1) {
                    text.append(reader.read(4));
                }
            } else if (mode == 0x2) {
                int count = reader.read(large == 1 ? 11 : 9);
                while (count >= 2) {
                    int v = reader.read(11);
                    text.append(ALPHANUMERIC.charAt(v / 45)).append(ALPHANUMERIC.charAt(v % 45));
                    count -= 2;
                }
                if (count == 1) {
                    text.append(ALPHANUMERIC.charAt(reader.read(6)));
                }
            } else if (mode == 0x4) {
                int count = reader.read(large == 1 ? 16 : 8);
                byte[] bytes = new byte[count];
                for (int i = 0; i < count; i++) {
                    bytes[i] = (byte) reader.read(8);
                }
                text.append(bytesToText(bytes));
            } else {
                return null;
            }
        }
        return text.toString();
    }

    private static String bytesToText(byte[] bytes) {
        try {
            return StandardCharsets.UTF_8.newDecoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .decode(ByteBuffer.wrap(bytes)).toString();
        } catch (CharacterCodingException e) {
            return new String(bytes, StandardCharsets.ISO_8859_1);
        }
    }

    private static final class BitReader {
        private final byte[] bytes;
        private int position;

        BitReader(byte[] bytes) {
            this.bytes = bytes;
        }

        int available() {
            return bytes.length * 8 - position;
        }

        int read(int count) {
            if (count > available()) {
                throw new IllegalStateException("QR data ended early");
            }
            int value = 0;
            for (int i = 0; i < count; i++) {
                int b = bytes[position >> 3] & 0xff;
                value = (value << 1) | ((b >> (7 - (position & 7))) & 1);
                position++;
            }
            return value;
        }
    }
}
