package org.xx.armory.rpc;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.JsonUtils;
import org.xx.armory.commons.Validators;
import org.xx.armory.http.MIMETypes;
import org.xx.armory.service.TempFileObject;

/**
 * Pre-defined RPC writers.
 *
 */
public final class RpcWriters {
  /**
   * Default charset.
   */
  private static final Charset DEFAULT_TEXT_CHARSET = StandardCharsets.UTF_8;
  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(RpcWriters.class);

  /**
   * Private constructor to prevent instance creation.
   */
  private RpcWriters() {
  }

  /**
   * Write text.
   *
   * @param response response.
   * @param textType content type of text, like text/plain or text/html.
   * @param s        string to write.
   */
  private static void writeText(RpcResponse response, String textType, String s) {
    Validators.notNull(s, "s");
    Validators.notBlank(textType, "textType");
    Validators.notNull(response, "response");

    var now = new Date();

    // For long strings, only the first 256 characters are traced.
    if (s.length() > 256) {
      LOGGER.trace("write {} ...", StringUtils.left(s, 256));
    } else {
      LOGGER.trace("write {}", s);
    }
    var charset = DEFAULT_TEXT_CHARSET;
    // The content size is the UTF-8 byte count, not the character count; for example, "é" is one
    // character but two bytes.
    var bytes = s.getBytes(charset);

    // set size, date and type for response
    response.setContentSize(bytes.length);
    response.setContentType(textType, charset);
    response.setDate(now);

    // write string to response
    response.ok(out -> IOUtils.write(bytes, out));
  }

  /**
   * Write an empty string or <code>object.toString()</code> to response.
   * <p>
   * This method uses <code>UTF-8</code> charset.
   *
   * @param response response.
   * @param obj      object.
   */
  public static void writePlainText(RpcResponse response, Object obj) {
    Validators.notNull(response, "response");

    writeText(response, "text/plain", obj != null ? obj.toString() : "");
  }

  /**
   * Write an object to response in JSON format.
   * <p>
   * This method uses <code>UTF-8</code> charset.
   *
   * @param response response.
   * @param obj      an object to write to response in JSON format.
   */
  public static void writeJson(RpcResponse response, Object obj) {
    Validators.notNull(response, "response");

    // A null object is written as the JSON literal "null"; other output is trimmed.
    var jsonStr = obj != null ? StringUtils.trimToEmpty(JsonUtils.toJson(obj)) : "null";
    writeText(response, "application/json", jsonStr);
  }

  /**
   * Write a file object to response.
   *
   * @param response response.
   * @param fo       file object.
   */
  public static void writeTempFileObject(RpcResponse response, TempFileObject fo) {
    Validators.notNull(response, "response");

    var now = new Date();

    // The MIME type is looked up by lowercased extension with a leading dot, so "Report.PDF" looks
    // up ".pdf". No charset is given for files, and the size comes from getSize rather than the
    // content array.
    var mimeType = MIMETypes.EXT_MIME_MAP.get("." + FilenameUtils.getExtension(fo.getName()).toLowerCase());
    var bytes = fo.getContent();

    response.setContentSize(fo.getSize());
    response.setContentType(mimeType, null);
    response.setDate(now);
    response.ok(out -> IOUtils.write(bytes, out));
  }

}
