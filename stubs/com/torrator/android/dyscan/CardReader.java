package com.torrator.android.dyscan;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's card-reading models (OCR, fraud scores): it reads a QR code "NUMBER MM/YY
 * name=score..." in the NV21 frame. A score of 0.5 or more is fraud. No code or no match: no card.
 */
final class CardReader {
    private static final Pattern CARD = Pattern.compile("(\\d{12,19}) (0[1-9]|1[0-2])/(\\d\\d)((?: \\w+=\\d*\\.?\\d+)*)");

    static CreditCard read(byte[] nv21, int width, int height) {
        Matcher card;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
            card = CARD.matcher(new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText().trim());
        } catch (ReaderException e) {
            return null;
        }
        if (!card.matches())
            return null;
        Map<String, Double> scores = new HashMap<>();
        for (String pair : card.group(4).trim().split(" ")) {
            String[] score = pair.split("=");
            if (score.length == 2)
                scores.put(score[0], Double.valueOf(score[1]));
        }
        boolean fraud = scores.values().stream().anyMatch(score -> score >= 0.5);
        return new CreditCard(card.group(1), Integer.parseInt(card.group(2)), 2000 + Integer.parseInt(card.group(3)), fraud, scores);
    }
}
