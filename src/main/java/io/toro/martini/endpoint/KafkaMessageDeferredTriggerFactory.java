/*
 * Builds and starts a Spring Kafka listener container for one Kafka listener endpoint and returns
 * the deferred trigger that receives its messages. create turns the endpoint into two parts:
 * ContainerProperties (topics, acknowledgment settings, error handler) and a
 * DefaultKafkaConsumerFactory built from a map of Kafka consumer properties. It then picks a
 * concurrent or single-threaded container by the endpoint's concurrency, and a batch or simple
 * trigger by its batch flag. The trigger gets this factory's stop timeout and is registered as the
 * container's listener before the container starts. Class names for deserializers, assignors,
 * interceptors and metrics reporters are resolved either from a fixed set of short names or by
 * loading the class and checking that it implements the required interface.
 */
package io.toro.martini.endpoint;

import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.clients.consumer.ConsumerInterceptor;
import org.apache.kafka.clients.consumer.internals.PartitionAssignor;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.serialization.ByteBufferDeserializer;
import org.apache.kafka.common.serialization.BytesDeserializer;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.DoubleDeserializer;
import org.apache.kafka.common.serialization.IntegerDeserializer;
import org.apache.kafka.common.serialization.LongDeserializer;
import org.apache.kafka.common.serialization.ShortDeserializer;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.DefaultKafkaConsumerFactory;
import org.springframework.kafka.listener.AbstractMessageListenerContainer;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.listener.KafkaMessageListenerContainer;
import org.springframework.kafka.listener.config.ContainerProperties;
import org.springframework.kafka.support.LogIfLevelEnabled;
import org.springframework.kafka.support.TopicPartitionInitialOffset;

