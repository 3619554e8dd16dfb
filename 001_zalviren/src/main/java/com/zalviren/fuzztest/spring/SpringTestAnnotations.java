package com.zalviren.fuzztest.spring;

import com.zalviren.cover.common.AnnotationKind;
import com.zalviren.cover.common.ClassLiteral;
import com.zalviren.index.buffer.Chunk;
import com.zalviren.tir.TestCase;
import com.zalviren.tir.TirConfig;
import com.zalviren.util.IndentationUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.SneakyThrows;

/** This class is responsible for analysing target classes to determine appropriate
 * Spring test annotations.
 *
 * This class will analyse the target classes fields and the given context to build
 * and list of the appropriate annotations.
 *
 */
@SuppressWarnings("ClassCanBeRecord")
public class SpringTestAnnotations {
    /**
     * An empty list means no Spring annotations at all. Otherwise the list is the Spring runner
     * followed by exactly one of WebMvcTest, ContextConfiguration or SpringBootTest.
     */
    public static java.util.List<TirConfig> buildSpringTestAnnotations(SpringContext springContext,
        TestCase testCase, boolean hasSpringExecutionListener) {
        final Class<?> testClass = testCase.getExecutable().getDeclaringType().toClass();
        final List<Class<?>> autowiredTypes = testCase.getInputs().stream()
            .filter(r -> r.hasConfig(AnnotationKind.AUTOWIRED)).map(r -> r.getType().toClass()).collect(
                Collectors.toList());
        // Autowired controller types plus the tested class if it is a controller, without MockMvc
        // and without duplicates.
        final List<Class<?>> candidateControllers = Stream
            .concat(autowiredTypes.stream(), Stream.of(testClass))
            .filter(c ->  c != springContext.getIsolatedTypes().MockMvc())
            .filter(c -> springContext.getObjectConstructor().isSpringBootController(c))
            .distinct().collect(Collectors.toList());

        // Only autowired types count as beans, so the test class appears here only when a field of
        // its own type is autowired.
        final List<Class<?>> candidateBeans = autowiredTypes.stream()
            .filter(c ->  c != springContext.getIsolatedTypes().MockMvc())
            .filter(c -> !springContext.getObjectConstructor().isSpringBootController(c))
            .distinct().collect(Collectors.toList());

        final List<Class<?>> mockBeans = testCase.getInputs().stream()
            .filter(r -> r.hasConfig(AnnotationKind.MOCK_BEAN)).map(r -> r.getType().toClass()).collect(Collectors
                .toList());
        boolean testClassIsConfiguration = testClass
            .getAnnotation(springContext.getIsolatedTypes().Configuration()) != null;

        java.util.List<TirConfig> results = new ArrayList<>();
        results.add(new TirConfig(AnnotationKind.RUN_WITH_SPRINGRUNNER));
        // Returns a new empty list, dropping the runner entry added just above.
        if (candidateControllers.isEmpty() && candidateBeans.isEmpty()) {
            // no annotation
            return Collections.emptyList();
        }
        else if (!candidateControllers.isEmpty()
            && (candidateBeans.isEmpty()
            || (candidateBeans.size() == 1 && candidateBeans.get(0) == testClass))
            && !hasSpringExecutionListener) {
            // web mvc test
            ClassLiteral[] value =
                candidateControllers.stream().map(c -> new ClassLiteral(
                    IndentationUtil.nameOf(c), c.getSimpleName()))
                    .toArray(ClassLiteral[]::new);
            // Chosen when there are controllers, no bean other than the test class itself, and no
            // execution listener. Every candidate controller is listed.
            results.add(new TirConfig(AnnotationKind.WEB_MVC_TEST,
                Collections.singletonMap("controllers", value)));
        }
        else if (candidateControllers.isEmpty() && candidateBeans.size() == 1
            && (candidateBeans.get(0) == testClass) && !hasSpringExecutionListener
            && !testClassIsConfiguration) {
            // context configuration test
            ClassLiteral[] value = Stream
                .concat(candidateBeans.stream(), mockBeans.stream())
                .map(c -> new ClassLiteral(IndentationUtil.nameOf(c), c.getSimpleName()))
                .toArray(ClassLiteral[]::new);
            // Reached with no controllers, the test class as the only bean, and the test class not
            // a Configuration class. Mock beans are listed after it.
            results.add(new TirConfig(AnnotationKind.CONTEXT_CONFIGURATION,
                Collections.singletonMap("classes", value)));
        }
        else {
            // full spring boot test
            results.add(new TirConfig(AnnotationKind.SPRING_BOOT_TEST));
        }
        return results;
    }

    /** The chunks held in memory.
     */
    private BlockingQueue<Chunk> queue = new LinkedBlockingQueue<>();
    /** The total size of the chunks held by {@code queue}. */
    private final AtomicInteger bufferedBytes = new AtomicInteger();

    /** Removes all stored chunks and resets the total size.
     */
    public void clear() {
        this.queue.clear();
        this.bufferedBytes.set(0);
    }

    /**
     * Retrieves and removes the head of this queue, waiting up to the
     * specified wait time if necessary for an element to become available.
     *
     * @param timeout how long to wait before giving up, in units of unit
     * @param unit a TimeUnit determining how to interpret the timeout parameter
     * @return the head of this queue, or null if the specified waiting time elapses before an element is available
     * @throws InterruptedException if interrupted while waiting
     */
    @SneakyThrows
    public Chunk poll(long timeout, TimeUnit unit)
        {
        Chunk oldHead;
        // On timeout null is returned and the byte count is left unchanged.
        if((oldHead = this.queue.poll(timeout, unit)) != null) {
            this.bufferedBytes.addAndGet(-oldHead.getSize());
        }
        return oldHead;
    }

    @SneakyThrows
    public Chunk take() {
        // Blocks until a chunk is available; an interrupt is rethrown unchecked through
        // SneakyThrows.
        Chunk oldHead = this.queue.take();
        this.bufferedBytes.addAndGet(-oldHead.getSize());
        return oldHead;
    }

    public boolean offer(Chunk newTail) {
        // The size is counted before queuing. The queue was created without a capacity, so add
        // does not fail for lack of room.
        this.bufferedBytes.addAndGet(newTail.getSize());
        return this.queue.add(newTail);
    }

    /**
     * Sum of sizes of chunks offered and not yet taken or polled, reset to zero by clear().
     */
    public int getBufferedBytes() {
        return this.bufferedBytes.get();
    }
}
