/*
 * Holds one Kafka listener's settings as an immutable value: Immutables generates
 * ImmutableKafkaListenerEndpoint and its builder, and Jackson reads JSON into that class through
 * @JsonDeserialize. An attribute with @Value.Default takes the shown value when unset, a
 * collection attribute starts empty, and a @Nullable one stays null. The name and groupId must be
 * given or building fails. The nested Topic, Ssl, Sasl and Metrics are built the same way, and
 * four enums expose the string form of their value through getText.
 */
package io.toro.martini.endpoint;

import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.google.common.collect.ImmutableSet;

import java.util.List;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;

import org.immutables.value.Value;
import org.springframework.lang.Nullable;

/**
 * The settings of a Kafka listener. A consumer setting defaults to Kafka's consumer default, a
 * container setting to spring-kafka's {@code ContainerProperties} default.
 */
@Value.Immutable
@JsonDeserialize(as = ImmutableKafkaListenerEndpoint.class)
interface KafkaListenerEndpoint extends Endpoint {

	String name();

	List<String> bootstrapServers();

	/**
	 * Consumers sharing a group id divide partitions and committed offsets between them; the test
	 * makes a fresh id per listener so that no earlier commit decides where reading starts.
	 */
	String groupId();

	Set<Topic> topics();

	@Value.Default
	default String keyDeserializer() {
		return "string";
	}

	@Value.Default
	default String valueDeserializer() {
		return "string";
	}

	@Value.Default
	default int concurrency() {
		return 1;
	}

	@Value.Default
	default boolean batch() {
		return false;
	}

	// consumer settings

	@Value.Default
	default int fetchMinBytes() {
		return 1;
	}

	@Value.Default
	default int heartbeatInterval() {
		return 3_000;
	}

	@Value.Default
	default int maxPartitionFetchBytes() {
		// 1_048_576 bytes is 1024 × 1024; fetchMaxBytes below is 50 times that.
		return 1_048_576;
	}

	@Value.Default
	default int sessionTimeout() {
		return 10_000;
	}

	/**
	 * Decides where reading starts only when the group has no committed offset; a Topic's seek
	 * position overrides it, since the test reads offset 0 under LATEST after seeking to
	 * BEGINNING.
	 */
	@Value.Default
	default AutoOffsetReset autoOffsetReset() {
		return AutoOffsetReset.LATEST;
	}

	@Value.Default
	default long connectionsMaxIdle() {
		return 540_000;
	}

	/**
	 * The test pairs AckMode.MANUAL with false here, so that only the acknowledgment commits
	 * offsets.
	 */
	@Value.Default
	default boolean enableAutoCommit() {
		return true;
	}

	@Value.Default
	default boolean excludeInternalTopics() {
		return true;
	}

	@Value.Default
	default int fetchMaxBytes() {
		return 52_428_800;
	}

	@Value.Default
	default IsolationLevel isolationLevel() {
		return IsolationLevel.READ_UNCOMMITTED;
	}

	@Value.Default
	default int maxPollInterval() {
		return 300_000;
	}

	@Value.Default
	default int maxPollRecords() {
		return 500;
	}

	Set<String> partitionAssignmentStrategy();

	@Value.Default
	default int receiveBufferBytes() {
		return 65_536;
	}

	@Value.Default
	default int requestTimeout() {
		return 305_000;
	}

	@Value.Default
	default SecurityProtocol securityProtocol() {
		return SecurityProtocol.PLAINTEXT;
	}

	@Value.Default
	default int sendBufferBytes() {
		return 131_072;
	}

	@Value.Default
	default int autoCommitInterval() {
		return 5_000;
	}

	@Value.Default
	default boolean checkCrcs() {
		return true;
	}

	@Value.Default
	default int fetchMaxWait() {
		return 500;
	}

	Set<String> interceptorClasses();

	@Value.Default
	default long metadataMaxAge() {
		return 300_000;
	}

	@Value.Default
	default long reconnectBackoffMax() {
		return 1_000;
	}

	@Value.Default
	default long reconnectBackoff() {
		return 50;
	}

	@Value.Default
	default long retryBackoff() {
		return 100;
	}

	@Value.Default
	default Ssl ssl() {
		// Building with no attributes works because every Ssl attribute is nullable, defaulted or
		// a set; the same holds for Sasl and Metrics below.
		return ImmutableSsl.builder().build();
	}

	@Value.Default
	default Sasl sasl() {
		return ImmutableSasl.builder().build();
	}

	@Value.Default
	default Metrics metrics() {
		return ImmutableMetrics.builder().build();
	}

	// container settings

	@Value.Default
	default AckMode ackMode() {
		// Under this default a fired context holds no "ack" entry; with MANUAL it holds an
		// Acknowledgment, and the test sees the offset committed once that is called.
		return AckMode.BATCH;
	}

	@Value.Default
	default int ackCount() {
		return 1;
	}

	@Value.Default
	default long ackTime() {
		return 5_000;
	}

	@Value.Default
	default long pollTimeout() {
		return 1_000;
	}

	@Value.Default
	default long shutdownTimeout() {
		return 10_000;
	}

	@Nullable
	Long idleEventInterval();