final class KafkaMessageDeferredTriggerFactory
  extends BaseDeferredTriggerFactory<KafkaListenerEndpoint, Void> {

  private static final Logger logger = LoggerFactory.
    getLogger(KafkaMessageDeferredTriggerFactory.class);

  /**
   * Stop timeout passed to every trigger that create builds; it starts at 5000 and changes only
   * through setStopTimeout, which affects only triggers created afterwards.
   */
  private long stopTimeout = 5_000;

  KafkaMessageDeferredTriggerFactory() {
    super(KafkaListenerEndpoint.class);
  }

  public void setStopTimeout(long stopTimeout) {
    // Zero or negative values are rejected with IllegalArgumentException from Guava's
    // checkArgument, and the old value is kept.
    Preconditions.checkArgument(stopTimeout > 0, "timeout must be > 0");
    this.stopTimeout = stopTimeout;
  }

  @Override
  public Map<String, Class> getContextTypeMap() {
    return KafkaMessageContext.getTypeMap();
  }

  @Override
  public Endpoint.Type getTriggerType() {
    return Endpoint.Type.KAFKA_LISTENER;
  }

  /**
   * Any class-loading failure in createConsumerFactory is thrown before a container exists, so a
   * bad endpoint leaves nothing running; on success the container is already started when the
   * trigger is returned.
   */
  @Override
  public DeferredTrigger<Void> create(KafkaListenerEndpoint endpoint, Trigger trigger) {
    ContainerProperties containerProps = createContainerProps(endpoint);
    ConsumerFactory<Object, Object> consumerFactory =
      createConsumerFactory(endpoint);
    int concurrency = endpoint.concurrency();
    AbstractMessageListenerContainer container;

    // Only a concurrency above 1 gets a concurrent container, so 0, 1 and negative values all give
    // a single KafkaMessageListenerContainer; a concurrency of 3 gives a
    // ConcurrentMessageListenerContainer with setConcurrency(3).
    if (concurrency > 1) {
      container = new ConcurrentMessageListenerContainer(consumerFactory, containerProps);
      ((ConcurrentMessageListenerContainer) container).setConcurrency(endpoint.concurrency());
    } else {
      container = new KafkaMessageListenerContainer(consumerFactory, containerProps);
    }

    KafkaMessageDeferredTrigger deferredTrigger;

    // The same batch flag picks the batch or single-record error handler in createContainerProps,
    // so the listener type and the error handler kind always match.
    if (endpoint.batch()) {
      deferredTrigger = new KafkaMessageBatchDeferredTrigger(trigger, container);
    } else {
      deferredTrigger = new KafkaMessageSimpleDeferredTrigger(trigger, container);
    }

    deferredTrigger.setStopTimeout(stopTimeout);

    // For name "orders", group "g1" and client id "c1", the bean name is "orders-g1-c1".
    container.setBeanName(getContainerThreadName(endpoint));
    // The listener has to be set before start; the container begins polling as soon as it starts.
    container.setupMessageListener(deferredTrigger);
    container.start();

    return deferredTrigger;
  }

  /**
   * The client id is appended only when it is non-null and non-empty, so name "orders" and group
   * "g1" with no client id give "orders-g1".
   */
  public static String getContainerThreadName(KafkaListenerEndpoint ep) {
    String threadName = ep.name() + "-" + ep.groupId();
    String clientId = ep.clientId();
    if (clientId != null && !clientId.isEmpty()) {
      threadName += "-" + clientId;
    }
    return threadName;
  }

  private ConsumerFactory<Object, Object> createConsumerFactory(
    KafkaListenerEndpoint endpoint) {

    Map<String, Object> props = new HashMap<>();

    // Servers are joined with commas, so ["a:9092", "b:9092"] becomes "a:9092,b:9092".
    String bootstrapServers = String.join(",", endpoint.bootstrapServers());
    String keyDeserClassName = endpoint.keyDeserializer();
    // A null result means the value is not one of the known short names, so it is treated as a
    // fully qualified class name and loaded.
    Class keyDeserializer = getDeserializer(keyDeserClassName);

    // key deserializer
    if (keyDeserializer == null) {
      try {
        // loadClass throws IllegalArgumentException if the class does not implement Deserializer;
        // that exception is not caught here and propagates as is, while ClassNotFoundException is
        // wrapped in KafkaListenerException.
        keyDeserializer = loadClass(keyDeserClassName, Deserializer.class);
      } catch (ClassNotFoundException e) {
        throw new KafkaListenerException(
          "Class '" + keyDeserClassName + "' is not found in the class path", e);
      }
    }

    // wrap the actual key deserializer in ErrorHandlingDeserializer
    props.put("key.deserializer", ErrorHandlingDeserializer.class);
    // The resolved key deserializer goes into the map only under ErrorHandlingDeserializer's key
    // constant, while Kafka itself is told to use ErrorHandlingDeserializer.
    props.put(ErrorHandlingDeserializer.KEY_DESERIALIZER_CLASS, keyDeserializer);

    // value deserializer
    String valueDeserClassName = endpoint.valueDeserializer();
    Class valueDeserializer = getDeserializer(valueDeserClassName);
    if (valueDeserializer == null) {
      try {
        valueDeserializer = loadClass(valueDeserClassName, Deserializer.class);
      } catch (ClassNotFoundException e) {
        throw new KafkaListenerException(
          "Class '" + valueDeserClassName + "' is not found in the class path", e);
      }
    }

    // wrap the actual value deserializer in ErrorHandlingDeserializer
    props.put("value.deserializer", ErrorHandlingDeserializer.class);
    // Same arrangement as for the key: the resolved value deserializer sits under
    // ErrorHandlingDeserializer's value key constant.
    props.put(ErrorHandlingDeserializer.VALUE_DESERIALIZER_CLASS, valueDeserializer);

    props.put("bootstrap.servers", bootstrapServers);
    props.put("fetch.min.bytes", endpoint.fetchMinBytes());
    props.put("group.id", endpoint.groupId());
    props.put("heartbeat.interval.ms", endpoint.heartbeatInterval());
    props.put("max.partition.fetch.bytes", endpoint.maxPartitionFetchBytes());
    props.put("session.timeout.ms", endpoint.sessionTimeout());

    // SSL and SASL values are copied from the endpoint as returned, without any checks.
    props.put("ssl.key.password", endpoint.ssl().keyPassword());
    props.put("ssl.keystore.location", endpoint.ssl().keystoreLocation());
    props.put("ssl.keystore.password", endpoint.ssl().keystorePassword());
    props.put("ssl.truststore.location", endpoint.ssl().truststoreLocation());
    props.put("ssl.truststore.password", endpoint.ssl().truststorePassword());

    // Enum-valued settings are stored as their getText() strings, not as the enum values
    // themselves.
    props.put("auto.offset.reset", endpoint.autoOffsetReset().getText());
    props.put("connections.max.idle.ms", endpoint.connectionsMaxIdle());
    props.put("enable.auto.commit", endpoint.enableAutoCommit());
    props.put("exclude.internal.topics", endpoint.excludeInternalTopics());
    props.put("fetch.max.bytes", endpoint.fetchMaxBytes());
    props.put("isolation.level", endpoint.isolationLevel().getText());
    props.put("max.poll.interval.ms", endpoint.maxPollInterval());
    props.put("max.poll.records", endpoint.maxPollRecords());

    Set<String> partitionAssignmentStrategyClassNames =
      endpoint.partitionAssignmentStrategy();

    // Optional class lists are added only when non-empty, so without them Kafka's own default for
    // the key applies; loadClasses aborts on the first missing or non-implementing class.
    if (!partitionAssignmentStrategyClassNames.isEmpty()) {
      props.put(
        "partition.assignment.strategy",
        loadClasses(partitionAssignmentStrategyClassNames, PartitionAssignor.class));
    }

    props.put("receive.buffer.bytes", endpoint.receiveBufferBytes());
    props.put("request.timeout.ms", endpoint.requestTimeout());

    props.put("sasl.jaas.config", endpoint.sasl().jaasConfig());
    props.put("sasl.kerberos.service.name", endpoint.sasl().kerberosServiceName());
    props.put("sasl.mechanism", endpoint.sasl().mechanism());

    props.put("security.protocol", endpoint.securityProtocol().getText());
    props.put("send.buffer.bytes", endpoint.sendBufferBytes());

    // Sets are copied into ArrayLists, a form that Kafka's list-type settings accept; enabled
    // protocols are always put, even when empty.
    props.put("ssl.enabled.protocols", new ArrayList<>(endpoint.ssl().enabledProtocols()));
    props.put("ssl.keystore.type", endpoint.ssl().keystoreType());
    props.put("ssl.protocol", endpoint.ssl().protocol());
    props.put("ssl.provider", endpoint.ssl().provider());
    props.put("ssl.truststore.type", endpoint.ssl().truststoreType());

    props.put("auto.commit.interval.ms", endpoint.autoCommitInterval());
    props.put("check.crcs", endpoint.checkCrcs());
    props.put("fetch.max.wait.ms", endpoint.fetchMaxWait());

    Set<String> interceptorClassNames = endpoint.interceptorClasses();
    if (!interceptorClassNames.isEmpty()) {
      props.put(
        "interceptor.classes",
        loadClasses(interceptorClassNames, ConsumerInterceptor.class));
    }

    props.put("metadata.max.age.ms", endpoint.metadataMaxAge());

    Set<String> metricReporterClassNames = endpoint.metrics().reporters();
    if (!metricReporterClassNames.isEmpty()) {
      props.put(
        "metric.reporters",
        loadClasses(metricReporterClassNames, MetricsReporter.class));
    }

    props.put("metrics.num.samples", endpoint.metrics().numSamples());
    props.put("metrics.recording.level", endpoint.metrics().recordingLevel().getText());
    props.put("metrics.sample.window.ms", endpoint.metrics().sampleWindow());
    props.put("reconnect.backoff.max.ms", endpoint.reconnectBackoffMax());
    props.put("reconnect.backoff.ms", endpoint.reconnectBackoff());
    props.put("retry.backoff.ms", endpoint.retryBackoff());

    props.put("sasl.kerberos.kinit.cmd", endpoint.sasl().kerberosKinitCmd());
    props.put("sasl.kerberos.min.time.before.relogin", endpoint.sasl().kerberosMinTimeBeforeRelogin());
    props.put("sasl.kerberos.ticket.renew.jitter", endpoint.sasl().kerberosTicketRenewJitter());
    props.put("sasl.kerberos.ticket.renew.window.factor", endpoint.sasl().kerberosTicketRenewWindowFactor());

    // Unlike enabled protocols, cipher suites are put only when the list is non-empty.
    List<String> sslCipherSuites = new ArrayList<>(endpoint.ssl().cipherSuites());
    if (!sslCipherSuites.isEmpty()) {
      props.put("ssl.cipher.suites", sslCipherSuites);
    }

    props.put("ssl.endpoint.identification.algorithm",
      endpoint.ssl().endpointIdentificationAlgorithm());

    props.put("ssl.keymanager.algorithm",
      endpoint.ssl().keymanagerAlgorithm());

    props.put("ssl.secure.random.implementation",
      endpoint.ssl().secureRandomImplementation());

    props.put("ssl.trustmanager.algorithm",
      endpoint.ssl().trustmanagerAlgorithm());

    // The whole map, wrapper deserializer entries included, becomes the configuration of every
    // consumer this factory creates.
    return new DefaultKafkaConsumerFactory<>(props);
  }

  /**
   * Builds the container settings, either by explicit partition and offset or by topic name, and
   * copies the endpoint's acknowledgment, timing and logging options into them.
   */
  private ContainerProperties createContainerProps(
    KafkaListenerEndpoint endpoint) {

    ContainerProperties props;

    Set<KafkaListenerEndpoint.Topic> topics = endpoint.topics();

    // Explicit partitions are used only if every topic carries partition offset data; one topic
    // without it makes all topics subscribe by name, which drops the others' partition and offset
    // settings. An empty topic set passes allMatch and yields an empty TopicPartitionInitialOffset
    // array.
    if (topics.stream().allMatch(KafkaListenerEndpoint.Topic::topicPartitionInitialOffset)) {
      props = new ContainerProperties(
        topics.stream().
          map(t -> {
            // A seek position, when present, takes precedence, and initialOffset and
            // relativeToCurrent are then ignored for that topic.
            KafkaListenerEndpoint.Topic.SeekPosition position = t.position();
            if (position != null) {
              return new TopicPartitionInitialOffset(
                t.name(), t.partition(), getSeekPosition(position));
            } else {
              return new TopicPartitionInitialOffset(
                t.name(), t.partition(), t.initialOffset(), t.relativeToCurrent());
            }
          }).
          toArray(TopicPartitionInitialOffset[]::new));
    } else {
      props = new ContainerProperties(
        topics.stream().
          map(KafkaListenerEndpoint.Topic::name).
          toArray(String[]::new));
    }

    props.setAckMode(getAckMode(endpoint.ackMode()));
    props.setAckCount(endpoint.ackCount());
    props.setAckTime(endpoint.ackTime());
    props.setPollTimeout(endpoint.pollTimeout());
    props.setShutdownTimeout(endpoint.shutdownTimeout());
    props.setIdleEventInterval(endpoint.idleEventInterval());
    props.setMonitorInterval(endpoint.monitorInterval());
    props.setClientId(endpoint.clientId());
    props.setLogContainerConfig(endpoint.logContainerConfig());
    // The endpoint's log level is converted by getLogLevel, which throws
    // UnsupportedOperationException for an unmapped value.
    props.setCommitLogLevel(getLogLevel(endpoint.commitLogLevel()));
    props.setSyncCommits(endpoint.syncCommits());
    props.setAckOnError(endpoint.ackOnError());

    // Errors raised while processing messages are only logged.
    if (endpoint.batch()) {
      // The batch handler logs the whole batch as data, and the exception is passed as the last
      // argument so SLF4J prints its stack trace.
      props.setBatchErrorHandler((exception, data) ->
        logger.error("Uncaught exception while processing batch messages '{}'",
          data, exception));
    } else {
      props.setErrorHandler((exception, data) ->
        logger.error(
          "Uncaught exception while processing message '{}'", data, exception));
    }

    return props;
  }

  private TopicPartitionInitialOffset.SeekPosition getSeekPosition(
    KafkaListenerEndpoint.Topic.SeekPosition seekPosition) {
    // There is no default case, so any value not listed here reaches the throw; a null argument
    // throws NullPointerException from the switch itself.
    switch (seekPosition) {
      case BEGINNING:
        return TopicPartitionInitialOffset.SeekPosition.BEGINNING;
      case END:
        return TopicPartitionInitialOffset.SeekPosition.END;
    }
    throw new UnsupportedOperationException("seekPosition is unrecognized.");
  }

  /**
   * Matching is exact and case-sensitive, so "string" maps to StringDeserializer while "String"
   * returns null, and the later Class.forName("String") fails and is wrapped in
   * KafkaListenerException.
   */
  private Class getDeserializer(String type) {
    switch (type) {
      case "byte":
        return BytesDeserializer.class;
      case "byte_buffer":
        return ByteBufferDeserializer.class;
      case "double":
        return DoubleDeserializer.class;
      case "short":
        return ShortDeserializer.class;
      case "integer":
        return IntegerDeserializer.class;
      case "long":
        return LongDeserializer.class;
      case "string":
        return StringDeserializer.class;
      case "json":
        return JsonDeserializer.class;
      case "xml":
        return XmlDeserializer.class;
    }
    return null;
  }

  private AbstractMessageListenerContainer.AckMode getAckMode(
    KafkaListenerEndpoint.AckMode ackMode) {
    // One-to-one mapping onto Spring Kafka's AckMode; anything unmatched falls through to the
    // UnsupportedOperationException.
    switch (ackMode) {
      case RECORD:
        return AbstractMessageListenerContainer.AckMode.RECORD;
      case BATCH:
        return AbstractMessageListenerContainer.AckMode.BATCH;
      case TIME:
        return AbstractMessageListenerContainer.AckMode.TIME;
      case COUNT:
        return AbstractMessageListenerContainer.AckMode.COUNT;
      case COUNT_TIME:
        return AbstractMessageListenerContainer.AckMode.COUNT_TIME;
      case MANUAL:
        return AbstractMessageListenerContainer.AckMode.MANUAL;
      case MANUAL_IMMEDIATE:
        return AbstractMessageListenerContainer.AckMode.MANUAL_IMMEDIATE;
    }
    throw new UnsupportedOperationException("AckMode is unrecognized");
  }

  /**
   * One-to-one mapping onto Spring Kafka's LogIfLevelEnabled.Level; anything unmatched falls
   * through to the throw.
   */
  private LogIfLevelEnabled.Level getLogLevel(KafkaListenerEndpoint.LogLevel logLevel) {
    switch (logLevel) {
      case INFO:
        return LogIfLevelEnabled.Level.INFO;
      case WARN:
        return LogIfLevelEnabled.Level.WARN;
      case DEBUG:
        return LogIfLevelEnabled.Level.DEBUG;
      case ERROR:
        return LogIfLevelEnabled.Level.ERROR;
      case FATAL:
        return LogIfLevelEnabled.Level.FATAL;
      case TRACE:
        return LogIfLevelEnabled.Level.TRACE;
    }
    throw new UnsupportedOperationException("AckMode is unrecognized");
  }

  private List<Class<?>> loadClasses(Set<String> classNames, Class<?> classImpl) {
    // Classes keep the Set's iteration order, which for an unordered set is not the order the
    // names were configured in.
    List<Class<?>> classes = new ArrayList<>();

    for (String className : classNames) {
      try {
        classes.add(loadClass(className, classImpl));
      } catch (ClassNotFoundException e) {
        throw new KafkaListenerException(
          "'" + className + "' is not found in the classpath", e);
      }
    }

    return classes;
  }

  private Class<?> loadClass(String className, Class<?> classImpl)
    throws ClassNotFoundException {
    // Class.forName uses this class's loader and initializes the loaded class; the assignability
    // check comes only after loading, so a class with a failing static initializer fails here
    // first.
    Class<?> clazz = Class.forName(className);
    if (classImpl.isAssignableFrom(clazz)) {
      return clazz;
    }

    // The IllegalArgumentException is not checked, so callers that catch only
    // ClassNotFoundException let it pass straight through.
    throw new IllegalArgumentException(
      "'" + clazz + "' is not an implementation of '" + classImpl + "'");
  }
}
