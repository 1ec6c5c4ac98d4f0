/*
 * Paints gray dots at random positions directly on the given image, about two percent of its pixel
 * count.
 */
package org.xx.armory.service.security.impl;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;
import java.util.Random;

import com.google.code.kaptcha.NoiseProducer;

/**
 * A little noise: a few scattered gray dots.
 *
 */
public final class SimpleNoise implements NoiseProducer {

    private static final double DOT_RATE = 0.02;

    private final Random random = new SecureRandom();

    @Override
    public void makeNoise(final BufferedImage image, final float factorOne, final float factorTwo, final float factorThree,
                          final float factorFour) {
        // The count is truncated: a 200 by 50 image gets 200 dots. Positions may repeat, so fewer
        // distinct pixels can change.
        final int dots = (int) (image.getWidth() * image.getHeight() * DOT_RATE);
        for (int i = 0; i < dots; i++) {
            image.setRGB(random.nextInt(image.getWidth()), random.nextInt(image.getHeight()), Color.GRAY.getRGB());
        }
    }

}
