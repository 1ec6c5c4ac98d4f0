package org.xx.armory;

import java.nio.file.Paths;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xx.armory.commons.AbstractLifeCycle;
import org.xx.armory.commons.LifeCycle;
import org.xx.armory.commons.Validators;
import org.xx.armory.config.ConfigurationManager;
import org.xx.armory.config.XmlFileConfigurationProvider;
import org.xx.armory.log4j2.Log4j2Configurator;

/**
 * Base program.
 *
 */
public abstract class Application extends AbstractLifeCycle implements Runnable, LifeCycle {

    private final Object appHomeLock = new Object();
    private String appHome = "";

    /**
     * Constructs an Application instance.
     */
    protected Application() {
    }

    protected abstract void start() throws Exception;

    /**
     * @return service status
     */
    public String getStatus() {
        return "";
    }

    /**
     * Initializes application: log configuration.
     *
     * @throws Exception initialization error.
     * @see #run
     */
    @Override
    public void initialize() throws Exception {
        super.initialize();
        Log4j2Configurator.newInstance(ConfigurationManager.getConfiguration()).configure();
    }

    /**
     * Main thread for application.
     * <ul>
     * The application is divided into 4 phases :
     * <li>Constructing : {@link #Application() constructor}</li>
     * <li>Initializing : {@link #initialize() initialize}</li>
     * <li>Starting : {@link #start}</li>
     * <li>Disposing : {@link #dispose dispose}</li>
     * </ul>
     *
     * @see Runtime#addShutdownHook
     */
    @Override
    public void run() {
        // The provider is registered before initialize, because initialize reads the configuration
        // to set up logging.
        ConfigurationManager.register(new XmlFileConfigurationProvider(getConfigurationUrl("armory.xml")));
        try {
            this.initialize();
        } catch (final Exception ex) {
            System.err.println("cannot initialize application");
            ex.printStackTrace();
            return;
        }
        // The logger is obtained only after initialize has configured logging, so it picks up that
        // configuration.
        final Logger logger = LoggerFactory.getLogger(Application.class);
        // The hook is added only after a successful initialize, so dispose never runs on an
        // application that failed to initialize.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                this.dispose();
            } catch (final Exception ex) {
                logger.error("cannot dispose application", ex);
            }
        }));
        try {
            // A start failure is logged but the shutdown hook stays registered, so dispose still
            // runs at JVM exit.
            this.start();
        } catch (final Exception ex) {
            logger.error("cannot start application", ex);
        }
    }

    /**
     * Return URL path of configuration file.
     *
     * @param name configuration file name
     * @return URL
     * @throws IllegalArgumentException blank name parameter
     */
    protected final String getConfigurationUrl(final String name) {
        Validators.notBlank(name, "name");
        // For example, an APP_HOME of /opt/app and the name armory.xml give
        // /opt/app/conf/armory.xml.
        return Paths.get(this.getAppHome()).resolve("conf").resolve(name).normalize().toString();
    }

    // Resolved lazily from APP_HOME, falling back to the working directory.
    private String getAppHome() {
        // Double-checked read: the empty string marks "not yet resolved", so the lock is taken
        // only until a home is stored.
        String appHome_ = this.appHome;
        if (appHome_.isEmpty()) {
            synchronized (this.appHomeLock) {
                appHome_ = this.appHome;
                if (appHome_.isEmpty()) {
                    appHome_ = StringUtils.trimToEmpty(System.getenv("APP_HOME"));
                    if (appHome_.isEmpty()) {
                        appHome_ = System.getProperty("user.dir");
                    }
                }
                // Trimmed again because user.dir is not trimmed; a blank result stays empty and is
                // resolved again on the next call.
                this.appHome = StringUtils.trimToEmpty(appHome_);
            }
        }
        return this.appHome;
    }

}
