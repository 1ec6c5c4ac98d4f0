/*
 * Fulfils the same captcha contract as the default provider, but hands the drawing to Kaptcha's
 * DefaultKaptcha. Each call builds a DefaultKaptcha from a shared base Properties, with the
 * requested width and height layered on top. execute generates a six-character code from a
 * 16-symbol lower-case set, stores it in the token under CAPTCHA_KEY, and draws a 108 by 32 PNG.
 * If drawing throws IOException, the caller gets TempFileObject.NONE while the code remains
 * stored.
 */
package org.xx.armory.service.security.impl;

import com.google.code.kaptcha.Producer;
import com.google.code.kaptcha.impl.DefaultKaptcha;
import com.google.code.kaptcha.util.Config;
import com.google.code.kaptcha.util.Configurable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Properties;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.TempFileObject;
import org.xx.armory.service.security.CaptchaImageProvider;

/**
 * Captcha image generator based on Kaptcha.
 *
 */
public final class KaptchaImageProvider implements CaptchaImageProvider {

    private static final int DEFAULT_CODE_LENGTH = 6;
    private static final int DEFAULT_IMAGE_WIDTH = 108;
    private static final int DEFAULT_IMAGE_HEIGHT = 32;

    /**
     * Ten lower-case letters and six digits, 16 symbols in all, so a six-character code has 16^6
     * possible values.
     */
    private static final char[] CODE_SET = "acdfghkpxy235678".toCharArray();

    private final Logger logger = LoggerFactory.getLogger(KaptchaImageProvider.class);

    /**
     * Base settings for every image: no border, Arial at 24 points, character spacing 1, and
     * distortion and noise set by the class names of SimpleGimpy and SimpleNoise.
     */
    private static Properties createDefaultConfig() {
        Properties props = new Properties();
        props.setProperty("kaptcha.border", "no");
        props.setProperty("kaptcha.textproducer.font.names", "Arial");
        props.setProperty("kaptcha.textproducer.font.size", "24");
        props.setProperty("kaptcha.textproducer.char.space", "1");
        props.setProperty("kaptcha.obscurificator.impl", SimpleGimpy.class.getName());
        props.setProperty("kaptcha.noise.impl", SimpleNoise.class.getName());
        return props;
    }

    /**
     * Holder idiom: INSTANCE is built once, when ConfigHolder is first touched, under the JVM's
     * class-initialization rules.
     */
    private static class ConfigHolder {
        static final Properties INSTANCE = createDefaultConfig();
    }

    /**
     * Generates random captcha code.
     *
     * @param codeLength length of code.
     * @return code string.
     */
    public static String randomCode(int codeLength) {
        // codeLength must be greater than zero, and each character is picked uniformly from
        // CODE_SET by SecureRandom.
        Validators.greaterThan(codeLength, "codeLength", 0);

        StringBuilder sb = new StringBuilder();
        Random rnd = new SecureRandom();
        for (int i = 0; i < codeLength; i++) {
            //CHECKSTYLE:OFF
            sb.append(CODE_SET[rnd.nextInt(CODE_SET.length)]);
            //CHECKSTYLE:ON
        }

        return sb.toString();
    }

    /**
     * Draws captcha code image.
     *
     * @param captchaCode captcha code string.
     * @param width image width.
     * @param height image height.
     * @return image in PNG format.
     * @throws IOException write image data failure.
     */
    public static byte[] drawImage(String captchaCode, int width, int height) throws IOException {
        // The code must not be blank, and width and height must both exceed 10.
        Validators.notBlank(captchaCode, "captchaCode");
        Validators.greaterThan(width, "width", 10);
        Validators.greaterThan(height, "height", 10);

        // A fresh producer is built on every call, so no Kaptcha state is shared between images.
        Producer producer = new DefaultKaptcha();
        // Passing the shared INSTANCE as defaults means the width and height set below go only
        // into this per-call object, and the shared base stays unchanged.
        Properties props = new Properties(ConfigHolder.INSTANCE);
        props.setProperty("kaptcha.image.width", String.valueOf(width));
        props.setProperty("kaptcha.image.height", String.valueOf(height));
        ((Configurable) producer).setConfig(new Config(props));

        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Kaptcha renders the given code itself; the resulting BufferedImage is encoded as PNG
            // into memory.
            ImageIO.write(producer.createImage(captchaCode), "PNG", output);
            return output.toByteArray();
        }
    }

    @Override
    public final TempFileObject execute(ServiceContext ctx) {
        // ctx must be non-null. The code goes into the token before drawing, the same order as in
        // the default provider.
        Validators.notNull(ctx, "ctx");

        String captchaCode = randomCode(DEFAULT_CODE_LENGTH);
        ctx.getToken().putString(CAPTCHA_KEY, captchaCode);

        try {
            return new TempFileObject("captcha-image.png",
                    drawImage(captchaCode, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException ex) {
            // Only IOException is caught; it is logged, and TempFileObject.NONE is returned in
            // place of an image.
            logger.error("cannot draw captcha image", ex);
        }

        return TempFileObject.NONE;
    }
}
