/*
 * Builds a handler whose configuration holds two Recording decorators, one made by its constructor
 * and one by a static factory method. The test checks that properties are set through setters,
 * that decorators initialize in order, and that before and after steps nest around the call. LOG
 * is shared by the decorators and Echo, and it is cleared before the handler is built because
 * initialization already writes to it.
 */
package org.xx.armory.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.xx.armory.TestSupport;
import org.xx.armory.bindings.BoundParamCollection;
import org.xx.armory.bindings.Param;
import org.xx.armory.rpc.decorators.AbstractDecorator;
import org.xx.armory.service.Invocation;
import org.xx.armory.service.ServiceContext;

/**
 * Decorators built from the configuration, given their properties, initialized and run around a call.
 */
public class RpcHandlerDecoratorTest {

    /**
     * Holds the events in the order they happened, and the assertions compare it whole.
     */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    private static final String NAME = RpcHandlerDecoratorTest.class.getName();
    private static final String ROUTES = "<root><route pattern='/echo' verb='GET' class='" + NAME + "$Echo' method='echo'/></root>";

    /**
     * label and count are set from property elements through the matching setters. The count value
     * ' 2' has a leading space and still arrives as 2, which "init a2" shows.
     */
    public static class Recording extends AbstractDecorator {
        private String label;
        private int count;

        /**
         * The second decorator names this method in its factory attribute.
         */
        public static Recording create() {
            return new Recording();
        }

        public void setLabel(final String label) {
            this.label = label;
        }

        public void setCount(final int count) {
            this.count = count;
        }

        @Override
        public void initialize() throws Exception {
            // The base initialization runs first, and the init record is added only after it
            // returns.
            super.initialize();
            LOG.add("init " + this.label + this.count);
        }

        @Override
        protected void before(final Invocation invocation, final BoundParamCollection params, final ServiceContext ctx) {
            LOG.add("before " + this.label);
        }

        @Override
        protected void always(final Invocation invocation, final BoundParamCollection params, final ServiceContext ctx) {
            LOG.add("after " + this.label);
        }
    }

    public static class Echo {
        public String echo(@Param("v") final String v) {
            LOG.add("call " + v);
            return v;
        }
    }

    /**
     * Every decorator built here also gets count=' 2'. An empty factory attribute means the
     * constructor is used.
     */
    private static String decorator(final String factory, final String name, final String value) {
        return "<decorator class='" + NAME + "$Recording' factory='" + factory + "'><property name='" + name + "' value='"
            + value + "'/><property name='count' value=' 2'/></decorator>";
    }

    @Test
    public void buildsInitializesAndRunsDecorators() throws Exception {
        TestSupport.configure(decorator("", "label", "a") + decorator("create", "label", "b"), "", TestSupport.SECURITY);
        LOG.clear();
        final RpcHandler handler = TestSupport.handler(ROUTES);
        try {
            final TestSupport.Response response = TestSupport.call(handler, new TestSupport.Request(RpcVerb.GET, "/echo", "v=hi"));
            assertEquals("\"hi\"", response.text());
            // Inits and befores follow configuration order while afters run in reverse. The first
            // decorator is therefore the outermost wrapper.
            assertEquals(List.of("init a2", "init b2", "before a", "before b", "call hi", "after b", "after a"), LOG);
        } finally {
            // The handler is disposed even when an assertion fails.
            handler.dispose();
        }
    }

    @Test
    public void rejectsUnknownProperty() {
        // There is no setColour on Recording, so building the handler fails with a message that
        // names the missing setter.
        TestSupport.configure(decorator("", "colour", "red"), "", TestSupport.SECURITY);
        final IllegalArgumentException ex = assertThrows(IllegalArgumentException.class, () -> TestSupport.handler(ROUTES));
        assertTrue(ex.getMessage().contains("setColour"), ex.getMessage());
    }

}
