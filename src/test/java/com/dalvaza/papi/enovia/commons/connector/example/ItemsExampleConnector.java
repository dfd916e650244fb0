/*
 * Defines a minimal connector for the tests, with one context built from a single Source and
 * Query. Its scan runs a producer-consumer in which one producer turns each configured title into
 * an item, and PAPIConsumer instances push those items through the context's Push API.
 * getContextBuilder creates the ExampleContext that carries the Push API and the abort checker.
 * getInstance returns the scan and fetch logic, and both read the titles from the shared Config.
 * Items are numbered from 1, so the n-th title sits at URI item-n in a scan and in a fetch, and
 * fetch rebuilds the item instead of looking up anything stored.
 */
package com.dalvaza.papi.enovia.commons.connector.example;

import com.dalvaza.enovia.commons.collect.flushablequeue.FlushableQueue;
import com.dalvaza.enovia.commons.collect.flushablequeue.RunnableInContext;
import com.dalvaza.enovia.commons.consolidation.ConsolidationHelperProxy;
import com.dalvaza.mercury.component.CVComponent;
import com.dalvaza.mercury.component.config.CVComponentConfigClass;
import com.dalvaza.papi.enovia.commons.connector.ContextualizedConnector;
import com.dalvaza.papi.enovia.commons.connector.ContextualizedConnectorWrapper;
import com.dalvaza.papi.enovia.commons.ctx.api.CheckPointHelper;
import com.dalvaza.papi.enovia.commons.ctx.Context;
import com.dalvaza.papi.enovia.commons.ctx.DocumentPushCounter;
import com.dalvaza.papi.enovia.commons.ctx.api.AbortChecker;
import com.dalvaza.papi.enovia.commons.ctx.api.ProductVersion;
import com.dalvaza.papi.enovia.commons.item.Item;
import com.dalvaza.papi.enovia.commons.papi.consobox.ConsolidationHelper;
import com.dalvaza.papi.enovia.producerconsumer.ConsumerFactory;
import com.dalvaza.papi.enovia.producerconsumer.PapiExecutionContext;
import com.dalvaza.papi.enovia.producerconsumer.Producer;
import com.dalvaza.papi.enovia.producerconsumer.ProducerConsumer;
import com.dalvaza.papi.enovia.producerconsumer.impl.AbstractProducer;
import com.dalvaza.papi.enovia.producerconsumer.impl.PAPIConsumer;
import com.dalvaza.papi.enovia.producerconsumer.impl.QueuePapiMessage;
import com.dalvaza.papi.framework.connectors.ConnectorConfig;
import com.dalvaza.papi.helper.PushAPI;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The smallest connector on the commons library: one context whose producer makes a few items,
 * which the producer-consumer pushes as documents.
 */
@CVComponentConfigClass(configClass = ItemsExampleConnector.Config.class)
public class ItemsExampleConnector extends ContextualizedConnectorWrapper<ItemsExampleConnector.ExampleContext, ItemsExampleConnector.Source, ItemsExampleConnector.Query> implements CVComponent {

    /** The connector configuration: the titles of the items to make. */
    public static class Config extends ConnectorConfig {
        /**
         * Defaults to an empty array, so a connector configured without titles scans no items and
         * fetch returns null for every URI.
         */
        private String[] titles = new String[0];

        public String[] getTitles() {
            return titles;
        }

        public void setTitles(String[] titles) {
            this.titles = titles;
        }
    }

    /** Where the items come from, and which of them to take: nothing to set for this example. */
    public static class Source {
    }

    /**
     * Carries no settings, and getQueryConfiguration supplies exactly one, so exactly one context
     * is built.
     */
    public static class Query {
    }

    /** The context: it hands each consumer the Push API of the scan. */
    public static class ExampleContext extends Context<Source, Query> {
        /**
         * The Push API given to the context builder, which getConsumerFactory hands to every
         * consumer it makes; scanSingle never reads its own papi argument, so documents are pushed
         * through this instance.
         */
        private final PushAPI papi;
        /**
         * Kept here as well as passed to the superclass, so the producer built in scanSingle can
         * read it directly as ctx.abortChecker.
         */
        private final AbortChecker abortChecker;

        ExampleContext(String connectorName, Logger logger, AbortChecker abortChecker, CheckPointHelper checkPointHelper,
                DocumentPushCounter counter, ConnectorConfig config, Source connectivity, Query query, PushAPI papi, long startTime) {
            // The superclass takes the logger before connectorName, the reverse of this
            // constructor's order.
            super(logger, connectorName, connectivity, query, abortChecker, checkPointHelper, counter, config, startTime, false);
            this.papi = papi;
            this.abortChecker = abortChecker;
        }

        @Override
        public ProductVersion<?> getSourceVersion() {
            // No source version is reported for this example.
            return null;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected <EXEC_CTX, MSG_CTX extends RunnableInContext<EXEC_CTX>> ConsumerFactory<EXEC_CTX, MSG_CTX> getConsumerFactory() {
            // One proxy per call of this method, shared by every consumer the returned factory
            // creates.
            final ConsolidationHelperProxy proxy = ConsolidationHelper.newProxy();
            // The lambda is typed for PapiExecutionContext and QueuePapiMessage, and the double
            // cast through a wildcard type lets it be returned as the method's generic type; the
            // unchecked cast relies on callers asking for these two types, as the queue of
            // scanSingle's producer does.
            return (ConsumerFactory<EXEC_CTX, MSG_CTX>) (ConsumerFactory<?, ?>) (ConsumerFactory<PapiExecutionContext, QueuePapiMessage>)
                queue -> new PAPIConsumer("consumer", this, papi, queue, proxy);
        }
    }

