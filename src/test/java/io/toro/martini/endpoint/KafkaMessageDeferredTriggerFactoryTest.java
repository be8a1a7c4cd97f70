/*
 * Runs the listener factory against an embedded broker whose topics, each with two partitions,
 * exist before any test runs. A test builds settings with endpoint, starts a listener with listen,
 * which records it so stopListeners stops it afterwards, writes bytes with send, and waits up to
 * 30 seconds on fired, where the default trigger queues every context it gets.
 */
package io.toro.martini.endpoint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.kafka.listener.ConcurrentMessageListenerContainer;
import org.springframework.kafka.support.Acknowledgment;
import org.springframework.kafka.test.rule.KafkaEmbedded;
import org.springframework.kafka.test.utils.KafkaTestUtils;

public class KafkaMessageDeferredTriggerFactoryTest {

	/**
	 * KafkaEmbedded takes the broker count, whether brokers shut down in a controlled way, the
	 * partitions per topic and the topic names; the two partitions are what the concurrency test
	 * spreads its two records over.
	 */
	@ClassRule
	public static final KafkaEmbedded kafka = new KafkaEmbedded(1, true, 2,
			"single", "batch", "concurrent", "json", "xml", "seek", "manual", "stop", "errors");

	/**
	 * One producer serves all tests, created before them and closed after; byte-array serializers
	 * let each test choose the exact key and value bytes.
	 */
	private static KafkaProducer<byte[], byte[]> producer;

	private final KafkaMessageDeferredTriggerFactory factory = new KafkaMessageDeferredTriggerFactory();
	private final BlockingQueue<Context> fired = new LinkedBlockingQueue<>();
	private final List<DeferredTrigger<Void>> started = new ArrayList<>();

	@BeforeClass
	public static void createProducer() {
		producer = new KafkaProducer<>(KafkaTestUtils.senderProps(kafka.getBrokersAsString()),
				new ByteArraySerializer(), new ByteArraySerializer());
	}

	@AfterClass
	public static void closeProducer() {
		producer.close();
	}

	@After
	public void stopListeners() {
		// Clearing keeps @After from stopping again the listeners a test already stopped itself,
		// as the seek test does.
		started.forEach(trigger -> trigger.stop(() -> {}));
		started.clear();
	}

	/**
	 * A group id made unique with System.nanoTime has no committed offsets, so with EARLIEST a new
	 * listener reads the topic from its first record, including records sent before it started.
	 */
	private ImmutableKafkaListenerEndpoint.Builder endpoint(String topic) {
		return ImmutableKafkaListenerEndpoint.builder()
				.name(topic)
				.bootstrapServers(Collections.singletonList(kafka.getBrokersAsString()))
				.groupId(topic + "-" + System.nanoTime())
				.addTopics(ImmutableTopic.builder().name(topic).build())
				.autoOffsetReset(KafkaListenerEndpoint.AutoOffsetReset.EARLIEST);
	}

	private KafkaMessageDeferredTrigger listen(KafkaListenerEndpoint endpoint, Trigger trigger) {
		final KafkaMessageDeferredTrigger deferredTrigger =
				(KafkaMessageDeferredTrigger) factory.create(endpoint, trigger);
		started.add(deferredTrigger);
		return deferredTrigger;
	}

	private KafkaMessageDeferredTrigger listen(KafkaListenerEndpoint endpoint) {
		return listen(endpoint, fired::add);
	}

	private static void send(String topic, int partition, byte[] key, String value) throws Exception {
		// Waiting on the returned future ensures the broker has the record before the test goes
		// on; the partition is given explicitly so tests can place records.
		producer.send(new ProducerRecord<>(topic, partition, key, value.getBytes(StandardCharsets.UTF_8))).get();
	}

	@SuppressWarnings("unchecked")
	private List<ConsumerRecord<Object, Object>> nextMessages() throws InterruptedException {
		final Context context = fired.poll(30, TimeUnit.SECONDS);
		assertNotNull("the trigger was not fired", context);
		return (List<ConsumerRecord<Object, Object>>) context.get("messages");
	}

	private ConsumerRecord<Object, Object> nextRecord() throws InterruptedException {
		final List<ConsumerRecord<Object, Object>> messages = nextMessages();
		// Outside batch mode each firing is expected to carry exactly one record.
		assertEquals(1, messages.size());
		return messages.get(0);
	}