	@Value.Default
	default int monitorInterval() {
		return 30;
	}

	@Value.Default
	default String clientId() {
		return "";
	}

	@Value.Default
	default boolean logContainerConfig() {
		return false;
	}

	@Value.Default
	default LogLevel commitLogLevel() {
		return LogLevel.DEBUG;
	}

	@Value.Default
	default boolean syncCommits() {
		return true;
	}

	@Value.Default
	default boolean ackOnError() {
		return true;
	}

	/**
	 * A topic to read, of which only name is required; the test sets position or initialOffset on
	 * a topic with partition 0, where BEGINNING makes the first record read offset 0 and
	 * initialOffset 2 makes it offset 2.
	 */
	@Value.Immutable
	@JsonDeserialize(as = ImmutableTopic.class)
	interface Topic {

		enum SeekPosition {
			BEGINNING, END
		}

		String name();

		@Nullable
		Integer partition();

		@Nullable
		SeekPosition position();

		@Nullable
		Long initialOffset();

		@Value.Default
		default boolean relativeToCurrent() {
			return false;
		}

		/**
		 * A topic with a partition is assigned that partition; one without is subscribed to by name.
		 */
		default boolean topicPartitionInitialOffset() {
			return partition() != null;
		}
	}

	@Value.Immutable
	@JsonDeserialize(as = ImmutableSsl.class)
	interface Ssl {

		@Nullable
		String keyPassword();

		@Nullable
		String keystoreLocation();

		@Nullable
		String keystorePassword();

		@Nullable
		String truststoreLocation();

		@Nullable
		String truststorePassword();

		@Value.Default
		default Set<String> enabledProtocols() {
			return ImmutableSet.of("TLSv1.2", "TLSv1.1", "TLSv1");
		}

		@Value.Default
		default String keystoreType() {
			return "JKS";
		}

		@Value.Default
		default String protocol() {
			return "TLS";
		}

		@Nullable
		String provider();

		@Value.Default
		default String truststoreType() {
			return "JKS";
		}

		Set<String> cipherSuites();

		@Nullable
		String endpointIdentificationAlgorithm();

		@Value.Default
		default String keymanagerAlgorithm() {
			// Read from the JVM's ssl.KeyManagerFactory.algorithm security property whenever this
			// default is built; trustmanagerAlgorithm below does the same with
			// ssl.TrustManagerFactory.algorithm.
			return KeyManagerFactory.getDefaultAlgorithm();
		}

		@Nullable
		String secureRandomImplementation();

		@Value.Default
		default String trustmanagerAlgorithm() {
			return TrustManagerFactory.getDefaultAlgorithm();
		}
	}

	@Value.Immutable
	@JsonDeserialize(as = ImmutableSasl.class)
	interface Sasl {

		@Nullable
		String jaasConfig();

		@Nullable
		String kerberosServiceName();

		@Value.Default
		default String mechanism() {
			return "GSSAPI";
		}

		@Value.Default
		default String kerberosKinitCmd() {
			return "/usr/bin/kinit";
		}

		@Value.Default
		default long kerberosMinTimeBeforeRelogin() {
			return 60_000;
		}

		@Value.Default
		default double kerberosTicketRenewJitter() {
			return 0.05;
		}

		@Value.Default
		default double kerberosTicketRenewWindowFactor() {
			return 0.8;
		}
	}

	@Value.Immutable
	@JsonDeserialize(as = ImmutableMetrics.class)
	interface Metrics {

		Set<String> reporters();

		@Value.Default
		default int numSamples() {
			return 2;
		}

		@Value.Default
		default RecordingLevel recordingLevel() {
			return RecordingLevel.INFO;
		}

		@Value.Default
		default long sampleWindow() {
			return 30_000;
		}
	}

	/**
	 * The constant names match spring-kafka's container AckMode; there ackCount and ackTime apply
	 * to the COUNT and TIME modes.
	 */
	enum AckMode {
		RECORD, BATCH, TIME, COUNT, COUNT_TIME, MANUAL, MANUAL_IMMEDIATE
	}

	enum LogLevel {
		INFO, WARN, DEBUG, ERROR, FATAL, TRACE
	}

	enum AutoOffsetReset {
		/**
		 * getText gives the lowercase form that Kafka's auto.offset.reset takes, e.g. EARLIEST →
		 * "earliest"; IsolationLevel below follows the same pattern.
		 */
		LATEST("latest"), EARLIEST("earliest"), NONE("none");

		private final String text;

		AutoOffsetReset(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	enum IsolationLevel {
		READ_UNCOMMITTED("read_uncommitted"), READ_COMMITTED("read_committed");

		private final String text;

		IsolationLevel(String text) {
			this.text = text;
		}

		public String getText() {
			return text;
		}
	}

	enum SecurityProtocol {
		PLAINTEXT, SSL, SASL_PLAINTEXT, SASL_SSL;

		/**
		 * The constant names already match Kafka's protocol names, so getText returns name()
		 * unchanged, e.g. "SASL_SSL".
		 */
		public String getText() {
			return name();
		}
	}

	enum RecordingLevel {
		INFO, DEBUG;

		public String getText() {
			return name();
		}
	}
}
