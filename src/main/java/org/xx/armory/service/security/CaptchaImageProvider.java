package org.xx.armory.service.security;

import org.xx.armory.service.ServiceContext;
import org.xx.armory.service.TempFileObject;

/**
 * Defines captcha image provider that generate a captcha image file and wraps it into temp file object.
 *
 */
public interface CaptchaImageProvider {

    /** A static token key for storing captcha code. */
    String CAPTCHA_KEY = "__captcha__";

    /**
     * Generates a captcha code and returns it as a temp file.
     *
     * @param ctx service context.
     * @return generated captcha code image file.
     */
    TempFileObject execute(ServiceContext ctx);
}