	@Test
	public void firesOncePerRecordWithTheContextTypes() throws Exception {
		listen(endpoint("single").build());
		send("single", 0, null, "one");
		send("single", 0, null, "two");

		// Both records are on partition 0, whose order Kafka keeps, so they arrive in the order
		// sent.
		for (String expected : new String[] {"one", "two"}) {
			final Context context = fired.poll(30, TimeUnit.SECONDS);
			assertNotNull(context);
			final List<?> messages = (List<?>) context.get("messages");
			assertEquals(expected, ((ConsumerRecord<?, ?>) messages.get(0)).value());
			assertTrue(context.get("consumer") instanceof Consumer);
			assertNull(context.get("ack"));
			for (Map.Entry<String, Class> key : factory.getContextTypeMap().entrySet()) {
				final Object value = context.get(key.getKey());
				assertTrue(key.getKey(), value == null || key.getValue().isInstance(value));
			}
		}
	}

	@Test
	public void batchListenerFiresOnceForSeveralRecords() throws Exception {
		// Sending before listening leaves all three records waiting, so the first poll can return
		// more than one; exactly three is not required.
		for (int i = 0; i < 3; i++) {
			send("batch", 0, null, "record " + i);
		}
		listen(endpoint("batch").batch(true).build());

		assertTrue(nextMessages().size() > 1);
	}

	@Test
	public void concurrentListenerReadsEveryPartition() throws Exception {
		final KafkaMessageDeferredTrigger trigger = listen(endpoint("concurrent").concurrency(2).build());
		send("concurrent", 0, null, "a");
		send("concurrent", 1, null, "b");

		final ConcurrentMessageListenerContainer container =
				(ConcurrentMessageListenerContainer) trigger.getContainer();
		assertEquals(2, container.getConcurrency());
		assertEquals(2, container.getContainers().size());
		final List<Integer> partitions = new ArrayList<>();
		partitions.add(nextRecord().partition());
		partitions.add(nextRecord().partition());
		Collections.sort(partitions);
		assertEquals(List.of(0, 1), partitions);
	}

	@Test
	public void deserializersByNameAndClassName() throws Exception {
		listen(endpoint("json").keyDeserializer("integer").valueDeserializer("json").build());
		// Four big-endian bytes, 00 00 00 07, which the "integer" deserializer reads back as 7.
		send("json", 0, ByteBuffer.allocate(4).putInt(7).array(), "{\"a\":1}");
		// An unparsable value comes through as a DeserializationException holding the raw bytes,
		// and the next record still arrives, so a bad record does not halt the listener.
		send("json", 0, null, "not json");
		send("json", 0, null, "{\"b\":2}");

		final ConsumerRecord<Object, Object> json = nextRecord();
		assertEquals(7, json.key());
		// A JSON number becomes an Integer, so Map.of("a", 1) matches.
		assertEquals(Map.of("a", 1), json.value());
		final DeserializationException error = (DeserializationException) nextRecord().value();
		assertArrayEquals("not json".getBytes(StandardCharsets.UTF_8), error.getData());
		assertEquals(Map.of("b", 2), nextRecord().value());

		// The key deserializer can be any Deserializer class named in full; ByteArrayDeserializer
		// hands back the bytes unchanged.
		listen(endpoint("xml").valueDeserializer("xml")
				.keyDeserializer("org.apache.kafka.common.serialization.ByteArrayDeserializer").build());
		send("xml", 0, new byte[] {1, 2}, "<item><id>3</id></item>");

		final ConsumerRecord<Object, Object> xml = nextRecord();
		assertArrayEquals(new byte[] {1, 2}, (byte[]) xml.key());
		assertEquals(Map.of("id", "3"), xml.value());
	}

	@Test
	public void refusesAClassThatIsNotADeserializer() {
		// java.lang.String exists but is not a Deserializer, so create refuses it; listen is
		// bypassed because no listener results that would need stopping.
		assertThrows(IllegalArgumentException.class,
				() -> factory.create(endpoint("xml").valueDeserializer("java.lang.String").build(), fired::add));
	}

