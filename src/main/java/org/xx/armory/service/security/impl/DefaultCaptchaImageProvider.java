/*
 * Makes a captcha: execute picks a random code, stores it in the context token under CAPTCHA_KEY,
 * and then renders it as a PNG wrapped in a TempFileObject. Rendering has two stages. drawImage
 * first paints the code in blue on white at the font's natural size and adds a strike-through
 * line. It then scales and shears that bitmap onto a transparent canvas of the requested size,
 * using the matrix from transform. The code is stored before drawing, so when drawing fails the
 * token still holds a code while the caller gets TempFileObject.NONE.
 */
package org.xx.armory.service.security.impl;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Random;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.Validators;
import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.TempFileObject;
import org.xx.armory.service.security.CaptchaImageProvider;

/**
 * Default image captcha generator, only supports English and numbers.
 *
 */
public final class DefaultCaptchaImageProvider implements CaptchaImageProvider {

    /**
     * execute uses these defaults: four characters in a 60 by 24 pixel image.
     */
    private static final int DEFAULT_CODE_LENGTH = 4;
    private static final int DEFAULT_IMAGE_WIDTH = 60;
    private static final int DEFAULT_IMAGE_HEIGHT = 24;

    /**
     * Identity transform with antialiasing on and fractional metrics off; it is used only to
     * measure the string bounds.
     */
    private static final AffineTransform IDENTITY_TRANS = new AffineTransform();
    private static final FontRenderContext PRIMARY_CONTEXT =
            new FontRenderContext(IDENTITY_TRANS, true, false);
    /**
     * The point size grows with the code length: 4 × 12 = 48. This large text is shrunk later to
     * fit the target image.
     */
    private static final Font PRIMARY_FONT = new Font("Serif", Font.BOLD, DEFAULT_CODE_LENGTH * 12);

    /**
     * Letters A to Z without L and O (24), plus digits 2 to 9 (8), give 32 symbols.
     */
    private static final char[] CODE_SET = new char[] {
            'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 'J', 'K', 'M', 'N',
            'P', 'Q', 'R', 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z',
            '2', '3', '4', '5', '6', '7', '8', '9' };

    private final Logger logger = LoggerFactory.getLogger(DefaultCaptchaImageProvider.class);

    /**
     * Generates random captcha code.
     *
     * @param codeLength length of code.
     * @return code string.
     */
    public static String randomCode(int codeLength) {
        // codeLength must be greater than zero. Each character is drawn independently and
        // uniformly from CODE_SET by SecureRandom.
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

        Random rnd = new Random();
        // lineY1 falls in [0.3, 0.7). The line runs from that fraction of the height to 1 −
        // lineY1. For example, 0.4 on a 50-pixel-high bitmap gives y1 = 20 and y2 = 30.
        double lineY1 = rnd.nextDouble() * 0.4 + 0.3;

        Rectangle2D textBounds = PRIMARY_FONT.getStringBounds(captchaCode, PRIMARY_CONTEXT);
        // The intermediate bitmap is exactly the measured text bounds, truncated to whole pixels.
        BufferedImage imageCode = new BufferedImage((int) textBounds.getWidth(), (int) textBounds.getHeight(),
                BufferedImage.TYPE_INT_RGB);
        Graphics2D gCode = imageCode.createGraphics();

        gCode.setColor(Color.WHITE);
        gCode.fillRect(0, 0, (int) textBounds.getWidth(), (int) textBounds.getHeight());
        gCode.setColor(Color.BLUE);
        gCode.setFont(PRIMARY_FONT);
        gCode.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        // getY is the negative ascent, so its negation is the baseline offset that puts the glyph
        // tops at the top edge.
        double baseY = -textBounds.getY();

        gCode.drawString(captchaCode, 0, (int) baseY);

        // strike-through line across the code, thickened to three pixels
        int x2 = (int) textBounds.getWidth();
        int y1 = (int) (textBounds.getHeight() * lineY1);
        int y2 = (int) (textBounds.getHeight() * (1 - lineY1));
        gCode.drawLine(0, y1, x2, y2);
        gCode.drawLine(0, y1 - 1, x2, y2 - 1);
        gCode.drawLine(0, y1 + 1, x2, y2 + 1);

        gCode.dispose();

        // An ARGB canvas filled with fully transparent white, so any area the transformed text
        // does not cover stays transparent in the PNG.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0xFF, 0xFF, 0xFF, 0x00));
        g.fillRect(0, 0, width, height);
        // The transform maps the text bitmap's size onto the requested width and height.
        g.drawRenderedImage(imageCode, transform(textBounds.getWidth(), textBounds.getHeight(), width, height));

        g.dispose();

        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            ImageIO.write(image, "PNG", output);
            return output.toByteArray();
        }
    }

    /**
     * Builds a scale-and-shear matrix. x is scaled to 90% of the target width and y to the full
     * target height. x is sheared by ±w2·0.1/h2 per source pixel of y, and the negative shear is
     * paired with a rightward shift of 10% of w2. For example, w2 = 60 and h2 = 24 give an x scale
     * of 54/w1, a shear of ±0.25 and a shift of 6.
     */
    private static AffineTransform transform(double w1, double h1, double w2, double h2) {
        final double SHEARING_K = 0.1;

        Random rnd = new Random();
        // A random bit chooses which way the text leans.
        boolean shift = (rnd.nextInt() & 1) == 0;
        double shearingX = w2 * SHEARING_K / h2;

        return new AffineTransform(w2 * (1 - SHEARING_K) / w1, 0,
                shift ? shearingX : -shearingX, h2 / h1,
                shift ? 0 : w2 * SHEARING_K, 0);
    }

    /**
     * ctx must be non-null. The token is written before the image is drawn.
     */
    @Override
    public final TempFileObject execute(ServiceContext ctx) {
        Validators.notNull(ctx, "ctx");

        String captchaCode = randomCode(DEFAULT_CODE_LENGTH);
        ctx.getToken().putString(CAPTCHA_KEY, captchaCode);

        try {
            return new TempFileObject("captcha-image.png",
                    drawImage(captchaCode, DEFAULT_IMAGE_WIDTH, DEFAULT_IMAGE_HEIGHT));
        } catch (IOException ex) {
            // Only IOException is caught here; it is logged, and the empty TempFileObject.NONE is
            // returned.
            logger.error("cannot draw captcha image", ex);
        }

        return TempFileObject.NONE;
    }

}