    /**
     * The same Config the superclass receives; item and fetch read the titles from it.
     */
    private final Config config;

    public ItemsExampleConnector(Config config) throws Exception {
        super(config);
        this.config = config;
    }

    /** The item of the n-th title, at the URI item-n. */
    private Item item(ExampleContext ctx, int n) throws Exception {
        // n is one-based, and an n outside 1..titles.length throws ArrayIndexOutOfBoundsException,
        // so callers check the range first.
        String title = config.getTitles()[n - 1];
        // For titles first, second, third and n = 2, this builds URI item-2 with title second and
        // a text/plain binary item-2.txt holding the UTF-8 bytes of second. The stamp is always 1,
        // so an item's stamp does not follow changes to its title.
        return ctx.newItemBuilder().withURI("item-" + n).withStamp("1").withType("Note").withKeyValue("title", title)
            .withBinary("master", "text/plain", "item-" + n + ".txt", true, title.getBytes("UTF-8")).build();
    }

    @Override
    public ContextualizedConnector<ExampleContext, Source, Query> getInstance() {
        return new ContextualizedConnector<ExampleContext, Source, Query>() {
            @Override
            public void scanSingle(PushAPI papi, final ExampleContext ctx, String scanMode, Object scanCookie) throws Exception {
                // This proxy is shared by the producer and the producer-consumer;
                // getConsumerFactory creates a separate one for the consumers.
                final ConsolidationHelperProxy proxy = ConsolidationHelper.newProxy();
                // ctx.getProducerConsumer gets a function from the queue to the list of producers;
                // here a single producer fills the queue.
                ProducerConsumer pc = ctx.getProducerConsumer(
                    (FlushableQueue<PapiExecutionContext, QueuePapiMessage> queue) -> Collections.<Producer>singletonList(
                        new AbstractProducer("items", queue, proxy, ctx.abortChecker, ctx.getLogger(ItemsExampleConnector.class)) {
                            @Override
                            protected void produce() throws Exception {
                                // Adds titles.length items in order, starting with item-1; with no
                                // titles nothing is added.
                                for (int n = 1; n <= config.getTitles().length; n++) {
                                    addItem(item(ctx, n));
                                }
                            }

                            @Override
                            public String getName() {
                                return "items";
                            }

                            // The producer never reports itself idle, and its limiter is switched
                            // off.
                            @Override
                            public boolean hasBeenIdleForTooLong() {
                                return false;
                            }

                            @Override
                            public boolean isLimiterEnabled() {
                                return false;
                            }
                        }), proxy);
                pc.start();
                // awaitTermination returns false when the minute runs out; that becomes an
                // exception, so a stalled scan fails instead of returning as if complete.
                if (!pc.awaitTermination(1, TimeUnit.MINUTES)) {
                    throw new IllegalStateException("producer-consumer did not end");
                }
            }

            @Override
            public Item fetch(PushAPI papi, String uri, Iterable<ExampleContext> contexts, String[] names, boolean listunaccessible) throws Exception {
                // Only item- followed by a number without a leading zero is parsed, and
                // substring(5) drops the item- prefix: item-2 gives 2, while item-02, item-0 and
                // other URIs give 0, which falls outside the range below. A number too large for
                // an int makes parseInt throw NumberFormatException.
                int n = uri.matches("item-[1-9][0-9]*") ? Integer.parseInt(uri.substring(5)) : 0;
                // An out-of-range number gives null, for example item-9 with three titles; the
                // item is built with the first context, and there is always exactly one.
                return n >= 1 && n <= config.getTitles().length ? item(contexts.iterator().next(), n) : null;
            }

            // Nothing to clear, release or destroy, because the connector holds no state beyond
            // its Config.
            @Override
            public void scratch(PushAPI papi, Iterable<ExampleContext> contexts) {
            }

            @Override
            public void callBeforeDestruction(Iterable<ExampleContext> contexts) {
            }

            @Override
            public void destroy(Iterable<ExampleContext> contexts) {
            }
        };
    }

    @Override
    protected Iterable<Query> getQueryConfiguration(ConnectorConfig optionalConfig) {
        // One Query here and one Source below, so buildSpecific gets exactly one of each.
        return Collections.singletonList(new Query());
    }

    @Override
    protected Iterable<Source> getConnectivityConfiguration(ConnectorConfig optionalConfig) {
        return Collections.singletonList(new Source());
    }

    @Override
    protected Context.Builder<ExampleContext, Source, Query> getContextBuilder(ConnectorConfig optionalConfig, final PushAPI papi) {
        // only this package's objects are walked for injection
        return new Context.Builder<ExampleContext, Source, Query>() {
            @Override
            protected Iterable<Context<Source, Query>> buildSpecific(String connectorName, boolean verbose, Logger logger,
                    AbortChecker abortChecker, CheckPointHelper checkPointHelper, DocumentPushCounter counter,
                    ConnectorConfig connectorConfig, Iterable<Source> conConfigs, Iterable<Query> queryConfigs, PushAPI pushAPI, long startTime) {
                List<Context<Source, Query>> contexts = new java.util.ArrayList<Context<Source, Query>>();
                // Builds the single context from the first Source and Query, giving it pushAPI,
                // the builder's own argument, and not the papi passed to getContextBuilder.
                contexts.add(new ExampleContext(connectorName, logger, abortChecker, checkPointHelper, counter, connectorConfig,
                    conConfigs.iterator().next(), queryConfigs.iterator().next(), pushAPI, startTime));
                return contexts;
            }
        }.withPackagePrefix(getClass().getPackage().getName());
    }
}
