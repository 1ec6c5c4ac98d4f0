/*
 * Reads a route table from an XML document checked against the armory-routes schema, and turns
 * each enabled route element into a Route added to the caller's collection. The parent
 * XMLFileParser drives a handler through start and end element callbacks. A route start pushes a
 * RouteBuilder onto the parser's stack, nested param elements add defaults or restrictions to the
 * builder on top, and the route end pops and builds it. A module element supplies a prefix that is
 * put in front of every route pattern inside it until the module closes.
 */
package org.xx.armory.rpc.routing;

import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParserException;
import org.xx.armory.objectparser.impl.XMLFileParser;
import org.xx.armory.rpc.RpcVerb;
import org.xx.armory.xml.AttributesHelper;

/**
 * route表文件parser
 *
 */
public final class XmlRouteFileParser
    extends XMLFileParser<Route>
{

  /**
   * Resolved from the classpath by setSchema in the constructor, so every document parsed by this
   * instance is checked against the same schema.
   */
  private static final String XSD_FILE_NAME = "classpath://armory-routes.xsd";

  private final Logger logger = LoggerFactory.getLogger(XmlRouteFileParser.class);

  /**
   * ctor
   */
  public XmlRouteFileParser()
  {
    setSchema(XSD_FILE_NAME);
  }

  @Override
  protected ElementHandler getHandler(Collection<? super Route> c)
  {
    // The handler's fields carry state between callbacks, so each call to getHandler gets a fresh
    // handler and separate parses share no prefix or pending param.
    return new ElementHandler() {
      private static final int DEFAULTS_PARAM = 1;
      private static final int RESTRICTIONS_PARAM = 2;
      private String prefix = "";
      // Zero means no defaults or restrictions block is open; a param that ends while it is zero
      // is not recorded anywhere.
      private int paramType = 0;
      // Name and value of the latest param start, consumed at that param's end, so they hold only
      // one pending param at a time.
      private String paramName = "";
      private String paramValue = "";

      @Override
      public void startElement(LineInfo lineInfo, String name, Attributes attributes)
      {
        if ("root".equals(name))
        {
            // do nothing;
        } else if ("module".equals(name))
        {
          // Replaces the prefix rather than stacking it, so a module inside a module uses only the
          // inner prefix.
          prefix = AttributesHelper.getString(attributes, "prefix");
          logger.trace("--- BEGIN PREFIX [{}] ---", prefix);
        } else if ("route".equals(name))
        {
          enterRoute(lineInfo, attributes, prefix);
        } else if ("defaults".equals(name))
        {
          paramType = DEFAULTS_PARAM;
        } else if ("restrictions".equals(name))
        {
          paramType = RESTRICTIONS_PARAM;
        } else if ("param".equals(name))
        {
          paramName = AttributesHelper.getString(attributes, "name");
          paramValue = AttributesHelper.getString(attributes, "value");
        } else
        {
          // Any element outside the known set stops the whole parse and reports where it was
          // found.
          throw new ParserException("unknown element \"" + name + "\" at " + lineInfo);
        }
      }

      @Override
      public void text(LineInfo lineInfo, String text)
      {
        // do nothing;
      }

      @Override
      public void endElement(LineInfo lineInfo, String name)
      {
        if ("root".equals(name))
        {
            // do nothing;
        } else if ("module".equals(name))
        {
          String oldPrefix = prefix;
          // Reset so that routes after the module, outside any module, keep their pattern
          // unchanged.
          prefix = "";
          logger.trace("---- END PREFIX [" + oldPrefix + "] ----");
        } else if ("route".equals(name))
        {
          Route route = exitRoute();
          // Disabled routes are still built, so the builder runs on them, but they are only logged
          // and never added to the result.
          if (route.isEnabled()) c.add(route);
          else logger.trace("skip disabled route: {}", route.getPattern());
        } else if ("defaults".equals(name))
        {
          paramType = 0;
        } else if ("restrictions".equals(name))
        {
          paramType = 0;
        } else if ("param".equals(name))
        {
          // peek reads the RouteBuilder pushed by the enclosing route start without removing it,
          // so several params can add to the same route.
          if (paramType == DEFAULTS_PARAM)
          {
            ((RouteBuilder) peek()).addDefault(paramName, paramValue);
          } else if (paramType == RESTRICTIONS_PARAM)
          {
            ((RouteBuilder) peek()).addRestriction(paramName, paramValue);
          }
        }
      }
    };
  }

  private void enterRoute(LineInfo lineInfo, Attributes attributes, String prefix)
  {
    final RouteBuilder builder = new RouteBuilder();
    final String pattern = AttributesHelper.getString(attributes, "pattern");
    // Prefix and pattern are joined as plain strings with no separator added: prefix /admin with
    // pattern /users gives /admin/users, while pattern users would give /adminusers. The code
    // passes execute as the fallback method and true as the fallback for enabled.
    push(builder.setPattern(prefix.isEmpty() ? pattern : prefix + pattern)//
        .setClassName(AttributesHelper.getString(attributes, "class"))//
        .setMethodName(AttributesHelper.getString(attributes, "method", "execute"))//
        .setVerb(getVerb(attributes, "verb"))//
        .setPermissions(AttributesHelper.getString(attributes, "perms"))//
        .setEnabled(AttributesHelper.getBoolean(attributes, "enabled", true))//
        .setDescription(AttributesHelper.getString(attributes, "description"))//
        .setLineInfo(lineInfo));
    logger.trace("parsing route \"{}\"...", pattern);
  }

  private Route exitRoute()
  {
    // Pops the builder that enterRoute pushed, so each route end must match the builder its start
    // put on the stack.
    final Route r = ((RouteBuilder) pop()).build();
    logger.trace("parsed route \"{}\".", r.getPattern());
    return r;
  }

  private RpcVerb getVerb(Attributes attributes, String key)
  {
    // Matching ignores case, so get and Get both give GET; POST is the fallback passed for a
    // missing attribute, and any other text, such as PATCH, gives UNKNOWN rather than an error.
    final String s = AttributesHelper.getString(attributes, key, "POST");
    if ("GET".equalsIgnoreCase(s)) return RpcVerb.GET;
    if ("POST".equalsIgnoreCase(s)) return RpcVerb.POST;
    if ("PUT".equalsIgnoreCase(s)) return RpcVerb.PUT;
    if ("DELETE".equalsIgnoreCase(s)) return RpcVerb.DELETE;
    if ("HEAD".equalsIgnoreCase(s)) return RpcVerb.HEAD;
    return RpcVerb.UNKNOWN;
  }

}
