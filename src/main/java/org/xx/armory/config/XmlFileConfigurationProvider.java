/*
 * Parses an XML file into a new Configuration on every call to load. load parses the document,
 * then passes the first logging, service, data and security child of the root to one loader per
 * section. Each loader accepts a missing element as null and builds empty collections or defaults
 * from it. Only direct children are examined, matched by exact element name. A missing attribute
 * reads as "", because DOM getAttribute returns empty text for it.
 */
package org.xx.armory.config;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.data.DataSection;
import org.xx.armory.config.data.DataSourceSection;
import org.xx.armory.config.data.RedisSection;
import org.xx.armory.config.security.AuthenticationSection;
import org.xx.armory.config.security.KeySection;
import org.xx.armory.config.security.SecuritySection;

/**
 * Reads the configuration from an XML file such as conf/armory.xml.
 *
 */
public final class XmlFileConfigurationProvider implements ConfigurationProvider {

    private static final String DEFAULT_LOGGING_LEVEL = "INFO";
    private static final int DEFAULT_PORT = 8080;

    private final String path;

    /**
     * @param path path of the file, read when the configuration is loaded.
     */
    public XmlFileConfigurationProvider(final String path) {
        // Only the path is checked here; each call to load reads the file again.
        this.path = Validators.notBlank(path, "path").trim();
    }

    @Override
    public Configuration load() {
        final Element root;
        try {
            // I/O errors, XML syntax errors and parser setup errors are all wrapped in a
            // ConfigurationException naming the path.
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(this.path)).getDocumentElement();
        } catch (final IOException | SAXException | ParserConfigurationException ex) {
            throw new ConfigurationException("cannot read configuration " + this.path, ex);
        }
        final Element logging = child(root, "logging");
        // A missing logging element, or an empty or whitespace level, gives "", which the next
        // line replaces with INFO.
        final String level = logging == null ? "" : logging.getAttribute("level").trim();
        return new Configuration(level.isEmpty() ? DEFAULT_LOGGING_LEVEL : level, loadService(child(root, "service")),
            loadData(child(root, "data")), loadSecurity(child(root, "security")));
    }

    private ServiceSection loadService(final Element service) {
        final List<DecoratorSection> decorators = new ArrayList<>();
        for (final Element decorator : children(service, "decorator")) {
            final Map<String, String> properties = new LinkedHashMap<>();
            for (final Element property : children(decorator, "property")) {
                // Names are trimmed but values are kept as written. A repeated name keeps its
                // first position and takes its last value.
                properties.put(property.getAttribute("name").trim(), property.getAttribute("value"));
            }
            decorators.add(new DecoratorSection(decorator.getAttribute("class").trim(),
                decorator.getAttribute("factory").trim(), properties));
        }
        final String port = service == null ? "" : service.getAttribute("port").trim();
        try {
            // For example, port="9000" gives 9000. A missing service element or port attribute
            // gives 8080, and port="80a" throws ConfigurationException naming the text and the
            // file.
            return new ServiceSection(port.isEmpty() ? DEFAULT_PORT : Integer.parseInt(port), decorators);
        } catch (final NumberFormatException ex) {
            throw new ConfigurationException("illegal service port \"" + port + "\" in " + this.path, ex);
        }
    }

    private DataSection loadData(final Element data) {
        final Map<String, DataSourceSection> dataSources = new LinkedHashMap<>();
        for (final Element dataSource : children(data, "data-source")) {
            // The password is kept untrimmed, while the name, url and user are trimmed. A repeated
            // name replaces the earlier value.
            dataSources.put(dataSource.getAttribute("name").trim(), new DataSourceSection(dataSource.getAttribute("url").trim(),
                dataSource.getAttribute("user").trim(), dataSource.getAttribute("password")));
        }
        final Map<String, RedisSection> redis = new LinkedHashMap<>();
        for (final Element r : children(data, "redis")) {
            // An empty timeout means 2000. A non-numeric timeout throws NumberFormatException from
            // load, not ConfigurationException.
            final String timeout = r.getAttribute("timeout").trim();
            redis.put(r.getAttribute("name").trim(), new RedisSection(r.getAttribute("uri").trim(),
                timeout.isEmpty() ? 2000 : Integer.parseInt(timeout)));
        }
        return new DataSection(dataSources, redis);
    }

    private SecuritySection loadSecurity(final Element security) {
        final Element authentication = child(security, "authentication");
        final Map<String, KeySection> keys = new LinkedHashMap<>();
        for (final Element key : children(security, "key")) {
            // All key attributes are trimmed, and a later key with the same name replaces the
            // earlier one.
            keys.put(key.getAttribute("name").trim(), new KeySection(key.getAttribute("algorithm").trim(),
                key.getAttribute("value").trim()));
        }
        // Without an authentication element, both the salt and the default password are "". These
        // attributes are not trimmed.
        return new SecuritySection(authentication == null ? new AuthenticationSection("", "")
            : new AuthenticationSection(authentication.getAttribute("hash-salt"), authentication.getAttribute("default-password")), keys);
    }

    /**
     * Walks the direct children of parent in document order, keeping elements whose node name
     * equals name. Text, comments and deeper descendants are skipped, and a null parent gives an
     * empty list.
     */
    private static List<Element> children(final Element parent, final String name) {
        final List<Element> result = new ArrayList<>();
        if (parent != null) {
            for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
                if (node instanceof Element && StringUtils.equals(node.getNodeName(), name)) {
                    result.add((Element) node);
                }
            }
        }
        return result;
    }

    private static Element child(final Element parent, final String name) {
        final List<Element> elements = children(parent, name);
        // Only the first match is used; a second service element, for example, is ignored.
        return elements.isEmpty() ? null : elements.get(0);
    }

}
