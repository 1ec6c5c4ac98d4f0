/*
 * Drives a namespace-aware SAX parse of an XML stream and forwards each start tag, text chunk and
 * end tag to the ElementHandler that a subclass supplies for the result list. The stream is
 * validated against an XML Schema when one is set. Subclasses keep half-built objects on the
 * shared builder stack through push, peek and pop across those callbacks. parse clears that stack
 * first, so an instance serves one parse at a time. Schema lookup, I/O, malformed and invalid XML
 * all surface as ParserException.
 */
package org.xx.armory.objectparser.impl;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.apache.commons.lang3.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;
import org.xx.armory.commons.Validators;
import org.xx.armory.objectparser.LineInfo;
import org.xx.armory.objectparser.ParsedObjectBuilder;
import org.xx.armory.objectparser.ParserException;

/**
 * Parses objects out of an XML file, validated against a schema.
 *
 * @param <T> type of the parsed objects.
 */
public abstract class XMLFileParser<T> {

    private static final String CLASSPATH_PREFIX = "classpath://";

    private final Deque<ParsedObjectBuilder<?>> builders = new ArrayDeque<>();
    /**
     * Empty means no validation; setSchema trims the value and turns null into empty.
     */
    private String schema = "";

    /**
     * Sets the schema that the file is validated against.
     *
     * @param schema location of the schema, {@code classpath://NAME} for a class path resource.
     */
    protected final void setSchema(final String schema) {
        this.schema = StringUtils.trimToEmpty(schema);
    }

    /**
     * @param c the collection that the handler adds parsed objects to.
     * @return the handler of the file's elements.
     */
    protected abstract ElementHandler getHandler(final Collection<? super T> c);

    protected final void push(final ParsedObjectBuilder<?> builder) {
        this.builders.push(Validators.notNull(builder, "builder"));
    }

    protected final ParsedObjectBuilder<?> peek() {
        return this.builders.peek();
    }

    protected final ParsedObjectBuilder<?> pop() {
        return this.builders.pop();
    }

    private Schema loadSchema() throws SAXException {
        if (this.schema.isEmpty()) {
            return null;
        }
        final URL url;
        if (this.schema.startsWith(CLASSPATH_PREFIX)) {
            url = XMLFileParser.class.getClassLoader().getResource(this.schema.substring(CLASSPATH_PREFIX.length()));
            if (url == null) {
                throw new ParserException("cannot find schema " + this.schema);
            }
        } else {
            try {
                // Any other text must be a full URL; MalformedURLException is an IOException,
                // which is why IOException is caught.
                url = new URL(this.schema);
            } catch (final IOException ex) {
                throw new ParserException("illegal schema location " + this.schema, ex);
            }
        }
        return SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(url);
    }

    /**
     * Parses objects out of XML content.
     *
     * @param in the XML content.
     * @return the parsed objects.
     * @throws ParserException the content cannot be read, or is malformed or invalid.
     */
    public final List<T> parse(final InputStream in) {
        Validators.notNull(in, "in");
        final List<T> result = new ArrayList<>();
        final ElementHandler handler = getHandler(result);
        // Drops builders left over from an earlier parse that failed midway.
        this.builders.clear();
        try {
            final SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            // A null schema turns validation off. A ParserException from loadSchema is unchecked
            // and passes through the catch clauses below unchanged.
            factory.setSchema(loadSchema());
            factory.newSAXParser().parse(in, new DefaultHandler() {
                private Locator locator;

                private LineInfo lineInfo() {
                    // SAX parsers need not supply a Locator, so positions fall back to 0, 0;
                    // otherwise the locator's current line and column are read at each event.
                    return this.locator == null ? new LineInfo(0, 0)
                        : new LineInfo(this.locator.getLineNumber(), this.locator.getColumnNumber());
                }

                @Override
                public void setDocumentLocator(final Locator locator) {
                    this.locator = locator;
                }

                @Override
                public void startElement(final String uri, final String localName, final String qName,
                                         final Attributes attributes) {
                    // localName is filled because the factory is namespace-aware; the namespace
                    // URI and prefix are not passed on.
                    handler.startElement(lineInfo(), localName, attributes);
                }

                @Override
                public void characters(final char[] ch, final int start, final int length) {
                    // A SAX parser may split one run of text into several calls, so the handler
                    // can receive a text node in pieces and must join them itself.
                    handler.text(lineInfo(), new String(ch, start, length));
                }

                @Override
                public void endElement(final String uri, final String localName, final String qName) {
                    handler.endElement(lineInfo(), localName);
                }

                @Override
                public void error(final SAXParseException ex) throws SAXException {
                    // DefaultHandler ignores recoverable errors, which include schema validation
                    // failures; rethrowing makes an invalid document stop the parse just as a
                    // malformed one does.
                    throw ex;
                }
            });
        } catch (final SAXParseException ex) {
            throw new ParserException(ex.getMessage() + " at " + new LineInfo(ex.getLineNumber(), ex.getColumnNumber()), ex);
        } catch (final SAXException | ParserConfigurationException | IOException ex) {
            throw new ParserException("cannot parse xml: " + ex.getMessage(), ex);
        }
        return result;
    }

    /**
     * Handles the elements of the file, in document order.
     */
    protected interface ElementHandler {

        void startElement(final LineInfo lineInfo, final String name, final Attributes attributes);

        void text(final LineInfo lineInfo, final String text);

        void endElement(final LineInfo lineInfo, final String name);

    }

}
