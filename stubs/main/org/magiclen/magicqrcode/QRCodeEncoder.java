/*
 * Stand-in for the QR code library the app calls (org.magiclen.magicqrcode), which no registry
 * serves. It has only the members GetNumberCmdUILayoutActivity calls and hands the encoding to
 * com.google.zxing:core.
 */
package org.magiclen.magicqrcode;

import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

public class QRCodeEncoder {
    public enum ErrorCorrect {
        MAX(ErrorCorrectionLevel.H);

        private final ErrorCorrectionLevel level;

        ErrorCorrect(ErrorCorrectionLevel level) {
            this.level = level;
        }
    }

    private final String text;
    private ErrorCorrectionLevel level = ErrorCorrectionLevel.L;

    public QRCodeEncoder(String text) {
        this.text = text;
    }

    public String getString() {
        return text;
    }

    public void setErrorCorrect(ErrorCorrect errorCorrect) {
        level = errorCorrect.level;
    }

    /**
     * The module matrix, [x][y]: true for a dark module.
     */
    public boolean[][] encode() {
        try {
            ByteMatrix matrix = Encoder.encode(text, level).getMatrix();
            boolean[][] modules = new boolean[matrix.getWidth()][matrix.getHeight()];
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    modules[x][y] = matrix.get(x, y) == 1;
                }
            }
            return modules;
        } catch (WriterException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
