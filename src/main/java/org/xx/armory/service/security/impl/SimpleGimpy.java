/*
 * Distorts a captcha image by copying it row by row into a new ARGB image. Each row is shifted
 * sideways along one sine wave, and the wave's phase and period are drawn at random on each call.
 */
package org.xx.armory.service.security.impl;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import com.google.code.kaptcha.GimpyEngine;

/**
 * A light distortion of the drawn code: each row is shifted along a gentle sine wave.
 *
 */
public final class SimpleGimpy implements GimpyEngine {

    private static final double AMPLITUDE = 2.0;

    private final Random random = new SecureRandom();

    @Override
    public BufferedImage getDistortedImage(final BufferedImage baseImage) {
        final int width = baseImage.getWidth();
        final int height = baseImage.getHeight();
        final double phase = random.nextDouble() * Math.PI * 2;
        // The period is 1.5 to 2.5 times the height, so the image always spans less than one full
        // wave.
        final double period = height * (1.5 + random.nextDouble());
        final BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        final Graphics2D g = result.createGraphics();
        for (int y = 0; y < height; y++) {
            // Shifts round to between -2 and 2 pixels. With period 80, y = 20 and phase 0 the sine
            // is 1, so that row moves 2 to the right. Columns left uncovered stay transparent.
            final int shift = (int) Math.round(AMPLITUDE * Math.sin(phase + 2 * Math.PI * y / period));
            g.drawImage(baseImage, shift, y, shift + width, y + 1, 0, y, width, y + 1, null);
        }
        g.dispose();
        return result;
    }

}