	@Test
	public void startEndsWithTheErrorOfAnUnknownDeserializerClass() throws Exception {
		// A minimal endpoint file that names a class not on the class path; main reads it, fails
		// to start the listener and rethrows the KafkaListenerException after stopping what it
		// started.
		final File file = File.createTempFile("endpoint", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), ("{\"name\": \"unknown\", \"bootstrapServers\": [\"" + kafka.getBrokersAsString()
				+ "\"], \"groupId\": \"unknown\", \"topics\": [{\"name\": \"unknown\"}],"
				+ " \"valueDeserializer\": \"com.example.Missing\"}").getBytes(StandardCharsets.UTF_8));

		final KafkaListenerException error = assertThrows(KafkaListenerException.class,
				() -> KafkaListenerMain.main(new String[] {file.getPath()}));
		assertEquals("Class 'com.example.Missing' is not found in the class path", error.getMessage());
	}

	@Test
	public void topicPartitionsStartAtTheirSeekPositionOrOffset() throws Exception {
		for (int i = 0; i < 3; i++) {
			send("seek", 0, null, "record " + i);
		}
		// This builder is reused below; it keeps what was set, so the second topic still has name
		// "seek" and partition 0.
		final ImmutableTopic.Builder partition = ImmutableTopic.builder().name("seek").partition(0);

		// LATEST alone would skip the three records already sent, so reading offset 0 shows that
		// the BEGINNING seek wins.
		listen(endpoint("seek").autoOffsetReset(KafkaListenerEndpoint.AutoOffsetReset.LATEST)
				.topics(List.of(partition.position(KafkaListenerEndpoint.Topic.SeekPosition.BEGINNING).build()))
				.build());
		assertEquals(0, nextRecord().offset());
		// Stopping the first listener and emptying the queue keeps its firings out of the second
		// check.
		stopListeners();
		fired.clear();

		// Position is reset to null and offset 2 is given, so the first record read is the third
		// one sent.
		listen(endpoint("seek").topics(List.of(partition.position(null).initialOffset(2L).build())).build());
		assertEquals(2, nextRecord().offset());
	}

	@Test
	public void manualAckCommitsTheOffset() throws Exception {
		final KafkaListenerEndpoint endpoint = endpoint("manual")
				.ackMode(KafkaListenerEndpoint.AckMode.MANUAL).enableAutoCommit(false).build();
		listen(endpoint, context -> {
			fired.add(context);
			KafkaListenerMain.print(context);
		});
		send("manual", 0, null, "ack me");

		assertTrue(fired.poll(30, TimeUnit.SECONDS).get("ack") instanceof Acknowledgment);
		final TopicPartition partition = new TopicPartition("manual", 0);
		// A separate consumer in the same group reads the committed offset; because the commit may
		// land after the trigger returns, it checks every 100 ms for up to 30 seconds.
		try (KafkaConsumer<?, ?> consumer = new KafkaConsumer<>(
				KafkaTestUtils.consumerProps(endpoint.groupId(), "false", kafka))) {
			final long deadline = System.currentTimeMillis() + 30_000;
			OffsetAndMetadata committed = consumer.committed(partition);
			while ((committed == null || committed.offset() < 1) && System.currentTimeMillis() < deadline) {
				Thread.sleep(100);
				committed = consumer.committed(partition);
			}
			assertNotNull(committed);
			// A committed offset names the next record to read, so one record at offset 0 commits
			// 1.
			assertEquals(1, committed.offset());
		}
	}

	@Test
	public void stopRunsTheCallbackAndStopsTheContainer() {
		final KafkaMessageDeferredTrigger trigger = listen(endpoint("stop").build());
		final CountDownLatch stopped = new CountDownLatch(1);

		// The callback has run by the time stop returns, since the latch is checked at once.
		trigger.stop(stopped::countDown);

		assertEquals(0, stopped.getCount());
		assertFalse(trigger.getContainer().isRunning());
		assertThrows(IllegalArgumentException.class, () -> factory.setStopTimeout(0));
	}

	@Test
	public void aFailingTriggerDoesNotStopTheListener() throws Exception {
		// The trigger throws for "bad" and never queues it, so the first queued record being
		// "good" shows that the listener kept going.
		listen(endpoint("errors").build(), context -> {
			final List<?> messages = (List<?>) context.get("messages");
			if ("bad".equals(((ConsumerRecord<?, ?>) messages.get(0)).value())) {
				throw new IllegalStateException("trigger failed");
			}
			fired.add(context);
		});
		send("errors", 0, null, "bad");
		send("errors", 0, null, "good");

		assertEquals("good", nextRecord().value());
	}
}
